package ru.cn.api.parental;

import android.net.Uri;

/**
 * The channels a parent blocked, served by {@link BlockedChannelProvider}: one row per channel
 * with the column "cnId". Insert with the value "cnId"; delete with the ids as selection
 * arguments, or none to unblock all.
 */
public final class BlockedChannelProviderContract {
    static final String AUTHORITY = "ru.cn.api.parental";

    private BlockedChannelProviderContract() {
    }

    public static Uri blockedChannelsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("blocked_channels").build();
    }
}
