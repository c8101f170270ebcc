package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

/** Stand-in for ExoPlayer 2.9's HlsManifest: the media playlist being played. */
public final class HlsManifest {
    public final HlsMediaPlaylist mediaPlaylist;

    HlsManifest(HlsMediaPlaylist mediaPlaylist) {
        this.mediaPlaylist = mediaPlaylist;
    }
}
