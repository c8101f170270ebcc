/*
 * Subscribes in its constructor to the query for the Uri in the fragment's arguments. Each emitted
 * cursor is published on the main thread, so a changed result reaches the list as a new value.
 * Errors are only logged.
 */
package ru.cn.tv.mobile.telecasts;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.utils.Logger;

/** Loads the telecasts at the fragment's Uri, again whenever they change. */
class TelecastsViewModel extends RxViewModel {
    private final MutableLiveData<Cursor> telecasts = new MutableLiveData<>();

    TelecastsViewModel(RxLoader loader, Bundle arguments) {
        // Requires the Uri; TelecastsListFragment creates this view model only when that argument
        // is set.
        Uri uri = arguments.getParcelable(TelecastsListFragment.URI);
        bind(loader.query(uri)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(telecasts::setValue, Logger::logException));
    }

    LiveData<Cursor> telecasts() {
        return telecasts;
    }
}
