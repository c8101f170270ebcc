/*
 * Loading runs in two steps. The place is read on an I/O thread, since DorvolioAds.getPlace may
 * block on the ad server. The waterfall then runs on the main thread, and its result reaches the
 * listener once, through adLoadingFinished. show() may only follow a successful load, because it
 * uses the adapter the loader handed over. When the ad ends or fails, the banner destroys itself
 * before it reports adCompleted, so isReady() is already false for the listener. Every callback to
 * the listener checks for null, so clearing the listener silences the banner.
 */
package ru.cn.ad;

import java.util.Collections;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.cn.ad.video.RenderingSettings;
import ru.dorvolio.ads_core.AdAdapter;
import ru.dorvolio.ads_core.NativeAdAdapter;

/**
 * One ad of a place: load() reads the place's networks from the ad configuration and runs them
 * through the waterfall; show() puts the loaded ad into the rendering container. The content's
 * ad tags are for networks that target by them, which none here does.
 */
public class PreRollBanner {

    private final String placeId;
    private final PreRollFactory factory;
    private Listener listener;
    private NativeAdAdapter.Presenter nativePresenter;
    private RenderingSettings renderingSettings;

    private Disposable placeLoading;
    private AdapterLoader loader;
    private AdAdapter adapter;

    public PreRollBanner(String placeId, PreRollFactory factory, List<Long> metaTags) {
        this.placeId = placeId;
        this.factory = factory;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** True from a successful load until the ad ended or the banner is destroyed. */
    public boolean isReady() {
        return adapter != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNativePresenter(NativeAdAdapter.Presenter nativePresenter) {
        this.nativePresenter = nativePresenter;
    }

    public void setRenderingSettings(RenderingSettings renderingSettings) {
        this.renderingSettings = renderingSettings;
    }

    public void load() {
        // getPlace returns null when the place is unknown or the server can't be reached.
        // Maybe.fromCallable turns that null into an empty completion, which the third handler
        // reports as a failed load. A thrown exception goes to the error handler and is reported
        // the same way.
        placeLoading = Maybe.fromCallable(() -> DorvolioAds.getPlace(placeId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(place -> {
                    // A place that lists no networks gets an empty list, so the loader is never
                    // handed null.
                    loader = new AdapterLoader(placeId, place.networks != null ? place.networks : Collections.emptyList(), factory);
                    loader.setListener(new AdapterLoader.Listener() {
                        @Override
                        public void onLoaded(AdAdapter loaded) {
                            // The adapter is stored before success is reported, so isReady() is
                            // already true when the listener hears of it. MiddleRoll relies on
                            // this, since it calls show() from inside adLoadingFinished.
                            adapter = loaded;
                            loadingFinished(true);
                        }

                        @Override
                        public void onError() {
                            loadingFinished(false);
                        }
                    });
                    loader.load();
                }, error -> loadingFinished(false), () -> loadingFinished(false));
    }

    private void loadingFinished(boolean success) {
        if (listener != null) {
            listener.adLoadingFinished(success);
        }
    }

    /**
     * Precondition: a successful load, so the adapter is set, and a set rendering settings whose
     * container receives the ad.
     */
    public void show() {
        adapter.setReporter(new AdEventReporter(placeId));
        adapter.setListener(new AdAdapter.Listener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onError() {
                // An adapter error during display ends the ad as if it had finished, so the
                // listener hears adCompleted and never a load failure.
                completed();
            }

            @Override
            public void onAdStarted() {
                if (listener != null) {
                    listener.adStarted();
                }
            }

            @Override
            public void onAdEnded() {
                completed();
            }

            @Override
            public void onAdPurchaseNoAds() {
                if (listener != null) {
                    listener.adPurchaseNoAds();
                }
            }
        });
        // Only native adapters get the presenter. Every adapter is shown into the same container.
        if (adapter instanceof NativeAdAdapter) {
            ((NativeAdAdapter) adapter).setPresenter(nativePresenter);
        }
        adapter.show(renderingSettings.container);
    }

    private void completed() {
        // Destroying first clears the adapter and its listener before adCompleted runs, so code
        // that reacts, such as MiddleRoll scheduling its next ad, sees isReady() false.
        destroy();
        if (listener != null) {
            listener.adCompleted();
        }
    }

    public void destroy() {
        // Each step is guarded, so destroy works at any stage: before load, while the place or the
        // waterfall is loading, or after show.
        if (placeLoading != null) {
            placeLoading.dispose();
        }
        if (loader != null) {
            loader.stop();
        }
        if (adapter != null) {
            adapter.setListener(null);
            adapter.destroy();
            adapter = null;
        }
    }

    public interface Listener {
        void adLoadingFinished(boolean success);

        void adStarted();

        void adCompleted();

        void adPurchaseNoAds();
    }
}
