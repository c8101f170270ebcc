package ru.dorvolio.player.exoplayer;

import java.util.Map;

import ru.dorvolio.player.base.MediaPlayer;

/** An ExoPlayer playback error with its classified code and the details it was reported with. */
public class ExoPlaybackError extends MediaPlayer.Error {
    private final Map<String, String> metadata;

    public ExoPlaybackError(int code, Map<String, String> metadata, Throwable cause) {
        super(code, "ExoPlayer error " + code, cause);
        this.metadata = metadata;
    }

    public Map<String, String> attributes() {
        return metadata;
    }
}
