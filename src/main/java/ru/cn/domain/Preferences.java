package ru.cn.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings in the default SharedPreferences. A boolean that was never stored reads as
 * its default: ExoPlayer ("advanced_playback") is on, everything else off until
 * overrideDefaults changes it; an int that was never stored reads as 0.
 */
public final class Preferences {
    private static final Map<String, Boolean> booleanDefaults = new HashMap<>();

    static {
        booleanDefaults.put("advanced_playback", true);
    }

    private Preferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized void overrideDefaults(String key, boolean value) {
        booleanDefaults.put(key, value);
    }

    public static boolean hasKey(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        Boolean defaultValue;
        synchronized (Preferences.class) {
            defaultValue = booleanDefaults.get(key);
        }
        return prefs(context).getBoolean(key, defaultValue != null && defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
