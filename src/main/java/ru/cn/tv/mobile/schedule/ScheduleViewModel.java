/*
 * Queries the schedule for the channel and day in the fragment's arguments, unwraps the cursor and
 * publishes it on the main thread. select reads the published cursor at a tapped row and compares
 * it with the current clock. It then picks one action: play the channel live, play an earlier
 * telecast's record, or set a reminder for a later telecast and confirm it in a toast.
 */
package ru.cn.tv.mobile.schedule;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.tv.R;
import ru.cn.tv.mobile.Routable;
import ru.cn.utils.Logger;
import ru.dorvolio.reminder.Reminders;

/**
 * Loads the day's schedule of the fragment's channel and plays what the user picks in it; a
 * future telecast gets a reminder instead.
 */
class ScheduleViewModel extends RxViewModel {
    private final Context context;
    private final Routable router;
    private final MutableLiveData<Cursor> schedule = new MutableLiveData<>();

    ScheduleViewModel(Context context, RxLoader loader, Routable router, Bundle arguments) {
        this.context = context;
        this.router = router;
        // The wrapper is stripped before publishing because select casts the published value to
        // ScheduleItemCursor.
        bind(loader.query(TvContentProviderContract.channelSchedule(arguments.getLong(ScheduleFragment.CHANNEL_ID), 0,
                arguments.getString(ScheduleFragment.DATE)))
                .map(cursor -> cursor instanceof CursorWrapper ? ((CursorWrapper) cursor).getWrappedCursor() : cursor)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(schedule::setValue, Logger::logException));
    }

    LiveData<Cursor> schedule() {
        return schedule;
    }

    void select(int position) {
        // Taps only arrive after the fragment has set its adapter from a published cursor, so a
        // value is present.
        ScheduleItemCursor item = (ScheduleItemCursor) schedule.getValue();
        item.moveToPosition(position);
        long now = System.currentTimeMillis();
        // Checked first: a telecast on air plays the live channel even when it also has a record.
        if (item.isOnTime(now)) {
            router.playChannel(item.getChannelId());
        } else if (item.hasRecords() && item.getTime() * 1000 < now) {
            // getTime is in seconds, and multiplying by 1000 makes it comparable with the
            // millisecond clock. A past telecast without records matches none of the branches, so
            // nothing happens.
            router.playTelecast(item.getTelecastId());
        } else if (item.getTime() * 1000 > now) {
            // The reminder takes the start time in milliseconds; for example, a start of 1,000 s
            // is passed as 1,000,000 ms.
            Reminders.INSTANCE.set(context, item.getTelecastId(), item.getTime() * 1000, item.getTitle(), item.getChannelTitle());
            // The message is built from two strings placed around the telecast's title.
            Toast.makeText(context, context.getString(R.string.toast_telecast) + item.getTitle()
                    + context.getString(R.string.toast_add), Toast.LENGTH_LONG).show();
        }
    }
}
