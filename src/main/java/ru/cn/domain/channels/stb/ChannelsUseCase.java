package ru.cn.domain.channels.stb;

import android.database.Cursor;

import javax.inject.Inject;

import io.reactivex.Observable;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;

/** The TV channel lists. */
public class ChannelsUseCase {
    private final RxLoader loader;

    @Inject
    public ChannelsUseCase(RxLoader loader) {
        this.loader = loader;
    }

    /**
     * The channels allowed by the age filter (null for none) in the list the selection names
     * (null for all, "favourite", "porno", "hd", "intersections"), again after each change. Each
     * cursor is the ContentResolver's wrapper around a ChannelCursor.
     */
    public Observable<Cursor> channels(String accessControl, String selection) {
        return loader.query(TvContentProviderContract.channels(accessControl), selection);
    }
}
