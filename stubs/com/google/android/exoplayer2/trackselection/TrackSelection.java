package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/** Stand-in for ExoPlayer 2.9's TrackSelection: the tracks of one group a renderer may play. */
public interface TrackSelection {
    TrackGroup getTrackGroup();

    /** The count of selected tracks; more than one means adaptive. */
    int length();

    Format getSelectedFormat();

    int getSelectedIndexInTrackGroup();
}
