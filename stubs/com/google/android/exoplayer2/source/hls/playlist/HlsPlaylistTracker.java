package com.google.android.exoplayer2.source.hls.playlist;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.9's HlsPlaylistTracker: only its live-playlist failures. */
public interface HlsPlaylistTracker {
    /** A live playlist stopped growing. */
    final class PlaylistStuckException extends IOException {
    }

    /** A live playlist's media sequence went back. */
    final class PlaylistResetException extends IOException {
    }
}
