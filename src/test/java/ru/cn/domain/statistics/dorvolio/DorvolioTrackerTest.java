/*
 * Drives DorvolioTracker's static API and reads what the backend's tracking endpoint received
 * through TrackedEvents.await, which matches events by name and parameter pairs rather than by
 * order. Before each test, the backend is started and the tracker's tracking and TNS URLs are
 * pointed at it. The first test opens two tracking sessions and advances the main looper's clock
 * between calls, so that watch and buffering times accumulate; it then sends ad, push and search
 * events. The second test logs player errors through Timber and checks which ones turn into
 * tracker error events.
 */
package ru.cn.domain.statistics.dorvolio;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import backend.BackendServer;
import backend.TrackingService;
import ru.cn.utils.customization.Config;
import ru.dorvolio.ads_core.AdvEvent;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;
import ru.dorvolio.player.androidplayer.AndroidPlaybackError;
import ru.dorvolio.player.exoplayer.ExoPlaybackError;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.domain.statistics.dorvolio.TrackedEvents.await;

/** The tracker as App sets it up, sending to the backend stand-in's tracking endpoint. */
@RunWith(RobolectricTestRunner.class)
public class DorvolioTrackerTest {

    @Before
    public void pointAtBackend() throws Exception {
        // Started before every test and never stopped in this class.
        BackendServer.start();
        Config.TRACKING_URL = BackendServer.url() + "tracking/";
        Config.TNS_URL = BackendServer.url() + "tracking/tns";
    }

    private static void idleFor(long ms) {
        // Advances the main looper's virtual clock and runs any delayed tasks that fall due, so
        // that 60_000 here is reported later as a watch time of "60000".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sessionsAndEventsReachTheTrackingEndpoint() throws Exception {
        // The first argument comes back as _view_from "2" on the telecast start.
        DorvolioTracker.setSessionParams(2, 0);
        DorvolioTracker.createTrackingSession(1, 7, "http://source/1.m3u8", "http://content/1.m3u8");
        // The telecast start carries the session id, which is used further down to find the
        // matching session/start event.
        DorvolioTracker.telecastStart(55, 5);
        idleFor(60_000);
        DorvolioTracker.watch(1000);

        // A second session, now carrying a channel name; the 30 s idle that follows becomes the
        // channel/watch _time of "30000".
        DorvolioTracker.createTrackingSession(1, 7, "http://source/2.m3u8", "http://content/2.m3u8", "Первый");
        DorvolioTracker.channelStart(9, "Первый", 0);
        idleFor(30_000);
        // Buffering runs for 2500 ms of virtual time and is reported in the BufferingStatistic
        // message as stalling_time=2, alongside events=1.
        DorvolioTracker.playbackBuffering(true, true);
        idleFor(2500);
        DorvolioTracker.playbackBuffering(false, true);
        DorvolioTracker.watch(1200);
        // The third argument, 3, appears as _internal_code on an ExoPlayer2Error event, whose
        // _code is PLAY_ERROR's value.
        DorvolioTracker.playbackError(true, 5, 3, 9, "Первый", 0);

        // The network's id and price are joined with the extra map into the message
        // "network_id=5;price=12;slot=a".
        AdSystem network = new AdSystem();
        network.id = 5;
        network.price = 12;
        DorvolioTracker.advEvent(AdvEvent.ADV_EVENT_START, "Pl1", network, Collections.singletonMap("slot", "a"));
        DorvolioTracker.pushOpen(31);
        DorvolioTracker.pushView(32);
        DorvolioTracker.searchView(4);
        DorvolioTracker.searchUse(5);

        // await returns the first received event that matches; this event's sid is then used to
        // match the session start.
        Map<String, String> telecast = await("telecast/start", "_telecast_id", "55");
        String sid = telecast.get("sid");
        await("session/start", "sid", sid);
        assertEquals("2", telecast.get("_view_from"));
        assertEquals("http://content/1.m3u8", telecast.get("_content_url"));
        assertEquals("60000", await("telecast/watch", "_telecast_id", "55").get("_time"));
        Map<String, String> channel = await("channel/watch", "_channel_id", "9");
        assertEquals("Первый", channel.get("_channel"));
        assertEquals("30000", channel.get("_time"));
        String buffering = await("error", "_domain", "BufferingStatistic").get("_message");
        // Only the prefix is compared, because more fields follow in the message.
        assertTrue(buffering, buffering.startsWith("events=1;stalling_time=2;playback_time=30000;"));
        Map<String, String> error = await("error", "_domain", "ExoPlayer2Error", "_internal_code", "3");
        assertEquals(String.valueOf(ErrorCode.PLAY_ERROR.getValue()), error.get("_code"));
        assertEquals("network_id=5;price=12;slot=a", await("adv/event", "_place_id", "Pl1").get("_message"));
        await("push/open", "_pdid", "31");
        await("push/view", "_pdid", "32");
        await("search/view", "_type", "4");
        await("search/use", "_type", "5");
        // The telecast start was counted by the audience measurement too.
        await(null, "path", "tns");
    }

    @Test
    public void playerErrorsLoggedThroughTimberBecomeTrackerErrors() throws Exception {
        Timber.e(new ExoPlaybackError(2004, Collections.singletonMap("url", "http://content/x.m3u8"), null));
        Timber.w(new AndroidPlaybackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1007));
        Timber.w(new AndroidPlaybackError(MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004));

        Map<String, String> exo = await("error", "_domain", "ExoPlayer2Error", "_internal_code", "2004");
        assertEquals("url=http://content/x.m3u8", exo.get("_message"));
        // Waiting for the -1004 error first lets the pending batch go out, so the scan below sees
        // everything that was sent.
        await("error", "_domain", "MediaPlayerError", "_internal_code", "-1004");
        // No received event may carry -1007, the extra code logged with MEDIA_ERROR_UNKNOWN.
        for (Map<String, String> event : TrackingService.received()) {
            assertNotEquals("-1007", event.get("_internal_code"));
        }
    }
}
