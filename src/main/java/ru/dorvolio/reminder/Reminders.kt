/*
 * Schedules and shows telecast reminders. init stores the config and intent factory and, on
 * Android O and later, creates the notification channel. set arms an exact wake-up alarm whose
 * broadcast carries the telecast id, title and text to ReminderReceiver, which passes them to show
 * to post the notification. init must run before any show, because show reads both lateinit
 * properties.
 */
package ru.dorvolio.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

/** Programme reminders: notifications that come when a telecast starts. */
object Reminders {
    /**
     * Extra keys that ReminderReceiver reads back under the same names.
     */
    internal const val TELECAST_ID = "telecastId"
    internal const val TITLE = "title"
    internal const val TEXT = "text"

    lateinit var config: RemindersConfig
        private set
    lateinit var intentFactory: ReminderIntentFactory
        private set

    fun init(context: Context, config: RemindersConfig, intentFactory: ReminderIntentFactory) {
        this.config = config
        this.intentFactory = intentFactory

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(config.channelId, config.channelName, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /**
     * At [time] (milliseconds) a notification with [title] and [text] comes that opens the
     * telecast. Setting a telecast's reminder again replaces it.
     */
    fun set(context: Context, telecastId: Long, time: Long, title: String, text: String) {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(TELECAST_ID, telecastId)
            .putExtra(TITLE, title)
            .putExtra(TEXT, text)
        // The telecast id narrowed to Int is the request code. Setting the same telecast again,
        // for example id 42 twice, matches the earlier PendingIntent, FLAG_UPDATE_CURRENT swaps in
        // the new extras, and setExact replaces the earlier alarm.
        val alarm = PendingIntent.getBroadcast(context, telecastId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP reads time as wall-clock milliseconds since the epoch and wakes the device
        // when it fires.
        manager.setExact(AlarmManager.RTC_WAKEUP, time, alarm)
    }

    internal fun show(context: Context, telecastId: Long, title: String?, text: String?) {
        val open = PendingIntent.getActivity(context, telecastId.toInt(),
            intentFactory.create(context, telecastId), PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, config.channelId)
            .setSmallIcon(config.smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same narrowed id serves as the notification id, so a second reminder for one
        // telecast replaces its shown notification.
        manager.notify(telecastId.toInt(), notification)
    }
}
