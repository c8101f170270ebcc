package ru.dorvolio.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Programme reminders: notifications that come when a telecast starts. */
object Reminders {

    lateinit var config: RemindersConfig
        private set
    lateinit var intentFactory: ReminderIntentFactory
        private set

    fun init(context: Context, config: RemindersConfig, intentFactory: ReminderIntentFactory) {
        this.config = config
        this.intentFactory = intentFactory

        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(config.channelId, config.channelName, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
