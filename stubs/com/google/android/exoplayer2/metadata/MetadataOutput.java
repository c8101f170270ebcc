package com.google.android.exoplayer2.metadata;

/** Stand-in for ExoPlayer 2.9's MetadataOutput. */
public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
