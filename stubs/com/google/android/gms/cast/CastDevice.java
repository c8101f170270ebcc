package com.google.android.gms.cast;

/** Stand-in for Play services' CastDevice: a receiver device. */
public class CastDevice {
}
