/*
 * Holds the one movie the VOD player shows. setMovieId and setInfo each cancel whatever is bound
 * first, so the last call wins. A full MovieInfo is published at once; an id instead starts a
 * provider query, parses the first row's JSON in the data column into a Movie and converts it.
 */
package ru.cn.tv.mobile.vod;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.Movie;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;

/** The movie the activity's VOD player shows: given whole, or loaded by its id (null if none). */
public class MovieInfoViewModel extends RxViewModel {
    private final RxLoader loader;
    private final MutableLiveData<MovieInfo> info = new MutableLiveData<>();

    MovieInfoViewModel(RxLoader loader) {
        this.loader = loader;
    }

    public LiveData<MovieInfo> info() {
        return info;
    }

    public void setMovieId(long movieId) {
        unbindAll();
        // A cursor with no rows, or any error, publishes null, which observers receive as no
        // movie.
        bind(loader.query(TvContentProviderContract.movieByIdUri(movieId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> info.setValue(cursor.moveToFirst()
                                ? MovieInfo.from(new Gson().fromJson(cursor.getString(cursor.getColumnIndex("data")), Movie.class))
                                : null),
                        error -> info.setValue(null)));
    }

    public void setInfo(MovieInfo movie) {
        // Cancelling here stops a slower id query started earlier from replacing the info given
        // now.
        unbindAll();
        info.setValue(movie);
    }
}
