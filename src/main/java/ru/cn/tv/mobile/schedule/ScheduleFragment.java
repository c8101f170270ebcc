/*
 * Shows one channel's schedule for a single day as a list of times and titles. newInstance stores
 * the channel id and the day as a yyyy-MM-dd string in the arguments, and ScheduleViewModel reads
 * them to build its query. Each cursor the view model publishes is swapped into the adapter. A tap
 * passes only the row position back, and the view model decides what to do with it.
 */
package ru.cn.tv.mobile.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.utils.Utils;

/**
 * One channel's telecasts of one day. A tap on the telecast on air plays the channel, on a past
 * one with a record plays the record.
 */
public class ScheduleFragment extends ListFragment {
    /**
     * Argument keys shared with ScheduleViewModel, which reads them in its constructor.
     */
    static final String CHANNEL_ID = "channel_id";
    static final String DATE = "date";

    private ScheduleViewModel viewModel;
    private SimpleCursorAdapter adapter;

    public static Fragment newInstance(long channelId, Calendar date) {
        Bundle arguments = new Bundle();
        arguments.putLong(CHANNEL_ID, channelId);
        arguments.putString(DATE, Utils.format(date, "yyyy-MM-dd"));

        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts without a cursor; rows appear once the view model publishes one.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.touch_schedule_item, null,
                new String[]{"time", "title"}, new int[]{R.id.time, R.id.title}, 0);
        // Only the time column is formatted here; returning false lets the adapter bind the title
        // as plain text.
        adapter.setViewBinder((view, cursor, column) -> {
            // The time column holds seconds, multiplied by 1000 into the milliseconds Date takes,
            // then shown as 24-hour HH:mm; for example, 3600 s past the epoch becomes 3,600,000
            // ms.
            if (view.getId() != R.id.time) {
                return false;
            }
            ((TextView) view).setText(Utils.format(Utils.getCalendar(new Date(cursor.getLong(column) * 1000)), "HH:mm"));
            return true;
        });

        viewModel = ViewModels.get(this, ScheduleViewModel.class);
        viewModel.schedule().observe(this, cursor -> {
            adapter.changeCursor(cursor);
            // The adapter is set only now, so the ListFragment keeps its progress indicator until
            // the first cursor arrives.
            setListAdapter(adapter);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.schedule_empty));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The position indexes the cursor directly because this list adds no headers.
        viewModel.select(position);
    }
}
