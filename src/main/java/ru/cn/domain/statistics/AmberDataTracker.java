/*
 * Sends the tracking pixel at most once per distinct account and stores the last reported account
 * in private SharedPreferences, so the check holds across restarts. trackLogin builds parameters
 * and the URL through AmberDataPixel, fires the request asynchronously, then records the account.
 */
package ru.cn.domain.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import ru.dorvolio.httpclient.HttpClient;

class AmberDataTracker {
    private final String appId;
    private final SharedPreferences prefs;

    private String account;

    AmberDataTracker(Context context, String appId) {
        this.prefs = context.getSharedPreferences("amber_data_prefs", Context.MODE_PRIVATE);
        // Null on first run, so the first login is always reported.
        this.account = prefs.getString("amber_data_account_1", null);
        this.appId = appId;
    }

    void trackLogin(final String account, String dvid, String adid, String ipv4, String userAgent) {
        if (this.account != null && this.account.equals(account)) {
            return;
        }

        // appId fills the accountId parameter of convertParams.
        Map<String, String> params = AmberDataPixel.convertParams(appId, account, dvid, adid, ipv4, userAgent);

        String url = AmberDataPixel.trackingUrl(params);
        HttpClient.sendRequestAsync(url, userAgent);

        // Recorded as soon as the request is queued, without waiting for its result; apply writes
        // asynchronously.
        this.account = account;
        prefs.edit().putString("amber_data_account_1", account).apply();
    }
}
