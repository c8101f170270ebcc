package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's DefaultLoadControl. The player stand-in stays buffering for
 * bufferForPlaybackMs after a start and bufferForPlaybackAfterRebufferMs after a seek.
 */
public class DefaultLoadControl implements LoadControl {
    final int bufferForPlaybackMs;
    final int bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    public static final class Builder {
        private int bufferForPlaybackMs = 2500;
        private int bufferForPlaybackAfterRebufferMs = 5000;

        /** The stand-in has nothing to buffer, so only the two playback thresholds matter. */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl() {
            return new DefaultLoadControl(bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        }
    }
}
