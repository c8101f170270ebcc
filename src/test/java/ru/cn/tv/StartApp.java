package ru.cn.tv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import backend.BackendServer;
import ru.cn.utils.customization.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test (surefire leaves it out unless named): Robolectric,
 * the app's host, creates App the way a device starts the process, in phone or TV mode. This
 * starts the backend stand-in, launches StartActivity as a launcher does, with the stand-in's
 * address as the launcher's api_url, goes through a phone's first-start welcome, follows each
 * activity started, lets the screen load, then prints the screen's visible text and writes a
 * screenshot (target/screen-MODE.png).
 *   mvn -q test -Dtest=StartApp#phone      mvn -q test -Dtest=StartApp#tv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
    public void tv() throws Exception {
        start("tv");
    }

    private static void start(String mode) throws Exception {
        BackendServer.start();
        // The streams: a short live playlist for every channel and record.
        BackendServer.route("/media/", request -> new BackendServer.Reply(200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n1.ts\n#EXTINF:4.0,\n2.ts\n"));
        Config.TRACKING_URL = BackendServer.url() + "tracking/";
        Config.TNS_URL = BackendServer.url() + "tracking/tns";
        Application app = RuntimeEnvironment.getApplication();

        Bundle launcher = new Bundle();
        launcher.putString("api_url", BackendServer.url());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("bundleFromLauncher", launcher);
        // The system names the launcher as the app that started it (Robolectric's attach leaves a placeholder).
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, intent);
        ReflectionHelpers.setField(start.get(), "mReferrer", "ru.cn.launcher");
        Activity activity = start.setup().get();
        // A phone's first start asks through the welcome first: go on as a user does.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog welcome = ShadowDialog.getLatestDialog();
        if (welcome instanceof AlertDialog && welcome.isShowing()) {
            print(welcome.getWindow().getDecorView());
            ((AlertDialog) welcome).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }

        // The screen loads while the backend's replies arrive.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        // The screen: the activity's window and the dialogs shown over it, centred.
        View screen = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getName() + " (" + mode + "), api_url " + Config.API_URL + ":");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        print(screen);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            if (!dialog.isShowing())
                continue;
            print(window);
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screen-" + mode + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The text of every TextView within the screen, in layout order. */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
