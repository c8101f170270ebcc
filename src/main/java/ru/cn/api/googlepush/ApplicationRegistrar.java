/*
 * Compares the current Firebase token with the one last stored in private preferences and, on a
 * difference, calls UserData to add or modify this install's entry on an io thread.
 */
package ru.cn.api.googlepush;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import ru.cn.api.userdata.UserData;
import ru.cn.utils.Utils;
import timber.log.Timber;

/**
 * Registers this install's push token with the user-data service, off the main thread: added the
 * first time, replaced when the token has changed. The registered token is remembered.
 */
public class ApplicationRegistrar {
    private static final String PREFS = "push_registration";
    private static final String TOKEN = "token";

    /**
     * Returns at once.
     */
    public static void registerIfNeeded(Context context) {
        // The application context is kept so the background task holds no activity.
        Context app = context.getApplicationContext();
        // Exceptions thrown by register reach the error callback and are only logged.
        Completable.fromAction(() -> register(app))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, error -> Timber.w(error, "Push registration"));
    }

    private static void register(Context context) throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registered = prefs.getString(TOKEN, null);
        // A null token means none is available yet; an equal one is already registered.
        if (token == null || token.equals(registered))
            return;

        String deviceId = Utils.getAndroidId(context);
        String appId = Utils.getUUID(context);
        String version = Utils.getAppVersionName(context);
        // No stored token means this install was never registered, so it is added rather than
        // modified.
        boolean done = registered == null
                ? UserData.addApplication(deviceId, appId, token, version)
                : UserData.modifyApplication(deviceId, appId, token, version);
        // The token is stored only on success, so a failed attempt is retried on the next call.
        if (done)
            prefs.edit().putString(TOKEN, token).apply();
    }
}
