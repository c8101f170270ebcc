package ru.cn.domain;

import android.content.Context;
import android.content.SharedPreferences;

/** The last and the previous channel watched, kept apart for kids mode. */
public class LastChannel {
    private final SharedPreferences preferences;

    public LastChannel(Context context, boolean kidsMode) {
        preferences = context.getSharedPreferences(kidsMode ? "last_channel_kids" : "last_channel",
                Context.MODE_PRIVATE);
    }

    /** 0 when none was watched. */
    public long getLastChannel() {
        return preferences.getLong("last", 0);
    }

    /** 0 when there is none. */
    public long getPrevChannel() {
        return preferences.getLong("prev", 0);
    }

    /** The channel now watched; the one before becomes the previous channel. */
    public void saveLastChannel(long channelId) {
        long last = getLastChannel();
        SharedPreferences.Editor editor = preferences.edit().putLong("last", channelId);
        if (last != channelId) {
            editor.putLong("prev", last);
        }
        editor.apply();
    }

    public void clearPrevChannel() {
        preferences.edit().remove("prev").apply();
    }
}
