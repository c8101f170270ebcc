package ru.cn.tv;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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
        assertTrue(HttpClient.defaultUserAgent(), HttpClient.defaultUserAgent().startsWith("TV/6.27.0 Android"));
        assertTrue(HttpClient.defaultUserAgent().contains(" phone/"));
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

    public static class RecordingProvider extends ContentProvider {
        final List<Uri> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            return 0;
        }
    }

    @Test
    public void networkChangeClearsProviderCache() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "ru.cn.api.atw";
        RecordingProvider provider = Robolectric.buildContentProvider(RecordingProvider.class).create(info).get();
        Context app = RuntimeEnvironment.getApplication();

        NetworkChangeReceiver.INSTANCE.register(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(provider.deleted.contains(Uri.parse("content://ru.cn.api.atw/clear_cache")));
    }
}
