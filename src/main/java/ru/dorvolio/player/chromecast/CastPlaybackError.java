package ru.dorvolio.player.chromecast;

import ru.dorvolio.player.base.MediaPlayer;

/**
 * A cast playback error: 1 when the device is not connected, the load request's status code when
 * the receiver refused the media, 0 when the receiver failed while playing.
 */
public class CastPlaybackError extends MediaPlayer.Error {
    public CastPlaybackError(int code) {
        super(code, "Cast playback error " + code);
    }
}
