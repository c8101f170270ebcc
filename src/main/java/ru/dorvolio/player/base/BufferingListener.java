package ru.dorvolio.player.base;

/** Told when playback stalls to load and when it goes on. */
public interface BufferingListener {
    void startBuffering();

    void endBuffering();
}
