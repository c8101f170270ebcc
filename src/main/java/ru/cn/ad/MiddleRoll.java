package ru.cn.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.cn.ad.video.RenderingSettings;
import ru.dorvolio.ads_core.NativeAdAdapter;

/**
 * What both mid-roll kinds share: while content plays (a content progress is set), one ad of the
 * place is tried after every stretch of content, when the kind is enabled on the controller, no
 * other mid-roll is playing and the place has an opportunity.
 */
abstract class MiddleRoll {

    final ViewGroup container;
    final String placeId;
    final AdPlayController controller;
    NativeAdAdapter.Presenter contextPresenter;
    ContentProgress progress;
    RenderingSettings renderingSettings = new RenderingSettings();

    private final PreRollFactory factory;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tryAd = this::tryAd;
    private boolean scheduled;
    private List<Long> metaTags = new ArrayList<>();
    private PreRollBanner ad;

    MiddleRoll(ViewGroup container, String placeId, PreRollFactory factory, AdPlayController controller, long interval) {
        this.container = container;
        this.placeId = placeId;
        this.factory = factory;
        this.controller = controller;
        this.interval = interval;
        renderingSettings.container = container;
    }

    abstract boolean enabled();

    /** The presenter the ad is shown through. */
    abstract NativeAdAdapter.Presenter presenter();

    /** The ad has loaded and is about to be shown. */
    void beforeShow() {
    }

    abstract void started();

    abstract void completed();

    abstract void purchaseNoAds();

    public void setContextPresenter(NativeAdAdapter.Presenter presenter) {
        contextPresenter = presenter;
    }

    public void setContentProgress(ContentProgress progress) {
        this.progress = progress;
        if (progress == null) {
            handler.removeCallbacks(tryAd);
            scheduled = false;
        } else if (!scheduled && ad == null) {
            schedule();
        }
    }

    public void setMetaTags(List<Long> tags) {
        metaTags = tags;
    }

    public boolean isPresenting() {
        return ad != null && ad.isReady();
    }

    /** Drops the waiting or running ad without telling the listener; content progress starts anew. */
    public void dismiss() {
        handler.removeCallbacks(tryAd);
        scheduled = false;
        if (ad != null) {
            ad.setListener(null);
            ad.destroy();
            ad = null;
        }
    }

    private void schedule() {
        scheduled = true;
        handler.postDelayed(tryAd, interval);
    }

    private void tryAd() {
        scheduled = false;
        if (progress == null) {
            return;
        }
        if (!enabled() || MiddleRollBanner.adPlayingState || MiddleRollVideo.getAdPlayingState()
                || !DorvolioAds.hasOpportunity(placeId)) {
            schedule();
            return;
        }
        DorvolioAds.consumeOpportunity(placeId);
        ad = new PreRollBanner(placeId, factory, metaTags);
        ad.setNativePresenter(presenter());
        ad.setRenderingSettings(renderingSettings);
        ad.setListener(new PreRollBanner.Listener() {
            @Override
            public void adLoadingFinished(boolean success) {
                if (success) {
                    beforeShow();
                    ad.show();
                } else {
                    finished();
                }
            }

            @Override
            public void adStarted() {
                started();
            }

            @Override
            public void adCompleted() {
                finished();
                completed();
            }

            @Override
            public void adPurchaseNoAds() {
                purchaseNoAds();
            }
        });
        ad.load();
    }

    private void finished() {
        ad = null;
        if (progress != null) {
            schedule();
        }
    }
}
