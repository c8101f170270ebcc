package ru.cn.tv.mobile.schedule;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.tv.mobile.Routable;
import ru.cn.utils.Logger;

/** Loads the day's schedule of the fragment's channel and plays what the user picks in it. */
class ScheduleViewModel extends RxViewModel {
    private final Routable router;
    private final MutableLiveData<Cursor> schedule = new MutableLiveData<>();

    ScheduleViewModel(RxLoader loader, Routable router, Bundle arguments) {
        this.router = router;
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
        ScheduleItemCursor item = (ScheduleItemCursor) schedule.getValue();
        item.moveToPosition(position);
        long now = System.currentTimeMillis();
        if (item.isOnTime(now)) {
            router.playChannel(item.getChannelId());
        } else if (item.hasRecords() && item.getTime() * 1000 < now) {
            router.playTelecast(item.getTelecastId());
        }
    }
}
