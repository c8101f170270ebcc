package ru.dorvolio.player.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import timber.log.Timber;

/** The cast context, or null where Google Play services cannot cast. */
public final class SafeCastContext {
    private SafeCastContext() {
    }

    public static CastContext getSharedContext(Context context) {
        try {
            return CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            Timber.w(e, "Cast is not available");
            return null;
        }
    }
}
