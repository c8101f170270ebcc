package com.google.android.gms.cast;

/** Stand-in for Play services' CastDevice: a receiver device. */
public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
