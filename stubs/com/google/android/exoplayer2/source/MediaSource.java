package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's MediaSource. The player stand-in loads it on its loader thread
 * with load(), which is the stand-in's own.
 */
public interface MediaSource {

    /** Fetches the source and tells what it holds. */
    Content load() throws IOException;

    /** What a loaded source holds. */
    final class Content {
        public final TrackGroupArray trackGroups;
        /** C.TIME_UNSET for a live or unknown duration. */
        public final long durationUs;
        /** The manifest (HlsManifest for HLS), or null. */
        public final Object manifest;

        public Content(TrackGroupArray trackGroups, long durationUs, Object manifest) {
            this.trackGroups = trackGroups;
            this.durationUs = durationUs;
            this.manifest = manifest;
        }
    }
}
