/*
 * Collects the permissions the app's own manifest requests that have a dangerous protection level
 * and are not yet granted. It either checks that none remain or asks the user for the ones that
 * remain. Both public methods rebuild this list on each call, so a grant made between two calls is
 * seen.
 */
package ru.cn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions of the app: the dangerous ones its manifest asks for. The answer comes
 * to the activity's onRequestPermissionsResult with request code 5748.
 */
public final class PermissionUtils {
    private static final int REQUEST_CODE = 5748;

    private PermissionUtils() {
    }

    public static boolean isGranted(Activity activity) {
        return missing(activity).length == 0;
    }

    public static void requestPermissions(Activity activity) {
        // Only the permissions still missing go into the request, so ones already granted are not
        // asked for again.
        ActivityCompat.requestPermissions(activity, missing(activity), REQUEST_CODE);
    }

    private static String[] missing(Context context) {
        List<String> missing = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions has a null requestedPermissions; the empty
            // array makes the loop run zero times, so nothing counts as missing.
            for (String permission : info.requestedPermissions != null ? info.requestedPermissions : new String[0]) {
                if (isDangerous(packageManager, permission)
                        && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup fails before the loop runs, so the list stays empty and isGranted then
            // reports true.
            Logger.logException(e);
        }
        return missing.toArray(new String[0]);
    }

    private static boolean isDangerous(PackageManager packageManager, String permission) {
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            // Only the base-level bits are compared, so a dangerous permission that also carries
            // extra flags still counts; a permission the system does not know is treated as not
            // dangerous.
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
