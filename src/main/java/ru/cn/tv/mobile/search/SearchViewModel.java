/*
 * Runs searches through the use case and publishes each resulting cursor as LiveData for the
 * search screen, and passes playback and purchase requests on to the router.
 */
package ru.cn.tv.mobile.search;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.domain.search.mobile.SearchUseCase;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.tv.mobile.Routable;
import ru.cn.tv.mobile.vod.MovieInfo;
import ru.cn.tv.mobile.vod.SeriesInfo;

class SearchViewModel extends RxViewModel {

    private static final String LOG_TAG = "SearchViewModel";

    private final SearchUseCase useCase;
    private final Routable router;
    /**
     * Holds the latest result cursor, or null after a failed search.
     */
    private final MutableLiveData<Cursor> searchResult;

    SearchViewModel(SearchUseCase useCase, Routable router) {
        this.useCase = useCase;
        this.router = router;
        searchResult = new MutableLiveData<>();
    }

    LiveData<Cursor> searchResult() {
        return searchResult;
    }

    void setSearchQuery(String query, long rubricId, int limit) {
        this.unbindAll();
        // Results are observed on the main thread because LiveData.setValue must be called there.
        // An error is logged and published as null, so observers get a null cursor instead of
        // keeping the old one.
        bind(useCase.searchInRubric(query, rubricId, limit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchResult::setValue, err -> {
                    Log.e(LOG_TAG, err.getMessage(), err);
                    searchResult.setValue(null);
                }));
    }

    /**
     * This and the methods below only forward ids or info objects to the router, which does the
     * navigation.
     */
    public void playChannel(long channelId){
        router.playChannel(channelId);
    }

    public void playMovie(MovieInfo movie){
        router.playMovie(movie);
    }

    public void playSeries(SeriesInfo series){
        router.playSeries(series);
    }

    public void playTelecast(long telecastId){
        router.playTelecast(telecastId);
    }

    public void purchase(long id, long offerId){
        router.purchase(id, offerId);
    }
}
