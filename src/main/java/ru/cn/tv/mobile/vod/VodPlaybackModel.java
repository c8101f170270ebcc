/*
 * Turns a content id into a playable VodContentInfo. load queries the content's VOD location and
 * publishes the first row's video_url with the fixed provider. An empty result or an error
 * publishes null, and resetVod clears the value.
 */
package ru.cn.tv.mobile.vod;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.tv.mobile.Routable;

/** What the activity's VOD player plays: a movie's or an episode's stream, null while nothing. */
public class VodPlaybackModel extends RxViewModel {
    /**
     * Every item is attributed to this one provider. Its contractor id, 2 for RENRITEC, is also
     * the one purchaseNoAds passes on.
     */
    private static final VodContentProvider PROVIDER = VodContentProvider.RENRITEC;

    private final RxLoader loader;
    private final Routable router;
    private final MutableLiveData<VodContentInfo> vodInfo = new MutableLiveData<>();

    VodPlaybackModel(RxLoader loader, Routable router) {
        this.loader = loader;
        this.router = router;
    }

    public LiveData<VodContentInfo> vodInfo() {
        return vodInfo;
    }

    public void load(long contentId) {
        // unbindAll runs before the new query is bound, so only the latest load's subscription is
        // bound.
        unbindAll();
        bind(loader.query(TvContentProviderContract.vodLocationUri(contentId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> vodInfo.setValue(info(contentId, cursor)), error -> vodInfo.setValue(null)));
    }

    /**
     * Only the first location row is used. A query with no rows yields null, the same as an error.
     */
    private static VodContentInfo info(long contentId, Cursor locations) {
        if (!locations.moveToFirst()) {
            return null;
        }
        return new VodContentInfo(contentId, locations.getString(locations.getColumnIndex("video_url")), PROVIDER);
    }

    public void resetVod() {
        unbindAll();
        vodInfo.setValue(null);
    }

    /** The supplier's offers, watching without ads among them. */
    public void purchaseNoAds() {
        router.purchase(PROVIDER.getValue(), 0);
    }
}
