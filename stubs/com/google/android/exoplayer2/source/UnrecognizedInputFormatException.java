package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.9's UnrecognizedInputFormatException. */
public class UnrecognizedInputFormatException extends IOException {
    /**
     * The library's version also takes and keeps the Uri.
     */
    public UnrecognizedInputFormatException(String message) {
        super(message);
    }
}
