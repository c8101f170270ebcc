/*
 * Pairs each tracker error with the fixed integer that getValue reports; the numbers run from 0 to
 * 9 in declaration order.
 */
package ru.cn.domain.statistics.dorvolio;

/** The error codes of tracker error events. */
public enum ErrorCode {
    UNKNOWN_ERROR(0),
    ADV_ERROR_LOAD_BANNER(1),
    ADV_ERROR_PLAY(2),
    LOW_DOWNLOAD_SPEED(3),
    LOW_DOWNLOAD_SPEED_P2P(4),
    UNABLE_START_VIDEO(5),
    UNABLE_START_VIDEO_P2P(6),
    PLAY_ERROR(7),
    PLAY_ERROR_P2P(8),
    EMPTY_CHANNELS_LIST(9);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
