package com.google.android.exoplayer2.video;

/** Stand-in for ExoPlayer 2.9's VideoListener. */
public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
