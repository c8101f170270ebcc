/*
 * Robolectric tests that put SimplePlayerFragmentEx into PlayerHost, point the API at the local
 * BackendServer and add /media/ and /udp/ handlers to its HttpServer that answer with the HLS
 * playlists below. Each test starts playback through the fragment's calls, clicks, keys or a Cast
 * session listener. It then moves the paused main looper with idleFor or await until the player
 * reports the expected source, mode, telecast or view state. The static failing set is written by
 * tests and read on the server's thread, so it is a concurrent set, and setUp empties it so a 404
 * does not carry into the next test.
 */
package ru.cn.tv.player;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ru.cn.ad.DorvolioAds;
import ru.cn.api.ServiceLocator;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.R;
import ru.cn.tv.mobile.playeroptions.BottomSheetMenuDialog;
import ru.cn.tv.player.SimplePlayerFragment.PlaybackMode;
import ru.cn.tv.player.controller.StbPlayerController;
import ru.cn.utils.Utils;
import ru.dorvolio.player.base.FitMode;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.api.provider.TvContentProviderContract.*;

/**
 * The player screens' jobs in their host activity against the backend stand-in, which also serves
 * the streams here (live, timeshift, records, a UDP proxy).
 */
@RunWith(RobolectricTestRunner.class)
public class SimplePlayerFragmentTest {
    /**
     * Two 4-second segments and no EXT-X-ENDLIST, so the player takes it as a live playlist; it
     * answers both live and timeshift paths.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n";
    /**
     * The same two segments closed by EXT-X-ENDLIST make a finished record of 2 × 4.0 = 8 s, which
     * is where the archive test's 8 s comes from.
     */
    private static final String RECORD = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n#EXT-X-ENDLIST\n";
    /**
     * Master playlist with two variants (800 kbps at 640x360, 2.5 Mbps at 1280x720) sharing audio
     * group "a" of two renditions, ru and en; choosesQualityAndAudioTrack ends on index 1 of each
     * list.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"ru\",LANGUAGE=\"rus\",URI=\"a1.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",LANGUAGE=\"eng\",URI=\"a2.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh.m3u8\n";
    /** Paths the stream server answers with 404. */
    private static final Set<String> failing = ConcurrentHashMap.newKeySet();

    /**
     * All three are built again in setUp for each test; player is the fragment added to the
     * activity's content view.
     */
    private Application app;
    private PlayerHost activity;
    private SimplePlayerFragmentEx player;

    /** The phone's main screen: an action bar whose menu holds the share item. */
    public static class PlayerHost extends FullScreenActivity {
        /**
         * Kept so tests can find menu items by id; the favourite item is looked up as id 1, which
         * this class does not add itself.
         */
        Menu menu;
        /**
         * The last intent handed to the share provider; it stays null until the fragment sets one,
         * so the share test awaits it.
         */
        Intent shared;

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            this.menu = menu;
            MenuItem share = menu.add(0, R.id.menu_item_share, 0, "share");
            MenuItemCompat.setActionProvider(share, new ShareActionProvider(this) {
                // The override does not call super, so the intent is only recorded here for the
                // test to read.
                @Override
                public void setShareIntent(Intent intent) {
                    shared = intent;
                }
            });
            return true;
        }
    }

    @BeforeClass
    public static void startServers() throws IOException {
        BackendServer.start();
        // BackendServer keeps its HttpServer in a private static field named "server", read by
        // reflection after start; HttpServer routes a request to the context with the longest
        // matching path prefix, so /media/ and /udp/ requests reach stream.
        HttpServer server = ReflectionHelpers.getStaticField(BackendServer.class, "server");
        server.createContext("/media/", SimplePlayerFragmentTest::stream);
        server.createContext("/udp/", SimplePlayerFragmentTest::stream);
    }

    @AfterClass
    public static void stopServers() {
        BackendServer.stop();
    }

    /**
     * Live streams name their timeshift server, which answers the offset asked, or 1800 s back for
     * a start-over; records are a master playlist of two qualities and two audio tracks.
     */
    private static void stream(HttpExchange exchange) throws IOException {
        // Handlers run on the server's thread, not the test thread, which is why failing is read
        // from a concurrent set.
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        // The base URL comes from the request's Host header, so the timeshift address points back
        // at this same server and port.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        // A path fails when any entry of failing is a prefix of it; adding
        // "/media/live/1/101.m3u8" fails that playlist while /media/ts/ and /udp/ paths keep
        // answering.
        boolean fails = failing.stream().anyMatch(path::startsWith);
        String body = path.startsWith("/media/live/") || path.startsWith("/media/ts/") ? LIVE
                : path.startsWith("/media/records/") && !path.contains("/low") && !path.contains("/high") ? MASTER : RECORD;
        if (path.startsWith("/media/live/"))
            exchange.getResponseHeaders().add("Dorvolio-Timeshift", "base-uri=\"" + base + "media/ts/" + path.substring(path.lastIndexOf('/') + 1) + "\"");
        // A query beginning with start_over answers 1800 s; otherwise everything up to and
        // including "offset=" is cut away, so "offset=3720" answers 3720.
        if (path.startsWith("/media/ts/") && query != null)
            exchange.getResponseHeaders().add("Dorvolio-Timeshift-Offset", query.startsWith("start_over") ? "1800" : query.replaceAll(".*offset=", ""));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A HEAD request gets the headers and status only.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // For HttpServer a response length of -1 means no body, so HEAD and 404 replies send none;
        // otherwise the length is the UTF-8 byte count written below.
        exchange.sendResponseHeaders(fails ? 404 : 200, head || fails ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Nothing is written when the length was sent as -1, matching the header above.
            if (!head && !fails)
                out.write(bytes);
        }
    }

    @Before
    public void setUp() {
        // The API base and the ad opportunities are set before the activity is built, so they hold
        // from its first request.
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        failing.clear();
        // Frames (the next-programme card's progress) run only as far as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Consumes the opportunity of both pre-roll place ids, the true and the false variant.
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(app, true));
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(app, false));
        // setup() takes the activity through create, start and resume; commitNow attaches the
        // fragment synchronously, so tests can call it as soon as setUp returns.
        activity = Robolectric.buildActivity(PlayerHost.class).setup().get();
        player = new SimplePlayerFragmentEx();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within that time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the loaders and the stream server have answered. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms looper time and a 10 ms real sleep, which leaves the server
        // and loader threads time to answer; after about 5 s of each the final assert fails the
        // test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The column of the first row at the URI. */
    private String value(Uri uri, String column) {
        // Reads the first row's column as a string and closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }

    /** The id of a channel's telecast in its schedule of a day (0 today, -1 yesterday). */
    private long telecast(long channelId, int day, int slot) {
        // The day offset moves today's date, so -1 asks yesterday's schedule as yyyy-MM-dd; the
        // row at slot is read and its column 0 returned as the telecast id.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, day);
        try (Cursor schedule = app.getContentResolver().query(channelSchedule(channelId, 0, Utils.format(date, "yyyy-MM-dd")), null, null, null, null)) {
            schedule.moveToPosition(slot);
            return schedule.getLong(0);
        }
    }

    /**
     * Two lookups: the telecast's data JSON gives its channel id, then prevNextTelecasts for that
     * channel and telecast yields the column named, "prev_telecast" or "next_telecast", parsed as
     * a Telecast.
     */
    private Telecast neighbour(long telecastId, String column) {
        long channelId = Telecast.fromJson(value(telecastUri(telecastId), "data")).channel.channelId;
        return Telecast.fromJson(value(prevNextTelecasts(channelId, telecastId), column));
    }

    /**
     * True only when the channel row's favourite column is the string "1".
     */
    private boolean favourite(long channelId) {
        return "1".equals(value(channel(channelId), "favourite"));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Taps a row of the player options sheet now showing. */
    private void choose(int row) {
        // Pending child transactions run first so the sheet tagged "MoreDialog" can be found.
        player.getChildFragmentManager().executePendingTransactions();
        BottomSheetMenuDialog sheet = (BottomSheetMenuDialog) player.getChildFragmentManager().findFragmentByTag("MoreDialog");
        RecyclerView list = (RecyclerView) sheet.getView();
        // With frames paused no layout pass creates the rows, so the list is measured and laid out
        // at 480×800 by hand; without it getChildAt(row) finds no child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
    }

    @Test
    public void playsALiveChannelFromTheNextLocationOnFailure() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("udp_proxy_enabled", true)
                .putString("udp_proxy_address", "127.0.0.1").putInt("udp_proxy_port", Uri.parse(BackendServer.url()).getPort()).commit();
        // Only this exact live playlist answers 404, so other locations of the channel still play.
        failing.add("/media/live/1/101.m3u8");
        player.playChannel(101, true);
        // Contractor 1's stream fails on both engines; contractor 2's multicast plays through the proxy.
        await(() -> player.isPlaying());
        // The proxied source is the backend URL plus udp/ and the group address and port.
        assertEquals(BackendServer.url() + "udp/239.0.2.101:1234", player.getCurrentSource());
        assertEquals(PlaybackMode.ON_AIR, player.getPlaybackMode());
        // The on-air telecast must equal the channel's current_telecast_id column, compared as
        // strings.
        assertEquals(value(channel(101), "current_telecast_id"), String.valueOf(player.getCurrentTelecastId()));
    }

    @Test
    public void archiveTelecastEndsWithTheNextProgrammeCard() throws Exception {
        // Yesterday's second telecast on channel 101, so its record is in the past.
        long id = telecast(101, -1, 1);
        Telecast next = neighbour(id, "next_telecast");
        player.playTelecast(id, true);
        await(() -> player.isPlaying());
        // startsWith, since the source may carry a query after the playlist name.
        assertTrue(player.getCurrentSource().startsWith(BackendServer.url() + "media/records/1/" + id + ".m3u8"));
        assertEquals(PlaybackMode.ARCHIVE, player.getPlaybackMode());

        // The record is 8 s long; then the card offers the next telecast and plays it 8 s later.
        idleFor(9000);
        await(() -> view(R.id.nextProgram).getVisibility() == View.VISIBLE);
        assertEquals(next.title, ((TextView) view(R.id.nextProgram).findViewById(R.id.title)).getText().toString());
        // 8 s is the card's timer, as NextProgramCardTest checks.
        idleFor(8000);
        await(() -> player.getCurrentTelecastId() == next.id && player.isPlaying());
        assertTrue(player.getCurrentSource().contains("/" + next.id + ".m3u8"));
    }

    @Test
    public void timeshiftSeekStartOverAndTheGuideAtTheShiftedTime() throws Exception {
        player.playChannel(101, true);
        // A positive duration is awaited as well, since seekTo(getDuration()) below uses it.
        await(() -> player.isPlaying() && player.getDuration() > 0);
        // Kept to find the telecast before it at the end of the test.
        long onAir = player.getCurrentTelecastId();

        // Position 0 starts the telecast over.
        player.seekTo(0);
        // The stream server answers start_over with an offset of 1800; the source must carry
        // offset=1800 and the position sit within 5 s of the start.
        await(() -> player.isPlaying() && player.getCurrentSource().contains("media/ts/101.m3u8?offset=1800"));
        assertEquals(PlaybackMode.TIMESHIFT, player.getPlaybackMode());
        assertTrue(Math.abs(player.getCurrentPosition()) < 5000);

        // Past the live edge is back on air.
        player.seekTo(player.getDuration());
        // Back on air, the source is the live playlist again.
        await(() -> player.isPlaying() && player.getCurrentSource().contains("media/live/1/101.m3u8"));
        assertEquals(PlaybackMode.ON_AIR, player.getPlaybackMode());

        // Two minutes before the telecast's start plays the stream that far behind live.
        long offset = (System.currentTimeMillis() - player.getCurrentTelecastDate().getTimeInMillis()) / 1000 + 120;
        player.seekTo(-120_000);
        await(() -> player.isPlaying() && player.getCurrentSource().contains("offset="));
        long played = Long.parseLong(Uri.parse(player.getCurrentSource()).getQueryParameter("offset"));
        // Up to 2 s of slack, as the clock runs between computing offset and the seek.
        assertTrue(Math.abs(played - offset) <= 2);

        // The timer at the telecast's end asks the guide for the telecast at the shifted time (here
        // before this one began, as the clock stood still) and follows it.
        player.pause();
        long previous = neighbour(onAir, "prev_telecast").id;
        // Idles until the telecast's end as seen through the shifted stream, plus 6 s: e.g. 900 s
        // left and an offset of 720 s give 900 000 + 720 000 + 6 000 ms.
        idleFor(player.getCurrentTelecastDate().getTimeInMillis() + player.getDuration() - System.currentTimeMillis() + played * 1000 + 6000);
        await(() -> player.getCurrentTelecastId() == previous);
    }

    @Test
    public void errorDialogAfterTheLastLocationAndMissingRecords() throws Exception {
        // Channel 102's live playlist fails, and the test expects the error dialog rather than
        // another location.
        failing.add("/media/live/1/102.m3u8");
        player.playChannel(102, true);
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message begins with the platform's unknown video error text.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getString(android.R.string.VideoView_error_text_unknown)));

        // A telecast of tomorrow has no record yet.
        player.playTelecast(telecast(101, 1, 0), true);
        // Tomorrow's first slot has no record, so the snapshot overlay shows the not-yet-aired
        // text.
        await(() -> view(R.id.snapshot).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.telecast_not_yet_in_air), text(R.id.snapshotText));
    }

    @Test
    public void fitModeAndZoomAreRememberedPerChannel() {
        player.playChannel(101, true);
        // Fit mode starts at FIT_TO_WIDTH; one click of the fit button moves to FIT_TO_HEIGHT and
        // relabels the button.
        assertEquals(FitMode.FIT_TO_WIDTH, player.getFitMode());
        click(R.id.controller_fit_mode);
        assertEquals(FitMode.FIT_TO_HEIGHT, player.getFitMode());
        assertEquals(app.getString(R.string.player_fit_to_height), text(R.id.controller_fit_mode));

        player.playChannel(102, true);
        player.setFitMode(FitMode.FIT_TO_USER);
        player.zoomIn();
        // The zoom set on 102 is read back after switching away and back, within 0.001.
        float zoom = player.playerView.getUserZoom();
        // Switching channels restores each channel's own mode, and 102's zoom with it.
        player.playChannel(101, true);
        assertEquals(FitMode.FIT_TO_HEIGHT, player.getFitMode());
        player.playChannel(102, true);
        assertEquals(FitMode.FIT_TO_USER, player.getFitMode());
        assertEquals(zoom, player.playerView.getUserZoom(), 0.001f);
    }

    @Test
    public void choosesQualityAndAudioTrack() throws Exception {
        player.playTelecast(telecast(101, -1, 1), true);
        // Waits on getState() reaching PLAYING before the options sheet is opened.
        await(() -> player.getState() == ru.dorvolio.player.base.MediaPlayer.PlayerState.PLAYING);
        click(R.id.controller_more);
        // Row 0 of the options sheet, then row 2 of the list it opens, must end on video track
        // index 1.
        choose(0);
        choose(2);
        assertEquals(1, player.getVideoTrackInfoProvider().getCurrentTrackIndex());

        click(R.id.controller_more);
        // Row 1, then row 1 again, must end on audio track index 1 of MASTER's two renditions.
        choose(1);
        choose(1);
        assertEquals(1, player.getAudioTrackInfoProvider().getCurrentTrackIndex());
    }

    @Test
    public void favouriteAndShareInTheActionBar() throws Exception {
        player.playChannel(101, true);
        // The share intent is awaited before the menu is checked.
        await(() -> activity.shared != null);
        // Id 1 is the favourite item; PlayerHost adds only the share item itself.
        MenuItem favourite = activity.menu.findItem(1);
        assertTrue(favourite.isVisible() && activity.menu.findItem(R.id.menu_item_share).isVisible());
        Telecast telecast = Telecast.fromJson(value(telecastUri(player.getCurrentTelecastId()), "data"));
        // The share text is share_text filled with the telecast title, the channel title and the
        // backend's telecast/<id> page.
        assertEquals(app.getString(R.string.share_text, telecast.title, "Первый тестовый", BackendServer.url() + "telecast/" + telecast.id),
                activity.shared.getStringExtra(Intent.EXTRA_TEXT));

        // The icon goes from not_important to important once the menu action with id 1 has marked
        // channel 101 favourite in the provider.
        assertEquals(R.drawable.touch_ic_action_not_important, shadowOf(favourite.getIcon()).getCreatedFromResId());
        activity.menu.performIdentifierAction(1, 0);
        await(() -> favourite(101));
        assertEquals(R.drawable.touch_ic_action_important, shadowOf(favourite.getIcon()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "television")
    public void stbControllerFavouriteStarAndPreviousTelecast() throws Exception {
        // The fragment from setUp is replaced by a plain SimplePlayerFragment under the television
        // qualifier.
        activity.getSupportFragmentManager().beginTransaction().remove(player).commitNow();
        SimplePlayerFragment stb = new SimplePlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stb).commitNow();
        // -1 for both sizes is MATCH_PARENT, so the controller covers the content.
        StbPlayerController controller = new StbPlayerController(activity, null);
        activity.addContentView(controller, new android.view.ViewGroup.LayoutParams(-1, -1));
        stb.setMediaController(controller);
        stb.playChannel(102, true);
        controller.setChannel(102);
        View star = controller.findViewById(R.id.favourite_star);
        // Waits for the favourite star to be enabled as well as for playback.
        await(() -> stb.isPlaying() && star.isEnabled());
        assertEquals("Новости 24", ((TextView) controller.findViewById(R.id.channel_title)).getText().toString());

        // The click marks 102 favourite; the star is awaited enabled again before its checked
        // state is read.
        controller.performFavStarClick();
        await(() -> favourite(102) && star.isEnabled());
        assertTrue(((android.widget.Checkable) star).isChecked());

        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Play/pause pauses at once, with no idling between key and assert.
        assertEquals(false, stb.isPlaying());
        long previous = neighbour(stb.getCurrentTelecastId(), "prev_telecast").id;
        // Previous plays the telecast before the current one, in archive mode.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        await(() -> stb.getCurrentTelecastId() == previous && stb.isPlaying());
        assertEquals(PlaybackMode.ARCHIVE, stb.getPlaybackMode());

        // With the related records as a third panel, down and up again show the first two only.
        try (Cursor items = app.getContentResolver().query(rubricItemsUri(1, null), null, null, null, null)) {
            controller.setRelatedItems(1, "Записи", items);
        }
        controller.show();
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(View.GONE, controller.findViewById(R.id.related_panel).getVisibility());
    }

    @Test
    public void paidContentOverlayBuysTheChannelFromItsContractor() throws Exception {
        // Channel 104's first telecast two days back; its overlay shows the play button.
        player.playTelecast(telecast(104, -2, 0), true);
        await(() -> view(R.id.playButton).getVisibility() == View.VISIBLE);
        click(R.id.playButton);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming the dialog opens the office page of contractor 2, queried for a mobile
        // subscription buy of channel 104.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Uri page = shadowOf(app).getNextStartedActivity().getData();
        assertEquals(BackendServer.url() + "office/2/", page.buildUpon().clearQuery().build().toString());
        assertEquals(asList("mobile", "buy-subscription", "104"), asList(page.getQueryParameter("dorvolio-platform-idiom"),
                page.getQueryParameter("dorvolio-visit-reason"), page.getQueryParameter("dorvolio-channel-ids")));

        // The ads' "no ads" button opens the home contractor's offer.
        player.onPurchaseNoAds();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        page = shadowOf(app).getNextStartedActivity().getData();
        // onPurchaseNoAds opens office 1 with packet 2 in the part after #.
        assertEquals(BackendServer.url() + "office/1/?dorvolio-platform-idiom=mobile&dorvolio-visit-reason=buy-subscription#/packet/2/", page.toString());
    }

    @Test
    public void castHandOverAndBack() throws Exception {
        player.playChannel(101, true);
        await(() -> player.isPlaying());
        // The session manager's listeners list is read by reflection, and the last one registered
        // is taken as the fragment's.
        List<SessionManagerListener<CastSession>> listeners = ReflectionHelpers.getField(CastContext.getSharedInstance(app).getSessionManager(), "listeners");
        SessionManagerListener<CastSession> cast = listeners.get(listeners.size() - 1);
        // The CastSession is constructed directly and passed to each listener call.
        CastSession session = new CastSession();

        cast.onSessionStarting(session);
        // Starting shows the connection text in the cast banner.
        assertEquals(app.getString(R.string.connection), text(R.id.cast_connection_text));
        cast.onSessionStarted(session, "1");
        await(() -> player.isPlaying());
        // getPlayerType is 105 while the session runs, and the banner names the receiver.
        assertEquals(105, player.playerView.getPlayerType());
        assertEquals(app.getString(R.string.connected_in) + " Receiver", text(R.id.cast_connection_text));

        // The session's end stops playback on the device and takes the banner away.
        cast.onSessionEnding(session);
        // Ending, then ended, followed by 100 ms of looper time, hides the banner and leaves the
        // player STOPPED.
        cast.onSessionEnded(session, 0);
        idleFor(100);
        assertEquals(View.GONE, view(R.id.cast_connection_wrapper).getVisibility());
        assertEquals(ru.dorvolio.player.base.MediaPlayer.PlayerState.STOPPED, player.getState());

        // A session that fails to start takes the banner away, and the channel plays here again.
        cast.onSessionStarting(session);
        // 2100 is passed as the error code; afterwards playback resumes and getPlayerType is 5.
        cast.onSessionStartFailed(session, 2100);
        await(() -> player.isPlaying());
        assertEquals(5, player.playerView.getPlayerType());
        assertEquals(View.GONE, view(R.id.cast_connection_wrapper).getVisibility());
    }
}
