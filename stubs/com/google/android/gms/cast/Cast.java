package com.google.android.gms.cast;

/** Stand-in for Play services' Cast: its listener types. */
public final class Cast {
    private Cast() {
    }

    /** Told about the receiver application's connection. */
    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    /** Receives the messages of one namespace from the receiver. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
