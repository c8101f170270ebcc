/*
 * Keeps a set of telecast ids in private shared preferences and lets the user switch a reminder
 * for one on or off. scheduleNotification reads the current row of a schedule cursor and flips
 * that id in the stored set through toggle. It then checks the new state with
 * isNotificationIdExist to pick the add or delete toast, and sends one broadcast describing the
 * telecast. Ids are stored as decimal strings under the key notificationIds, so every read and
 * write converts the long the same way.
 */
package ru.cn.api.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.tv.R;

public class NotificationIdsStorage {

    /**
     * Flips membership of one id. A stored set of {"5","9"} becomes {"5"} for id 9 and
     * {"4","5","9"} for id 4. The write goes through apply, which updates the in-memory
     * preferences at once and writes to disk later.
     */
    private static void toggle(Context context, long notificationId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        // Copy the stored set: the instance returned by getStringSet must not be modified
        Set<String> notificationIds = new HashSet<String>(
                sharedPreferences.getStringSet("notificationIds", new HashSet<String>()));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String notificationIdString = String.valueOf(notificationId);
        // Toggle: remove the id if present, otherwise add it
        if (!notificationIds.remove(notificationIdString)) {
            notificationIds.add(notificationIdString);
        }

        editor.putStringSet("notificationIds", notificationIds);
        editor.apply();
    }

    public static boolean isNotificationIdExist(Context context, long notificationId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        Set<String> notificationIds;
        // A missing key means no id was ever stored, so the answer is false without reading the
        // set.
        if (!sharedPreferences.contains("notificationIds")) {
            return false;
        } else {
            notificationIds = sharedPreferences.getStringSet("notificationIds", null);
        }

        if (notificationIds != null)
            return notificationIds.contains(String.valueOf(notificationId));
        else
            return false;
    }

    public static void scheduleNotification(Context context, Cursor cursor) {
        // Precondition: the cursor must be a ScheduleItemCursor positioned on a row, or the cast
        // throws ClassCastException.
        ScheduleItemCursor scheduleItemCursor = (ScheduleItemCursor) cursor;
        String title = scheduleItemCursor.getTitle();
        String channelTitle = scheduleItemCursor.getChannelTitle();
        long notificationId = scheduleItemCursor.getTelecastId();
        long channelId = scheduleItemCursor.getChannelId();
        long telecastTime = scheduleItemCursor.getTime();

        // The state is read back after toggling, so the toast reports the outcome. apply has
        // already updated the in-memory copy, so this read sees the new set.
        toggle(context, notificationId);
        String infoToastMessage;
        if (isNotificationIdExist(context, notificationId)) {
            infoToastMessage = context.getString(R.string.toast_add);
        } else {
            infoToastMessage = context.getString(R.string.toast_delete);
        }


        Toast.makeText(context, context.getString(R.string.toast_telecast) + title + infoToastMessage,
                Toast.LENGTH_LONG).show();

        String message = context.getString(R.string.notification_title) + " - \"" + title +
                "\" " + context.getString(R.string.notification_channel_title) + " " + channelTitle;

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putLong("channelId", channelId);
        intent.setPackage("ru.cn.launcher");
        intent.setAction("ru.cn.peerstv.Notification");
        intent.putExtra("notificationId", notificationId);
        // The broadcast goes out whether the id was added or removed. The time extra is the cursor
        // value multiplied by 1000, so 1500 becomes 1500000.
        intent.putExtra("time", telecastTime * 1000);
        intent.putExtra("message", message);
        intent.putExtra("packageName", context.getPackageName());
        // putExtras merges the bundle's channelId into the extras set above, alongside
        // notificationId, time, message and packageName.
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
