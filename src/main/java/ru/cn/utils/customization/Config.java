package ru.cn.utils.customization;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.cn.tv.R;

/**
 * Build customisation: the registry address the app starts from and the features this build
 * leaves out.
 */
public final class Config {
    /**
     * Base URL of the registry service. StartActivity replaces it with the address the launcher
     * hands over (extras "bundleFromLauncher" / "api_url", kept in the "config_launcher" prefs).
     */
    public static String API_URL = "http://api.tvprovider.example/";

    /** Where the tracker sends its events (one GET each, the event's parameters as the query). */
    public static String TRACKING_URL = "http://tracking.tvprovider.example/";

    /** The audience measurement's counter, which takes the view hits. */
    public static String TNS_URL = "http://counter.tvprovider.example/";

    private static Restrictions restrictions = new Restrictions(Collections.<String>emptySet());

    private Config() {
    }

    /** Reads the features this build leaves out from R.array.restricted_features. */
    public static void setupRestrictions(Context context) {
        String[] restricted = context.getResources().getStringArray(R.array.restricted_features);
        restrictions = new Restrictions(new HashSet<>(Arrays.asList(restricted)));
    }

    public static Restrictions restrictions() {
        return restrictions;
    }

    public static final class Restrictions {
        private final Set<String> restricted;

        Restrictions(Set<String> restricted) {
            this.restricted = restricted;
        }

        public boolean allows(String feature) {
            return !restricted.contains(feature);
        }
    }
}
