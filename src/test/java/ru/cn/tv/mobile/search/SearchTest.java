/*
 * Runs searches through MobileHost against the test backend and checks what each result row shows
 * and where a tap on it routes. search() shows a new SearchFragment for a rubric id, runs the
 * query and waits for an exact row count. text() and click() read and tap rows by index.
 * host.routed collects routes across all four searches in the single test, so later assertions
 * index it by position.
 */
package ru.cn.tv.mobile.search;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.cn.tv.R;
import ru.cn.tv.mobile.MobileHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final MobileHost host = new MobileHost();

    /**
     * The wait needs exactly the given count; a different number of results leaves it waiting.
     */
    private ListView search(long rubricId, String query, int rows) {
        SearchFragment fragment = host.show(SearchFragment.newInstance(rubricId));
        fragment.search(query);
        waitUntil(() -> fragment.getListView().getChildCount() == rows);
        return fragment.getListView();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Passes the adapter's own id so the click handler gets the id a real tap would give.
     */
    private static void click(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    @Test
    public void channelTelecastMovieAndSeriesRowsAndTheirActions() {
        ListView news = search(1, "НОВОСТ", 3);
        assertEquals(Arrays.asList("Новости", "Вечерние новости", "2. Новости 24"),
                Arrays.asList(text(news, 0, R.id.title), text(news, 1, R.id.title), text(news, 2, R.id.title)));
        assertTrue(text(news, 0, R.id.subtitle).startsWith("Первый тестовый, "));
        click(news, 0);
        click(news, 2);
        // Row 0 is a telecast, routed by its id, and row 2 a channel, routed as channel 102.
        assertEquals(Arrays.asList("playTelecast " + news.getItemIdAtPosition(0), "playChannel 102"), host.routed);

        ListView paid = search(1, "фильм", 1);
        assertEquals(View.VISIBLE, paid.getChildAt(0).findViewById(R.id.personalDenied).getVisibility());
        click(paid, 0);
        // Index 2 because the two taps above left entries 0 and 1; the paid film shows
        // personalDenied and routes to purchase instead of playback.
        assertEquals("purchase 2 104", host.routed.get(2));

        ListView movies = search(31, "весёл", 1);
        assertEquals("2015, комедия", text(movies, 0, R.id.vodTags));
        click(movies, 0);
        assertEquals("playMovie 501 Весёлый день", host.routed.get(3));

        ListView series = search(32, "дом", 1);
        assertEquals("2 сезона", text(series, 0, R.id.vodSeasons));
        click(series, 0);
        assertEquals("playSeries 601 Дом у реки", host.routed.get(4));
    }
}
