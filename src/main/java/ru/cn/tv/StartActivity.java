/*
 * Entry activity that routes the launch to the main screen. When permissions are missing it
 * requests them, and it runs init once they are granted or the user acknowledges the warning
 * dialog. init chooses StbActivity on TV and NewActivity otherwise, and forwards the launching
 * intent's extras and data. It applies an API address from the partner launcher or the one stored
 * earlier, then starts the target and finishes. On non-TV devices the start waits for the welcome
 * flow's result.
 */
package ru.cn.tv;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import io.reactivex.disposables.Disposable;

import ru.cn.tv.mobile.MobileAppIntents;
import ru.cn.tv.mobile.NewActivity;
import ru.cn.tv.rating.Rating;
import ru.cn.tv.stb.StbActivity;
import ru.cn.utils.PermissionUtils;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.peerstv_welcome.PeersTvWelcome;

public class StartActivity extends AppCompatActivity
{
    /**
     * Subscription to the welcome flow, disposed in onDestroy so its result cannot start an
     * activity after this one is gone.
     */
    private Disposable welcomeDisposable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(PermissionUtils.isGranted(this))
            init();
        else
        {
            setContentView(R.layout.touch_splash_fragment);
            PermissionUtils.requestPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(welcomeDisposable != null){
            welcomeDisposable.dispose();
            welcomeDisposable = null;
        }
    }

    @SuppressLint("CheckResult")
    private void init()
    {
        Class<?> c = NewActivity.class;

        if(Utils.isTV())
            c = StbActivity.class;
        else
            Rating.saveStartCount(this);

        Intent intent = new Intent(StartActivity.this, c);
        overridePendingTransition(0, 0);

        Intent launcherIntent = getIntent();

        // Forwards extras and the launching URI so the parameters the app was opened with reach
        // the target activity.
        if(launcherIntent != null && launcherIntent.getExtras() != null)
            intent.putExtras(launcherIntent.getExtras());

        if(launcherIntent != null)
            intent.setData(launcherIntent.getData());

        String apiUrl = null;
        SharedPreferences sharedPreferences = getSharedPreferences("config_launcher", Context.MODE_PRIVATE);

        Bundle bundleFromLauncher = getIntent().getExtras();
        Bundle bundleInside = null;

        // Only the partner launcher hands over the address: the system names it as the app that
        // started this activity, and no sender-set referrer extra stands in for it.
        Uri referrer = getReferrer();
        boolean fromLauncher = referrer != null && "ru.cn.launcher".equals(referrer.getHost())
                && !launcherIntent.hasExtra(Intent.EXTRA_REFERRER) && !launcherIntent.hasExtra(Intent.EXTRA_REFERRER_NAME);

        if (bundleFromLauncher != null && fromLauncher) {
            bundleInside = bundleFromLauncher.getBundle("bundleFromLauncher");
            if (bundleInside != null) {
                // Persisting the address lets later starts without the launcher bundle reuse it. A
                // bundle without api_url stores null, which removes the saved key, so the fallback
                // below also finds nothing.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                apiUrl = bundleInside.getString("api_url");
                editor.putString("api_url", apiUrl);
                editor.apply();
            }
        }

        if (apiUrl == null) {
            apiUrl = sharedPreferences.getString("api_url", null);
        }

        // Runs on every start that has an address, not only when the address changed. After
        // Config.API_URL is switched, it clears cached data through the content provider.
        if (apiUrl != null) {
            Config.API_URL = apiUrl;

            Uri clearUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("ru.cn.api.atw")
                    .appendPath("clear_cache")
                    .build();

            getContentResolver().delete(clearUri, null, null);
        }

        if(!Utils.isTV())
        {
            FrameLayout view = new FrameLayout(this);
            setContentView(view);
            view.setBackgroundColor(Color.WHITE);

            // Tablets are held in landscape, other non-TV devices in portrait.
            setRequestedOrientation(Utils.isTablet(this)?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            );

            welcomeDisposable = PeersTvWelcome.showIfNeeded(this).subscribe( result -> {
                switch (result){
                    // Back in the welcome flow closes this entry without starting the target.
                    case BACK_PRESSED:
                        finish();
                        break;
                    // Adds the welcome disable-ad flag to the intent before starting the target.
                    case FINISHED_AND_NO_ADS_SELECTED:
                        MobileAppIntents.INSTANCE.putWelcomeDisableAdFlag(intent);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        startActivity(intent);
                        finish();
                        break;
                }
            });
        }
        else
        {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Results for other request codes are ignored.
        if (requestCode == 5748)
        {
            boolean allGranted = true;

            // An empty result array, as when the request is interrupted, leaves allGranted true
            // and runs init.
            for (int result: grantResults)
                if (result != PackageManager.PERMISSION_GRANTED)
                    allGranted = false;

            if(allGranted)
                init();
            else
            {
                // The dialog cannot be cancelled and its only button also calls init, so the app
                // proceeds even without the permissions.
                new AlertDialog.Builder(this)
                        .setTitle("Внимание!")
                        .setMessage("Для корректной работы необходимо предоставить разрешения.\n\nЕсли вы отметили \"не показывать снова\", вы можете предоставить разрешения в настройках вашего устройства (Настройки - Приложения - Peers.TV - Разрешения)")
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                init();
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }
}
