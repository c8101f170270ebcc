package ru.dorvolio.player.base;

/** What a track selector tells about one track, for its name in a list. */
public class TrackInfo {
    /** The video height in pixels, 0 for other tracks. */
    public final int height;
    /** The track's language code; null or "und" when undetermined. */
    public final String language;

    public TrackInfo(int height, String language) {
        this.height = height;
        this.language = language;
    }
}
