/*
 * Stores channel ids as decimal strings in one string set, under a private preferences file.
 * insert and removeAll read the set, change a copy and commit it, and are synchronized so that two
 * writers don't overwrite each other's change.
 */
package ru.cn.api.allowed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Channels a parent allowed despite the age limit, kept on this device. */
public class AllowedChannels {
    private static final String KEY = "ids";

    private final SharedPreferences preferences;

    public AllowedChannels(Context context) {
        preferences = context.getSharedPreferences("allowed_channels", Context.MODE_PRIVATE);
    }

    private Set<String> stored() {
        // A copy, because the set that getStringSet returns must not be changed in place.
        return new HashSet<>(preferences.getStringSet(KEY, new HashSet<>()));
    }

    public boolean contains(long channelId) {
        return stored().contains(String.valueOf(channelId));
    }

    /** False when the channel was allowed already. */
    public synchronized boolean insert(long channelId) {
        Set<String> ids = stored();
        // A duplicate id makes add return false, which skips the write. Otherwise the result is
        // whether the synchronous commit succeeded.
        return ids.add(String.valueOf(channelId)) && preferences.edit().putStringSet(KEY, ids).commit();
    }

    /** False when none of the channels was allowed. */
    public synchronized boolean removeAll(List<Long> channelIds) {
        Set<String> ids = stored();
        boolean removed = false;
        for (Long id : channelIds) {
            // |= rather than ||, so every id is removed even after the first match. For example,
            // removing ids 5 and 7 when only 7 is stored still returns true.
            removed |= ids.remove(String.valueOf(id));
        }
        return removed && preferences.edit().putStringSet(KEY, ids).commit();
    }

    public List<Long> ids() {
        // Built from a HashSet, so the order of the ids is not defined.
        List<Long> ids = new ArrayList<>();
        for (String id : stored()) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }
}
