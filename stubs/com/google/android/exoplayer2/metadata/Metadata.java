package com.google.android.exoplayer2.metadata;

/** Stand-in for ExoPlayer 2.9's Metadata: the entries of one timed metadata sample. */
public final class Metadata {
    /** One entry (e.g. an ID3 frame). */
    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
