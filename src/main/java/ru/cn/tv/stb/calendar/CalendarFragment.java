/*
 * Lists a channel's schedule days through a CursorLoader and a CalendarAdapter. setChannelId
 * empties the list and restarts the loader. selectDate stores the wanted day and tries to apply
 * it, and onLoadFinished tries again once the rows exist, so the selection works whichever comes
 * first. Days are matched by their year-month-day text.
 */
package ru.cn.tv.stb.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.TvContentProviderContract.ChannelDateColumn;
import ru.cn.tv.R;
import ru.cn.utils.Utils;
import ru.cn.view.CustomListFragment;

/** The days a channel has a schedule for; the chosen day is checked and selected. */
public class CalendarFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CalendarAdapter adapter;
    private long channelId;
    /** The day to select once the days are loaded. */
    private Calendar pendingDate;

    @Override
    protected int getItemHeight() {
        // Fixed row height handed to the list base class.
        return 64;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_calendar_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new CalendarAdapter(getActivity(), null, R.layout.stb_calendar_item);
        setListAdapter(adapter);
    }

    /** Loads the channel's days; the list is empty until then. */
    public void setChannelId(long channelId) {
        this.channelId = channelId;
        // Emptying the adapter first means a selectDate made before the new days arrive waits for
        // onLoadFinished and does not match the old channel's rows.
        adapter.swapCursor(null);
        // restartLoader drops any load still running for the previous channel.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void selectDate(Calendar date) {
        pendingDate = date;
        applyPendingDate();
    }

    public Calendar getDate(int position) {
        // The adapter moves its cursor to the position, so the reads below come from that row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        return Utils.getCalendar(
                cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.year.toString())),
                cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.month.toString())),
                cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.day.toString())),
                cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.timezone.toString())));
    }

    private void applyPendingDate() {
        // With no rows yet the day stays pending for the next load.
        if (pendingDate == null || adapter.getCount() == 0) {
            return;
        }

        // Comparing only the yyyy-MM-dd text ignores the time of day: a pending day at 21:00
        // matches that day's row at midnight.
        String day = Utils.format(pendingDate, "yyyy-MM-dd");
        for (int position = 0; position < adapter.getCount(); position++) {
            if (day.equals(Utils.format(getDate(position), "yyyy-MM-dd"))) {
                getListView().setItemChecked(position, true);
                selectPosition(position);
                break;
            }
        }
        // The day is cleared even when no row matched, so a later load does not retry it.
        pendingDate = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), TvContentProviderContract.dates(channelId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns its cursors and closes the old one.
        adapter.swapCursor(data);
        // Applies a day requested while the load was still running.
        applyPendingDate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
