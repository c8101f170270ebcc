package com.google.android.exoplayer2.audio;

/** Stand-in for ExoPlayer 2.9's AudioSink: only its initialization failure. */
public interface AudioSink {
    final class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }
}
