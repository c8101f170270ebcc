package ru.cn.ad;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.schedulers.Schedulers;
import ru.cn.api.ServiceLocator;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.utils.Utils;
import ru.dorvolio.moneyminer_api.data.replies.AdPlace;
import ru.dorvolio.moneyminer_api.data.retrofit.MoneyMinerAPI;

/**
 * The app's ad configuration: the ad places and their networks, loaded from the ad server, and
 * each place's opportunities: a place has one again when its last was taken five minutes ago.
 */
public final class DorvolioAds {
    private static final long OPPORTUNITY_INTERVAL_MS = 5 * 60 * 1000L;

    private static volatile boolean needsUpdate = true;
    private static final Map<String, AdPlace> places = new ConcurrentHashMap<>();
    // Used on the main thread only.
    private static final Map<String, Long> opportunities = new HashMap<>();

    private DorvolioAds() {
    }

    /** Marks the ad configuration for a reload, e.g. after the channels or the contractor change. */
    public static void setNeedsUpdate() {
        needsUpdate = true;
    }

    /** Loads the pre-roll places in the background, so a pre-roll need not wait for them. */
    public static void preload(Context context) {
        Schedulers.io().scheduleDirect(() -> {
            getPlace(AdPlaces.getPreRollPlaceId(context, true));
            getPlace(AdPlaces.getPreRollPlaceId(context, false));
            getPlace(AdPlaces.getVodPrerollPlaceId());
        });
    }

    /**
     * The place's configuration, or null when the ad server does not know the place or cannot be
     * reached. Blocks on the first call for a place (and after setNeedsUpdate).
     */
    public static AdPlace getPlace(String placeId) {
        if (needsUpdate) {
            needsUpdate = false;
            places.clear();
        }
        AdPlace place = places.get(placeId);
        if (place != null) {
            return place;
        }
        try {
            MoneyMinerAPI api = ServiceLocator.moneyMiner();
            if (api == null) {
                return null;
            }
            place = api.place(placeId).blockingGet();
            places.put(placeId, place);
            return place;
        } catch (Exception e) {
            Log.i("DorvolioAds", "No ad place " + placeId + ": " + e);
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Utils.getAndroidId(context);
    }

    public static boolean hasOpportunity(String placeId) {
        Long last = opportunities.get(placeId);
        return last == null || SystemClock.elapsedRealtime() - last >= OPPORTUNITY_INTERVAL_MS;
    }

    public static void consumeOpportunity(String placeId) {
        opportunities.put(placeId, SystemClock.elapsedRealtime());
    }
}
