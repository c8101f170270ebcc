package ru.cn.utils;

import timber.log.Timber;

/**
 * Log helpers over Timber; the planted trees (CrashlyticsTree among them) decide where a line or
 * a non-fatal exception goes.
 */
public final class Logger {
    private Logger() {
    }

    public static void i(String tag, String message) {
        Timber.tag(tag).i(message);
    }

    public static void logException(Throwable throwable) {
        Timber.e(throwable);
    }
}
