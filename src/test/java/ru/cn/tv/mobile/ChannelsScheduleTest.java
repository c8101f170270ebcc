package ru.cn.tv.mobile;

import android.database.Cursor;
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
import org.robolectric.annotation.Config;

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
@Config(shadows = MobileHost.DeviceContentResolver.class)
public class ChannelsScheduleTest {
    private final MobileHost host = new MobileHost();
    private final ChannelsScheduleFragment screen = host.show(new ChannelsScheduleFragment());

    private <F extends Fragment> F child(Class<F> type) {
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getName());
    }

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

    private String currentTelecast(long channelId) {
        Cursor cursor = host.activity.getContentResolver().query(TvContentProviderContract.currentTelecasts(),
                null, null, new String[]{String.valueOf(channelId)}, null);
        TelecastItemCursor telecasts = (TelecastItemCursor) ((android.database.CursorWrapper) cursor).getWrappedCursor();
        return telecasts.moveToFirst() ? telecasts.getTitle() : "";
    }

    @Test
    public void channelListWithCurrentTelecastsFavouritesAndPaidMarks() {
        RecyclerView list = (RecyclerView) child(ChannelGroupsFragment.class).getView();
        waitUntil(() -> list.getChildCount() > 3 && !text(list.getChildAt(0), R.id.telecast).equals("..."));

        View first = row(list, "1. Первый тестовый");
        assertEquals(currentTelecast(101), text(first, R.id.telecast));
        assertFalse(currentTelecast(101).isEmpty());
        assertEquals(View.GONE, first.findViewById(R.id.access_indicator).getVisibility());
        assertEquals(View.VISIBLE, row(list, "4. Кино HD").findViewById(R.id.access_indicator).getVisibility());

        first.findViewById(R.id.favoriteView).performClick();
        waitUntil(() -> row(list, "1. Первый тестовый").findViewById(R.id.favoriteView).isEnabled());
        assertTrue(row(list, "1. Первый тестовый").findViewById(R.id.favoriteView).isActivated());
        ChannelCursor channels = (ChannelCursor) ((android.database.CursorWrapper) host.activity.getContentResolver()
                .query(TvContentProviderContract.channels(), null, null, null, null)).getWrappedCursor();
        channels.moveToFirst();
        assertEquals(1, channels.getFavourite());

        row(list, "1. Первый тестовый").performClick();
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
        assertEquals(7, pager.getCurrentItem());
        assertEquals("Сегодня", tabs.getTabAt(7).getText().toString());

        pager.setCurrentItem(6);
        waitUntil(() -> scheduleList(pager) != null && scheduleList(pager).getCount() == 5);
        ListView schedule = scheduleList(pager);
        assertEquals("Доброе утро", text(schedule.getChildAt(0), R.id.title));
        schedule.performItemClick(schedule.getChildAt(0), 0, schedule.getItemIdAtPosition(0));
        assertEquals("playTelecast " + schedule.getItemIdAtPosition(0), host.routed.get(0));

        calendar.findViewById(R.id.watchChannel).performClick();
        assertEquals("playChannel 101", host.routed.get(1));

        assertTrue(screen.backPressed());
        assertEquals(View.VISIBLE, panes.findViewById(R.id.one_two_first).getVisibility());
        assertFalse(screen.backPressed());
    }

    private ListView scheduleList(ViewPager pager) {
        for (Fragment page : child(CalendarScheduleFragment.class).getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint() && page.getView() != null) {
                return page.getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }
}
