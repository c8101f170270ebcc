package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer 2.9's TrackGroup: tracks that carry the same content. */
public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
