package com.google.android.exoplayer2.source.hls.playlist;

import java.util.List;

/** Stand-in for ExoPlayer 2.9's HlsMediaPlaylist: the parts of a media playlist used here. */
public final class HlsMediaPlaylist {
    /** The playlist's tag lines, in order. */
    public final List<String> tags;
    /** The first segment's EXT-X-PROGRAM-DATE-TIME in µs since the epoch, if hasProgramDateTime. */
    public final long startTimeUs;
    public final boolean hasProgramDateTime;

    public HlsMediaPlaylist(List<String> tags, long startTimeUs, boolean hasProgramDateTime) {
        this.tags = tags;
        this.startTimeUs = startTimeUs;
        this.hasProgramDateTime = hasProgramDateTime;
    }
}
