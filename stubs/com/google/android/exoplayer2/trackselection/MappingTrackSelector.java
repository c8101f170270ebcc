package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** Stand-in for ExoPlayer 2.9's MappingTrackSelector: keeps which groups each renderer got. */
public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
        private final int[] rendererTypes;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] trackGroups) {
            this.rendererTypes = rendererTypes;
            this.trackGroups = trackGroups;
        }

        public int getRendererCount() {
            return rendererTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until tracks are known. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelection[] selectTracks(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups) {
        // Stored at selection time here; the library stores it when the selection is activated and
        // maps groups to renderers from their capabilities itself.
        currentMappedTrackInfo = new MappedTrackInfo(rendererTypes, rendererTrackGroups);
        return selectTracks(currentMappedTrackInfo);
    }

    protected abstract TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo);
}
