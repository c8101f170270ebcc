package ru.dorvolio.peerstv_welcome;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import io.reactivex.Single;

import ru.cn.tv.R;

/**
 * The welcome shown on the first start of the touch app. It can offer to watch without ads; once
 * the user has gone through it, it is not shown again.
 */
public final class PeersTvWelcome {

    public enum Result {
        /** Nothing to show: the user went through the welcome before. */
        NOT_NEEDED,
        FINISHED,
        FINISHED_AND_NO_ADS_SELECTED,
        BACK_PRESSED
    }

    private static final String PREFERENCES = "welcome";
    private static final String SHOWN = "shown";

    private PeersTvWelcome() {
    }

    /** The welcome's result on the main thread; disposing of it closes the welcome. */
    public static Single<Result> showIfNeeded(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(SHOWN, false)) {
            return Single.just(Result.NOT_NEEDED);
        }

        return Single.create(emitter -> {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.welcome_title)
                    .setMessage(R.string.welcome_message)
                    .setPositiveButton(R.string.welcome_start, (d, which) -> {
                        preferences.edit().putBoolean(SHOWN, true).apply();
                        emitter.onSuccess(Result.FINISHED);
                    })
                    .setNeutralButton(R.string.welcome_no_ads, (d, which) -> {
                        preferences.edit().putBoolean(SHOWN, true).apply();
                        emitter.onSuccess(Result.FINISHED_AND_NO_ADS_SELECTED);
                    })
                    .setOnCancelListener(d -> emitter.onSuccess(Result.BACK_PRESSED))
                    .show();
            emitter.setCancellable(dialog::dismiss);
        });
    }
}
