package ru.cn.domain;

import android.content.Context;

/**
 * In-app purchases. The app bundles no store billing client: nothing is bought in the app, every
 * purchase goes through the contractor's private office, which is told the store that installed
 * the app (none when it was not installed from a store).
 */
public final class PurchaseManager {
    private static String storeName;

    private PurchaseManager() {
    }

    public static void Init(Context context) {
        storeName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String externalStoreName() {
        return storeName;
    }
}
