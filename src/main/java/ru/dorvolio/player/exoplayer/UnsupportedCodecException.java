package ru.dorvolio.player.exoplayer;

/** No decoder on the device can play the track's format. */
public class UnsupportedCodecException extends Exception {
    public final String mime;

    public UnsupportedCodecException(String mime) {
        super("Unsupported codec: " + mime);
        this.mime = mime;
    }
}
