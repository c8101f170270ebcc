/*
 * Holds the TV screen state as LiveData fed from Rx streams. The category follows CurrentCategory.
 * Each telecast id pushed through setTelecast runs a related-rubric query and then an items query
 * for that rubric, and the result is posted as a rubric and cursor pair. setBlocked writes the
 * parental block list straight through the content resolver on the caller's thread.
 */
package ru.cn.tv.stb;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.parental.BlockedChannelProviderContract;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.domain.PinCode;
import ru.cn.domain.tv.CurrentCategory;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import timber.log.Timber;

/**
 * The TV screen's state: the current category, the rubric related to the playing telecast with
 * its items, the adult PIN flow and the parental block list.
 */
class StbViewModel extends RxViewModel {

    private final Context context;
    private final RxLoader loader;
    private final PinCode pinCode;

    private final MutableLiveData<CurrentCategory.Type> category = new MutableLiveData<>();
    private final MutableLiveData<Pair<Rubric, Cursor>> relatedRubric = new MutableLiveData<>();
    /**
     * Ids pushed by setTelecast; the subscription is made in the constructor, so no id is pushed
     * before it exists.
     */
    private final PublishSubject<Long> telecasts = PublishSubject.create();

    StbViewModel(Context context, RxLoader loader, CurrentCategory currentCategory) {
        this.context = context;
        this.loader = loader;
        this.pinCode = new PinCode(context);

        bind(currentCategory.category()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(category::setValue));

        // A newer telecast drops the lookup for the previous one. Without a related rubric the
        // pair holds two nulls.
        bind(telecasts.switchMap(this::related)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(relatedRubric::setValue, error -> Timber.w(error, "Related rubric")));
    }

    LiveData<CurrentCategory.Type> category() {
        return category;
    }

    LiveData<Pair<Rubric, Cursor>> relatedRubric() {
        return relatedRubric;
    }

    PinCode pinCode() {
        return pinCode;
    }

    void setTelecast(long telecastId) {
        // Each call replaces the lookup for the previous id because of the switchMap in the
        // constructor.
        telecasts.onNext(telecastId);
    }

    void setBlocked(long channelId, boolean blocked) {
        Uri uri = BlockedChannelProviderContract.blockedChannelsUri();
        if (blocked) {
            ContentValues values = new ContentValues();
            // Blocking inserts a row with the channel id under cnId.
            values.put("cnId", channelId);
            context.getContentResolver().insert(uri, values);
        } else {
            // Unblocking passes the channel id as the only selection argument, with no selection
            // string.
            context.getContentResolver().delete(uri, null, new String[]{String.valueOf(channelId)});
        }
    }

    private Observable<Pair<Rubric, Cursor>> related(long telecastId) {
        // The inner switchMap drops the items query for the old rubric whenever the related-rubric
        // query emits again.
        return loader.query(TvContentProviderContract.rubricRelated(telecastId)).switchMap(rubrics -> {
            if (!rubrics.moveToFirst()) {
                // A telecast without a related rubric yields one pair of two nulls.
                return Observable.just(new Pair<Rubric, Cursor>(null, null));
            }
            Rubric rubric = Rubric.fromJson(rubrics.getString(rubrics.getColumnIndex("data")));
            // The items use the rubric's default filter; each new items cursor is posted with the
            // same rubric.
            return loader.query(TvContentProviderContract.rubricItemsUri(rubric.id, rubric.defaultFilter()))
                    .map(items -> new Pair<>(rubric, items));
        });
    }
}
