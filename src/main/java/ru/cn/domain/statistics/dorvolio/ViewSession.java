package ru.cn.domain.statistics.dorvolio;

import android.os.SystemClock;

/** One view of content: what is watched, from where and how, and the time watched so far (ms). */
class ViewSession {
    final int viewMode;
    final int viewFrom;
    int startMode;
    final long collectionId;
    long contractorId;
    String sourceUri;
    String contentUri;
    String locationTitle;
    /** 1 for streams over HTTP, 2 for P2P (magnet) sources. */
    int currentProtocol = 1;
    int bitrate;
    int playerType;

    private long watchedTime;
    private long countingSince = -1;

    ViewSession(int viewMode, Integer viewFrom, Integer startMode, long collectionId) {
        this.viewMode = viewMode;
        this.viewFrom = viewFrom != null ? viewFrom : 0;
        this.startMode = startMode != null ? startMode : 0;
        this.collectionId = collectionId;
    }

    void startCounting() {
        if (countingSince < 0) {
            countingSince = SystemClock.elapsedRealtime();
        }
    }

    void pauseCounting() {
        if (countingSince >= 0) {
            watchedTime += SystemClock.elapsedRealtime() - countingSince;
            countingSince = -1;
        }
    }

    long getWatchedTime() {
        return watchedTime;
    }

    /** Clears the time watched; what is watched stays. */
    void reset() {
        watchedTime = 0;
    }
}
