/*
 * Keeps three independent provider queries for the telecast info panel, and each query feeds its
 * own LiveData on the main thread. setContractor restarts the contractor query; setTelecast
 * restarts both the telecast query and its related-rubric query. Every restart goes through load,
 * which disposes the previous subscription for that output so results of an old id stop arriving.
 */
package ru.cn.tv.mobile.telecast;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.net.Uri;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.utils.Logger;

/** The contractor, the telecast and the telecast's related rubric the info panel shows. */
class TelecastInfoViewModel extends RxViewModel {
    private final RxLoader loader;
    private final MutableLiveData<Cursor> contractor = new MutableLiveData<>();
    private final MutableLiveData<Cursor> telecast = new MutableLiveData<>();
    private final MutableLiveData<Cursor> relatedRubric = new MutableLiveData<>();
    /**
     * The current subscription for each output; null until the first matching set call.
     */
    private Disposable contractorLoad;
    private Disposable telecastLoad;
    private Disposable rubricLoad;

    TelecastInfoViewModel(RxLoader loader) {
        this.loader = loader;
    }

    LiveData<Cursor> contractor() {
        return contractor;
    }

    LiveData<Cursor> telecast() {
        return telecast;
    }

    /** A rubric's JSON in "data", or an empty cursor when the telecast has none. */
    LiveData<Cursor> relatedRubric() {
        return relatedRubric;
    }

    void setContractor(long contractorId) {
        // The returned subscription is stored so the next call can cancel it.
        contractorLoad = load(contractorLoad, TvContentProviderContract.contractor(contractorId), contractor);
    }

    void setTelecast(long telecastId) {
        telecastLoad = load(telecastLoad, TvContentProviderContract.telecastUri(telecastId), telecast);
        // Both queries are keyed by the same telecast id and restart together.
        rubricLoad = load(rubricLoad, TvContentProviderContract.rubricRelated(telecastId), relatedRubric);
    }

    /** Replaces the earlier load into the same output. */
    private Disposable load(Disposable previous, Uri uri, MutableLiveData<Cursor> output) {
        // Disposing first means only the newest query keeps delivering; for example,
        // setTelecast(1) followed by setTelecast(2) leaves only telecast 2's query running.
        if (previous != null) {
            previous.dispose();
        }
        Disposable load = loader.query(uri)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(output::setValue, Logger::logException);
        bind(load);
        return load;
    }
}
