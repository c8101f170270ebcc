/*
 * Tests ChannelsScheduleFragment, the phone's two-pane channels screen, hosted by a MobileHost.
 * JUnit builds a fresh instance, and thus a fresh host and screen, for each test. The helpers find
 * the screen's child fragments and list rows by title, and query the content provider directly so
 * the rows can be compared with the stored data. Routed commands land in host.routed in call
 * order, so routed.get(0) is the first one the screen sent.
 */
package ru.cn.tv.mobile;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.tv.R;
import ru.cn.tv.mobile.calendar.CalendarScheduleFragment;
import ru.cn.tv.mobile.channels.rubrics.ChannelGroupsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class ChannelsScheduleTest {
    private final MobileHost host = new MobileHost();
    private final ChannelsScheduleFragment screen = host.show(new ChannelsScheduleFragment());

    /**
     * Returns the first child fragment of the type; throwing AssertionError when there is none
     * lets it run inside waitUntil, which retries on that error.
     */
    private <F extends Fragment> F child(Class<F> type) {
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getName());
    }

    /**
     * Searches only the rows the RecyclerView has laid out, matching the title's start, so the
     * row's numbering is part of the prefix.
     */
    private static View row(RecyclerView list, String titlePrefix) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.title).startsWith(titlePrefix)) {
                return row;
            }
        }
        throw new AssertionError(titlePrefix);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Cursor query(Uri uri, String... args) {
        // The resolver hands back a CursorWrapper; unwrapping it gives the provider's own cursor,
        // whose typed getters such as getTitle and getFavourite are read. The args go in as
        // selection arguments, e.g. "101", and moveToFirst puts the cursor on its first row.
        Cursor cursor = ((CursorWrapper) host.activity.getContentResolver().query(uri, null, null, args, null)).getWrappedCursor();
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void channelListWithCurrentTelecastsFavouritesAndPaidMarks() {
        RecyclerView list = (RecyclerView) child(ChannelGroupsFragment.class).getView();
        // Besides enough rows, the wait needs the first row's telecast text to differ from "...",
        // so the comparison below sees a loaded title.
        waitUntil(() -> list.getChildCount() > 3 && !text(list.getChildAt(0), R.id.telecast).equals("..."));

        View first = row(list, "1. Первый тестовый");
        String current = ((TelecastItemCursor) query(TvContentProviderContract.currentTelecasts(), "101")).getTitle();
        assertFalse(current.isEmpty());
        assertEquals(current, text(first, R.id.telecast));
        // Channel 101, which the router later reports as not paid, hides the access indicator,
        // while "4. Кино HD" shows it.
        assertEquals(View.GONE, first.findViewById(R.id.access_indicator).getVisibility());
        assertEquals(View.VISIBLE, row(list, "4. Кино HD").findViewById(R.id.access_indicator).getVisibility());

        first.findViewById(R.id.favoriteView).performClick();
        // The row is found again each time because the list may rebind its rows after the change;
        // the wait ends once the favourite control is enabled.
        waitUntil(() -> row(list, "1. Первый тестовый").findViewById(R.id.favoriteView).isEnabled());
        assertTrue(row(list, "1. Первый тестовый").findViewById(R.id.favoriteView).isActivated());
        // The stored side of the change: the first row of the channels query reports favourite 1.
        assertEquals(1, ((ChannelCursor) query(TvContentProviderContract.channels())).getFavourite());

        row(list, "1. Первый тестовый").performClick();
        // A failing assertion prints the whole routed list; the contractor id after "false " is
        // not checked.
        assertTrue(host.routed.toString(), host.routed.get(0).startsWith("openChannel 101 1. Первый тестовый false "));
    }

    @Test
    public void scheduleByDayTabsWithWatchChannel() {
        View panes = screen.getView().findViewById(R.id.layout_1_2);
        screen.openSchedule(101, true);
        assertTrue(screen.canGoBack());
        assertEquals(View.GONE, panes.findViewById(R.id.one_two_first).getVisibility());

        View calendar = child(CalendarScheduleFragment.class).getView();
        TabLayout tabs = calendar.findViewById(R.id.tabs);
        ViewPager pager = calendar.findViewById(R.id.pager);
        waitUntil(() -> tabs.getTabCount() == 11);
        // Eleven day tabs with today at index 7 means seven earlier days, indexes 0 to 6, and
        // three later ones, 8 to 10; page 6, chosen next, is the day before today.
        assertEquals(7, pager.getCurrentItem());
        assertEquals("Сегодня", tabs.getTabAt(7).getText().toString());

        pager.setCurrentItem(6);
        waitUntil(() -> scheduleList().getChildCount() == 5);
        ListView schedule = scheduleList();
        assertEquals("Доброе утро", text(schedule.getChildAt(0), R.id.title));
        schedule.performItemClick(schedule.getChildAt(0), 0, schedule.getItemIdAtPosition(0));
        assertEquals("playTelecast " + schedule.getItemIdAtPosition(0), host.routed.get(0));

        calendar.findViewById(R.id.watchChannel).performClick();
        assertEquals("playChannel 101", host.routed.get(1));

        // The first Back closes the schedule and shows the list pane again; the second finds
        // nothing to undo and returns false.
        assertTrue(screen.backPressed());
        assertEquals(View.VISIBLE, panes.findViewById(R.id.one_two_first).getVisibility());
        assertFalse(screen.backPressed());
    }

    /**
     * The pager keeps several day pages as fragments; the one whose user-visible hint is set is
     * the day shown.
     */
    private ListView scheduleList() {
        for (Fragment page : child(CalendarScheduleFragment.class).getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no page");
    }
}
