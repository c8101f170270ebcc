package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.9's constants (ExoPlayer is not served at 2.9): the ones used here. */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {
    }
}
