/*
 * Keeps a running count of app starts in private shared preferences, adding one per saveStartCount
 * call.
 */
package ru.cn.tv.rating;

import android.content.Context;
import android.content.SharedPreferences;

/** Counts the app's starts for the rate-the-app prompt. */
public final class Rating {
    static final String PREFERENCES = "rating";
    static final String START_COUNT = "start_count";

    private Rating() {
    }

    public static void saveStartCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first call stores 1; apply writes in the background.
        preferences.edit().putInt(START_COUNT, preferences.getInt(START_COUNT, 0) + 1).apply();
    }
}
