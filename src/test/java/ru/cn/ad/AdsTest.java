/*
 * Robolectric tests that drive the ad controllers and the network loader against the server
 * BackendServer starts. setUp points the API and tracking URLs at that server and stacks a player
 * and an ads container in one activity. Listener callbacks are recorded as strings in events, and
 * the tests compare their order. Timed ad steps run by advancing the main looper's clock with
 * idleFor. Answers from the server thread are polled with awaitMain. Tracked requests are checked
 * with await, by path and by parameter pairs.
 */
package ru.cn.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import adnetwork.PlaceholderAdAdapter;
import backend.BackendServer;
import ru.cn.api.ServiceLocator;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.domain.statistics.dorvolio.ErrorCode;
import ru.cn.player.SimplePlayer;
import ru.cn.utils.customization.Config;
import ru.dorvolio.ads_core.AdAdapter;
import ru.dorvolio.ads_core.AdReporter;
import ru.dorvolio.ads_core.AdvEvent;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.domain.statistics.dorvolio.TrackedEvents.await;

/** The ad flows as the player screens drive them, with the ad places of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Callbacks append tags in arrival order, and tests clear the list between phases, so indexes
     * such as events.get(3) count from the last clear.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private SimplePlayer player;
    private FrameLayout ads;

    /**
     * Arguments are folded into the tags. A banner shown and then removed gives "companion:true"
     * followed by "companion:false".
     */
    private final AdPlayController.Listener listener = new AdPlayController.Listener() {
        public void onAdStart() { events.add("start"); }
        public void onAdBreakEnded(boolean contentUpdated) { events.add("ended:" + contentUpdated); }
        public void onAdBreak() { events.add("break"); }
        public void onAdCompanion(View view) { events.add("companion:" + (view != null)); }
        public void onPurchaseNoAds() { events.add("noAds"); }
    };

    @Before
    public void setUp() throws Exception {
        // The server must be running before its url is copied into Config.
        BackendServer.start();
        Config.API_URL = BackendServer.url();
        Config.TRACKING_URL = BackendServer.url() + "tracking/";
        ServiceLocator.clearWhereAmI();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        player = new SimplePlayer(activity);
        ads = new FrameLayout(activity);
        // In a FrameLayout a later child draws on top, so the ads container covers the player.
        root.addView(player);
        root.addView(ads);
        activity.setContentView(root);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every delayed task that falls due
     * within it.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the ad server (on its own thread) has answered. */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus 10 ms sleeps, roughly five seconds of waiting. The
        // assert after the loop fails the test if the condition never came true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search in child order through nested groups. It returns the first view of the
     * class, or null if there is none.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void livePreRollRunsWhenAdsAreEnabled() throws Exception {
        // Ads are not enabled yet, so the break ends at once with "ended:false" and no start.
        AdPlayController controller = new AdPlayController(activity, player, ads, listener);
        String place = AdPlaces.getPreRollPlaceId(activity, true);
        controller.resetPreRoll(place);
        controller.startPreRoll();
        assertEquals(Collections.singletonList("ended:false"), events);

        events.clear();
        controller.setAdsEnabled(true);
        controller.resetPreRoll(place);
        controller.startPreRoll();
        awaitMain(() -> events.contains("start"));
        assertEquals(Arrays.asList("break", "start"), events);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(controller.isPresentingAd());
        // The button inside the ad container raises onPurchaseNoAds, the third event after the
        // clear.
        find(ads, Button.class).performClick();
        assertEquals("noAds", events.get(2));

        // After the placeholder's run the break ends, and the container is hidden and emptied.
        idleFor(PlaceholderAdAdapter.DURATION_MS);
        assertEquals("ended:false", events.get(3));
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertFalse(controller.isPresentingAd());

        // The place's opportunity is taken: the next break ends at once.
        controller.resetPreRoll(place);
        controller.startPreRoll();
        assertEquals("ended:false", events.get(4));

        // Awaits the three tracked ad events for the place, by type. Type 1 carries the network
        // and price in its message.
        await("adv/event", "_place_id", place, "_type", "9");
        assertEquals("network_id=12;price=12", await("adv/event", "_place_id", place, "_type", "1").get("_message"));
        await("adv/event", "_place_id", place, "_type", "5");
    }

    @Test
    public void midRollsRunDuringContentAndContentPlaysOnWhereItWas() throws Exception {
        String content = "http://content.test/live.mp4";
        // Registers the content as one hour long (3,600,000 ms) with no preparation delay, so
        // ShadowMediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(content), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        player.setPlayerType(0);
        player.play(content);
        AdPlayController controller = new AdPlayController(activity, player, ads, listener);
        controller.setAdsEnabled(true);
        controller.setMiddrollBannerEnabled(true);
        controller.setMiddrollVideoEnabled(true);
        controller.setContentProgress(() -> false);

        // A banner beside the content after three minutes, handed on as a companion.
        idleFor(3 * 60_000);
        // Three minutes of content time bring the banner, and the controller hands it on as a
        // companion view.
        awaitMain(() -> events.contains("companion:true"));
        assertTrue(find(ads, TextView.class).isShown());
        idleFor(PlaceholderAdAdapter.DURATION_MS);
        assertEquals(Arrays.asList("companion:true", "companion:false"), events);

        // The video after ten minutes takes over the player; content plays on from where it was.
        events.clear();
        controller.setMiddrollBannerEnabled(false);
        // Three minutes plus D, plus seven minutes minus D, make ten minutes of content time, when
        // the video mid-roll is due.
        idleFor(7 * 60_000 - PlaceholderAdAdapter.DURATION_MS);
        awaitMain(() -> events.contains("start"));
        assertEquals(Arrays.asList("break", "start"), events);
        assertTrue(controller.currentPlayerPositionIsSaved());
        // Reads the private saved position by reflection. At least 600,000 ms means the position
        // was taken at or after the ten-minute mark.
        long saved = ReflectionHelpers.getField(controller, "playerCurrentPosition");
        assertTrue(saved >= 600_000);
        idleFor(PlaceholderAdAdapter.DURATION_MS);
        assertEquals("ended:true", events.get(2));
        assertFalse(controller.currentPlayerPositionIsSaved());
        // "ended:true" means the content was updated. A further 100 ms lets it resume, and the
        // test then checks its source and its position against the saved one.
        idleFor(100);
        assertEquals(content, player.getCurrentSource().toString());
        assertTrue(player.getCurrentPosition() >= saved);
    }

    @Test
    public void vodPreRollPlaysInItsOwnPlayer() throws Exception {
        SimplePlayer adsPlayer = new SimplePlayer(activity);
        // The ad player is separate from the content player and is expected as the first child of
        // the ads container.
        AdVodPlayController vod = new AdVodPlayController(adsPlayer, ads, activity);
        vod.setListener(new AdVodPlayController.Listener() {
            public void onAdStarted() { events.add("start"); }
            public void onAdBreak() { events.add("break"); }
            public void onAdBreakEnded() { events.add("ended"); }
            public void onPurchaseNoAds() { events.add("noAds"); }
        });
        vod.startPreroll();
        awaitMain(() -> events.contains("start"));
        assertEquals(Arrays.asList("break", "start"), events);
        assertSame(adsPlayer, ads.getChildAt(0));
        assertTrue(find(ads, TextView.class).isShown());

        idleFor(PlaceholderAdAdapter.DURATION_MS);
        assertEquals("ended", events.get(2));
        // Called straight after the break, the opportunity is still taken, so this break ends at
        // once.
        vod.startPreroll();
        assertEquals("ended", events.get(3));

        // One pre-roll takes one opportunity: five minutes after it was taken, the place has the next.
        idleFor(5 * 60_000 - PlaceholderAdAdapter.DURATION_MS);
        vod.startPreroll();
        // Waits for a fifth event, which the server's answer produces.
        awaitMain(() -> events.size() > 4);
        assertEquals("break", events.get(4));
    }

    /** A network that answers its load after the given time (never when negative), with an error when asked. */
    private static AdAdapter network(AdSystem system, long answerAfter, boolean fails) {
        // Immediately reports a loading error when fails is set. With answerAfter zero or more, it
        // posts onError or onAdLoaded on the main looper after that many milliseconds.
        return new AdAdapter(system) {
            public void load() {
                if (fails) {
                    reporter.reportError(AdReporter.Error.LOADING, adSystem, "NoFill", 204, null);
                }
                if (answerAfter >= 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> { if (fails) listener.onError(); else listener.onAdLoaded(); }, answerAfter);
                }
            }
            public void show(ViewGroup container) { }
            public void destroy() { }
        };
    }

    @Test
    public void waterfallGivesEachNetworkFifteenSecondsAndReportsPerPlace() throws Exception {
        List<AdSystem> networks = new ArrayList<>();
        for (long id = 1; id <= 4; id++) {
            AdSystem system = new AdSystem();
            system.id = id;
            networks.add(system);
        }
        // Created ahead of time so that assertSame can compare it with what the loader hands back.
        AdAdapter loads = network(networks.get(3), 100, false);
        // Network 1 never answers, network 2 throws on creation, network 3 fails at once, and
        // network 4 loads after 100 ms.
        AdAdapter.Factory factory = system -> {
            switch ((int) system.id) {
                case 1: return network(system, -1, false);
                case 2: throw new IllegalStateException("No SDK");
                case 3: return network(system, 0, true);
                default: return loads;
            }
        };
        AdAdapter[] loaded = new AdAdapter[1];
        AdapterLoader loader = new AdapterLoader("Wf1", networks, factory);
        loader.setListener(new AdapterLoader.Listener() {
            public void onLoaded(AdAdapter adapter) { loaded[0] = adapter; }
            public void onError() { }
        });
        loader.load();

        // Network 1 is silent, so at 14,999 ms the loader still waits. The next 200 ms pass the
        // fifteen-second mark, skip networks 2 and 3, and cover network 4's 100 ms answer.
        idleFor(14_999);
        assertTrue(loader.isLoading());
        idleFor(200);
        assertSame(loads, loaded[0]);
        assertFalse(loader.isLoading());

        // The error for network 2 carries network then place. Network 3's error carries place then
        // network, with the NoFill domain and code 204 from its adapter.
        await("error", "_message", "network_id=2;place_id=Wf1");
        assertEquals(String.valueOf(ErrorCode.ADV_ERROR_LOAD_BANNER.getValue()),
                await("error", "_domain", "NoFill", "_internal_code", "204", "_message", "place_id=Wf1;network_id=3").get("_code"));

        new AdEventReporter("Wf1").reportEvent(AdvEvent.ADV_EVENT_CLICK, networks.get(3), Collections.singletonMap("slot", "a"));
        // The click's message puts network_id first, then the extra parameters given to
        // reportEvent.
        assertEquals("network_id=4;slot=a", await("adv/event", "_place_id", "Wf1", "_type", "6").get("_message"));
    }

    @Test
    public void adMobBannerTakesTheUnitOfItsPlace() throws Exception {
        // A banner built without attributes has no ad unit. The test waits until loadBanner has
        // set one from the server's answer.
        AdView banner = new AdView(activity, null);
        AdMobManager.loadBanner(activity, banner);
        awaitMain(() -> ReflectionHelpers.getField(banner, "adUnitId") != null);
        assertEquals("banner-unit-1", ReflectionHelpers.getField(banner, "adUnitId"));
    }
}
