package ru.cn.ad;

/** The app's ad configuration: the ad places and their networks, loaded from the ad server. */
public final class DorvolioAds {
    private static volatile boolean needsUpdate = true;

    private DorvolioAds() {
    }

    /** Marks the ad configuration for a reload, e.g. after the channels or the contractor change. */
    public static void setNeedsUpdate() {
        needsUpdate = true;
    }
}
