package ru.dorvolio.ads_core;

import android.view.ViewGroup;

import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

/**
 * One ad network's ad: load() asks the network for an ad and answers onAdLoaded or onError;
 * show() puts the loaded ad on screen, which answers onAdStarted and then onAdEnded. The reporter
 * hears the network's events and errors.
 */
public abstract class AdAdapter {

    public final AdSystem adSystem;
    protected AdReporter reporter;
    protected Listener listener;

    protected AdAdapter(AdSystem adSystem) {
        this.adSystem = adSystem;
    }

    public void setReporter(AdReporter reporter) {
        this.reporter = reporter;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract void load();

    public abstract void show(ViewGroup container);

    /** Takes the ad off screen and releases it; no listener call follows. */
    public abstract void destroy();

    /** Makes the adapter for one network of a place; may throw for a network it cannot serve. */
    public interface Factory {
        AdAdapter create(AdSystem system);
    }

    public interface Listener {
        void onAdLoaded();

        void onError();

        void onAdStarted();

        void onAdEnded();

        void onAdPurchaseNoAds();
    }
}
