/*
 * Keeps at most one banner per place loading ahead, in a static map shared by all instances. A new
 * instance takes that banner only once it has loaded, and removes it from the map. Then, if the
 * place has nothing left in the map, it starts the next load. show() needs isReady() and a
 * listener. It opens a dialog that only the ad's completion closes.
 */
package ru.cn.ad.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.cn.ad.PreRollBanner;
import ru.cn.ad.PreRollFactory;
import ru.cn.ad.natives.presenters.NativePrerollPresenter;
import ru.cn.ad.video.RenderingSettings;
import ru.cn.utils.Utils;

/**
 * A full-screen ad of a place. Each banner takes the ad loaded ahead for its place, if there is
 * one (then it is ready), and starts loading the next one.
 */
public class InterstitialBanner {

    private static final Map<String, PreRollBanner> loadedAhead = new HashMap<>();

    private final Context context;
    private final PreRollBanner ad;
    private Listener listener;

    public InterstitialBanner(Context context, String placeId) {
        this.context = context;
        PreRollBanner ahead = loadedAhead.get(placeId);
        // A banner that is still loading stays in the map, and this instance stays not ready. For
        // example: the first instance for a place finds nothing, so its ad is null and a load
        // starts. A later instance, after that load has succeeded, takes the loaded banner and
        // removes it, so containsKey is false again and the next load starts.
        if (ahead != null && ahead.isReady()) {
            loadedAhead.remove(placeId);
            ad = ahead;
        } else {
            ad = null;
        }
        // Skipped while a banner for the place is still loading, so only one load runs ahead per
        // place.
        if (!loadedAhead.containsKey(placeId)) {
            loadAhead(context, placeId);
        }
    }

    private static void loadAhead(Context context, String placeId) {
        PreRollBanner next = new PreRollBanner(placeId, new PreRollFactory(context, Utils.isTV()), Collections.emptyList());
        loadedAhead.put(placeId, next);
        next.setListener(new PreRollBanner.Listener() {
            @Override
            public void adLoadingFinished(boolean success) {
                // A failed load leaves the map, so the next instance retries. A successful one
                // waits there until it is taken.
                if (!success) {
                    loadedAhead.remove(placeId);
                }
            }

            @Override
            public void adStarted() {
            }

            @Override
            public void adCompleted() {
            }

            @Override
            public void adPurchaseNoAds() {
            }
        });
        next.load();
    }

    public boolean isReady() {
        return ad != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(context);
        dialog.setContentView(frame);
        // With cancel turned off, the back key can't close the dialog. Only adCompleted dismisses
        // it.
        dialog.setCancelable(false);

        RenderingSettings settings = new RenderingSettings();
        settings.container = frame;
        ad.setRenderingSettings(settings);
        ad.setNativePresenter(new NativePrerollPresenter(context, frame, () -> listener.onAdPurchaseNoAds()));
        ad.setListener(new PreRollBanner.Listener() {
            @Override
            public void adLoadingFinished(boolean success) {
            }

            @Override
            public void adStarted() {
                listener.onAdShown();
            }

            @Override
            public void adCompleted() {
                // Completion also covers adapter errors, so the dialog closes whether the ad ended
                // or failed.
                dialog.dismiss();
                listener.onAdDismissed();
            }

            @Override
            public void adPurchaseNoAds() {
                listener.onAdPurchaseNoAds();
            }
        });
        // The dialog is shown first, so the frame is already in a window when the ad is put into
        // it.
        dialog.show();
        ad.show();
    }

    public interface Listener {
        void onAdPurchaseNoAds();

        void onAdShown();

        void onAdDismissed();
    }
}
