package com.google.android.exoplayer2.mediacodec;

/** Stand-in for ExoPlayer 2.9's MediaCodecRenderer: only its decoder failure. */
public abstract class MediaCodecRenderer {
    /**
     * The library's version also has a diagnosticInfo field, and its constructors take a Format
     * rather than a MIME type.
     */
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        /** Null when no decoder was found. */
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired,
                                              String decoderName, Throwable cause) {
            super("Decoder init failed: " + decoderName + ", " + mimeType, cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
