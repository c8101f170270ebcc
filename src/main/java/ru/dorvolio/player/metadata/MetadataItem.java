package ru.dorvolio.player.metadata;

/** One piece of the stream's timed metadata: a key and its text value. */
public class MetadataItem {
    public final String key;
    public final String value;

    public MetadataItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
