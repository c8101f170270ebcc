/*
 * Follows a reminder from start to finish against the test backend through MobileHost. The test
 * shows tomorrow's schedule, taps the first telecast, fires the alarm it scheduled and checks the
 * notification that results. It then sends the notification's tap intent and opens the main screen
 * with its extras until the floating player plays that telecast. Each step reads what the previous
 * one left in Robolectric's shadow alarm, notification and application objects, so the order
 * cannot change. stopServer shuts down the shared BackendServer once after every test in the
 * class.
 */
package ru.cn.tv.mobile.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import backend.BackendServer;
import ru.cn.tv.R;
import ru.cn.tv.StartActivity;
import ru.cn.tv.mobile.MobileHost;
import ru.cn.tv.mobile.NewActivity;
import ru.cn.tv.player.SimplePlayerFragmentEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

/** A reminder for a future telecast on a phone: set from the schedule, fired, and opened. */
@RunWith(RobolectricTestRunner.class)
public class PhoneReminderTest {
    /**
     * Built per test; its activity and its routed list of navigation calls are what the test
     * inspects.
     */
    private final MobileHost host = new MobileHost();

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    @Test
    public void futureTelecastReminderSetFiredAndOpened() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        // Calendar rolls the day over month and year ends, so the schedule always covers the day
        // after now.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Fragment schedule = host.show(ScheduleFragment.newInstance(101, tomorrow));
        ListView list = schedule.getView().findViewById(android.R.id.list);
        waitUntil(() -> list.getChildCount() > 0);
        // The row id is the telecast id; it is reused as the notification id and as the telecast
        // the player must end on.
        long telecastId = list.getItemIdAtPosition(0);
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();

        // A future telecast plays nothing: it gets a reminder at its start.
        list.performItemClick(list.getChildAt(0), 0, telecastId);
        // An empty routed list shows that the tap did not start playback or any other navigation.
        assertTrue(host.routed.isEmpty());
        Context app = host.activity.getApplicationContext();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Sending the alarm's PendingIntent delivers it as the system would at triggerAtTime;
        // idling the looper runs the receiver so the notification is posted before it is looked
        // up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) telecastId);
        assertEquals(title, shadowOf(shown).getContentTitle());
        assertEquals("reminders", shown.getChannelId());

        // Its tap starts the app at the telecast; the main screen StartActivity opens plays it.
        shown.contentIntent.send();
        // Under Robolectric the content intent's send() only records the started activity on the
        // application shadow, so the test reads that intent instead of getting a running
        // StartActivity.
        Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        // NewActivity is built directly with the extras StartActivity received, which carry the
        // telecast to the floating player.
        NewActivity main = Robolectric.buildActivity(NewActivity.class,
                new Intent(app, NewActivity.class).putExtras(opened.getExtras())).setup().get();
        // The floating player fragment is attached asynchronously, so the test waits for it before
        // searching its children.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.floating_player) != null);
        Fragment floating = main.getSupportFragmentManager().findFragmentById(R.id.floating_player);
        waitUntil(() -> find(floating).getCurrentTelecastId() == telecastId);
    }

    /**
     * Scans the floating fragment's child fragments and returns the first SimplePlayerFragmentEx,
     * throwing AssertionError if none is attached.
     */
    private static SimplePlayerFragmentEx find(Fragment floating) {
        for (Fragment child : floating.getChildFragmentManager().getFragments()) {
            if (child instanceof SimplePlayerFragmentEx)
                return (SimplePlayerFragmentEx) child;
        }
        throw new AssertionError("no player");
    }
}
