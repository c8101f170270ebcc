package ru.cn.ad;

import ru.cn.utils.Logger;

/** Hears that an ad started at a place (the reporters of every place tell it). */
public final class AdEventsListener {

    private AdEventsListener() {
    }

    public static void reportEvent(String placeId) {
        Logger.i("AdEvents", "Ad started at place " + placeId);
    }
}
