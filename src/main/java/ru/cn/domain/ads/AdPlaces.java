package ru.cn.domain.ads;

import android.content.Context;

import ru.cn.utils.Utils;

/** The ad places of the player's pre-rolls: TV and other devices, live channels and telecasts. */
public final class AdPlaces {

    private AdPlaces() {
    }

    public static String getPreRollPlaceId(Context context, boolean live) {
        if (Utils.isTV()) {
            return live ? "Lq4TvP7r" : "Rc8TvP2m";
        }
        return live ? "Lq6MbP3k" : "Rc5MbP9s";
    }

    public static String getVodPrerollPlaceId() {
        return "Vd3PrR6n";
    }
}
