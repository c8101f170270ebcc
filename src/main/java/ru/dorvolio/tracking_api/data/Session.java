package ru.dorvolio.tracking_api.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The tracking session: its id lasts while events keep coming, and a new one starts after half
 * an hour without events (kept across app starts). The listener hears of each new id when it is
 * first asked for, never from the constructor.
 */
public class Session {
    private static final long TIMEOUT_MS = 30 * 60 * 1000L;

    private final SharedPreferences preferences;
    private final OnSessionChangeListener listener;

    public Session(Context context, OnSessionChangeListener listener) {
        this.preferences = context.getSharedPreferences("tracking.session", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public synchronized String getId() {
        long now = System.currentTimeMillis();
        String id = preferences.getString("id", null);
        boolean expired = id == null || now - preferences.getLong("last_used", 0) > TIMEOUT_MS;
        if (expired) {
            id = UUID.randomUUID().toString();
        }
        preferences.edit().putString("id", id).putLong("last_used", now).apply();
        if (expired) {
            listener.onSessionChange(id);
        }
        return id;
    }

    public interface OnSessionChangeListener {
        void onSessionChange(String sessionId);
    }
}
