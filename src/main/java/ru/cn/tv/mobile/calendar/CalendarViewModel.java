/*
 * Loads the schedule dates of a channel from the content provider, publishes them through dates as
 * a list of Calendar values, and forwards play requests to the router. Each setChannelId call
 * cancels the previous load before starting another.
 */
package ru.cn.tv.mobile.calendar;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.tv.mobile.Routable;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;

class CalendarViewModel extends RxViewModel {

    private final RxLoader loader;
    private final Routable router;
    private final MutableLiveData<List<Calendar>> dates;

    CalendarViewModel(RxLoader loader, Routable router) {
        this.loader = loader;
        this.router = router;
        this.dates = new MutableLiveData<>();
    }

    private void loadDates(long channelId) {
        Uri uri = TvContentProviderContract.dates(channelId);
        // Each cursor row becomes one Calendar built from its year, month, day and timezone
        // columns, and an empty cursor gives an empty list. Results reach dates on the main
        // thread, and errors are only logged.
        Disposable disposable = loader.query(uri).map(cursor -> {
            int yearColumn = cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.year.toString());
            int monthColumn = cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.month.toString());
            int dayColumn = cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.day.toString());
            int tzColumn = cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.timezone.toString());

            cursor.moveToFirst();
            List<Calendar> result = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Calendar date = Utils.getCalendar(cursor.getInt(yearColumn), cursor.getInt(monthColumn),
                    cursor.getInt(dayColumn), cursor.getInt(tzColumn));
                result.add(date);
                cursor.moveToNext();
            }
            return result;
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(dates::setValue, Logger::logException);

        bind(disposable);
    }

    public LiveData<List<Calendar>> dates() {
        return dates;
    }

    public void playChannel(long channelId) {
        router.playChannel(channelId);
    }

    public void setChannelId(long channelId) {
        // Cancels a load still running for the previous channel so its dates can't arrive late.
        unbindAll();
        // Only an id of zero skips the query and publishes an empty list, which the fragment shows
        // as no schedule.
        if (channelId != 0) {
            loadDates(channelId);
        } else {
            dates.setValue(new ArrayList<>());
        }
    }
}
