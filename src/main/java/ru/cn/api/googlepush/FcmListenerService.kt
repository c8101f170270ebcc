/*
 * Turns Firebase Cloud Messaging data messages into a system notification on non-TV devices.
 * onMessageReceived takes the title and message from the data map. notificationIntent copies the
 * whole map into extras for StartActivity, and pendingIntent wraps that intent in a back stack
 * built from StartActivity's parent stack. showNotification makes sure the channel exists on
 * Android O and above, then posts under one fixed id, so a new push replaces the previous
 * notification instead of adding another.
 */
package ru.cn.api.googlepush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ru.cn.tv.R
import ru.cn.tv.StartActivity
import ru.cn.utils.Utils

class FcmListenerService : FirebaseMessagingService() {

    private val PUSH_CHANNEL_ID = "PUSH_CHANNEL_ID"
    private val MOST_RECENT_PUSH_NOTIFICATION_ID = 123

    private fun notification(title: String, notificationText: String, intent: Intent): Notification {
        return NotificationCompat.Builder(applicationContext, PUSH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent(intent))
            .setContentText(notificationText)
            .setContentTitle(title)
            .build()
    }

    private fun notificationIntent(remoteData: Map<String, String>): Intent {
        val data = Bundle()
        // Every key is copied, title and message included, so StartActivity receives the same keys
        // the push carried.
        remoteData.forEach { data.putString(it.key, it.value) }
        return Intent(applicationContext, StartActivity::class.java).putExtras(data)
    }

    private fun pendingIntent(intent: Intent): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(applicationContext)
            .addParentStack(StartActivity::class.java)
            .addNextIntent(intent)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, and its extras
        // are overwritten with the latest push's data.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    private fun showNotification(notification: Notification?) = notification?.let {
        with(applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager) {
            // The channel is created on each push; calling createNotificationChannel again for an
            // existing id is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(PUSH_CHANNEL_ID, applicationContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
                createNotificationChannel(channel)
            }
            notify(MOST_RECENT_PUSH_NOTIFICATION_ID, it)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage?.data?.let { data ->
            data["pdid"]?.toLongOrNull()?.let {}
            // TV devices never show push notifications.
            if (!Utils.isTV()) {
                val title = data["gcm_title"] ?: applicationContext.getString(R.string.app_name)
                // A push without gcm_message posts nothing; a missing gcm_title falls back to the
                // app name.
                data["gcm_message"]?.let { showNotification(notification(title, it, notificationIntent(data))) }
            }
        }
    }
}
