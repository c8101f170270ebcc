package ru.dorvolio.player.androidplayer;

import ru.dorvolio.player.base.MediaPlayer;

/**
 * An error of android.media.MediaPlayer: the framework's code (MEDIA_ERROR_*) and the vendor's
 * extra code.
 */
public class AndroidPlaybackError extends MediaPlayer.Error {
    public final int frameworkCode;
    public final int vendorCode;

    public AndroidPlaybackError(int frameworkCode, int vendorCode) {
        super(frameworkCode, "MediaPlayer error " + frameworkCode + ", " + vendorCode);
        this.frameworkCode = frameworkCode;
        this.vendorCode = vendorCode;
    }
}
