/*
 * ContentProvider keeping blocked channel ids as a string set in private SharedPreferences. Each
 * change reads a fresh copy, edits it, writes it back and notifies the given URI, which query
 * registers on its cursors. Rows come out in set order, not sorted; update changes nothing.
 */
package ru.cn.api.parental;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Keeps the blocked channels on this device and notifies their URI on every change. */
public final class BlockedChannelProvider extends ContentProvider {
    private static final String KEY = "ids";

    private SharedPreferences preferences;

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences("blocked_channels", Context.MODE_PRIVATE);
        return true;
    }

    private Set<String> stored() {
        // The copy is needed because the set from getStringSet must not be modified.
        return new HashSet<>(preferences.getStringSet(KEY, new HashSet<>()));
    }

    private void store(Set<String> ids, Uri uri) {
        // apply writes asynchronously, but later reads already see the new set.
        preferences.edit().putStringSet(KEY, ids).apply();
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"cnId"});
        for (String id : stored()) {
            // Ids are stored as decimal strings and turned back into longs.
            cursor.addRow(new Object[]{Long.valueOf(id)});
        }
        // Cursors are told to reload when store notifies this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Set<String> ids = stored();
        // A duplicate id makes add return false, so nothing is written or notified.
        if (ids.add(String.valueOf(values.getAsLong("cnId")))) {
            store(ids, uri);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Set<String> ids = stored();
        int before = ids.size();
        // No selection arguments clears every id.
        if (selectionArgs == null) {
            ids.clear();
        } else {
            // Arguments must match the stored strings, e.g. "42".
            ids.removeAll(Arrays.asList(selectionArgs));
        }
        // Ids not stored count for nothing; with no removals nobody is notified.
        int deleted = before - ids.size();
        if (deleted > 0) {
            store(ids, uri);
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always reports 0 rows.
        return 0;
    }
}
