package ru.cn.tv.stb.schedule;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Calendar;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.tv.R;
import ru.cn.utils.Utils;
import ru.cn.view.CustomListFragment;

/** A channel's programmes of one day. A click on the one on air asks for the live channel. */
public class ScheduleFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface ScheduleItemClickListener {
        void onOnAirClicked(long channelId);

        void onScheduleItemClicked(long id, ScheduleItemCursor cursor);
    }

    private ScheduleAdapter adapter;
    private ScheduleItemClickListener listener;

    private long channelId;
    private long territoryId;
    private long loadedChannelId;
    private Calendar date;
    private long currentTelecastId;
    /** Where the selection goes once the day is loaded: 0 current, 1 first, -1 last; null none. */
    private Integer pendingFocus;

    @Override
    protected int getItemHeight() {
        return 56;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_schedule_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ScheduleAdapter(getActivity(), null, Utils.isLauncherInstalled());
        setListAdapter(adapter);
    }

    public void setListener(ScheduleItemClickListener listener) {
        this.listener = listener;
    }

    public void setChannelId(long channelId, long territoryId) {
        this.channelId = channelId;
        this.territoryId = territoryId;
    }

    /**
     * Loads the day's programmes of the channel set before; the list is empty until then. The day
     * already loaded (the calendar selects it once its days are in) keeps the list and its selection.
     */
    public void setDate(Calendar date) {
        if (this.date != null && channelId == loadedChannelId && Utils.format(date, "yyyy-MM-dd").equals(Utils.format(this.date, "yyyy-MM-dd"))) {
            return;
        }
        this.date = date;
        adapter.swapCursor(null);
        getLoaderManager().restartLoader(0, null, this);
    }

    /** The telecast to select when the day is shown; 0 selects the one on air. */
    public void setCurrentTelecast(long telecastId) {
        currentTelecastId = telecastId;
    }

    /** Focuses the list at the current (0), first (1) or last (-1) programme once it is loaded. */
    public void requestFocus(int where) {
        pendingFocus = where;
        applyPendingFocus();
    }

    private void applyPendingFocus() {
        if (pendingFocus == null || adapter.getCount() == 0) {
            return;
        }

        int position = pendingFocus < 0 ? adapter.getCount() - 1 : 0;
        if (pendingFocus == 0) {
            ScheduleItemCursor cursor = (ScheduleItemCursor) adapter.getCursor();
            long now = System.currentTimeMillis();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (currentTelecastId > 0 ? cursor.getTelecastId() == currentTelecastId : cursor.isOnTime(now)) {
                    position = cursor.getPosition();
                    break;
                }
            }
        }
        pendingFocus = null;

        getListView().requestFocus();
        selectPosition(position);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        ScheduleItemCursor cursor = (ScheduleItemCursor) adapter.getItem(position);
        if (listener == null) {
            return;
        }
        if (cursor.isOnTime(System.currentTimeMillis())) {
            listener.onOnAirClicked(cursor.getChannelId());
        } else {
            listener.onScheduleItemClicked(cursor.getTelecastId(), cursor);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String day = Utils.format(date, "yyyy-MM-dd");
        loadedChannelId = channelId;
        return new CursorLoader(getActivity(), TvContentProviderContract.channelSchedule(channelId, territoryId, day),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter binds ScheduleItemCursor rows, so it gets the cursor inside the wrapper; the
        // loader owns the cursors and closes the old one.
        adapter.swapCursor(data instanceof CursorWrapper ? ((CursorWrapper) data).getWrappedCursor() : data);
        applyPendingFocus();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
