package ru.dorvolio.player.base;

/** Told when the played video quality changes; quality is the video bitrate in bit/s. */
public interface ChangeQualityListener {
    void qualityChanged(int quality);
}
