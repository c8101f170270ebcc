package ru.dorvolio.player.base;

/** How the video is fitted into the player's bounds. */
public enum FitMode {
    /** The width fills the bounds. */
    FIT_TO_WIDTH,
    /** The height fills the bounds. */
    FIT_TO_HEIGHT,
    /** The whole (cropped) picture fits inside the bounds. */
    FIT_TO_SIZE,
    /** Fits inside the bounds, scaled by the user's zoom. */
    FIT_TO_USER
}
