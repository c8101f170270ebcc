package ru.dorvolio.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the alarm of a reminder set through [Reminders.set] and shows its notification. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Reminders.show(context, intent.getLongExtra(Reminders.TELECAST_ID, 0),
            intent.getStringExtra(Reminders.TITLE), intent.getStringExtra(Reminders.TEXT))
    }
}
