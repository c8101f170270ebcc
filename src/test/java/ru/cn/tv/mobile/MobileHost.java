package ru.cn.tv.mobile;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import ru.cn.api.ServiceLocator;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.mobile.vod.MovieInfo;
import ru.cn.tv.mobile.vod.SeriesInfo;
import ru.cn.tv.mobile.vod.VodPlaybackModel;
import ru.cn.utils.customization.Config;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The part the touch app's main activity plays for its screens: a FullScreenActivity whose scope
 * binds a router (here one that writes down each command), with the backend stand-in running.
 */
public final class MobileHost {
    public final FullScreenActivity activity;
    /**
     * Each routing call as one string, in call order, e.g. "playChannel 101".
     */
    public final List<String> routed = new ArrayList<>();

    public MobileHost() {
        try {
            BackendServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Config.API_URL = BackendServer.url();
        // Called before the activity is built, so the activity starts from the cleared where-am-i
        // state.
        ServiceLocator.clearWhereAmI();
        activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        Routable router = new Routable() {
            public void playChannel(long channelId) { routed.add("playChannel " + channelId); }
            public void openChannel(long channelId, String title, boolean isPaid, long contractorId) {
                routed.add("openChannel " + channelId + " " + title + " " + isPaid + " " + contractorId);
            }
            public void playTelecast(long telecastId) { routed.add("playTelecast " + telecastId); }
            public void playMovie(MovieInfo movie) { routed.add("playMovie " + movie.movieId + " " + movie.title); }
            public void playSeries(SeriesInfo series) { routed.add("playSeries " + series.seriesId + " " + series.title); }
            public void purchase(long id, long offerId) { routed.add("purchase " + id + " " + offerId); }
        };
        // Binds the recording router as the Routable of this activity's VodPlaybackModel scope, so
        // screens asking that scope for a router get it.
        ViewModels.get(activity, VodPlaybackModel.class, module -> {
            module.bind(Routable.class).toInstance(router);
            return null;
        });
    }

    public <F extends Fragment> F show(F fragment) {
        // commitNow runs the transaction at once, so the fragment's view exists when show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds (replies come on other
     * threads); a condition that throws does not hold yet.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 400 rounds of 50 ms looper time, 20 s on the looper's clock, each followed by 10
        // ms of real sleep so replies on other threads can arrive; after that the test fails with
        // "timed out".
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException | AssertionError notYet) {
                // Views still being built.
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
