package ru.dorvolio.player.base;

/** The common API of the playback engines. */
public abstract class MediaPlayer {

    /** A playback error with the engine's code. */
    public static class Error extends Exception {
        public final int code;

        public Error(int code, String message) {
            super(message);
            this.code = code;
        }

        public Error(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }
}
