/*
 * Tests StartActivity, the entry that asks for missing permissions, picks the API address, and
 * starts the TV or phone screen with the launch extras. launch() builds the activity with the
 * launcher package as its referrer, runs setup and drains the main looper. The tests then read
 * what it started from the application's queue of started intents, one per getNextStartedActivity
 * call. The saved address lives in Config.API_URL and the config_launcher preferences, and the
 * start count lives in the rating preferences, so later launches in a test see what earlier ones
 * left.
 */
package ru.cn.tv;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.cn.tv.mobile.MobileAppIntents;
import ru.cn.tv.mobile.NewActivity;
import ru.cn.tv.stb.StbActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's entry: permissions, the launcher's api_url, and the way on to the TV or phone screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Started by the partner launcher: the system names it as the app that started the activity. */
    private StartActivity launch(Intent intent) {
        // mReferrer is set before setup so that the create step already sees ru.cn.launcher as the
        // referrer.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, intent);
        ReflectionHelpers.setField(start.get(), "mReferrer", "ru.cn.launcher");
        StartActivity activity = start.setup().get();
        // Runs whatever the create step posted, such as dialogs and activity starts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    @Config(qualifiers = "television")
    public void onTvAsksForPermissionsKeepsTheLauncherAddressAndHandsTheExtrasOn() {
        // A dangerous permission of the app the device has not granted yet.
        PermissionInfo storage = new PermissionInfo();
        // READ_EXTERNAL_STORAGE is registered as dangerous and listed among the requested
        // permissions without being granted, so the activity has one to ask for.
        storage.name = Manifest.permission.READ_EXTERNAL_STORAGE;
        storage.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(storage);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.INTERNET, storage.name};

        Bundle launcher = new Bundle();
        launcher.putString("api_url", "http://127.0.0.1:9/api/");
        StartActivity activity = launch(new Intent().putExtra("bundleFromLauncher", launcher).putExtra("channelId", 102L));
        // The request must use code 5748, the same code the result is delivered with below.
        assertEquals(5748, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The system's permission screen is all that opens.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Refused: an alert, and the app carries on.
        activity.onRequestPermissionsResult(5748, new String[]{storage.name}, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the alert the TV screen starts, passing the channelId extra on, and the launcher's
        // address is now in use.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StbActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102L, next.getLongExtra("channelId", 0));
        assertEquals("http://127.0.0.1:9/api/", ru.cn.utils.customization.Config.API_URL);
        assertTrue(activity.isFinishing());

        // Granted, and started with no launcher bundle: the saved address is used.
        shadowOf(app).grantPermissions(storage.name);
        // Overwritten so the next check shows the address is reloaded from the config_launcher
        // preferences rather than left over in the static field.
        ru.cn.utils.customization.Config.API_URL = "http://other/";
        launch(new Intent());
        assertEquals(StbActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/api/", ru.cn.utils.customization.Config.API_URL);

        // Another app's start with a launcher bundle leaves the saved address in use.
        launcher.putString("api_url", "http://127.0.0.1:9/other/");
        // Built without launch(), so no referrer is set. The bundle is not taken as the
        // launcher's, and the saved address stays.
        Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("bundleFromLauncher", launcher)).setup();
        assertEquals("http://127.0.0.1:9/api/", ru.cn.utils.customization.Config.API_URL);
        // The stored preference is unchanged too.
        assertEquals("http://127.0.0.1:9/api/", app.getSharedPreferences("config_launcher", Context.MODE_PRIVATE).getString("api_url", null));
    }

    @Test
    public void onAPhoneGoesThroughTheWelcomeToTheMainScreen() {
        StartActivity activity = launch(new Intent());
        // On a phone the start screen is held in portrait, following the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Back on the welcome closes the app.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the welcome finishes the activity without starting anything.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // "No ads" goes on with the choice; once seen, the welcome is not shown again.
        launch(new Intent().putExtra("channelId", 101L));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button starts NewActivity with the no-ads flag and the channelId extra.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MobileAppIntents.INSTANCE.hasWelcomeDisableAdFlag(next));
        assertEquals(101L, next.getLongExtra("channelId", 0));

        // Third launch: there is no welcome to answer, so NewActivity is already queued, this time
        // without the flag.
        launch(new Intent());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MobileAppIntents.INSTANCE.hasWelcomeDisableAdFlag(next));
        // Each of the three launches in this test was counted.
        assertEquals(3, app.getSharedPreferences("rating", Context.MODE_PRIVATE).getInt("start_count", 0));
    }
}
