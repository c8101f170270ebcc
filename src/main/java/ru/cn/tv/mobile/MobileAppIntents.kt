package ru.cn.tv.mobile

import android.content.Intent

/** Extras of the intents that start the touch app's main screen. */
object MobileAppIntents {
    private const val WELCOME_DISABLE_AD = "welcome_disable_ad"

    /** The user chose "no ads" in the welcome flow. */
    fun putWelcomeDisableAdFlag(intent: Intent): Intent = intent.putExtra(WELCOME_DISABLE_AD, true)

    fun hasWelcomeDisableAdFlag(intent: Intent): Boolean = intent.getBooleanExtra(WELCOME_DISABLE_AD, false)
}
