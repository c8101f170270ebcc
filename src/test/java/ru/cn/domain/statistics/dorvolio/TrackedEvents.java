package ru.cn.domain.statistics.dorvolio;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;

import backend.TrackingService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The tracker's events as the backend stand-in's tracking endpoint received them. */
public final class TrackedEvents {

    /** Lets the tracker's own thread store (or send) what it was given. */
    private static void idleTrackerThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * The first received event of the type (any when null) with the given parameters (name, value,
     * ...); lets the
     * tracker's pending batch go out first (it waits up to two minutes).
     */
    public static Map<String, String> await(String event, String... params) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Map<String, String> received : TrackingService.received()) {
                boolean matches = event == null || event.equals(received.get("event"));
                for (int p = 0; p < params.length; p += 2) {
                    matches &= params[p + 1].equals(received.get(params[p]));
                }
                if (matches) {
                    return received;
                }
            }
            if (i == 0) {
                idleTrackerThreads();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
                idleTrackerThreads();
            }
            Thread.sleep(10);
        }
        fail("No " + event + " " + Arrays.toString(params) + " in " + TrackingService.received());
        return null;
    }
}
