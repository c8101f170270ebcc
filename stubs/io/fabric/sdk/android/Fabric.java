package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK (a crash service not reachable here): starting it
 * with kits sets nothing up, and nothing is ever sent.
 */
public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
