package com.google.android.exoplayer2.decoder;

/** Stand-in for ExoPlayer 2.9's DecoderCounters: what a renderer's decoder has handled. */
public final class DecoderCounters {
    public int inputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;
    public int maxConsecutiveDroppedBufferCount;
    public int renderedOutputBufferCount;
}
