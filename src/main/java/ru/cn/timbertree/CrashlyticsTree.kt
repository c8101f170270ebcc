package ru.cn.timbertree

import android.util.Log

import com.crashlytics.android.Crashlytics

import timber.log.Timber

/** Hands info and higher log lines to Crashlytics, and errors with a throwable as non-fatals. */
class CrashlyticsTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.INFO

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        Crashlytics.log(priority, tag, message)
        if (throwable != null && priority >= Log.ERROR) {
            Crashlytics.logException(throwable)
        }
    }
}
