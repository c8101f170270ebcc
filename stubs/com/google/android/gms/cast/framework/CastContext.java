package com.google.android.gms.cast.framework;

import android.content.Context;

/** Stand-in for Play services' CastContext: the app's cast entry point. */
public class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    /**
     * Skips the Cast SDK's main-thread and options-provider checks.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
