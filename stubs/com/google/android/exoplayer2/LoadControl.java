package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.9's LoadControl: decides how much is buffered before playing. */
public interface LoadControl {
}
