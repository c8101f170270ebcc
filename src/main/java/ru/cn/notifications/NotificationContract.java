package ru.cn.notifications;

import android.net.Uri;

/** The links that notifications open in the app. */
public final class NotificationContract {

    private NotificationContract() {
    }

    /** The deep link scheme://host of an app section. */
    public static Uri deepLinkFunctionality(String scheme, String host) {
        return new Uri.Builder()
                .scheme(scheme)
                .authority(host)
                .build();
    }
}
