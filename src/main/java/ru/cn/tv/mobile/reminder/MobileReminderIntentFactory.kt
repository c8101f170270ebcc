package ru.cn.tv.mobile.reminder

import android.content.Context
import android.content.Intent

import ru.dorvolio.reminder.ReminderIntentFactory

/** A phone reminder opens the app's start screen at its telecast, the way a push does. */
class MobileReminderIntentFactory : ReminderIntentFactory {

    override fun create(context: Context, telecastId: Long): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra("telecastId", telecastId)
}
