/*
 * Queries the content providers once, when the view model is created, and publishes each cursor
 * the query emits on the main thread for the accounts screen. Errors are only logged, and the last
 * value stays in place.
 */
package ru.cn.tv.mobile.settings.accounts;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.utils.Logger;

/** The contractors whose private office the user can sign in to from this device. */
class AccountsViewModel extends RxViewModel {
    private final MutableLiveData<Cursor> contractors = new MutableLiveData<>();

    AccountsViewModel(RxLoader loader) {
        // Subscribed in the constructor, so loading starts as soon as the view model exists.
        bind(loader.query(TvContentProviderContract.contentProviders())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contractors::setValue, Logger::logException));
    }

    LiveData<Cursor> contractors() {
        return contractors;
    }
}
