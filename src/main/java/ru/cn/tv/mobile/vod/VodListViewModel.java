/*
 * Loads the cursor of one rubric's movies or series, chosen from the fragment's arguments. Each
 * cursor the loader emits is set on items on the main thread, and an error is logged while items
 * keeps its last value.
 */
package ru.cn.tv.mobile.vod;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.os.Bundle;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.utils.Logger;

/** The movies or series of the page's rubric. */
class VodListViewModel extends RxViewModel {
    private final MutableLiveData<Cursor> items = new MutableLiveData<>();

    VodListViewModel(RxLoader loader, Bundle arguments) {
        long rubricId = arguments.getLong(VodFragment.RUBRIC_ID);
        // Any type other than MOVIES selects the series query.
        boolean movies = arguments.getSerializable(VodFragment.VOD_TYPE) == VodType.MOVIES;
        // setValue has to run on the main thread, hence the observeOn before subscribe.
        bind(loader.query(movies ? TvContentProviderContract.moviesUri(rubricId) : TvContentProviderContract.seriesUri(rubricId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items::setValue, Logger::logException));
    }

    LiveData<Cursor> items() {
        return items;
    }
}
