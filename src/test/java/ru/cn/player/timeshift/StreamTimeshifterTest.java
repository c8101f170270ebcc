/*
 * Checks StreamTimeshifter against a local HTTP server. /live answers with a Dorvolio-Timeshift
 * header naming the timeshift base, and /ts echoes the requested offset back in
 * Dorvolio-Timeshift-Offset. Each test builds a timeshifter for a path, calls seekTo or startOver,
 * and polls the main looper until the callback has written its line into results. Each line holds
 * the URI, the offset and the handlePosition flag, or the word failed.
 */
package ru.cn.player.timeshift;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cn.api.iptv.replies.MediaLocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamTimeshifterTest {
    private final List<String> results = new ArrayList<>();
    private HttpServer server;
    private String base;

    /** The timeshift server: the stream names its base URI; the base lands on the offset asked, or 1800 s back for a start-over. */
    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("Dorvolio-Timeshift", "base-uri=\"" + base + "ts\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/ts", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String offset = "start_over=true".equals(query) ? "1800" : query.replace("offset=", "");
            exchange.getResponseHeaders().add("Dorvolio-Timeshift-Offset", offset);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a timeshifter over base plus path with hasTimeshift set. Its callback appends "uri
     * offset handlePosition" for a completed seek and "failed" otherwise.
     */
    private StreamTimeshifter timeshifter(String path) {
        MediaLocation location = new MediaLocation();
        location.location = base + path;
        location.hasTimeshift = true;
        return new StreamTimeshifter(location, new StreamTimeshifter.Callback() {
            @Override
            public void onSeekCompleted(String uri, int offset, boolean handlePosition) {
                results.add(uri + " " + offset + " " + handlePosition);
            }

            @Override
            public void onSeekFailed() {
                results.add("failed");
            }
        });
    }

    /**
     * Polls up to 500 × 10 ms for callbacks from the background requests. It does not assert, so a
     * timeout shows up as a short list in the comparison that follows.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void seeksAndStartsOverOnTheTimeshiftServer() throws Exception {
        StreamTimeshifter timeshifter = timeshifter("live");
        timeshifter.seekTo(600);
        awaitResults(1);
        // The first seek fetched /live and stored the base from its header.
        assertEquals(base + "ts", timeshifter.location.timeshiftBaseUri);

        timeshifter.startOver();
        awaitResults(2);
        // A seek reports handlePosition false. The start-over asks with start_over=true, gets 1800
        // back and reports true.
        assertEquals(Arrays.asList(base + "ts?offset=600 600 false", base + "ts?offset=1800 1800 true"), results);

        // A newer request replaces the running one: only its answer comes.
        results.clear();
        timeshifter.seekTo(300);
        timeshifter.seekTo(900);
        awaitResults(1);
        assertEquals(Arrays.asList(base + "ts?offset=900 900 false"), results);

        results.clear();
        // No context serves /no-timeshift, so no Dorvolio-Timeshift header comes back and the seek
        // fails.
        timeshifter("no-timeshift").seekTo(600);
        awaitResults(1);
        assertEquals(Arrays.asList("failed"), results);
    }
}
