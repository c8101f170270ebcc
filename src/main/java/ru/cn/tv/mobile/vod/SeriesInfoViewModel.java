package ru.cn.tv.mobile.vod;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.cn.api.provider.Series;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;

/**
 * The series the activity's VOD player shows, its current season (the first one to begin with, 0
 * for a series without seasons) and that season's episodes, loaded a page at a time.
 */
public class SeriesInfoViewModel extends RxViewModel {
    private final RxLoader loader;
    private final MutableLiveData<SeriesInfo> seriesInfo = new MutableLiveData<>();
    private final MutableLiveData<Integer> currentSeasonNumber = new MutableLiveData<>();
    private final MutableLiveData<Cursor> currentSeason = new MutableLiveData<>();
    private SeriesInfo series;
    private Disposable seasonLoad;

    SeriesInfoViewModel(RxLoader loader) {
        this.loader = loader;
    }

    public LiveData<SeriesInfo> seriesInfo() {
        return seriesInfo;
    }

    public LiveData<Integer> currentSeasonNumber() {
        return currentSeasonNumber;
    }

    /** The episodes loaded so far, in a CursorWrapper around an EpisodesItemCursor; null on error. */
    public LiveData<Cursor> currentSeason() {
        return currentSeason;
    }

    public void setSeriesId(long seriesId) {
        unbindAll();
        bind(loader.query(TvContentProviderContract.seriesByIdUri(seriesId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> setInfo(cursor.moveToFirst()
                                ? SeriesInfo.from(new Gson().fromJson(cursor.getString(cursor.getColumnIndex("data")), Series.class))
                                : null),
                        error -> setInfo(null)));
    }

    public void setInfo(SeriesInfo info) {
        series = info;
        seriesInfo.setValue(info);
        currentSeasonNumber.setValue(info == null ? null : info.seasons.length > 0 ? info.seasons[0] : 0);
        loadCurrentSeason(false);
    }

    public void setCurrentSeasonNumber(int season) {
        currentSeasonNumber.setValue(season);
        loadCurrentSeason(false);
    }

    /** The first page of the season, or with more the pages so far and the next one. */
    public void loadCurrentSeason(boolean more) {
        if (series == null) {
            return;
        }
        if (seasonLoad != null) {
            seasonLoad.dispose();
        }
        seasonLoad = loader.query(TvContentProviderContract.episodesUri(series.seriesId, currentSeasonNumber.getValue()),
                more ? "more" : null)
                .map(cursor -> cursor instanceof CursorWrapper ? cursor : new CursorWrapper(cursor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentSeason::setValue, error -> currentSeason.setValue(null));
        bind(seasonLoad);
    }
}
