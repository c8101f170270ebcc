/*
 * Delivers push messages to FcmListenerService as Robolectric services and checks the
 * notifications and activity launches that result, and checks that the Firebase token is sent to
 * the backend. Each push is an intent of key-value extras built by receive. The result is read
 * through the shadow NotificationManager, where the service posts under id 123. The token test
 * needs a local BackendServer, started once for the class, and waits for background registration
 * by polling SharedPreferences with waitUntil.
 */
package ru.cn.api.googlepush;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;

import backend.BackendServer;
import ru.cn.api.ServiceLocator;
import ru.cn.tv.StartActivity;
import ru.cn.tv.mobile.NewActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

/** Push messages through the app's messaging service, and the push token the app registers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set per test instance from the Robolectric application that all the services and preferences
     * here share.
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

    /**
     * Shadow of the real NotificationManager, so posted notifications can be counted and read back
     * by id.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * pairs alternates key and value, so it must have an even length; an odd count would index
     * past the end. The service is created and handed the intent once, just as a delivered message
     * would start it.
     */
    private ShadowNotificationManager receive(String... pairs) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < pairs.length; i += 2)
            push.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(FcmListenerService.class, push).create().startCommand(0, 1);
        return notifications();
    }

    @Test
    public void pushShownAndItsTapOpensTheApp() throws Exception {
        // The push carries no gcm_title, so the title falls back to "TV". It is posted on the
        // PUSH_CHANNEL_ID channel.
        Notification shown = receive("gcm_message", "Новый фильм", "pdid", "7").getNotification(123);
        assertEquals("Новый фильм", shadowOf(shown).getContentText());
        assertEquals("TV", shadowOf(shown).getContentTitle());
        assertEquals("PUSH_CHANNEL_ID", shown.getChannelId());

        // Sending the content intent starts StartActivity. The push's extras are copied onto it
        // unchanged.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Новый фильм", opened.getStringExtra("gcm_message"));
        assertEquals("7", opened.getStringExtra("pdid"));

        // The next push takes the place of the one on screen.
        assertEquals(1, receive("gcm_message", "Второе", "gcm_title", "Заголовок").size());
        // Notification 123 now shows the second push's own title, not the default.
        assertEquals("Заголовок", shadowOf(notifications().getNotification(123)).getContentTitle());
    }

    @Test
    public void pushWithoutMessageIsIgnored() {
        // Without gcm_message nothing is posted, even though a title is present.
        assertEquals(0, receive("gcm_title", "Заголовок").size());
    }

    @Test
    @Config(qualifiers = "television")
    public void pushIgnoredOnTv() {
        // With the television qualifier, even a complete push posts nothing.
        assertEquals(0, receive("gcm_message", "Новый фильм").size());
    }

    @Test
    public void tokenRegisteredAndReplacedWhenItChanges() {
        // Registration goes through ServiceLocator, so the registry URL and the cached WhereAmI
        // are reset as in the other backend tests.
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        SharedPreferences registered = app.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
        String token = FirebaseInstanceId.getInstance().getToken();

        // Setting up NewActivity starts registration in the background. waitUntil polls until
        // "push_registration" holds the current Firebase token.
        Robolectric.buildActivity(NewActivity.class).setup();
        waitUntil(() -> token.equals(registered.getString("token", null)));

        // A new token replaces the registered one (a replace succeeds only for a registered app).
        app.getSharedPreferences("push_instance_id", Context.MODE_PRIVATE).edit().putString("token", "new").commit();
        // Storing "new" as the instance token makes it differ from the registered one.
        // registerIfNeeded then replaces it, and the stored token becomes "new".
        ApplicationRegistrar.registerIfNeeded(app);
        waitUntil(() -> "new".equals(registered.getString("token", null)));
    }
}
