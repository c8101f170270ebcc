package com.google.android.exoplayer2;

import java.util.Objects;

/** Stand-in for ExoPlayer 2.9's Format: the description of one track. */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    /** bit/s, or NO_VALUE. */
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;

    public Format(String id, String sampleMimeType, int bitrate, int width, int height, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Format)) return false;
        Format f = (Format) o;
        // Compares only these six fields; ExoPlayer's Format also compares others, such as codecs
        // and frame rate.
        return bitrate == f.bitrate && width == f.width && height == f.height
                && Objects.equals(id, f.id) && Objects.equals(sampleMimeType, f.sampleMimeType)
                && Objects.equals(language, f.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sampleMimeType, bitrate, width, height, language);
    }
}
