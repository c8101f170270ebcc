/*
 * Accumulates the stall count and stall time from paired start and stop calls, together with
 * watched time that callers add, until reset clears everything.
 */
package ru.cn.domain.statistics.dorvolio;

import android.os.SystemClock;

/** Counts the stalls of playback, their time and the content time played, between two reports. */
class BufferingCounter {
    int bufferingCount;
    long totalBufferingTimeMs;
    long totalPlayingContentTime;
    /**
     * -1 means no stall is running; a second start call during a stall counts nothing.
     */
    private long bufferingStart = -1;

    void startCountBuffering() {
        if (bufferingStart < 0) {
            bufferingCount++;
            bufferingStart = SystemClock.elapsedRealtime();
        }
    }

    void stopCountBuffering() {
        if (bufferingStart >= 0) {
            // Adds the stall's length, e.g. a start at 1000 ms and a stop at 1600 ms add 600.
            totalBufferingTimeMs += SystemClock.elapsedRealtime() - bufferingStart;
            bufferingStart = -1;
        }
    }

    void addWatchedTime(long time) {
        totalPlayingContentTime += time;
    }

    void reset() {
        bufferingCount = 0;
        totalBufferingTimeMs = 0;
        totalPlayingContentTime = 0;
        bufferingStart = -1;
    }
}
