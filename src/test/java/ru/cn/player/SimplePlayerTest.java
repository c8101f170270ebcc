/*
 * Drives SimplePlayer end to end under Robolectric. A local HttpServer answers every path with
 * either a two-variant HLS master playlist or a three-segment media playlist, and paths starting
 * with /403 or /404 get that status. A listener added in setUp turns each player callback into a
 * string in events, and the tests compare those strings in order. Shadowed
 * android.media.MediaPlayer objects serve the platform engine, while the HLS tests let real loader
 * threads fetch from the server and poll the main looper for their answers. Position and
 * completion checks advance Robolectric's fake clock with idleFor, so their numbers follow from
 * the start positions and playlist durations.
 */
package ru.cn.player;

import android.app.Activity;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.framework.CastSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cn.domain.Preferences;
import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.base.FitMode;
import ru.dorvolio.player.base.MediaPlayer.PlayerState;
import ru.dorvolio.player.exoplayer.ExoPlaybackError;
import ru.dorvolio.player.metadata.MetadataItem;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimplePlayerTest {
    /**
     * Two audio renditions (rus, then eng) and one English subtitle rendition, shared by two video
     * variants: 800000 bit/s at 640x360 and 2500000 bit/s at 1280x720. The track-selector
     * assertions depend on this order.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"ru\",LANGUAGE=\"rus\",URI=\"a1.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",LANGUAGE=\"eng\",URI=\"a2.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"en\",LANGUAGE=\"eng\",URI=\"s.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh.m3u8\n";
    /**
     * Three 4-second segments closed by ENDLIST, so every variant and rendition is a 12-second
     * VOD: 3 × 4000 = 12000 ms, the duration and buffer position asserted later.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n#EXTINF:4.0,\n3.ts\n#EXT-X-ENDLIST\n";

    /**
     * Filled by the listener from setUp in callback order. Tests compare whole lists or fixed
     * slices, so one extra or reordered callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private SimplePlayer player;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status comes from the path prefix, but the body is still a playlist, so the
            // error test meets plain HTTP 403 or 404 on the master request.
            int code = path.startsWith("/403") ? 403 : path.startsWith("/404") ? 404 : 200;
            byte[] body = (path.endsWith("master.m3u8") ? MASTER : MEDIA).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The player needs an attached view hierarchy, so it becomes the content of a started
        // activity; the magnet test later detaches it from this parent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new SimplePlayer(activity);
        activity.setContentView(player);
        // Each callback becomes one string: state names as they are, errors as error:type:code,
        // sizes as size:WxH, and quality as the reported bitrate. Metadata is ignored.
        player.addListener(new SimplePlayer.Listener() {
            public void onComplete() { events.add("complete"); }
            public void onError(int playerType, int error) { events.add("error:" + playerType + ":" + error); }
            public void stateChanged(PlayerState state) { events.add(state.toString()); }
            public void videoSizeChanged(int width, int height) { events.add("size:" + width + "x" + height); }
            public void qualityChanged(int quality) { events.add("quality:" + quality); }
            public void startBuffering() { events.add("buffering"); }
            public void endBuffering() { events.add("buffered"); }
            public void onMetadata(List<MetadataItem> metadataItems) { }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the tasks that fall due within ms on the paused main looper while advancing the fake
     * clock, so playback positions move by exactly that span without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the loader threads have answered. */
    private void awaitEvent(String event) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds of real time. The sleep gives the real
        // loader threads time to post results, and the next idle runs them.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The event list is the failure message, so a timeout shows what arrived instead.
        assertTrue(events.toString(), events.contains(event));
    }

    @Test
    public void playsWithTheAndroidEngine() throws Exception {
        android.media.MediaPlayer[] system = new android.media.MediaPlayer[1];
        // Keeps the platform MediaPlayer the engine creates, so the test can fire its info and
        // size callbacks by hand.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> system[0] = mp);
        // 10000 ms long and prepared 100 ms after the engine asks, so the idleFor(200) below
        // covers preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "vod.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 100));
        player.setPlayerType(0);
        // Starts at 2000 ms, which is why the paused position must lie between 2000 and 2500.
        player.play(base + "vod.mp4", 2000);
        idleFor(200);
        assertEquals(Arrays.asList("LOADING", "LOADED", "PLAYING"), events);
        assertEquals(10000, player.getDuration());

        shadowOf(system[0]).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadowOf(system[0]).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(system[0], "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(system[0], 720, 576);
        // Indices 3 to 5 follow the three state events already checked.
        assertEquals(Arrays.asList("buffering", "buffered", "size:720x576"), events.subList(3, 6));

        player.pause();
        idleFor(1000);
        assertEquals(PlayerState.PAUSED, player.getState());
        int paused = player.getCurrentPosition();
        assertTrue(paused >= 2000 && paused < 2500);
        player.resume();
        // Seeking to 8000 of 10000 ms leaves 2 s, so idling 2500 ms passes the end. Completion is
        // reported, then STOPPED, and the duration falls back to -1.
        player.seekTo(8000);
        idleFor(2500);
        assertEquals(Arrays.asList("PAUSED", "PLAYING", "complete", "STOPPED"), events.subList(6, 10));
        assertEquals(-1, player.getDuration());

        // A plain file path, with no scheme, plays after the earlier source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/movie.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        player.play("/sdcard/movie.mp4");
        idleFor(200);
        assertEquals(PlayerState.PLAYING, player.getState());
    }

    @Test
    public void playsWithExoPlayerAndChoosesTracks() throws Exception {
        // Quality level 1 lifts the default restriction to the lowest bitrate.
        Preferences.setInt(player.getContext(), "quality_level", 1);
        player.setPlayerType(5);
        player.play(base + "master.m3u8");
        // Waits on the real loader threads for the first size report; 1280x720 shows the higher
        // variant was picked.
        awaitEvent("size:1280x720");
        // Three more seconds of fake time let buffering end and playback start.
        idleFor(3000);
        // Buffering is told at once; state changes are posted.
        assertEquals(Arrays.asList("buffering", "LOADING", "size:1280x720", "buffered", "PLAYING"), events);
        // Laid out at an offset in its parent, the subtitles still span the player.
        player.layout(100, 50, 1100, 1050);
        // Child index 1 is the subtitle view. Its bounds are relative to the player, so a
        // 1000×1000 player laid out at (100,50) gives 0,0,1000,1000.
        View subtitleView = player.getChildAt(1);
        assertEquals(Arrays.asList(0, 0, 1000, 1000), Arrays.asList(subtitleView.getLeft(), subtitleView.getTop(), subtitleView.getRight(), subtitleView.getBottom()));

        ITrackSelector video = player.getVideoTracksProvider();
        // Names come from the caller's function applied to each format in playlist order, here
        // heights 360 and 720.
        assertEquals(Arrays.asList("360p", "720p"), video.getTracksName(info -> info.height + "p"));
        assertTrue(video.adaptive());
        // -1 means no single variant is fixed while adaptive selection runs. Picking index 0 pins
        // the 800000 bit/s variant, which is reported as a quality change and a 640x360 size.
        assertEquals(-1, video.getCurrentTrackIndex());
        video.selectItem(0);
        assertEquals(0, video.getCurrentTrackIndex());
        assertTrue(events.containsAll(Arrays.asList("quality:800000", "size:640x360")));

        ITrackSelector audio = player.getAudioTrackProvider();
        assertEquals(Arrays.asList("rus", "eng"), audio.getTracksName(info -> info.language));
        // The first audio rendition, rus, is active by default.
        assertEquals(0, audio.getCurrentTrackIndex());
        audio.selectItem(1);
        assertEquals(1, audio.getCurrentTrackIndex());

        ITrackSelector subtitles = player.getSubtitlesTrackProvider();
        assertTrue(subtitles.containsTracks() && subtitles.deactivatable());
        // Subtitles start off at -1, and disable() brings them back to -1 after the only track was
        // chosen.
        assertEquals(-1, subtitles.getCurrentTrackIndex());
        subtitles.selectItem(0);
        assertEquals(0, subtitles.getCurrentTrackIndex());
        subtitles.disable();
        assertEquals(-1, subtitles.getCurrentTrackIndex());

        idleFor(1000);
        player.pause();
        // Paused after about one second of fake playback; the position must not move while another
        // second passes.
        int position = player.getCurrentPosition();
        assertTrue(position >= 1000 && position < 1100);
        idleFor(1000);
        assertEquals(position, player.getCurrentPosition());
        // Both equal 3 × 4000 ms, so the whole stream has been buffered.
        assertEquals(12000, player.getDuration());
        assertEquals(12000, player.getBufferPosition());
        assertTrue(player.currentHlsTags().contains("#EXT-X-ENDLIST"));

        events.clear();
        // Seeking to 10000 of 12000 ms while paused, then resuming, leaves 2 s to play, well
        // inside the 8 s idled. The seek's rebuffer, playback, completion and stop therefore all
        // appear.
        player.seekTo(10000);
        player.resume();
        idleFor(8000);
        assertEquals(Arrays.asList("buffering", "buffered", "PLAYING", "complete", "STOPPED"), events);
    }

    @Test
    public void choosesTheEngineAndPlaysOnACastDevice() throws Exception {
        // -1 lets the player choose the engine: 5 with default preferences, 0 once
        // advanced_playback is false, and 105 when a cast session is set.
        player.setPlayerType(-1);
        assertEquals(5, player.getPlayerType());
        PreferenceManager.getDefaultSharedPreferences(player.getContext()).edit().putBoolean("advanced_playback", false).commit();
        player.setPlayerType(-1);
        assertEquals(0, player.getPlayerType());

        player.setCastSession(new CastSession());
        player.setPlayerType(-1);
        assertEquals(105, player.getPlayerType());
        // Starts at 5000 ms, so after one second of fake time the cast position reads 6000.
        player.play(base + "live.m3u8", 5000);
        idleFor(1000);
        assertEquals(Arrays.asList("LOADING", "LOADED", "PLAYING"), events);
        assertEquals(6000, player.getCurrentPosition());

        player.pause();
        idleFor(1000);
        // Seeking while paused moves the position without resuming; only resume() adds PLAYING.
        player.seekTo(20000);
        idleFor(1000);
        assertEquals(20000, player.getCurrentPosition());
        player.resume();
        idleFor(500);
        player.stop();
        idleFor(100);
        // Indices 3 to 5 follow LOADING, LOADED and PLAYING.
        assertEquals(Arrays.asList("PAUSED", "PLAYING", "STOPPED"), events.subList(3, 6));
    }

    @Test
    public void fitsAndZoomsTheVideo() {
        // Delay 0: this source prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "vod.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        android.media.MediaPlayer[] system = new android.media.MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> system[0] = mp);
        player.setPlayerType(0);
        player.play(base + "vod.mp4");
        idleFor(100);
        ReflectionHelpers.<OnVideoSizeChangedListener>getField(system[0], "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(system[0], 1280, 720);
        View surface = player.getChildAt(0);

        // FIT_TO_SIZE is the default. 1280x720 scaled into 1000x1000 is 1000 wide and 562.5 high,
        // centred from 218.75 to 781.25, which gives 218 and 781.
        assertEquals(FitMode.FIT_TO_SIZE, player.getFitMode());
        assertBounds(surface, 0, 218, 1000, 781);
        // setAutoCrop(80, 100) enlarges by 100/80 = 1.25, to 1250 × 703.1, centred at -125..1125
        // and 148..851.
        player.setAutoCrop(80, 100);
        assertBounds(surface, -125, 148, 1125, 851);
        // FIT_TO_HEIGHT fills the 1000 height, so the width is 1000 × 1280 / 720 ≈ 1778, centred
        // from about -389 to 1389. The crop no longer enlarges it.
        player.setFitMode(FitMode.FIT_TO_HEIGHT);
        assertBounds(surface, -389, 0, 1389, 1000);

        // FIT_TO_USER scales the fit-to-size box by the zoom: 1.2 × 1000 = 1200 wide and 1.2 ×
        // 562.5 = 675 high, giving -100..1100 and 162..837.
        player.setFitMode(FitMode.FIT_TO_USER);
        player.setZoom(1.2f);
        assertBounds(surface, -100, 162, 1100, 837);
        // One step in and two steps out end at 1.1, starting from 1.2, so each step is 0.1.
        player.zoomIn();
        player.zoomOut();
        player.zoomOut();
        assertEquals(1.1f, player.getUserZoom(), 0.001f);
    }

    private void assertBounds(View surface, int left, int top, int right, int bottom) {
        // Measures and lays out a 1000×1000 player at the origin before reading the bounds, so
        // each check sees the layout for the current mode.
        player.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 1000, 1000);
        assertEquals(Arrays.asList(left, top, right, bottom),
                Arrays.asList(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
    }

    @Test
    public void playsAMagnetThroughItsWebSource() throws Exception {
        player.setPlayerType(5);
        // The web source is URL-encoded into the magnet's as parameter, and the player follows it
        // to the master playlist.
        String source = URLEncoder.encode(base + "master.m3u8", "UTF-8");
        player.play("magnet:?xt=urn:btih:0123456789abcdef&as=" + source);
        // quality_level is not set in this test, so the lower 640x360 variant is chosen this time.
        awaitEvent("size:640x360");
        idleFor(3000);
        assertEquals(PlayerState.PLAYING, player.getState());
        // The reported source keeps the magnet URI, not the web address it led to.
        assertEquals("magnet", player.getCurrentSource().getScheme());

        // With no as parameter there is no web source, and the player reports error 5:1100 and
        // stops.
        player.play("magnet:?xt=urn:btih:0123456789abcdef");
        idleFor(100);
        assertTrue(events.contains("error:5:1100"));
        assertEquals(PlayerState.STOPPED, player.getState());

        // A player taken off the screen releases its engine, and its pending session plays nothing.
        player.play("magnet:?xt=urn:btih:0123456789abcdef&as=" + source);
        ((ViewGroup) player.getParent()).removeView(player);
        idleFor(3000);
        assertEquals(PlayerState.STOPPED, player.getState());
        // After the engine is released, a single child view remains.
        assertEquals(1, player.getChildCount());
    }

    @Test
    public void classifiesErrorsAndReportsDiscontinuities() throws Exception {
        List<Throwable> logged = new ArrayList<>();
        // Collects every throwable logged through Timber, which is where the player's playback
        // errors are checked.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (t != null) logged.add(t);
            }
        };
        Timber.plant(tree);
        try {
            player.setPlayerType(5);
            // A 403 master, a 404 master, and then no server at all must each give their own code:
            // 756, 757 and 758.
            player.play(base + "403/master.m3u8");
            awaitEvent("error:5:756");
            player.play(base + "404/master.m3u8");
            awaitEvent("error:5:757");
            server.stop(0);
            player.play(base + "master.m3u8");
            awaitEvent("error:5:758");
            // The first logged error carries the failing URI as an attribute.
            assertEquals(base + "403/master.m3u8", ((ExoPlaybackError) logged.get(0)).attributes().get("uri"));

            // A new server on the same port keeps base valid, and this handler ignores the /403
            // and /404 prefixes.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getAddress().getPort()), 0);
            server.createContext("/", exchange -> {
                byte[] body = (exchange.getRequestURI().getPath().endsWith("master.m3u8") ? MASTER : MEDIA).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            player.play(base + "master.m3u8");
            awaitEvent("size:640x360");
            idleFor(5000);
            // The main thread stalls for a second: the frames due meanwhile are dropped.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            idleFor(100);
            // Only what stop() logs is kept: the report of the dropped frames, code 800, which
            // names the video and audio decoders in use.
            logged.clear();
            player.stop();
            ExoPlaybackError discontinuity = (ExoPlaybackError) logged.get(0);
            assertEquals(800, discontinuity.code);
            assertEquals("stub.video/avc,stub.audio/mp4a-latm", discontinuity.attributes().get("decoders"));

            // Preparation delay -1 means Robolectric never finishes preparing this source, so the
            // engine has to give up on its own within the 30 s idled.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "slow.mp4"), new ShadowMediaPlayer.MediaInfo(10000, -1));
            events.clear();
            player.setPlayerType(0);
            player.play(base + "slow.mp4");
            idleFor(30000);
            // The wait surfaces as error 0:1001, and PLAYING never arrives.
            assertTrue(events.contains("error:0:1001"));
            assertFalse(events.contains("PLAYING"));
        } finally {
            // Removes the tree so later tests do not keep collecting into this list.
            Timber.uproot(tree);
        }
    }
}
