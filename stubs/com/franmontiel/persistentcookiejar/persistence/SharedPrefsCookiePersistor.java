package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stand-in for the SharedPreferences store of PersistentCookieJar (not served): each persistent
 * cookie is kept as its Set-Cookie text under its name, domain and path.
 */
public class SharedPrefsCookiePersistor {
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String domain = entry.getKey().split("\\|")[1];
            Cookie cookie = Cookie.parse(HttpUrl.get("https://" + domain + "/"), (String) entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // The library stores a serialized cookie under scheme, domain, path and name; this
            // stub stores the Set-Cookie text under name, domain and path.
            editor.putString(cookie.name() + "|" + cookie.domain() + "|" + cookie.path(), cookie.toString());
        }
        editor.apply();
    }
}
