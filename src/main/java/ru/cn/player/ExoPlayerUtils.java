/*
 * Gathers the settings for ExoPlayer-based playback: a shared HTTP client, buffer sizes and a
 * quality cap chosen from stored preference levels, and a user agent string. It also holds the
 * checks that decide whether this player may be used. Buffer values come from experiment extras
 * when the caching_level experiment applies and supplies exactly 12 entries. Otherwise they come
 * from fixed tables indexed by the same level.
 */
package ru.cn.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import ru.cn.api.experiments.Experiments;
import ru.cn.domain.Preferences;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.player.exoplayer.Configuration;

public class ExoPlayerUtils {
    /**
     * One client is shared by all callers, so every request made through it uses the same
     * connection pool and timeouts.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .build();

    static OkHttpClient defaultCallFactory() {
        return httpClient;
    }

    static int initialBufferDuration(Context context) {
        int level = Preferences.getInt(context, "caching_level");

        // Experiment extras hold 6 initial buffer values followed by 6 rebuffer values
        if (Experiments.eligibleForExperiment("caching_level")) {
            List<String> params = Experiments.extras("caching_level");
            // Any other count of extras falls back to the fixed table. A non-numeric entry makes
            // parseInt throw NumberFormatException.
            if (params.size() == 12) {
                // Level n reads entry n. A level outside 0 to 5 skips to the table below.
                if (level == 0) {
                    return Integer.parseInt(params.get(0));
                } else if (level == 1) {
                    return Integer.parseInt(params.get(1));
                } else if (level == 2) {
                    return Integer.parseInt(params.get(2));
                } else if (level == 3) {
                    return Integer.parseInt(params.get(3));
                } else if (level == 4) {
                    return Integer.parseInt(params.get(4));
                } else if (level == 5) {
                    return Integer.parseInt(params.get(5));
                }
            }
        }
        // Levels 0 and 1 both give 3000, and any unlisted level also gets 3000. For example, level
        // 3 gives 10000.
        switch (level) {
            case 0:
                return 3000;
            case 1:
                return 3000;
            case 2:
                return 5000;
            case 3:
                return 10000;
            case 4:
                return 20000;
            case 5:
                return 30000;
        }
        return 3000;
    }

    public static boolean isAvailable() {
        if (!Config.restrictions().allows("exoplayer")) {
            return false;
        } else if ("Rombica".equals(Build.MANUFACTURER) && ("SBD_LX001".equals(Build.DEVICE) || "SBQ-UHD".equals(Build.DEVICE))) {
            return false;
        } else if ("Eltex".equals(Build.MANUFACTURER) && ("NV310WAC".equals(Build.DEVICE) || "NV312W".equals(Build.DEVICE) || "NV-310-Wac:revB".equals(Build.DEVICE))) {
            return false;
        }
        return true;
    }

    public static boolean isUsable(Context context) {
        if (!isAvailable()) {
            return false;
        } else if (!Preferences.hasKey(context, "advanced_playback") && Experiments.eligibleForExperiment("exoplayer_block")) {
            return false;
        } else if (!Preferences.getBoolean(context, "advanced_playback")) {
            return false;
        }
        return true;
    }

    static Configuration.Quality qualityRestriction(Context context) {
        int level = Preferences.getInt(context, "quality_level");
        // Levels 0 and 2 restrict to low and high quality. Level 1 and any other value apply no
        // restriction.
        switch (level) {
            case 0:
                return Configuration.Quality.RESTRICT_LOW;
            case 1:
                return Configuration.Quality.NO_RESTRICTION;
            case 2:
                return Configuration.Quality.RESTRICT_HIGH;
        }
        return Configuration.Quality.NO_RESTRICTION;
    }

    static int rebufferDuration(Context context) {
        int level = Preferences.getInt(context, "caching_level");

        if (Experiments.eligibleForExperiment("caching_level")) {
            List<String> params = Experiments.extras("caching_level");
            // Rebuffer values sit in entries 6 to 11, so level n reads entry n + 6; for example,
            // level 2 reads entry 8.
            if (params.size() == 12) {
                if (level == 0) {
                    return Integer.parseInt(params.get(6));
                } else if (level == 1) {
                    return Integer.parseInt(params.get(7));
                } else if (level == 2) {
                    return Integer.parseInt(params.get(8));
                } else if (level == 3) {
                    return Integer.parseInt(params.get(9));
                } else if (level == 4) {
                    return Integer.parseInt(params.get(10));
                } else if (level == 5) {
                    return Integer.parseInt(params.get(11));
                }
            }
        }
        // Each default is larger than the initial buffer for the same level; level 3, for example,
        // gives 20000 against 10000.
        switch (level) {
            case 0:
                return 5000;
            case 1:
                return 5000;
            case 2:
                return 10000;
            case 3:
                return 20000;
            case 4:
                return 30000;
            case 5:
                return 40000;
        }
        return 5000;
    }

    static String userAgent(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appName = context.getString(packageInfo.applicationInfo.labelRes);
            String appVersion = packageInfo.versionName;
            // Joins the app label and version name with the OS, device type and device strings,
            // separated by spaces.
            return appName + "/" + appVersion + " " + Utils.getOSString() + " " + Utils.getDeviceTypeString(context) + " " + Utils.getDeviceString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Peers.TV ExoPlayer";
    }
}
