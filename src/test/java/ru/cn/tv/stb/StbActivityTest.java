/*
 * Robolectric tests of StbActivity under the television qualifier, each started from an Intent by
 * start() and driven by key presses, list clicks and dialog buttons while idleFor and await move
 * the main looper. The BackendServer gets a /media/ route serving LIVE, MASTER or RECORD. Launcher
 * answers kids-mode, time-limit and password queries from static fields once installLauncher
 * registers it. setUp points the API at the server and leaves touch mode before any test calls
 * start; tearDown destroys the activity unless the test already did.
 */
package ru.cn.tv.stb;

import android.app.Application;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.*;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ru.cn.ad.DorvolioAds;
import ru.cn.api.ServiceLocator;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.domain.Preferences;
import ru.cn.domain.UDPProxySettings;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.domain.tv.CurrentCategory.Type;
import ru.cn.tv.R;
import ru.cn.tv.player.SimplePlayerFragment;
import ru.cn.tv.player.controller.StbPlayerController;
import ru.cn.tv.stb.categories.CategoryFragment;
import ru.cn.tv.stb.collections.StbCollectionView;
import ru.cn.utils.Utils;
import ru.dorvolio.player.base.FitMode;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.api.provider.TvContentProviderContract.*;

/** The TV screen's jobs, driven with the remote's keys against the backend stand-in, which also serves the streams. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class StbActivityTest {
    /**
     * Two 4 s segments with no end tag, served for every path outside records.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n";
    /**
     * LIVE plus three more segments and EXT-X-ENDLIST make a finished record of 5 × 4 = 20 s, the
     * span the overlay test idles before the next-telecast view.
     */
    private static final String RECORD = LIVE + "#EXTINF:4.0,\n3.ts\n#EXTINF:4.0,\n4.ts\n#EXTINF:4.0,\n5.ts\n#EXT-X-ENDLIST\n";
    /**
     * One variant whose audio and subtitle groups each have two renditions, ru and en.
     */
    private static final String MASTER = "#EXTM3U\n" + media("AUDIO", "a") + media("SUBTITLES", "s")
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"a\",SUBTITLES=\"s\"\nlow.m3u8\n";

    private static String media(String type, String group) {
        // %1$s is the rendition type and %2$s the group, used both as GROUP-ID and in the URI, so
        // ("AUDIO", "a") gives a1.m3u8 and a2.m3u8.
        return String.format("#EXT-X-MEDIA:TYPE=%1$s,GROUP-ID=\"%2$s\",NAME=\"ru\",LANGUAGE=\"rus\",URI=\"%2$s1.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=%1$s,GROUP-ID=\"%2$s\",NAME=\"en\",LANGUAGE=\"eng\",URI=\"%2$s2.m3u8\"\n", type, group);
    }

    private Application app;
    /**
     * Holds the activity's lifecycle so tests can send new intents, window focus and destruction.
     */
    private ActivityController<StbActivity> controller;
    private StbActivity activity;
    private SimplePlayerFragment player;

    /** The launcher: kids mode, time limit, parental password. */
    public static class Launcher extends ContentProvider {
        /**
         * Static so a test can set them before start and change them while the activity runs; each
         * query reads them.
         */
        static boolean kids;
        static boolean allowed = true;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Two answers by path: /check_password gives one row whose is_correct_password is 1
            // only for a first selection argument of "1234"; any other path gives one row of the
            // kids flag, the limit flag and a birth year ten years back.
            boolean check = uri.getPath().equals("/check_password");
            MatrixCursor cursor = new MatrixCursor(check ? new String[]{"is_correct_password"} : new String[]{"is_kids_mode", "is_allow_by_limits", "birth_year"});
            cursor.addRow(check ? new Object[]{"1234".equals(args[0]) ? 1 : 0}
                    : new Object[]{kids ? 1 : 0, allowed ? 1 : 0, Calendar.getInstance().get(Calendar.YEAR) - 10});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @BeforeClass
    public static void startServers() throws IOException {
        BackendServer.start();
        // request.path() is matched without the /media/ prefix: records/…/low… gets RECORD, other
        // records get MASTER, and everything else gets LIVE.
        BackendServer.route("/media/", request -> new BackendServer.Reply(200, "application/vnd.apple.mpegurl",
                !request.path().startsWith("records/") ? LIVE : request.path().contains("/low") ? RECORD : MASTER));
    }

    @AfterClass
    public static void stopServers() {
        BackendServer.stop();
    }

    @Before
    public void setUp() {
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        // Out of touch mode, views take focus from key events as on a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Both pre-roll place ids have their opportunity consumed before any activity starts.
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(app, true));
        DorvolioAds.consumeOpportunity(AdPlaces.getPreRollPlaceId(app, false));
    }

    @After
    public void tearDown() {
        // Skipped when the test never started the activity or already destroyed it.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    private void start(Intent intent) throws InterruptedException {
        // setup() runs create through resume; 20 ms lets posted work run, and window focus is
        // given so key events reach focused views.
        controller = Robolectric.buildActivity(StbActivity.class, intent).setup();
        activity = controller.get();
        idleFor(20);
        controller.windowFocusChanged(true);
        // The player fragment is looked up after setup, once the layout has created it.
        player = fragment(R.id.stb_player_fragment);
    }

    private void installLauncher() {
        // Installs a package named ru.cn.launcher, runs Utils.init after that, and registers
        // Launcher with the same name as its authority; tests call it before start.
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "ru.cn.launcher";
        shadowOf(app.getPackageManager()).installPackage(launcher);
        Utils.init(app);
        Robolectric.setupContentProvider(Launcher.class, "ru.cn.launcher");
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(int id) {
        return (T) activity.getSupportFragmentManager().findFragmentById(id);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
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

    /**
     * Down and up, then 20 ms so handlers posted by the key run.
     */
    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idleFor(20);
    }

    /**
     * Waits until the given channel is current and playing.
     */
    private void playing(long channelId) throws InterruptedException {
        await(() -> player.getChannelId() == channelId && player.isPlaying());
    }

    private void playingTelecast(long telecastId) throws InterruptedException {
        await(() -> player.getCurrentTelecastId() == telecastId && player.isPlaying());
    }

    private long telecast(long channelId, int day, int slot) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, day);
        try (Cursor schedule = app.getContentResolver().query(channelSchedule(channelId, 0, Utils.format(date, "yyyy-MM-dd")), null, null, null, null)) {
            schedule.moveToPosition(slot);
            return schedule.getLong(0);
        }
    }

    /**
     * The fragment at the id must be a ListFragment.
     */
    private ListView list(int fragment) {
        return ((ListFragment) fragment(fragment)).getListView();
    }

    private ListView channelList() {
        return list(R.id.stb_channels_fragment);
    }

    private void menu() throws InterruptedException {
        // The channel list must have rows before MENU is pressed; 1 s of looper time follows.
        await(() -> channelList().getCount() > 0);
        key(KeyEvent.KEYCODE_MENU);
        idleFor(1000);
    }

    private void category(Type type) throws InterruptedException {
        CategoryFragment categories = fragment(R.id.stb_categories_fragment);
        // MENU is pressed only when the sidebar is hidden, and a folded category list is unfolded
        // by clicking row 0 before the type's row is clicked.
        if (!view(R.id.stb_category_wrapper).isShown())
            menu();
        if (categories.isFolded())
            categories.getListView().performItemClick(null, 0, 0);
        categories.getListView().performItemClick(null, categories.getPositionByType(type), 0);
        // Done when the activity's currentCategory field equals the type.
        await(() -> activity.currentCategory == type);
    }

    private void showsChannels(String... titles) throws InterruptedException {
        // Retries until the titles of all rows, in order, equal the titles given.
        await(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < channelList().getCount(); i++)
                shown.add(((ChannelCursor) channelList().getItemAtPosition(i)).getTitle());
            return shown.equals(asList(titles));
        });
    }

    private AlertDialog dialog(String tag) {
        // Pending transactions run first so the DialogFragment for the tag exists.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // 20 ms after the click lets the dialog's handlers run.
        idleFor(20);
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    @Test
    public void startsWithTheChannelOrTelecastAskedElseTheLastChannelAndZaps() throws Exception {
        // An empty intent plays channel 101 first.
        start(new Intent());
        playing(101);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        playing(102);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        playing(101);
        // A digit and 2 s of looper time tune channel 3, so 103 plays; after F4, 101 plays again.
        key(KeyEvent.KEYCODE_3);
        idleFor(2000);
        playing(103);
        key(KeyEvent.KEYCODE_F4);
        playing(101);
        // 1 then 9 asks for channel 19, and the test expects the channel_not_found toast.
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_9);
        idleFor(2000);
        await(() -> app.getString(R.string.channel_not_found).equals(ShadowToast.getTextOfLatestToast()));

        // A cnId extra switches the running activity to that channel.
        controller.newIntent(new Intent().putExtra("cnId", 103L));
        playing(103);
        long telecast = telecast(102, -1, 1);
        // A telecastId extra plays that record.
        controller.newIntent(new Intent().putExtra("telecastId", telecast).putExtra("channelId", 101L));
        playingTelecast(telecast);
        // After destruction, a restart with an empty intent plays 103.
        controller.pause().stop().destroy();
        start(new Intent());
        playing(103);
    }

    @Test
    public void sidebarListsEachCategorysChannelsAndPlaysACollection() throws Exception {
        start(new Intent());
        playing(101);
        // The favourite star is awaited enabled before the blue key.
        await(() -> view(R.id.stb_player_controller).findViewById(R.id.favourite_star).isEnabled());
        key(KeyEvent.KEYCODE_PROG_BLUE);
        menu();
        // The default list holds five channels; each category below narrows it.
        showsChannels("Первый тестовый", "Новости 24", "Детский", "Кино HD", "Спорт Арена");


        // Favourites list only 101, hd only Кино HD, and the adult category only Ночной, which the
        // default list lacks.
        category(Type.fav);
        showsChannels("Первый тестовый");
        category(Type.hd);
        showsChannels("Кино HD");
        category(Type.porno);
        showsChannels("Ночной");
        // Offline the collections do not load: their empty text without the spinner; back online they show.
        ru.cn.utils.customization.Config.API_URL = "http://127.0.0.1:9/";
        ServiceLocator.clearWhereAmI();
        category(Type.collection);
        View collections = fragment(R.id.stb_collection_fragment).getView();
        await(() -> collections.findViewById(R.id.empty_rubric_text).isShown());
        assertFalse(collections.findViewById(R.id.progress).isShown());
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        category(Type.sport);
        showsChannels("Спорт Арена");
        category(Type.collection);
        ViewGroup rows = collections.findViewById(R.id.linear_layout);
        // Waits until the first collection row shows items.
        await(() -> rows.getChildCount() > 0 && ((StbCollectionView) rows.getChildAt(0)).getCollectionRecycler().getChildCount() > 0);
        assertFalse(collections.findViewById(R.id.empty_rubric_text).isShown());
        ((StbCollectionView) rows.getChildAt(0)).getCollectionRecycler().getChildAt(0).performClick();
        // Tapping its first item plays rubric 1's first row and hides the sidebar.
        try (Cursor items = app.getContentResolver().query(rubricItemsUri(1, null), null, null, null, null)) {
            items.moveToFirst();
            playingTelecast(items.getLong(items.getColumnIndex("_id")));
        }
        assertFalse(view(R.id.stb_category_wrapper).isShown());
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void sidebarStartsUnfoldedAtItsWidthOnADenseScreen() throws Exception {
        start(new Intent());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.max_category_fragment_width),
                view(R.id.category_fragment_container).getLayoutParams().width);
    }

    @Test
    public void playerOverlaySettingsTracksRelatedRecordsAndTheNextTelecast() throws Exception {
        // Yesterday's second telecast on 101, played straight from the intent.
        long record = telecast(101, -1, 1);
        start(new Intent().putExtra("telecastId", record));
        StbPlayerController overlay = view(R.id.stb_player_controller);
        await(() -> player.isPlaying() && overlay.isShowing());

        // At most four clicks of the fit button to reach FIT_TO_USER; the assert fails if that
        // mode never comes.
        for (int i = 0; i < 4 && player.getFitMode() != FitMode.FIT_TO_USER; i++)
            overlay.findViewById(R.id.settings_fit_mode).performClick();
        assertEquals(FitMode.FIT_TO_USER, player.getFitMode());
        ListView tracks = view(R.id.stb_settings_tracks);
        // F3 lists MASTER's two audio renditions; picking row 1 selects audio track 1.
        key(KeyEvent.KEYCODE_F3);
        assertEquals(2, tracks.getCount());
        tracks.performItemClick(null, 1, 1);
        assertEquals(1, player.getAudioTrackInfoProvider().getCurrentTrackIndex());
        // F2 lists the subtitles with a disabled row first, so row 2 is the en rendition.
        key(KeyEvent.KEYCODE_F2);
        assertEquals(asList(app.getString(R.string.player_options_disabled_track), app.getString(R.string.track) + " 1 (rus)", app.getString(R.string.track) + " 2 (eng)"),
                asList(tracks.getItemAtPosition(0), tracks.getItemAtPosition(1), tracks.getItemAtPosition(2)));
        tracks.performItemClick(null, 2, 2);
        idleFor(100);
        key(KeyEvent.KEYCODE_F2);
        // Reopening the list marks the chosen row 2 activated and row 1 not.
        assertTrue(tracks.getAdapter().getView(2, null, tracks).isActivated());
        assertFalse(tracks.getAdapter().getView(1, null, tracks).isActivated());
        key(KeyEvent.KEYCODE_BACK);

        // INFO loads the related panel; its second child plays another telecast.
        key(KeyEvent.KEYCODE_INFO);
        ViewGroup related = (ViewGroup) ((ViewGroup) overlay.findViewById(R.id.related_panel)).getChildAt(0);
        await(() -> related.getChildCount() > 1);
        related.getChildAt(1).performClick();
        await(() -> player.getCurrentTelecastId() != record && player.isPlaying());

        // The record again: after its 20 s the next-telecast view shows, and 8 s later the
        // following slot plays.
        controller.newIntent(new Intent().putExtra("telecastId", record));
        playingTelecast(record);
        idleFor(20000);
        await(() -> view(R.id.stb_next_telecast).isShown());
        idleFor(8000);
        playingTelecast(telecast(101, -1, 2));
    }

    private ListView settings() {
        return list(R.id.stb_settings_fragment);
    }

    private int settingRow(String title) {
        // First row whose title starts with the text, else -1; a prefix such as "1. " matches any
        // title numbered 1.
        for (int i = 0; i < settings().getCount(); i++) {
            Cursor row = (Cursor) settings().getItemAtPosition(i);
            if (row.getString(row.getColumnIndex("title")).startsWith(title))
                return i;
        }
        return -1;
    }

    private void setting(String title) throws InterruptedException {
        // Clicks once the row exists, then runs the settings fragment's child transactions so any
        // dialog it shows can be found.
        await(() -> settingRow(title) >= 0);
        settings().performItemClick(null, settingRow(title), 0);
        idleFor(20);
        fragment(R.id.stb_settings_fragment).getChildFragmentManager().executePendingTransactions();
    }

    private void setting(int title) throws InterruptedException {
        setting(app.getString(title));
    }



    @Test
    public void kidsModeFiltersChannelsByAgeAndEndsAtTheTimeLimit() throws Exception {
        // With the launcher in kids mode, the kids theme applies and Кино HD drops out of the
        // list.
        installLauncher();
        Launcher.kids = true;
        start(new Intent());
        assertEquals(R.style.AppThemeKids, activity.getThemeResId());
        playing(101);
        menu();
        showsChannels("Первый тестовый", "Новости 24", "Детский", "Спорт Арена");
        // Once the launcher reports the limit reached, the activity must be finishing within 5 s
        // of looper time.
        Launcher.allowed = false;
        idleFor(5000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blocksAChannelWithTheParentalPasswordAndUnblocksIt() throws Exception {
        installLauncher();
        start(new Intent());
        playing(101);
        View block = view(R.id.stb_player_controller).findViewById(R.id.controller_blocked);
        // 0000 leaves the channel unblocked, and 1234 blocks it.
        for (String password : asList("0000", "1234")) {
            block.performClick();
            AlertDialog dialog = latestDialog();
            type(dialog, R.id.password_edit, password);
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            idleFor(20);
            assertEquals(password.equals("1234"), block.isActivated());
        }
        // The second shown dialog is the incorrect-password message from the first attempt.
        assertEquals(app.getString(R.string.parental_password_is_incorrect),
                ((TextView) ShadowDialog.getShownDialogs().get(1).findViewById(android.R.id.message)).getText().toString());
        Uri blocked = ru.cn.api.parental.BlockedChannelProviderContract.blockedChannelsUri();
        try (Cursor cursor = app.getContentResolver().query(blocked, null, null, null, null)) {
            // The blocked list's first row is channel 101.
            assertTrue(cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndex("cnId")) == 101);
        }
        // Unblocking asks for the password too.
        block.performClick();
        // The click alone does not unblock; the password dialog must be confirmed.
        assertTrue(block.isActivated());
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.password_edit, "1234");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(block.isActivated());
        try (Cursor cursor = app.getContentResolver().query(blocked, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void adultPinIsCreatedChangedDisabledAndRenewedAndTheCategoryHidden() throws Exception {
        start(new Intent());
        playing(101);
        category(Type.setting);
        android.webkit.WebView page = view(R.id.stb_billing_wrapper).findViewById(R.id.webview);
        // Removing the PIN opens the billing page with reason authorize-for-parental-pincode.
        setting(R.string.settings_del_pin);
        await(() -> view(R.id.stb_billing_wrapper).isShown() && shadowOf(page).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("authorize-for-parental-pincode", url.getQueryParameter("dorvolio-visit-reason"));
        // The server is given the answer first; then the page's callback URL is passed to the
        // WebViewClient, after which pin_disabled is set.
        officeAnswers("ACCEPTED");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url.getQueryParameter("dorvolio-callback-url"));
        await(() -> Preferences.getBoolean(app, "pin_disabled"));

        setting(R.string.pin_get);
        // This URL closes the page and opens the showPin dialog, which must contain the stored
        // code.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://closerenewpinfromsetting/");
        AlertDialog shown = pinDialog("showPin", null);
        await(() -> storedPin() != null && ((TextView) shown.findViewById(R.id.pin_message)).getText().toString().contains(storedPin()));
        press(shown, AlertDialog.BUTTON_NEGATIVE);
        // Negative opens changePin, and saving 4321 stores it.
        press(pinDialog("changePin", "4321"), AlertDialog.BUTTON_POSITIVE);
        await(() -> "4321".equals(storedPin()));

        setting(R.string.settings_add_pin);
        AlertDialog enter = pinDialog("enterPin", "1111");
        // The dialog's storedPin field is awaited so the wrong code 1111 is checked against a
        // loaded PIN; it keeps the dialog open and the PIN disabled, while 4321 enables it.
        await(() -> ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentByTag("enterPin"), "storedPin") != null);
        press(enter, AlertDialog.BUTTON_POSITIVE);
        assertTrue(enter.isShowing() && Preferences.getBoolean(app, "pin_disabled"));
        type(enter, R.id.pin_edit, "4321");
        press(enter, AlertDialog.BUTTON_POSITIVE);
        assertFalse(Preferences.getBoolean(app, "pin_disabled"));

        // Closing from billing shows the PIN, after which the adult category lists Ночной.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://closepinfrombilling/");
        press(pinDialog("showPin", null), AlertDialog.BUTTON_POSITIVE);
        showsChannels("Ночной");
        category(Type.setting);
        // Removing the adult category sets porno_disabled, and after DPAD_LEFT its position is -1.
        setting(R.string.settings_del_adult);
        assertTrue(Preferences.getBoolean(app, "porno_disabled"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(-1, ((CategoryFragment) fragment(R.id.stb_categories_fragment)).getPositionByType(Type.porno));
    }

    private static void officeAnswers(String answer) throws Exception {
        // The current account's access token is fetched by blocking and sent as a Bearer header.
        String token = ru.dorvolio.auth.Auth.INSTANCE.getDorvolioAuth().currentAccount().blockingGet().getToken().getAccessToken();
        java.net.HttpURLConnection office = (java.net.HttpURLConnection) new java.net.URL(BackendServer.url() + "office/1/pincode_authorisation").openConnection();
        office.setRequestProperty("Authorization", "Bearer " + token);
        // setDoOutput makes the request a POST once the body stream is opened; the form field
        // answer carries the reply.
        office.setDoOutput(true);
        try (OutputStream body = office.getOutputStream()) {
            body.write(("answer=" + answer).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, office.getResponseCode());
    }

    private AlertDialog pinDialog(String tag, String pin) throws InterruptedException {
        // Waits for the fragment tag; a non-null pin is typed before the dialog is returned.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        if (pin != null)
            type(dialog(tag), R.id.pin_edit, pin);
        return dialog(tag);
    }

    private String storedPin() {
        try (Cursor cursor = app.getContentResolver().query(userPornoPinCode(), null, null, null, null)) {
            // null when the provider holds no PIN row.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("pincode")) : null;
        }
    }

    @Test
    public void remoteControlCommandsReachThePlayerOnceItsAppIsInstalled() throws Exception {
        ComponentName remote = new ComponentName("com.example.remote", "com.example.remote.EventReceiver");
        // A receiver for ACTION_EVENT is registered for another package, and the static
        // peersayInstalled is set to null before start.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(remote);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(remote, new IntentFilter(ru.cn.peersay.IntentMessage.ACTION_EVENT));
        ReflectionHelpers.setStaticField(ru.cn.peersay.RemoteCommandReceiver.class, "peersayInstalled", null);
        start(new Intent());
        playing(101);
        for (String command : asList("pause", "play", "stop")) {
            Intent intent = new Intent(ru.cn.peersay.IntentMessage.ACTION_COMMAND).setType("application/dorvolio.peerstv")
                    .putExtra(ru.cn.peersay.IntentMessage.EXTRA_REQUEST_ID, command).putExtra("command", "tv.playback." + command);
            // The app's own receiver for ACTION_COMMAND is found by query, and its onReceive is
            // called directly.
            String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
            ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
            // Only play leaves the player playing; after stop the activity must be finishing.
            await(() -> player.isPlaying() == command.equals("play"));
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsChangePlaylistsPlaybackAndAccount() throws Exception {
        start(new Intent());
        playing(101);
        category(Type.setting);
        setting(R.string.user_playlist_add);
        // A playlist titled Мой список at iptv/1.m3u must appear as row "1. Мой список".
        type(latestDialog(), R.id.title, "Мой список");
        type(latestDialog(), R.id.location, BackendServer.url() + "iptv/1.m3u");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        setting("1. Мой список");
        // Item 0 of its menu renames it; item 1 removes it, after which no row starts with "1. ".
        latestDialog().getListView().performItemClick(null, 0, 0);
        idleFor(20);
        activity.getSupportFragmentManager().executePendingTransactions();
        type(latestDialog(), R.id.title, "Другой");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        setting("1. Другой");
        latestDialog().getListView().performItemClick(null, 1, 1);
        await(() -> settingRow("1. ") < 0);

        String[] keys = {"scaling_level", "caching_level", "quality_level"};
        int[] titles = {R.string.setting_scaling_level, R.string.setting_caching_level, R.string.setting_quality_level};
        // In each of the three settings' dialogs row 1 is picked and must be stored as 1 under its
        // key.
        for (int i = 0; i < keys.length; i++) {
            setting(titles[i]);
            dialog("dialog").getListView().performItemClick(null, 1, 1);
            idleFor(20);
            assertEquals(1, Preferences.getInt(app, keys[i]));
        }
        setting(R.string.sync_sign_in);
        AlertDialog signIn = dialog("dialog");
        // Signing in with code 2468 and then logging out brings back the sign-in row and removes
        // the account's row.
        type(signIn, R.id.pin_edit, "2468");
        press(signIn, AlertDialog.BUTTON_POSITIVE);
        setting(R.string.sync_log_out);
        await(() -> settingRow(app.getString(R.string.sync_sign_in)) >= 0 && settingRow("Иван") < 0);
    }

    @Test
    @Config(qualifiers = "+w960dp-h540dp")
    public void scheduleOfAChannelPlaysLiveAndArchiveAndSetsLauncherReminders() throws Exception {
        installLauncher();
        start(new Intent());
        playing(101);
        idleFor(100);
        ListView programmes = list(R.id.stb_schedule_fragment);
        menu();
        // DOWN moves to channel 102 and RIGHT focuses the schedule, whose selection must be the
        // telecast on air now; CENTER then plays 102.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> programmes.isFocused() && programmes.getSelectedItem() != null);
        assertTrue(((ScheduleItemCursor) programmes.getSelectedItem()).isOnTime(System.currentTimeMillis()));
        idleFor(100);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        playing(102);
        idleFor(100);
        // Day 1 first, then -1: RIGHT twice, then DOWN for the next day or UP for the previous,
        // until the list's first row is that day's first telecast.
        for (int day : new int[]{1, -1}) {
            menu();
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            await(programmes::isFocused);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            key(day < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
            long first = telecast(102, day, 0);
            await(() -> programmes.getCount() > 0 && ((ScheduleItemCursor) programmes.getItemAtPosition(0)).getTelecastId() == first);
            // LEFT returns focus to the list at row 0.
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            await(() -> programmes.isFocused() && programmes.getSelectedItemPosition() == 0);
            idleFor(100);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            // A past telecast plays its record; a future one must broadcast a reminder to the
            // launcher package with the telecast id as notificationId.
            if (day < 0) {
                playingTelecast(first);
            } else {
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                Intent reminder = sent.get(sent.size() - 1);
                assertEquals(asList("ru.cn.peerstv.Notification", "ru.cn.launcher", first), asList(reminder.getAction(), reminder.getPackage(), reminder.getLongExtra("notificationId", 0)));
            }
        }
    }

    @Test
    public void settingsOpenTheUdpProxyAndToggleMulticastFiltering() throws Exception {
        start(new Intent());
        playing(101);
        category(Type.setting);
        setting(R.string.udp_proxy_title);
        AlertDialog proxy = dialog("dialog");
        ((CheckBox) proxy.findViewById(R.id.udp_proxy_enabled)).setChecked(true);
        // The proxy dialog saves enabled, address and port, and UDPProxySettings reads them back.
        type(proxy, R.id.udp_proxy_address, "proxy.local");
        type(proxy, R.id.udp_proxy_port, "4022");
        press(proxy, AlertDialog.BUTTON_POSITIVE);
        UDPProxySettings saved = new UDPProxySettings(app);
        assertEquals(asList(true, "proxy.local", 4022), asList(saved.isEnabled(), saved.getAddress(), saved.getPort()));
        boolean multicast = Preferences.getBoolean(app, "multicast_streams");
        // Confirming the filtering dialog must invert multicast_streams.
        setting(R.string.setting_udp_filtering);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        idleFor(20);
        assertEquals(!multicast, Preferences.getBoolean(app, "multicast_streams"));
    }

    @Test
    public void buysADeniedChannelOnTheBillingPage() throws Exception {
        start(new Intent());
        playing(101);
        idleFor(100);
        menu();
        // Three DOWN presses move from 101 past 102 and 103 to 104, Кино HD.
        for (int i = 0; i < 3; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(100);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        WebView page = view(R.id.stb_billing_wrapper).findViewById(R.id.webview);
        await(() -> view(R.id.stb_billing_wrapper).isShown() && shadowOf(page).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The page must be office 2 for a tv subscription buy of channel 104.
        assertEquals(asList(BackendServer.url() + "office/2/", "tv", "buy-subscription", "104"), asList(url.buildUpon().clearQuery().toString(),
                url.getQueryParameter("dorvolio-platform-idiom"), url.getQueryParameter("dorvolio-visit-reason"), url.getQueryParameter("dorvolio-channel-ids")));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://close/");
        assertFalse(view(R.id.stb_billing_wrapper).isShown());
    }
}
