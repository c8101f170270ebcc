/*
 * Kids-mode state is read fresh from the launcher's content provider on every query, as one
 * short-lived instance per read, with no caching. Each successful read also compares mode and
 * birth year with values kept in preferences; when they differ it clears another provider's cache
 * and can raise ageChanged. While kids mode is on, isKidsMode starts a main-thread poll that every
 * five seconds tells the single registered listener when viewing limits no longer allow watching.
 */
package ru.cn.domain;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;

import ru.cn.utils.Utils;

public class KidsObject {
    /**
     * Bound to the main looper, so the polling runnable and its provider queries run on the UI
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps a second poll from being scheduled; only the runnable clears it, once kids mode has
     * ended.
     */
    private static boolean checkTimerIsInit;
    /**
     * Set true when a stored birth year differs from a newly read one, and cleared only through
     * setAgeChanged.
     */
    private static boolean ageChanged;

    private boolean isKidsMode;
    private boolean isAllowByLimits;
    private int birthYear;

    private static KidsModeListener kidsListener;

    public interface KidsModeListener {
        void onTimeLimitEnd();
    }

    /**
     * The password goes to the provider as a selection argument, and the result is true only when
     * the first row's is_correct_password is 1. Provider exceptions are not caught here and reach
     * the caller.
     */
    public static boolean checkPassword(Context context, String password) {
        if (context == null || password == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri limitUri = Uri.parse("content://ru.cn.launcher/check_password");
            cursor = resolver.query(limitUri, null, null, new String[]{password}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("is_correct_password")) == 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Null outside kids mode. Otherwise it is the current calendar year minus the birth year as
     * text, so a child born eight years before the current year gives "8". If the second provider
     * read fails, the birth year falls back to the current year and the result is "0".
     */
    public static String getAgeFilterIsNeed(Context context) {
        if (!isKidsMode(context)) {
            return null;
        }

        int year = Utils.getCalendar().get(Calendar.YEAR);
        int need = year - getBirthYear(context);

        return String.valueOf(need);
    }

    private static int getBirthYear(Context context) {
        KidsObject kidsObject = getKidsObject(context);
        if (kidsObject != null) {
            return kidsObject.birthYear;
        }

        return Utils.getCalendar().get(Calendar.YEAR);
    }

    /**
     * Any exception, as well as an absent or empty cursor, yields null. Because every read runs
     * isKidsModeChanged, even a limit check can write preferences and clear the cache.
     */
    private static KidsObject getKidsObject(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://ru.cn.launcher/kids_mode");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                KidsObject obj = new KidsObject();
                obj.isKidsMode = 1 == cursor.getInt(cursor.getColumnIndex("is_kids_mode"));
                obj.isAllowByLimits = 1 == cursor.getInt(cursor.getColumnIndex("is_allow_by_limits"));
                obj.birthYear = cursor.getInt(cursor.getColumnIndex("birth_year"));

                if (obj.isKidsMode) {
                }

                // A delete on the clear_cache path of the ru.cn.api.atw provider is issued only
                // when the stored mode or birth year differs from what was just read.
                if (isKidsModeChanged(context, obj)) {
                    uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                            .authority("ru.cn.api.atw").appendPath("clear_cache").build();
                    context.getContentResolver().delete(uri, null, null);
                }

                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * The first check runs five seconds after the call and repeats every five seconds while kids
     * mode holds. The listener fires on each tick where limits disallow watching, not just once.
     * The runnable's own isKidsMode call re-enters here, but the flag stops a duplicate schedule.
     */
    private static void initCheckTimeLimit(final Context context) {
        if (!checkTimerIsInit) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isKidsMode(context)) {
                        if (isAllowByLimits(context)) {
                            Log.d("Utils", "no limit " + KidsObject.isAllowByLimits(context));
                        } else {
                            if (kidsListener != null) {
                                kidsListener.onTimeLimitEnd();
                            }

                            Log.d("Utils", "limit " + KidsObject.isAllowByLimits(context));
                        }

                        handler.postDelayed(this, 5000);
                    } else {
                        checkTimerIsInit = false;
                    }

                }
            }, 5 * 1000);

            checkTimerIsInit = true;
        }
    }

    public static boolean isAgeChanged() {
        return ageChanged;
    }

    /**
     * A failed provider read counts as not allowed, which fires the listener if kids mode is still
     * reported.
     */
    private static boolean isAllowByLimits(Context context) {
        KidsObject obj = getKidsObject(context);
        if (obj != null) {
            return obj.isAllowByLimits;
        }

        return false;
    }

    /**
     * Returns false without any provider query when the launcher is absent.
     */
    public static boolean isKidsMode(Context context) {
        if (!Utils.isLauncherInstalled()) {
            return false;
        }

        KidsObject obj = getKidsObject(context);
        if (obj != null) {
            if (obj.isKidsMode) {
                initCheckTimeLimit(context);
            }

            return obj.isKidsMode;
        }

        return false;
    }

    /**
     * Stored values default to the ones just read, so the first call ever reports no change. The
     * new values are saved with apply, which writes asynchronously.
     */
    private static boolean isKidsModeChanged(Context context, KidsObject kidsObject) {
        SharedPreferences sp = context.getSharedPreferences("kids_object", Context.MODE_PRIVATE);
        boolean oldIsKidsMode = sp.getBoolean("isKidsMode", kidsObject.isKidsMode);
        int oldBirthYear = sp.getInt("birthYear", kidsObject.birthYear);

        if (oldBirthYear != kidsObject.birthYear) {
            setAgeChanged(true);
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isKidsMode", kidsObject.isKidsMode);
        editor.putInt("birthYear", kidsObject.birthYear);
        editor.apply();

        return oldIsKidsMode != kidsObject.isKidsMode || oldBirthYear != kidsObject.birthYear;
    }

    public static void setAgeChanged(boolean ageChanged) {
        KidsObject.ageChanged = ageChanged;
    }

    public static void setKidsModeListener(KidsModeListener listener) {
        kidsListener = listener;
    }

}
