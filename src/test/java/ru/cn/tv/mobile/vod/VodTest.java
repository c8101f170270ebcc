/*
 * Covers the video-on-demand screens against the test backend. These are the rubric tabs and grids
 * of VodRubricsFragment, MovieInfoFragment with its stream, and SeriesInfoFragment with season
 * choice and paged episodes. Each test shows a fragment through MobileHost, then feeds ids through
 * view models taken from host.activity with ViewModels.get. It reads the chosen stream from the
 * VodPlaybackModel field and purchase routes from host.routed. pickSeason performs the
 * SeasonSelectorActivity round trip by hand: it builds the activity from the recorded request,
 * taps a row and hands the result back to the host activity.
 */
package ru.cn.tv.mobile.vod;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.tv.mobile.MobileHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
    private final MobileHost host = new MobileHost();
    /**
     * Taken from host.activity when the test instance is built; its vodInfo value holds the stream
     * chosen for the movie or episode on screen.
     */
    private final VodPlaybackModel playback = ViewModels.get(host.activity, VodPlaybackModel.class);

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void rubricTabsAndTheirMovies() {
        List<String> picked = new ArrayList<>();
        // Movie selections are recorded as "id title"; series selections are ignored here.
        VodRubricsFragment movies = VodRubricsFragment.createVodRubricFragment(VodType.MOVIES);
        movies.setVodListListener(new VodFragment.VodListListener() {
            public void onMovieSelected(MovieInfo movie) { picked.add(movie.movieId + " " + movie.title); }
            public void onSeriesSelected(SeriesInfo series) { }
        });
        host.show(movies);
        ViewPager pager = movies.getView().findViewById(R.id.pager);
        TabLayout tabs = movies.getView().findViewById(R.id.tabs);
        waitUntil(() -> pager.getAdapter() != null);
        // The movies type shows its tabs, one per rubric, here two.
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(Arrays.asList("Фильмы", "Новинки"),
                Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));

        // The grid on screen fills asynchronously, so the test waits until it exists and holds
        // three items.
        waitUntil(() -> grid(pager) != null && grid(pager).getChildCount() == 3);
        GridView grid = grid(pager);
        assertEquals("Весёлый день", text(grid.getChildAt(0), R.id.title));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertEquals(Arrays.asList("501 Весёлый день"), picked);

        VodRubricsFragment series = host.show(VodRubricsFragment.createVodRubricFragment(VodType.SERIES));
        waitUntil(() -> ((ViewPager) series.getView().findViewById(R.id.pager)).getAdapter() != null);
        // The series type hides the tab strip.
        assertEquals(View.GONE, series.getView().findViewById(R.id.tabs).getVisibility());
    }

    /**
     * The pager keeps pages beside each other; the GridView whose left edge equals the pager's
     * scrollX is the page on screen. Returns null until such a page is attached.
     */
    private static GridView grid(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof GridView && pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void movieInfoAndItsStream() {
        View info = host.show(new MovieInfoFragment()).getView();
        // The movie id reaches the info screen through MovieInfoViewModel, and playback loads the
        // same id on its own.
        ViewModels.get(host.activity, MovieInfoViewModel.class).setMovieId(502);
        playback.load(502);
        waitUntil(() -> text(info, R.id.movie_title).equals("Долгая зима") && playback.vodInfo().getValue() != null);
        assertTrue(text(info, R.id.movie_duration).endsWith(" мин"));
        assertTrue(text(info, R.id.movie_director).startsWith("Режиссёр: "));
        // The stream URL ends in a path holding 2 and the movie id 502.
        assertTrue(playback.vodInfo().getValue().getUrl().endsWith("media/vod/2/502.m3u8"));

        playback.purchaseNoAds();
        // Buying the no-ads option routes "purchase 2 0", the first route in this test.
        assertEquals("purchase 2 0", host.routed.get(0));
    }

    @Test
    public void seriesSeasonsAndPagedEpisodes() {
        SeriesInfoFragment fragment = host.show(new SeriesInfoFragment());
        View info = fragment.getView();
        RecyclerView episodes = info.findViewById(R.id.episodes_rc_view);
        ViewModels.get(host.activity, SeriesInfoViewModel.class).setSeriesId(603);
        // Waits for the first season's two episodes and a loaded stream.
        waitUntil(() -> episodes.getAdapter().getItemCount() == 2 && playback.vodInfo().getValue() != null);
        assertEquals("Вечерний выпуск, Сезон 2018, серия 1", text(info, R.id.series_title));
        assertEquals("2 СЕЗОНА", text(info, R.id.btn_select_season));
        // The expected content id is series id times 1000 plus season times 100 plus episode:
        // 603000 + 201800 + 1 = 804801.
        assertEquals(603_000 + 2018_00 + 1, playback.vodInfo().getValue().getContentId());

        // Row 1 is season 2019, whose first page holds 20 episodes.
        pickSeason(info, 1);
        waitUntil(() -> episodes.getAdapter().getItemCount() == 20 && playback.vodInfo().getValue() != null);
        assertEquals("Сезон 2019", text(info, R.id.series_season_selector));
        // The episode picked keeps playing while the next page loads.
        episodes.getChildAt(1).performClick();
        // Child 1 is episode 2, so the id becomes 603000 + 201900 + 2 = 804902.
        waitUntil(() -> playback.vodInfo().getValue().getContentId() == 603_000 + 2019_00 + 2);
        // Scrolling far past the end makes the list load the next page, raising the count from 20
        // to 22.
        episodes.scrollBy(0, 10_000);
        waitUntil(() -> episodes.getAdapter().getItemCount() == 22 && playback.vodInfo().getValue() != null);
        assertEquals("Вечерний выпуск, Сезон 2019, серия 2", text(info, R.id.series_title));
        assertEquals(603_000 + 2019_00 + 2, playback.vodInfo().getValue().getContentId());

        // The season already shown: nothing stops.
        pickSeason(info, 1);
        // Picking the season already shown still leaves a stream in vodInfo.
        assertNotNull(playback.vodInfo().getValue());
    }

    /** Runs the season selector the fragment starts and hands its answer back. */
    private void pickSeason(View info, int row) {
        // The click starts the selector for a result; Robolectric records that request on the
        // activity shadow instead of launching it.
        info.findViewById(R.id.btn_select_season).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        SeasonSelectorActivity selector = Robolectric.buildActivity(SeasonSelectorActivity.class, request.intent).setup().get();
        // The selector's list is the first child of its content view.
        ListView seasons = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        // The row index is also passed as the item id.
        seasons.performItemClick(seasons.getChildAt(row), row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        // Delivers the selector's result to the host activity as the answer to the recorded
        // request, as the system would on return.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }
}
