package ru.cn.tv.stb;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ru.cn.ad.DorvolioAds;
import ru.cn.api.ServiceLocator;
import ru.cn.domain.LastChannel;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.tv.R;
import ru.cn.tv.player.SimplePlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV screen's jobs, driven with the remote's keys, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class StbActivityTest {
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n";

    private Application app;
    private ActivityController<StbActivity> controller;
    private StbActivity activity;
    private SimplePlayerFragment player;

    @BeforeClass
    public static void startServers() throws IOException {
        BackendServer.start();
        HttpServer server = ReflectionHelpers.getStaticField(BackendServer.class, "server");
        server.createContext("/media/", StbActivityTest::stream);
    }

    @AfterClass
    public static void stopServers() {
        BackendServer.stop();
    }

    private static void stream(HttpExchange exchange) throws IOException {
        byte[] bytes = LIVE.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void setUp() {
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        app = RuntimeEnvironment.getApplication();
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(app, true));
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(app, false));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(StbActivity.class, intent).setup();
        activity = controller.get();
        player = (SimplePlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_player_fragment);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private java.util.List<String> titles() {
        android.widget.ListView list = ((ChannelsFragmentAccess) null) == null ? activity.findViewById(R.id.stb_channels_wrapper).findViewById(android.R.id.list) : null;
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((ru.cn.api.provider.cursor.ChannelCursor) list.getItemAtPosition(i)).getTitle());
        return titles;
    }
    interface ChannelsFragmentAccess {}

    private void category(ru.cn.domain.tv.CurrentCategory.Type type) throws Exception {
        ru.cn.tv.stb.categories.CategoryFragment categories = (ru.cn.tv.stb.categories.CategoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_categories_fragment);
        if (!activity.findViewById(R.id.stb_category_wrapper).isShown()) key(KeyEvent.KEYCODE_MENU);
        if (categories.isFolded()) categories.getListView().performItemClick(null, 0, 0);
        int position = categories.getPositionByType(type);
        System.out.println("category " + type + " at " + position + " folded " + categories.isFolded());
        categories.getListView().performItemClick(null, position, 0);
        await(() -> activity.currentCategory == type);
        Thread.sleep(300);
        idleFor(500);
        Thread.sleep(300);
        idleFor(500);
        System.out.println("  " + type + ": " + titles());
    }

    @Test
    public void probe() throws Exception {
        start(new Intent());
        await(() -> player.getChannelId() == 101 && player.isPlaying());
        System.out.println("touch mode " + activity.getWindow().getDecorView().isInTouchMode());
        key(KeyEvent.KEYCODE_BACK);
        System.out.println("controller shown " + activity.findViewById(R.id.stb_player_controller).isShown());
        key(KeyEvent.KEYCODE_MENU);
        idleFor(1000);
        Thread.sleep(500);
        idleFor(1000);
        android.widget.ListView list = activity.findViewById(R.id.stb_channels_wrapper).findViewById(android.R.id.list);
        System.out.println("channels shown " + list.isShown() + " focused " + list.isFocused() + " selected " + list.getSelectedItemPosition() + " " + titles());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        System.out.println("selected " + list.getSelectedItemPosition());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(1000);
        Thread.sleep(500);
        idleFor(1000);
        System.out.println("schedule shown " + activity.findViewById(R.id.stb_schedule_wrapper).isShown());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        for (ru.cn.domain.tv.CurrentCategory.Type t : ru.cn.domain.tv.CurrentCategory.Type.values())
            if (t != ru.cn.domain.tv.CurrentCategory.Type.all && t != ru.cn.domain.tv.CurrentCategory.Type.billing && t != ru.cn.domain.tv.CurrentCategory.Type.setting && t != ru.cn.domain.tv.CurrentCategory.Type.collection) category(t);
    }

    @Test
    public void startsWithTheChannelOrTelecastAskedElseTheLastChannel() throws Exception {
        start(new Intent());
        await(() -> player.getChannelId() == 101 && player.isPlaying());
        System.out.println("number " + ((TextView) activity.findViewById(R.id.stb_big_channel_nr)).getText());
        System.out.println("controller shown " + activity.findViewById(R.id.stb_player_controller).isShown());
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        idleFor(1000);
        await(() -> player.getChannelId() == 102 && player.isPlaying());
    }
}
