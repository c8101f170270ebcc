package ru.cn.tv.mobile.reminder

import android.content.Context

import ru.cn.tv.R
import ru.dorvolio.reminder.RemindersConfig

/** The reminder settings of the phone and tablet app. */
object MobileRemindersConfig {

    const val CHANNEL_ID = "reminders"

    fun create(context: Context): RemindersConfig =
        RemindersConfig(CHANNEL_ID, context.getString(R.string.reminders_channel_name), R.drawable.ic_notification)
}
