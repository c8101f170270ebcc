/*
 * Static entry points for app analytics. initialize starts crash reporting through Fabric, adding
 * the NDK crash kit when its classes load, and tags reports with the device UUID from Utils. Every
 * tracking method only calls PinkiePie.DianePie() with no arguments; those that build a parameter
 * map fill it from their arguments first, but neither the map nor any argument is handed to that
 * call.
 */
package ru.cn.domain.statistics;

import android.app.Application;
import android.content.Context;

import com.PinkiePie;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

import ru.cn.tv.mobile.playeroptions.BottomSheetMenuDialog;
import ru.cn.tv.mobile.search.SearchContext;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;

public class AnalyticsManager {

    private static AmberDataTracker amberDataTracker;

    public static void initialize(Application app, boolean googleAnalytics, boolean fabric) {
        String id = Utils.getUUID(app);

        // Kept until Fabric has started, so the NDK failure is logged after the kits are
        // registered rather than inside the catch.
        LinkageError error = null;
        Kit[] kits;

        // The NDK kit may be missing at runtime; fall back to plain Crashlytics then.
        try {
            // Constructing the NDK kit first means a LinkageError, such as NoClassDefFoundError or
            // UnsatisfiedLinkError, is thrown before kits is assigned, leaving the fallback array
            // as the only one set.
            CrashlyticsNdk ndk = new CrashlyticsNdk();
            kits = new Kit[]{new Crashlytics(), ndk};
        } catch (LinkageError e) {
            error = e;
            kits = new Kit[]{new Crashlytics()};
        }

        // The googleAnalytics and fabric flags are not read; Fabric starts on every call to
        // initialize.
        Fabric.with(app, kits);

        // Crash reports from here on carry the UUID read at the top of initialize.
        Crashlytics.setUserIdentifier(id);

        if (error != null) {
            Logger.logException(error);
        }
    }

    public static void trackAppOpen() {
        PinkiePie.DianePie();
    }

    /**
     * id is not read; the body only calls PinkiePie.DianePie().
     */
    public static void trackTryTrialClick(long id) {
        PinkiePie.DianePie();
    }

    public static void trackLogin(Context context, String login, long id) {
        PinkiePie.DianePie();
    }

    public static void trackProductClick(String product) {
        PinkiePie.DianePie();
    }

    public static void trackGeoLocation(Context context) {
        PinkiePie.DianePie();
    }

    public static void trackSubscriptionsOpen() {
        PinkiePie.DianePie();
    }

    public static void trackPaidChannelClick(long id) {
        PinkiePie.DianePie();
    }

    public static void trackPaidShowClick(long id) {
        PinkiePie.DianePie();
    }

    public static void trackFavoriteFromPlayer(long id) {
        PinkiePie.DianePie();
    }

    public static void trackFavoriteFromSchedule(long id) {
        PinkiePie.DianePie();
    }

    public static void trackInterfaceChange() {
        PinkiePie.DianePie();
    }

    public static void peerstv_plus() {
        // The empty map is created but never filled or passed on.
        Map<String, String> paramsMap = new HashMap<>();
        PinkiePie.DianePie();
    }


    public static void channelRubricSelected(String rubric) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("rubric", rubric);
        PinkiePie.DianePie();
    }

    public static void movieRubricSelected(String rubric) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("rubric", rubric);
        PinkiePie.DianePie();
    }

    public static void future_telecast_selected() {
        PinkiePie.DianePie();
    }

    public static void menuItemSelected(String item) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("item", item);
        PinkiePie.DianePie();
    }

    public static void start_search() {
        PinkiePie.DianePie();
    }

    public static void use_search(SearchContext ctx) {
        Map<String, String> paramsMap = new HashMap<>();
        // Maps each SearchContext to a lowercase label; TELECAST becomes the plural "telecasts",
        // and any other constant falls to "other".
        switch (ctx) {
            case CHANNELS:
                paramsMap.put("from", "channels");
                break;
            case TELECAST:
                paramsMap.put("from", "telecasts");
                break;
            case MOVIES:
                paramsMap.put("from", "movies");
                break;
            case SERIES:
                paramsMap.put("from", "series");
                break;
            default:
                paramsMap.put("from", "other");
        }
        PinkiePie.DianePie();
    }

    public static void view_search(String from) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("click_from", from);
        PinkiePie.DianePie();
    }

    public static void player_option(BottomSheetMenuDialog.OptionType opt_type) {
        Map<String, String> paramsMap = new HashMap<>();
        // Stores the enum's toString() form as the option value.
        paramsMap.put("option", opt_type.toString());
        PinkiePie.DianePie();
    }

    public static void player_minimize() {
        PinkiePie.DianePie();
    }

    public static void purchase_start(String product) {
        Map<String, String> paramsMap = new HashMap<>();
        // product_id is left out when product is null, so the map may be empty.
        if (product != null) {
            paramsMap.put("product_id", product);
        }
        PinkiePie.DianePie();
    }

    public static void purchase_complete(String product, int result) {
        // Only result 0 goes on to build the map; any other result returns at once without calling
        // PinkiePie.DianePie().
        if (result != 0) {
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        if (product != null) {
            paramsMap.put("product_id", product);
        }
        PinkiePie.DianePie();
    }

    public static void store_open(String contractor, String from) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("contractor", contractor);
        paramsMap.put("from", from);
        PinkiePie.DianePie();
    }

    public static void recommend_next(String action) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("action", action);
        PinkiePie.DianePie();
    }

    public static void purchase_overlay(long contractor, String channel, String content) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("channel", channel);
        // contractor is a long and is stored in decimal form.
        paramsMap.put("contractor", String.valueOf(contractor));
        paramsMap.put("content", content);
        PinkiePie.DianePie();
    }

    /**
     * Fills the same three keys as purchase_overlay from the same arguments.
     */
    public static void purchase_overlay_lk(long contractor, String channel, String content) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("channel", channel);
        paramsMap.put("contractor", String.valueOf(contractor));
        paramsMap.put("content", content);
        PinkiePie.DianePie();
    }

    public static void trackPromoCodeMenuClick() {
        PinkiePie.DianePie();
    }

    /**
     * promoCode is not read; only PinkiePie.DianePie() runs.
     */
    public static void trackPromoCodeEnter(String promoCode) {
        PinkiePie.DianePie();
    }

    public static void trackPromoCodeAccept(String promoCode) {
        PinkiePie.DianePie();
    }

    public static void trackPromoCodeWebClick(String url) {
        PinkiePie.DianePie();
    }
}
