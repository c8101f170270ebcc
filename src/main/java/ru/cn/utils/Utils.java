/*
 * Collects device, install and display helpers behind static methods, with init(Context) filling
 * static flags that later getters such as isTV, isLauncherInstalled, shouldAvoidWebView,
 * getOSString and isSupportMulticast only read. init must run first, or those getters see their
 * default false values. getDeviceString, getDeviceTypeString and getOSString build URL-encoded
 * identification strings, and getUUID and getAndroidId cache their values in static fields after
 * the first call. registerDPadKey and changeToTVMode share a key counter that lets a non-TV device
 * switch to the TV interface. The remaining methods are stateless Calendar, dimension, drawable
 * and URL helpers.
 */
package ru.cn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import ru.cn.api.experiments.Experiments;
import ru.cn.domain.Preferences;
import ru.cn.domain.UDPProxySettings;
import ru.cn.player.ExoPlayerUtils;

public final class Utils {
    /**
     * Install ID cached for the process after getUUID first loads or creates it.
     */
    private static String installID;
    private static String androidId;
    /**
     * The fields below are set by init, apart from counterDPadKey, which registerDPadKey counts
     * up, and isTV, which changeToTVMode can also set.
     */
    private static boolean isLauncherInstalled;
    private static boolean isMulticastCapable;
    private static boolean canPlayMulticast;
    private static int counterDPadKey;
    private static boolean isTV;
    private static boolean isLeanback;
    private static boolean shouldAvoidWebView;

    /**
     * Picasso accepts a singleton only once, so a repeated init call throws IllegalStateException
     * there; it is caught so the flags below are still recomputed.
     */
    public static void init(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttp3Downloader(context));

        try {
            Picasso.setSingletonInstance(builder.build());
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        isLauncherInstalled = checkLauncherInstalled(context);
        isTV = TVInterfaceMatcher.isTV(context);
        // isMulticastCapable and isLeanback are only computed on TV and stay false otherwise. On
        // TV the default for the multicast_streams preference is also raised to true, which
        // isSupportMulticast later reads.
        if (isTV) {
            Preferences.overrideDefaults("multicast_streams", true);
            isMulticastCapable = checkMulticast();
            isLeanback = checkLeanback(context);
        }
        canPlayMulticast = checkCanPlayMulticast();
        shouldAvoidWebView = checkShouldAvoidWebView();
    }

    private static boolean checkMulticast() {
        return true;
    }

    private static boolean checkLeanback(Context context) {
        return true;
    }

    /**
     * The package is looked up by name, and a NameNotFoundException leaves packageInfo null, so
     * the result is false when that package is not installed.
     */
    private static boolean checkLauncherInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        String packageName = "ru.cn.launcher";
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null;
    }

    private static boolean checkShouldAvoidWebView(){
        return "LeMobile".equals(Build.MANUFACTURER) && "le_s2_ww".equals(Build.DEVICE);
    }

    /**
     * A null source becomes "na". Spaces become underscores before URL encoding so they never turn
     * into "+", e.g. "Galaxy Tab" gives "Galaxy_Tab".
     */
    private static String encodedString(String src) {
        String result = (src == null) ? "na" : src;
        result = result.replace(" ", "_");
        try {
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // can't be
        }
        return result;
    }

    /**
     * The result has the form brand.model/board.device.abi, with each part passed through
     * encodedString, so a missing ABI shows as "na".
     */
    public static String getDeviceString() {
        return encodedString(Build.BRAND) + "." + encodedString(Build.MODEL) + "/" + encodedString(Build.BOARD) + "." + encodedString(Build.DEVICE) + "." + encodedString(getMainCPUABI());
    }

    /**
     * TV takes priority over the tablet screen-size check, and anything else counts as a phone;
     * e.g. a large-screen TV box gives "stb/" plus the encoded manufacturer.
     */
    public static String getDeviceTypeString(Context context) {
        StringBuilder builder = new StringBuilder();
        if (isTV()) {
            builder.append("stb");
        } else if (isTablet(context)) {
            builder.append("tablet");
        } else {
            builder.append("phone");
        }

        builder.append("/");
        builder.append(encodedString(Build.MANUFACTURER));
        return builder.toString();
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * isLeanback is only set on TV by init, so other devices always report "Android/" plus the
     * release string.
     */
    public static String getOSString() {
        String os = "Android";
        if (isLeanback) {
            os += "TV";
        }
        return os + "/" + getOSVersion();
    }

    /**
     * From Lollipop on, the first supported ABI is taken as the preferred one, or null if the list
     * is empty. Older builds prefer the secondary ABI only when it is x86 or arm64-v8a.
     */
    private static String getMainCPUABI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            return (abis.length > 0) ? abis[0] : null;
        }

        return ("x86".equals(Build.CPU_ABI2) || "arm64-v8a".equals(Build.CPU_ABI2)) ? Build.CPU_ABI2 : Build.CPU_ABI;
    }

    /**
     * The memory cache is checked first, then the "uuid" preferences file. A random UUID is
     * generated only when neither has a value, and apply() writes it asynchronously while the
     * value is returned at once.
     */
    public static String getUUID(Context context) {
        if (installID != null) {
            return installID;
        }

        SharedPreferences prefs = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        installID = prefs.getString("uuid", null);
        if (installID == null) {
            installID = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("uuid", installID);
            prefsEditor.apply();
        }

        return installID;
    }

    public static String getAndroidId(Context context) {
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Returns null when ad tracking is limited, when no info is returned, or when the lookup
     * throws any exception, so callers must handle null.
     */
    public static String getGadId(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    return adInfo.getId();
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * If the theme resolves attr, following references, the resource ID it points to is returned.
     * Otherwise attr is returned unchanged, so callers may pass either a theme attribute or a
     * plain resource ID.
     */
    public static int resolveResourse(Context context, int attr) {
        int resId = 0;

        TypedValue typeValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typeValue, true)) {
            resId = typeValue.resourceId;
        } else {
            resId = attr;
        }

        return resId;
    }

    /**
     * Scales by the display density and truncates, e.g. 10 dp at density 1.5 gives 15 px.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int dpToPx(int dp, Resources r) {
        // dp is a dimension resource id; getDimension already gives its size in pixels.
        return (int) r.getDimension(dp);
    }

    public static Calendar getCalendar(int year, int month, int day) {
        return getCalendar(year, month, day, 0, 0, 0);
    }

    public static Calendar getCalendar(int year, int month, int day, int timeOffsetSecs) {
        return getCalendar(year, month, day, 0, 0, 0, timeOffsetSecs);
    }

    /**
     * month is 1-based here and converted to Calendar's 0-based field, e.g. month 3 sets
     * Calendar.MONTH to 2 (March). Milliseconds are cleared so equal arguments yield equal times.
     */
    public static Calendar getCalendar(int year, int month, int day, int hours, int minutes, int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static Calendar getCalendar(int year, int month, int day, int hours, int minutes, int seconds, int timeOffsetSecs) {
        Calendar cal = getCalendar(year, month, day, hours, minutes, seconds);
        // The offset is given in seconds and converted to milliseconds, and its decimal text
        // serves as the zone ID, e.g. 10800 gives 10800000 ms and ID "10800".
        TimeZone tz = new SimpleTimeZone(timeOffsetSecs * 1000, String.valueOf(timeOffsetSecs));
        cal.setTimeZone(tz);
        return cal;
    }

    /**
     * Parses "yyyy-MM-dd" in the default time zone, so the time lands at midnight. Text that does
     * not match the pattern throws ParseException.
     */
    public static Calendar getCalendar(String date) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTime(df.parse(date));

        return cal;
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal;
    }

    public static String format(Calendar cal, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // Giving the formatter this calendar makes output use the calendar's time zone, such as an
        // offset zone from getCalendar, instead of the default zone.
        sdf.setCalendar(cal);
        return sdf.format(cal.getTime());
    }

    public static boolean isLarge(Context context) {
        int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLarge(Context context) {
        int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Uses only the screen-size class, so a normal-size screen counts as a phone at any density.
     */
    public static boolean isTablet(Context context) {
        return isLarge(context) || isXLarge(context);
    }

    /**
     * The mask is drawn first and stretched to the base bitmap's size. The base is then drawn with
     * SRC_IN, so it stays visible only where the mask has alpha. The decoded base is recycled once
     * drawn, because the result bitmap holds its own pixels.
     */
    public static Drawable maskedDrawable(Context context, int baseRes, int maskRes) {
        Bitmap base = BitmapFactory.decodeResource(context.getResources(), baseRes);
        base.setHasAlpha(true);

        int width = base.getWidth();
        int height = base.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Drawable mask = context.getResources().getDrawable(maskRes);

        Paint paint = new Paint();
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        paint.setXfermode(mode);
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(result);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);
        canvas.drawBitmap(base, 0, 0, paint);

        base.recycle();

        return new BitmapDrawable(context.getResources(), result);
    }

    /**
     * The checks run in order. An enabled UDP proxy always allows multicast; otherwise it needs
     * capability and no multicast_block experiment. When the player is usable, a stored
     * multicast_streams value decides either way, while an unstored true value also allows it.
     * Otherwise canPlayMulticast decides.
     */
    public static boolean isSupportMulticast(Context context) {
        UDPProxySettings udpProxySettings = new UDPProxySettings(context);
        if (udpProxySettings.isEnabled()) {
            return true;
        }
        if(!isMulticastCapable) {
            return false;
        }

        if (Experiments.eligibleForExperiment("multicast_block")) {
            return false;
        }

        if(ExoPlayerUtils.isUsable(context)) {
            boolean allowed = Preferences.getBoolean(context, "multicast_streams");
            if(Preferences.hasKey(context, "multicast_streams")) {
                return allowed;
            }
            if(allowed) {
                return true;
            }
        }

        if(canPlayMulticast) {
            return true;
        }

        return false;
    }

    private static boolean checkCanPlayMulticast() {
        return true;
    }

    public static boolean maybePlayMulticast() {
        return canPlayMulticast || isMulticastCapable;
    }

    public static boolean shouldAvoidWebView() {
        return shouldAvoidWebView;
    }

    public static boolean isTV() {
        return isTV;
    }

    /**
     * Always returns false on TV. Elsewhere it counts down presses of the four arrow keys from a
     * D-pad source and returns true only on the eighth; later presses keep counting but return
     * false.
     */
    public static boolean registerDPadKey(KeyEvent event) {
        if (isTV) {
            return false;
        }

        if ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    counterDPadKey++;
                    if (counterDPadKey == 8) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Does nothing until registerDPadKey has counted at least eight presses. It then stores
     * tv_interface and restarts the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void changeToTVMode(Context context) {
        if (counterDPadKey < 8) {
            return;
        }

        isTV = true;
        Preferences.setBoolean(context, "tv_interface", true);

        Intent launchIntent =
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    /**
     * "unknown" is returned when the package lookup fails; otherwise the value is the package's
     * versionName.
     */
    public static String getAppVersionName(Context context) {
        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "unknown";
            e.printStackTrace();
        }
        return appVersion;
    }

    public static boolean isLauncherInstalled() {
        return isLauncherInstalled;
    }

    /**
     * The advertising ID is fetched once before either branch and is omitted from the result when
     * getGadId returns null.
     */
    public static String appendAdTargetingParams(Context context, String url) {
        Uri uri = Uri.parse(url);
        String gadId = Utils.getGadId(context);
        if (!uri.isOpaque()) {
            // Builder-appended parameters are encoded by Uri.Builder, and install_id is always
            // added.
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendQueryParameter("install_id", Utils.getUUID(context));
            if (gadId != null) {
                uriBuilder.appendQueryParameter("gad_id", gadId);
            }
            return uriBuilder.build().toString();
        } else { // opaque URI: the encoded query is assembled by hand
            String query = uri.getEncodedQuery();
            // Any existing encoded query is kept first, then key=value pairs are joined with "&"
            // without encoding. E.g. query "a=1" plus both IDs gives "a=1&install_id=…&gad_id=…".
            List<String> lst = new ArrayList<>();
            if (!TextUtils.isEmpty(query)) {
                lst.add(query);
            }
            lst.add(TextUtils.join("=", Arrays.asList("install_id", Utils.getUUID(context))));
            if (gadId != null) {
                lst.add(TextUtils.join("=", Arrays.asList("gad_id", gadId)));
            }
            query = TextUtils.join("&", lst);
            return uri.buildUpon().encodedQuery(query).build().toString();
        }
    }

    /**
     * Only from Android M on does it set the status bar color and add the light-status-bar flag,
     * which draws the status bar icons dark. On older versions nothing changes.
     */
    public static void setActionBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().setStatusBarColor(color);
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
