package ru.dorvolio.player.exoplayer;

import okhttp3.Call;

/** The tuning of ExoMediaPlayer. */
public class Configuration {

    /** The bitrate cap of the video tracks. */
    public enum Quality {
        RESTRICT_LOW,
        NO_RESTRICTION,
        RESTRICT_HIGH
    }

    /** Which decoders the renderers may use. */
    public enum Decoders {
        AUTO
    }

    /** Buffered ms needed to start playing. */
    public final int initialBufferMs;
    /** Buffered ms needed to go on after a stall or a seek. */
    public final int rebufferMs;
    public final Call.Factory callFactory;
    public final String userAgent;
    public final Quality quality;
    public final Decoders decoders;
    public final boolean defaultInputBuffers;

    public Configuration(int initialBufferMs, int rebufferMs, Call.Factory callFactory, String userAgent,
                         Quality quality, Decoders decoders, boolean defaultInputBuffers) {
        this.initialBufferMs = initialBufferMs;
        this.rebufferMs = rebufferMs;
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.quality = quality;
        this.decoders = decoders;
        this.defaultInputBuffers = defaultInputBuffers;
    }
}
