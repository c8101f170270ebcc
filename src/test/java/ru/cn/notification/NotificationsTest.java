package ru.cn.notification;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import backend.BackendServer;
import ru.cn.api.ServiceLocator;
import ru.cn.notification.view.NotificationsView;
import ru.cn.tv.R;
import ru.cn.tv.StartActivity;
import ru.cn.tv.mobile.NewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

/** The in-app notifications of the main screen on a phone, opened by a push with its data. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Shared by both tests; the shadow's queue of started activities is read from this
     * Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    /** The main screen as StartActivity starts it after a tapped push (every pair an extra). */
    private NotificationsView open(String scheme) {
        // Set before the activity is built, so that the location lookup goes to the backend.
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        Intent start = new Intent(app, NewActivity.class)
                .putExtra("gcm_title", "Новое")
                .putExtra("gcm_message", "Смотрите фильмы")
                .putExtra("scheme", scheme)
                .putExtra("host", "movies");
        // setup takes the activity through create, start and resume before the panel is looked up.
        return Robolectric.buildActivity(NewActivity.class, start).setup().get().findViewById(R.id.notifications);
    }

    private static View row(NotificationsView view) {
        // Expects the panel's first child to be the list of rows.
        RecyclerView list = (RecyclerView) view.getChildAt(0);
        // Rows may be bound after setup, so this waits until exactly one is present.
        waitUntil(() -> list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    @Test
    public void pushListedAndItsSectionOpened() {
        NotificationsView shown = open("ru.cn.tv");
        View row = row(shown);
        assertTrue(shown.isShown());
        assertEquals("Новое", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Смотрите фильмы", ((TextView) row.findViewById(R.id.message)).getText().toString());

        // Makes the shadow check started intents against the manifest, so a link that no activity
        // resolves starts nothing; the second test relies on this.
        shadowOf(app).checkActivities(true);
        row.performClick();
        // Takes the link intent off the queue, leaving the queue empty for the next check.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.cn.tv://movies", link.getDataString());
        assertEquals(StartActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // StartActivity (the welcome seen) hands the link on; the main screen opens on "Фильмы".
        app.getSharedPreferences("welcome", 0).edit().putBoolean("shown", true).commit();
        // Idling the main looper lets StartActivity start NewActivity, whose intent is read from
        // the queue next.
        Robolectric.buildActivity(StartActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout sections = Robolectric.buildActivity(NewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.sections);
        // Position 1 is the second tab.
        assertEquals(1, sections.getSelectedTabPosition());

        // A launch without push extras leaves the panel hidden.
        assertFalse(Robolectric.buildActivity(NewActivity.class).setup().get()
                .<NotificationsView>findViewById(R.id.notifications).isShown());
    }

    @Test
    public void sectionNothingOpensGivesErrorDialog() {
        shadowOf(app).checkActivities(true);
        row(open("unknown")).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ошибка", shadowOf(dialog).getTitle().toString());
        // Null means the click started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
