package com.google.android.exoplayer2.mediacodec;

/** Stand-in for ExoPlayer 2.9's MediaCodecUtil: only its query failure. */
public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }
}
