package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for ExoPlayer 2.9's DefaultTrackSelector. A renderer plays its override if one is
 * set, else: video adapts over the first group's tracks (the stand-in has unlimited bandwidth,
 * so the highest bitrate is playing) unless the lowest or highest is forced; audio plays the
 * first track; text plays the track in the preferred language, or none.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class Parameters {
        final boolean forceLowestBitrate;
        final boolean forceHighestSupportedBitrate;
        final String preferredTextLanguage;
        final Set<Integer> disabledRenderers;
        final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;

        Parameters(ParametersBuilder b) {
            forceLowestBitrate = b.forceLowestBitrate;
            forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
            preferredTextLanguage = b.preferredTextLanguage;
            disabledRenderers = new HashSet<>(b.disabledRenderers);
            overrides = copy(b.overrides);
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        /**
         * Because TrackGroupArray has no equals here, an override is found only for the very same
         * array object; the library matches arrays with equal contents.
         */
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> map = overrides.get(rendererIndex);
            return map != null ? map.get(groups) : null;
        }
    }

    public static final class ParametersBuilder {
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private String preferredTextLanguage;
        private Set<Integer> disabledRenderers = new HashSet<>();
        private Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();

        public ParametersBuilder() {
        }

        private ParametersBuilder(Parameters p) {
            forceLowestBitrate = p.forceLowestBitrate;
            forceHighestSupportedBitrate = p.forceHighestSupportedBitrate;
            preferredTextLanguage = p.preferredTextLanguage;
            disabledRenderers = new HashSet<>(p.disabledRenderers);
            overrides = copy(p.overrides);
        }

        public ParametersBuilder setForceLowestBitrate(boolean force) {
            forceLowestBitrate = force;
            return this;
        }

        public ParametersBuilder setForceHighestSupportedBitrate(boolean force) {
            forceHighestSupportedBitrate = force;
            return this;
        }

        public ParametersBuilder setPreferredTextLanguage(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) disabledRenderers.add(rendererIndex);
            else disabledRenderers.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                                                      SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> map = overrides.get(rendererIndex);
            if (map == null) overrides.put(rendererIndex, map = new HashMap<>());
            map.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            overrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(this);
        }
    }

    private Parameters parameters = new ParametersBuilder().build();

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(ParametersBuilder builder) {
        parameters = builder.build();
        // Invalidates on every call; the library does so only when the new parameters differ from
        // the old.
        invalidate();
    }

    @Override
    protected TrackSelection[] selectTracks(MappedTrackInfo info) {
        TrackSelection[] selections = new TrackSelection[info.getRendererCount()];
        for (int r = 0; r < selections.length; r++) {
            TrackGroupArray groups = info.getTrackGroups(r);
            if (groups.length == 0 || parameters.getRendererDisabled(r)) continue;

            SelectionOverride override = parameters.getSelectionOverride(r, groups);
            if (override != null) {
                selections[r] = new Selection(groups.get(override.groupIndex), override.tracks);
            } else if (info.getRendererType(r) == C.TRACK_TYPE_VIDEO) {
                selections[r] = selectVideo(groups.get(0));
            } else if (info.getRendererType(r) == C.TRACK_TYPE_AUDIO) {
                selections[r] = new Selection(groups.get(0), 0);
            } else if (parameters.preferredTextLanguage != null) {
                selections[r] = selectText(groups, parameters.preferredTextLanguage);
            }
        }
        return selections;
    }

    private TrackSelection selectVideo(TrackGroup group) {
        int[] all = new int[group.length];
        int lowest = 0;
        int highest = 0;
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
            if (group.getFormat(i).bitrate < group.getFormat(lowest).bitrate) lowest = i;
            if (group.getFormat(i).bitrate > group.getFormat(highest).bitrate) highest = i;
        }
        if (parameters.forceLowestBitrate) return new Selection(group, lowest);
        if (parameters.forceHighestSupportedBitrate) return new Selection(group, highest);
        return new Selection(group, all);
    }

    private static TrackSelection selectText(TrackGroupArray groups, String language) {
        for (int g = 0; g < groups.length; g++) {
            for (int t = 0; t < groups.get(g).length; t++) {
                // Exact string match; the library normalizes language codes before comparing.
                if (language.equals(groups.get(g).getFormat(t).language)) {
                    return new Selection(groups.get(g), t);
                }
            }
        }
        return null;
    }

    private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
        Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : overrides.entrySet()) {
            copy.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        return copy;
    }

    /** Tracks of one group; the one with the highest bitrate is playing. */
    private static final class Selection implements TrackSelection {
        private final TrackGroup group;
        private final int[] tracks;
        private final int selected;

        Selection(TrackGroup group, int... tracks) {
            this.group = group;
            this.tracks = tracks;
            int best = tracks[0];
            for (int track : tracks) {
                if (group.getFormat(track).bitrate > group.getFormat(best).bitrate) best = track;
            }
            selected = best;
        }

        @Override
        public TrackGroup getTrackGroup() {
            return group;
        }

        @Override
        public int length() {
            return tracks.length;
        }

        @Override
        public Format getSelectedFormat() {
            return group.getFormat(selected);
        }

        @Override
        public int getSelectedIndexInTrackGroup() {
            return selected;
        }
    }
}
