package ru.dorvolio.player.exoplayer;

/** The tuning of ExoMediaPlayer. */
public class Configuration {

    /** The bitrate cap of the video tracks. */
    public enum Quality {
        RESTRICT_LOW,
        NO_RESTRICTION,
        RESTRICT_HIGH
    }
}
