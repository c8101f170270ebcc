package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Stand-in for ExoPlayer 2.9's TrackSelector. The player stand-in calls selectTracks(int[],
 * TrackGroupArray[]) (the stand-in's own form) with each renderer's type and track groups.
 */
public abstract class TrackSelector {

    /** Told that the selections must be made again, e.g. after a parameter change. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    public abstract TrackSelection[] selectTracks(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups);

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
