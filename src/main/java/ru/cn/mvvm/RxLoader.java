/*
 * Turns ContentResolver queries into Observables: a cold stream of change signals starts with one
 * immediate signal, and each signal is mapped on the io scheduler to a fresh query. update passes
 * straight to the resolver.
 */
package ru.cn.mvvm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import javax.inject.Inject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * ContentResolver calls for the view models. A query runs off the main thread and runs again
 * each time the content at its Uri changes, until it is disposed.
 */
public class RxLoader {
    private final ContentResolver resolver;

    @Inject
    public RxLoader(Context context) {
        resolver = context.getContentResolver();
    }

    public Observable<Cursor> query(Uri uri) {
        return query(uri, null);
    }

    public Observable<Cursor> query(Uri uri, String selection) {
        // The create block runs once per subscriber, so each subscriber registers its own
        // observer.
        Observable<Object> changes = Observable.create(emitter -> {
            ContentObserver observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    emitter.onNext(Any.INSTANCE);
                }
            };
            // true also reports changes to Uris below this one.
            resolver.registerContentObserver(uri, true, observer);
            emitter.setCancellable(() -> resolver.unregisterContentObserver(observer));
            // The first signal makes the initial query run without waiting for a change.
            emitter.onNext(Any.INSTANCE);
        });

        return changes
                .observeOn(Schedulers.io())
                .map(change -> {
                    // Each signal yields a new Cursor; nothing here closes them.
                    Cursor cursor = resolver.query(uri, null, selection, null, null);
                    if (cursor == null) {
                        // A null cursor ends the stream with an error.
                        throw new IllegalStateException("No content at " + uri);
                    }
                    return cursor;
                });
    }

    public int update(Uri uri, ContentValues values, String selection) {
        return resolver.update(uri, values, selection, null);
    }
}
