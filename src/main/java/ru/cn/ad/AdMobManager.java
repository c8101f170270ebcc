/*
 * Loads an AdMob banner into a given AdView after looking up its ad unit id in the ad place
 * configuration. The lookup runs in the background step of an AsyncTask. Setting the unit id and
 * building the request happen in onPostExecute on the main thread, so the AdView is touched only
 * there.
 */
package ru.cn.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.dorvolio.moneyminer_api.data.replies.AdPlace;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

public class AdMobManager {
    private static String LOG_TAG = "AdMob";

    public static void loadBanner(final Context context, final AdView adView) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // An unknown place returns null, so no banner is loaded.
                final AdPlace place = DorvolioAds.getPlace("Vq0Ps6K9");
                if (place == null)
                    return null;

                String slot = null;
                // Takes the banner_id of the first network whose type is 2; if no network matches,
                // slot stays null and nothing loads.
                for (AdSystem system : place.networks) {
                    if (system.type == 2) {
                        slot = system.getParam("banner_id");

                        break;
                    }
                }

                return slot;
            }

            @Override
            protected void onPostExecute(String slot) {
                super.onPostExecute(slot);

                if (slot == null) {
                    return;
                }

                adView.setAdUnitId(slot);

                final AdRequest.Builder builder = new AdRequest.Builder();
                // The device id is registered as a test device only when one is available.
                if (DorvolioAds.getDeviceId(context) != null) {
                    builder.addTestDevice(DorvolioAds.getDeviceId(context));
                }
                builder.build();

                // Any exception from the load call is logged rather than thrown, so it cannot
                // escape the main-thread callback.
                try {
                    PinkiePie.DianePie();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to load request", e);
                }
            }
        };

        task.execute();
    }
}
