package ru.cn.domain.channels.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import javax.inject.Inject;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.domain.KidsObject;
import ru.cn.mvvm.RxLoader;
import ru.cn.utils.Logger;

/** The channel list of the touch app and the user's favourite channels. */
public class ChannelsUseCase {
    private final RxLoader loader;
    private final Context context;

    @Inject
    public ChannelsUseCase(RxLoader loader, Context context) {
        this.loader = loader;
        this.context = context;
    }

    /**
     * The ChannelCursor of the channels allowed at the age filter, again on every change. The
     * provider lists channels without rubrics, so every rubric (0 is all) gets that whole list.
     */
    public Observable<Cursor> channels(long rubricId) {
        return loader.query(TvContentProviderContract.channels(KidsObject.getAgeFilterIsNeed(context)))
                .map(cursor -> cursor instanceof CursorWrapper ? ((CursorWrapper) cursor).getWrappedCursor() : cursor);
    }

    public void setFavorite(long channelId, boolean favorite) {
        Uri uri = TvContentProviderContract.favoriteChannel(channelId);
        ContentResolver resolver = context.getContentResolver();
        Completable.fromAction(() -> {
            if (favorite) {
                resolver.insert(uri, new ContentValues());
            } else {
                resolver.delete(uri, null, null);
            }
        }).subscribeOn(Schedulers.io()).subscribe(() -> { }, Logger::logException);
    }
}
