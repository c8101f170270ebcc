package ru.cn.tv;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part, as a device's ContentResolver does and Robolectric's doesn't: cursors come
 * wrapped (the app unwraps them with getWrappedCursor), and a change is told to the observers of
 * the URIs below the changed one too (a favourite changes "channels" and so each "channels/ID").
 * Registered for every test in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {
    private static final Map<ContentObserver, Uri> observed = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Cursor cursor = super.query(uri, projection, selection, args, order);
        return cursor != null ? new CursorWrapper(cursor) : null;
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order,
                           android.os.CancellationSignal signal) {
        Cursor cursor = super.query(uri, projection, selection, args, order, signal);
        return cursor != null ? new CursorWrapper(cursor) : null;
    }

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean descendants, ContentObserver observer) {
        observed.put(observer, uri);
        super.registerContentObserver(uri, descendants, observer);
    }

    @Implementation
    @Override
    protected void unregisterContentObserver(ContentObserver observer) {
        observed.remove(observer);
        super.unregisterContentObserver(observer);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver self, int flags) {
        super.notifyChange(uri, self, flags);
        observed.forEach((observer, below) -> {
            if (below.toString().startsWith(uri + "/")) {
                observer.dispatchChange(false, below);
            }
        });
    }
}
