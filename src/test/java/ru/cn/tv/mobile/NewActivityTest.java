package ru.cn.tv.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import backend.BackendServer;
import ru.cn.ad.DorvolioAds;
import ru.cn.api.ServiceLocator;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.draggableview.DraggableView;
import ru.cn.tv.R;
import ru.cn.tv.mobile.calendar.CalendarScheduleFragment;
import ru.cn.tv.mobile.channels.rubrics.ChannelGroupsFragment;
import ru.cn.tv.mobile.playeroptions.BottomSheetMenuDialog;
import ru.cn.tv.mobile.rubric.RubricFragment;
import ru.cn.tv.mobile.search.SearchFragment;
import ru.cn.tv.mobile.settings.accounts.AccountsActivity;
import ru.cn.tv.mobile.settings.accounts.AccountsPreferenceFragment;
import ru.cn.tv.mobile.telecast.TelecastInfoFragment;
import ru.cn.tv.mobile.vod.MovieInfoFragment;
import ru.cn.tv.mobile.vod.SeriesInfoFragment;
import ru.cn.tv.mobile.vod.VodFloatingPlayerFragment;
import ru.cn.tv.mobile.vod.VodPlayerFragment;
import ru.cn.tv.player.FloatingPlayerFragment;
import ru.cn.tv.player.SimplePlayerFragmentEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

/** The touch app's main screen against the backend stand-in, which also serves the streams. */
@RunWith(RobolectricTestRunner.class)
public class NewActivityTest {
    /**
     * A finite record playlist: two 4-second segments and an end tag.
     */
    private static final String RECORD = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n#EXT-X-ENDLIST\n";
    /**
     * A master playlist with two variants, 800 kbit/s at 640x360 and 2.5 Mbit/s at 1280x720, so a
     * record's player has qualities to offer.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh.m3u8\n";

    private NewActivity activity;

    @BeforeClass
    public static void startServers() throws IOException {
        BackendServer.start();
        HttpServer server = ReflectionHelpers.getStaticField(BackendServer.class, "server");
        server.createContext("/media/", NewActivityTest::stream);
    }

    @AfterClass
    public static void stopServers() {
        // Stopped once after all tests, as it was started once before them.
        BackendServer.stop();
    }

    /** Records come in two qualities; every other stream is a short playlist. */
    private static void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Example: "/media/records/7.m3u8" gets the master; its variants resolve to
        // "/media/records/low.m3u8" and "/media/records/high.m3u8", which hold "/low" or "/high"
        // and so get the record playlist, as does every path outside records.
        boolean master = path.startsWith("/media/records/") && !path.contains("/low") && !path.contains("/high");
        byte[] bytes = (master ? MASTER : RECORD).getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // For HEAD, -1 tells HttpServer that no body follows; other requests get the exact byte
        // count.
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head)
                out.write(bytes);
        }
    }

    @Before
    public void setUp() {
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        ShadowChoreographer.setPaused(true);
        // Live channels and records without their pre-roll; movies keep theirs.
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(RuntimeEnvironment.getApplication(), true));
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(RuntimeEnvironment.getApplication(), false));
        // Built last, so the API URL and the used ad places are in place before any of the
        // activity's code runs.
        activity = Robolectric.buildActivity(NewActivity.class).setup().get();
    }

    private <F extends Fragment> F find(Class<F> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Depth-first over each manager's fragments, descending into child managers; a fragment not
     * added or hidden is skipped with its children, so a section behind another is not found.
     * Returning null when nothing matches is what the tests read as closed or gone.
     */
    private static <F extends Fragment> F find(FragmentManager fm, Class<F> type) {
        for (Fragment fragment : fm.getFragments()) {
            if (!fragment.isAdded() || fragment.isHidden())
                continue;
            if (type.isInstance(fragment))
                return type.cast(fragment);
            F child = find(fragment.getChildFragmentManager(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    private void select(String section) {
        TabLayout tabs = activity.findViewById(R.id.sections);
        // The tab is selected inside the condition, on the first round its text appears, and
        // returning true then ends the wait.
        waitUntil(() -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (section.equals(tabs.getTabAt(i).getText().toString())) {
                    tabs.getTabAt(i).select();
                    return true;
                }
            }
            return false;
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the list's row whose title starts so, once it shows. */
    private static void tap(Supplier<View> of, String title) {
        // The list is fetched anew each round because the fragment or its view may not exist yet;
        // an exception while doing so counts as not yet. An empty prefix matches the first row
        // that has a title.
        waitUntil(() -> {
            View list = of.get();
            for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
                View row = ((android.view.ViewGroup) list).getChildAt(i);
                TextView titleView = row.findViewById(R.id.title);
                if (titleView != null && titleView.getText().toString().startsWith(title)) {
                    // An AbsListView needs performItemClick so its item-click listener gets the
                    // position and id; other lists, such as a RecyclerView, take a click on the
                    // row itself.
                    if (list instanceof AbsListView)
                        ((AbsListView) list).performItemClick(row, i, ((AbsListView) list).getItemIdAtPosition(i));
                    else
                        row.performClick();
                    return true;
                }
            }
            return false;
        });
    }

    private SimplePlayerFragmentEx player() {
        return find(SimplePlayerFragmentEx.class);
    }

    private CharSequence title() {
        return activity.getSupportActionBar().getTitle();
    }

    /** The channel list, its schedule by day tabs, and "watch channel" with the telecast info below the player. */
    private void watchChannelFromItsSchedule() {
        tap(() -> find(ChannelGroupsFragment.class).getView(), "1. Первый тестовый");
        assertEquals("1. Первый тестовый", title());
        View calendar = find(CalendarScheduleFragment.class).getView();
        TabLayout days = calendar.findViewById(R.id.tabs);
        waitUntil(() -> days.getTabCount() == 11);
        assertEquals("Сегодня", days.getTabAt(days.getSelectedTabPosition()).getText().toString());

        calendar.findViewById(R.id.watchChannel).performClick();
        // Playback alone does not end the wait: the telecast info must also have a non-empty
        // title.
        waitUntil(() -> player().isPlaying() && !text(find(TelecastInfoFragment.class).getView(), R.id.telecast_title).isEmpty());
        assertEquals(101, player().getChannelId());
        assertTrue(find(FloatingPlayerFragment.class).isMaximized());
    }

    @Test
    public void channelScheduleAndWatchingTheChannelOnAPhone() {
        watchChannelFromItsSchedule();
        // On a phone the list pane hides while the schedule shows.
        assertEquals(View.GONE, activity.findViewById(R.id.one_two_first).getVisibility());

        // Back: the player first (it stops and goes), then the schedule back to the list.
        activity.onBackPressed();
        // After the first Back the floating player is either removed or closed, and no player
        // plays.
        assertTrue(find(FloatingPlayerFragment.class) == null || find(FloatingPlayerFragment.class).isClosed());
        assertFalse(player() != null && player().isPlaying());
        // The second Back leaves the schedule for the list with the app name as title; the third
        // has nothing left and finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.one_two_first).getVisibility());
        assertEquals(activity.getString(R.string.app_name), title());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void channelScheduleAndWatchingTheChannelOnATablet() {
        // xlarge-land gives a large landscape screen, where both panes stay visible.
        watchChannelFromItsSchedule();
        // List and schedule side by side; the player maximized in landscape takes the whole screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.one_two_first).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.one_two_second).getVisibility());
        assertTrue(activity.isFullScreen());
        assertFalse(activity.getSupportActionBar().isShowing());

        activity.onBackPressed();
        // Back first leaves full screen while the player stays maximized.
        assertFalse(activity.isFullScreen());
        assertTrue(find(FloatingPlayerFragment.class).isMaximized());
    }

    /**
     * Sends a down, five evenly spaced moves 10 ms apart and an up at 60 ms. Example: from y=20 to
     * a panel height of 1000 the moves reach 216, 412, 608, 804 and 1000.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void floatingPlayerWithTelecastInfoStoriesAndItsOptions() {
        // A record of a rubric plays with its telecast info; a related record plays in its place.
        select("Новости");
        tap(() -> find(RubricFragment.class).getListView(), "Новости");
        waitUntil(() -> player().isPlaying() && find(TelecastInfoFragment.class).getRelatedRubric() != null);
        Supplier<AbsListView> info = () -> find(TelecastInfoFragment.class).getView().findViewById(android.R.id.list);
        waitUntil(() -> info.get().getCount() > 2);
        AbsListView related = info.get();
        // Position 2 of the info list is taken as the related record; its item id is the telecast
        // id the player must then report.
        long record = related.getItemIdAtPosition(2);
        related.performItemClick(related.getChildAt(2), 2, record);
        waitUntil(() -> player().getCurrentTelecastId() == record && player().isPlaying());

        // The player's options: qualities of the record.
        player().getView().findViewById(R.id.controller_more).performClick();
        // The click adds the sheet through a transaction; running the pending ones makes it
        // findable by its "MoreDialog" tag right away.
        player().getChildFragmentManager().executePendingTransactions();
        BottomSheetMenuDialog sheet = (BottomSheetMenuDialog) player().getChildFragmentManager().findFragmentByTag("MoreDialog");
        assertNotNull(sheet);
        assertTrue(((RecyclerView) sheet.getView()).getAdapter().getItemCount() > 0);
        sheet.dismiss();

        // A story plays with its rubric's stories beside it.
        select("Истории");
        // An empty prefix taps the first row with a title, which the next line takes to be
        // position 0 when reading the story's id.
        tap(() -> find(RubricFragment.class).getListView(), "");
        long story = find(RubricFragment.class).getListView().getItemIdAtPosition(0);
        waitUntil(() -> player().getCurrentTelecastId() == story && find(FloatingPlayerFragment.class).isMaximized());
        RubricFragment beside = find(find(FloatingPlayerFragment.class).getChildFragmentManager(), RubricFragment.class);
        // The rubric beside the player marks the playing story's row, position 0, as checked.
        waitUntil(() -> beside.getListView().getCheckedItemPosition() == 0);

        // Dragged down it minimizes, a tap brings it back, dragged a little sideways it snaps back
        // and plays on, and dragged down then sideways it closes.
        DraggableView panel = find(FloatingPlayerFragment.class).getView().findViewById(R.id.draggable_container);
        int width = panel.getWidth();
        FloatingPlayerFragment floating = find(FloatingPlayerFragment.class);
        // A drag from near the panel's top to its bottom edge minimizes the player.
        drag(panel, width / 2f, 20, width / 2f, panel.getHeight());
        waitUntil(floating::isMinimized);
        // The tests touch the minimized player 30 pixels in from the panel's bottom-right corner,
        // and a zero-length drag there is a tap. Example with a width of 480: cornerX is 450, a
        // tenth-width drag ends at 402 and a half-width one at 210.
        float cornerX = width - 30, cornerY = panel.getHeight() - 30;
        drag(panel, cornerX, cornerY, cornerX, cornerY);
        waitUntil(floating::isMaximized);
        drag(panel, width / 2f, 20, width / 2f, panel.getHeight());
        waitUntil(floating::isMinimized);
        // Minimizing leaves playback running.
        waitUntil(() -> player().isPlaying());
        drag(panel, cornerX, cornerY, cornerX - width / 10f, cornerY);
        // After the short sideways drag the player's view is visible again and it still plays.
        waitUntil(() -> player().getView().getVisibility() == View.VISIBLE);
        assertTrue(player().isPlaying());
        drag(panel, cornerX, cornerY, cornerX - width / 2f, cornerY);
        waitUntil(() -> find(FloatingPlayerFragment.class) == null || find(FloatingPlayerFragment.class).isClosed());
        assertFalse(player() != null && player().isPlaying());
    }

    private VodPlayerFragment vodPlayer() {
        return find(VodPlayerFragment.class);
    }

    private String vodSource() {
        Uri source = ((ru.cn.player.SimplePlayer) vodPlayer().getView().findViewById(R.id.player)).getCurrentSource();
        return source == null ? "" : source.toString();
    }

    @Test
    public void vodTabsInfoAndPlaybackAfterThePreRoll() {
        // A place has its ad again five minutes after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        select("Фильмы");
        tap(() -> find(ru.cn.tv.mobile.vod.VodFragment.class).getView(), "Весёлый день");
        waitUntil(() -> text(find(MovieInfoFragment.class).getView(), R.id.movie_title).equals("Весёлый день"));
        View ads = vodPlayer().getView().findViewById(R.id.ads);
        waitUntil(() -> ads.getVisibility() == View.VISIBLE);
        // While the pre-roll shows, the player has no source yet.
        assertEquals("", vodSource());
        waitUntil(() -> vodSource().endsWith("media/vod/2/501.m3u8") && vodPlayer().isPlaying());
        assertEquals(View.GONE, ads.getVisibility());

        // A series plays its first episode; Back stops it.
        select("Сериалы");
        tap(() -> find(ru.cn.tv.mobile.vod.VodFragment.class).getView(), "Дом у реки");
        // The series info title starts with the name, and the stream loaded is that of its first
        // episode.
        waitUntil(() -> text(find(SeriesInfoFragment.class).getView(), R.id.series_title).startsWith("Дом у реки")
                && vodSource().endsWith("media/vod/2/601101.m3u8") && vodPlayer().isPlaying());
        // Minimized and dragged a little sideways, it snaps back and keeps playing; a tap brings it back.
        VodFloatingPlayerFragment floating = find(VodFloatingPlayerFragment.class);
        DraggableView panel = floating.getView().findViewById(R.id.draggable_container);
        int width = panel.getWidth();
        drag(panel, width / 2f, 20, width / 2f, panel.getHeight());
        waitUntil(floating::isMinimized);
        float cornerX = width - 30, cornerY = panel.getHeight() - 30;
        drag(panel, cornerX, cornerY, cornerX - width / 10f, cornerY);
        waitUntil(() -> vodPlayer().getView().getVisibility() == View.VISIBLE);
        assertTrue(vodPlayer().isPlaying());
        drag(panel, cornerX, cornerY, cornerX, cornerY);
        waitUntil(floating::isMaximized);
        activity.onBackPressed();
        assertFalse(vodPlayer() != null && vodPlayer().isPlaying());
    }

    @Test
    public void searchFromTheActionBarRoutesItsRows() {
        MenuBuilder menu = new MenuBuilder(activity);
        // The menu is built into a standalone MenuBuilder to reach the SearchView without a
        // toolbar showing it.
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        select("Новости");
        // Passing true submits the query, which opens the results in the current section.
        search.setQuery("новост", true);
        tap(() -> find(SearchFragment.class).getListView(), "2. Новости 24");
        // The found channel row starts channel 102 in the live player.
        waitUntil(() -> player().getChannelId() == 102 && player().isPlaying());

        // Another section leaves the results; a movie found among movies plays in the VOD player.
        select("Фильмы");
        // Switching to another section drops the search results fragment.
        assertNull(find(SearchFragment.class));
        waitUntil(() -> find(ru.cn.tv.mobile.vod.VodFragment.class) != null);
        search.setQuery("лодк", true);
        // In the movies section the same kind of search gives exactly one row.
        waitUntil(() -> find(SearchFragment.class).getListView().getChildCount() == 1);
        AbsListView movies = find(SearchFragment.class).getListView();
        movies.performItemClick(movies.getChildAt(0), 0, movies.getItemIdAtPosition(0));
        waitUntil(() -> text(find(MovieInfoFragment.class).getView(), R.id.movie_title).equals("Двое в лодке"));
        // The movie opens its info page and not the live floating player.
        assertNull(find(FloatingPlayerFragment.class));
    }

    @Test
    public void officePagesForTheNoAdsChoiceAndTheChosenAccount() {
        // With the welcome no-ads flag on the start intent, an office page is started without any
        // tap.
        Intent start = MobileAppIntents.INSTANCE.putWelcomeDisableAdFlag(new Intent(RuntimeEnvironment.getApplication(), NewActivity.class));
        activity = Robolectric.buildActivity(NewActivity.class, start).setup().get();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(BackendServer.url() + "office/1/?dorvolio-platform-idiom=mobile&dorvolio-visit-reason=buy-subscription#/packet/2/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_accounts);
        // The accounts item starts AccountsActivity for a result; the application's list of
        // started activities is cleared so the later peek sees only the office page.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, request.intent).setup().get();
        AccountsPreferenceFragment choice = (AccountsPreferenceFragment) accounts.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Two accounts are listed; the second is chosen and its result intent is handed back to
        // the main activity as Activity.RESULT_OK.
        waitUntil(() -> choice.getListView().getChildCount() == 2);
        choice.getListView().getChildAt(1).performClick();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(accounts).getResultIntent());
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // After the choice, the office of account 2 opens, this time without the packet anchor.
        assertEquals(BackendServer.url() + "office/2/?dorvolio-platform-idiom=mobile&dorvolio-visit-reason=buy-subscription",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
