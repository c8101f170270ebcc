package ru.dorvolio.player;

import java.util.List;

import ru.dorvolio.player.base.TrackInfo;

/** The tracks of one kind (video, audio or subtitles) of the current stream, and the choice. */
public interface ITrackSelector {

    /** Names a track for a list; the track may be null when nothing is known of it. */
    interface TrackNameGenerator {
        String getName(TrackInfo info);
    }

    boolean containsTracks();

    /** A new, modifiable list with one name per track, in track order. */
    List<String> getTracksName(TrackNameGenerator generator);

    /** The chosen track, or -1 for none (or adaptive choice). */
    int getCurrentTrackIndex();

    void selectItem(int index);

    /** Whether the tracks can be switched off (subtitles). */
    boolean deactivatable();

    void disable();

    /** Whether the engine can choose among the tracks by itself (video quality). */
    boolean adaptive();

    void setAdaptive();
}
