/*
 * Checks what App sets up at start under Robolectric, and one cache path of the content provider.
 * The start tests read the state the application left in global objects: device kind, Toothpick
 * scope, HTTP user agent, Crashlytics user, MediaScope id, the reminders notification channel and
 * the planted Timber trees. The network test reads channels through the content resolver and adds
 * a favourite through UserData against a local BackendServer. It then expects a connectivity
 * broadcast to make the provider see the change.
 */
package ru.cn.tv;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.userdata.UserData;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.timbertree.CrashlyticsTree;
import ru.cn.timbertree.PlayerTrackerTree;
import ru.cn.utils.Utils;
import ru.dorvolio.httpclient.HttpClient;
import ru.dorvolio.mediascope.MediaScope;
import ru.dorvolio.networkchange.NetworkChangeReceiver;
import timber.log.Timber;
import toothpick.Toothpick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * True if any planted Timber tree is an instance of type, subclasses included.
     */
    private static boolean hasTree(Class<?> type) {
        for (Timber.Tree tree : Timber.forest()) {
            if (type.isInstance(tree)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsOnPhone() {
        App app = (App) RuntimeEnvironment.getApplication();

        assertFalse(Utils.isTV());
        assertSame(app, Toothpick.openScope(app).getInstance(Context.class));
        // The user agent is the failure message. It carries the app version and the device kind,
        // phone here and stb under the television qualifier.
        assertTrue(HttpClient.defaultUserAgent(), HttpClient.defaultUserAgent().startsWith("TV/6.27.0 Android"));
        assertTrue(HttpClient.defaultUserAgent().contains(" phone/"));
        // Crashlytics is keyed to the same UUID the app uses for itself.
        assertEquals(Utils.getUUID(app), Crashlytics.getUserIdentifier());
        assertEquals("ru.cn.tv", MediaScope.INSTANCE.getAppId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("reminders"));
        assertTrue(hasTree(CrashlyticsTree.class));
        assertTrue(hasTree(PlayerTrackerTree.class));
    }

    @Test
    @Config(qualifiers = "television")
    public void startsOnTv() {
        assertTrue(Utils.isTV());
        assertTrue(HttpClient.defaultUserAgent(), HttpClient.defaultUserAgent().contains(" stb/"));
    }

    /**
     * Reads the favourite flag of channelId from the channels listing. The resolver hands back a
     * CursorWrapper, so the app's ChannelCursor is unwrapped first. Precondition: the listing
     * contains channelId, because the walk stops only on a match.
     */
    private static boolean favourite(Context app, long channelId) {
        ChannelCursor channels = (ChannelCursor) ((CursorWrapper) app.getContentResolver()
                .query(TvContentProviderContract.channels(), null, null, null, null)).getWrappedCursor();
        channels.moveToFirst();
        while (channels.getChannelId() != channelId) {
            channels.moveToNext();
        }
        return channels.getFavourite() == 1;
    }

    @Test
    public void networkChangeClearsProviderCache() throws Exception {
        BackendServer.start();
        // Points the API at the stub backend, so UserData and the provider both talk to it.
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(favourite(app, 101));
        // Added behind the provider's back, so its cached favourites do not know it yet.
        CatalogueItemClass item = new CatalogueItemClass();
        item.catalogue_item_id = "101";
        item.catalogue_id = "channels";
        assertTrue(UserData.addFavoriteChannel(app, item));
        assertFalse(favourite(app, 101));

        // The receiver must be registered before the broadcast. Once the looper runs its handler,
        // the provider's cache is dropped and the next query shows channel 101 as a favourite.
        NetworkChangeReceiver.INSTANCE.register(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(favourite(app, 101));
        BackendServer.stop();
    }
}
