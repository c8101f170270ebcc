package ru.cn.domain.statistics;

import android.net.Uri;

import ru.cn.utils.customization.Config;
import ru.dorvolio.httpclient.HttpClient;

/** The audience measurement's view counter: one hit per view, sent to Config.TNS_URL. */
public class TnsCounter {
    private final String uuid;

    public TnsCounter(String uuid) {
        this.uuid = uuid;
    }

    public void report() {
        String url = Uri.parse(Config.TNS_URL).buildUpon()
                .appendQueryParameter("uid", uuid)
                // A random parameter, so no cache answers the hit.
                .appendQueryParameter("_", String.valueOf(System.nanoTime()))
                .build().toString();
        HttpClient.sendRequestAsync(url, HttpClient.defaultUserAgent());
    }
}
