package ru.cn.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import ru.cn.domain.Preferences;

/**
 * Tells whether the TV (D-pad) interface is to be used: the user switched to it ("tv_interface",
 * see Utils.changeToTVMode), the device runs in television UI mode, or it is a leanback device.
 */
public final class TVInterfaceMatcher {
    private TVInterfaceMatcher() {
    }

    public static boolean isTV(Context context) {
        if (Preferences.getBoolean(context, "tv_interface")) {
            return true;
        }

        int uiModeType = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
