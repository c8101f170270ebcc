/*
 * Tries the ad networks of one place in list order until one yields a loaded AdAdapter. The winner
 * or an error goes to a Listener, and each attempt goes to a LoadStepListener. load() starts at
 * index 0, and traverseAdapters skips networks whose adapter cannot be created. It uses a cached
 * adapter when the Cache has one, and otherwise loads the adapter with a 15 second timeout.
 * LoadObserver advances to the next network on error or timeout and finishes on success;
 * currentAdapter, networkIndex and isLoading carry the state between these steps.
 */
package ru.cn.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import ru.cn.domain.statistics.dorvolio.DorvolioTracker;
import ru.cn.domain.statistics.dorvolio.ErrorCode;
import ru.dorvolio.ads_core.AdAdapter;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

public class AdapterLoader {

    public final String placeId;

    private final List<AdSystem> networks;
    private final AdAdapter.Factory factory;
    private final AdAdapter.Listener loadObserver;
    private Handler timeoutHandler;

    private AdAdapter currentAdapter;
    private int networkIndex;
    private boolean isLoading;

    private Listener listener;
    private LoadStepListener loadStepListener;
    private Cache loaderCache;

    public AdapterLoader(String placeId, List<AdSystem> networks, AdAdapter.Factory factory) {
        this.placeId = placeId;
        this.networks = networks;
        this.factory = factory;

        // The handler is bound to the main looper, so timeouts are delivered on the main thread.
        timeoutHandler = new Handler(Looper.getMainLooper());
        loadObserver = new LoadObserver();
    }

    private void completeLoading(AdAdapter adapter) {
        // Cancels the pending timeout of the adapter that just finished.
        timeoutHandler.removeCallbacksAndMessages(null);
        isLoading = false;

        if (listener != null) {
            listener.onLoaded(adapter);
        }
        if (loadStepListener != null) {
            loadStepListener.onLoadEnded();
        }
    }

    /**
     * A factory exception is reported as an unknown error with the network and place ids, and it
     * becomes null so traverseAdapters skips that network.
     */
    private AdAdapter createAdapter(AdSystem system) {
        AdAdapter next;
        try {
            next = factory.create(system);
        } catch (Exception e) {
            final String id = "network_id=" + system.id;
            final String msg = id + ";place_id=" + placeId;
            final ErrorCode error = ErrorCode.UNKNOWN_ERROR;
            DorvolioTracker.error(error, null, 0, msg);
            next = null;
        }
        return next;
    }

    private void interruptLoading(AdAdapter adapter) {
        // A timeout whose adapter is no longer current is stale and is only logged; otherwise it
        // is handled exactly like a load error.
        if (currentAdapter != adapter) {
            Log.e("AdLoader", "Timeout handler not stopped");
            return;
        }
        loadObserver.onError();
    }

    private void loadAdapter(final AdAdapter adapter) {
        currentAdapter = adapter;
        currentAdapter.setReporter(new AdEventReporter(placeId));
        currentAdapter.setListener(loadObserver);
        currentAdapter.load();
        // If 15000 ms pass after load() without a result, interruptLoading moves on to the next
        // network.
        timeoutHandler.postDelayed(() -> {
            interruptLoading(adapter);
        }, 15000L);

        if (loadStepListener != null) {
            loadStepListener.onLoadStarted(adapter.adSystem);
        }
    }

    private void traverseAdapters() {
        // Each step cancels the previous timeout before choosing the next network.
        timeoutHandler.removeCallbacksAndMessages(null);
        AdAdapter adapter = null;
        AdSystem adSystem = null;
        // Example: with three networks where the first factory call throws, the index advances to
        // 1 and the second adapter is used. If all three fail, adapter stays null.
        while (networkIndex < networks.size()) {
            adSystem = networks.get(networkIndex);
            adapter = createAdapter(adSystem);
            if (adapter != null) break;
            ++networkIndex;
        }
        // Running out of networks clears isLoading and reports onError, then the end of the step.
        if (adapter == null) {
            isLoading = false;
            if (listener != null) {
                listener.onError();
            }
            if (loadStepListener != null) {
                loadStepListener.onLoadEnded();
            }
        } else {
            // The cache is asked only about the network whose adapter was just created, and a hit
            // completes at once without loading.
            AdAdapter cachedAdapter = null;
            if (loaderCache != null) {
                cachedAdapter = loaderCache.cachedAdapter(adSystem);
            }
            if (cachedAdapter != null) {
                if (loadStepListener != null) {
                    loadStepListener.onLoadStarted(adSystem);
                }
                completeLoading(cachedAdapter);
            } else {
                loadAdapter(adapter);
            }
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void load() {
        // A load already in progress is not restarted.
        if (isLoading) {
            return;
        }

        isLoading = true;
        networkIndex = 0;

        // Detaches a leftover adapter so its late callbacks cannot affect the new run.
        if (currentAdapter != null) {
            currentAdapter.setListener(null);
            currentAdapter = null;
        }
        traverseAdapters();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLoadStepListener(LoadStepListener loadStepListener) {
        this.loadStepListener = loadStepListener;
    }

    public void setLoaderCache(Cache loaderCache) {
        this.loaderCache = loaderCache;
    }

    /**
     * isLoading is cleared only when an adapter is in flight. The pending timeout stays posted,
     * but interruptLoading ignores it because currentAdapter no longer matches.
     */
    public void stop() {
        if (currentAdapter != null) {
            currentAdapter.setListener(null);
            currentAdapter = null;
            isLoading = false;
        }
    }

    private final class LoadObserver implements AdAdapter.Listener {
        @Override
        public void onAdLoaded() {
            // The winning adapter is detached from the reporter and listener before it is handed
            // over, so the receiver sets its own.
            final AdAdapter adapter = currentAdapter;
            currentAdapter.setReporter(null);
            currentAdapter.setListener(null);
            currentAdapter = null;
            completeLoading(adapter);
        }

        @Override
        public void onError() {
            // Advances to the next network; this runs both on the adapter's own error and on a
            // timeout.
            currentAdapter.setListener(null);
            currentAdapter = null;
            networkIndex++;
            traverseAdapters();
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onAdEnded() {

        }

        @Override
        public void onAdPurchaseNoAds() {

        }
    }

    public interface Cache {
        AdAdapter cachedAdapter(AdSystem adSystem);
    }

    public interface Listener {
        void onLoaded(AdAdapter adapter);
        void onError();
    }

    public interface LoadStepListener {
        void onLoadStarted(AdSystem adSystem);
        void onLoadEnded();
    }
}
