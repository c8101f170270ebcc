package ru.cn.tv;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import ru.cn.api.provider.TvContentProviderContract;
import timber.log.Timber;

/**
 * Adds a channel to the favourites or takes it out, off the main thread, through the TV content
 * provider, which tells the channel lists of the change.
 */
public class FavouriteWorker {
    private final long channelId;
    private final boolean isFavourite;
    private final ContentResolver resolver;

    public FavouriteWorker(long channelId, boolean isFavourite, Context context) {
        this.channelId = channelId;
        this.isFavourite = isFavourite;
        this.resolver = context.getContentResolver();
    }

    /** A favourite channel is taken out, any other added. */
    public void toggleFavourite() {
        Uri uri = TvContentProviderContract.favoriteChannel(channelId);
        Completable.fromAction(() -> {
            if (isFavourite)
                resolver.delete(uri, null, null);
            else
                resolver.insert(uri, new ContentValues());
        }).subscribeOn(Schedulers.io())
                .subscribe(() -> { }, error -> Timber.w(error, "Favourite channel %d", channelId));
    }
}
