package com.google.android.gms.cast;

import android.os.Bundle;

/** Stand-in for Play services' cast MediaMetadata: the media's type and text fields. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_TV_SHOW = 2;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Bundle fields = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        fields.putString(key, value);
    }
}
