package ru.cn.ad;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.dorvolio.ads_core.NativeAdAdapter;
import ru.dorvolio.player.metadata.MetadataItem;

/**
 * The mid-roll banner, tried after every three minutes of content. Over content that allows
 * blocking, with a blocking presenter, it stops the content like a video; otherwise it is shown
 * beside the content (through the contextual presenter where there is one).
 */
public class MiddleRollBanner extends MiddleRoll {
    private static final long INTERVAL_MS = 3 * 60 * 1000L;

    static boolean adPlayingState;

    private NativeAdAdapter.Presenter blockingPresenter;
    private Listener listener;
    private boolean blocking;
    private View nativeView;

    public MiddleRollBanner(ViewGroup container, String placeId, MiddleRollFactory factory, AdPlayController controller) {
        super(container, placeId, factory, controller, INTERVAL_MS);
    }

    public static void setAdPlayingState(boolean playing) {
        adPlayingState = playing;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBlockingPresenter(NativeAdAdapter.Presenter presenter) {
        blockingPresenter = presenter;
    }

    /** The stream's timed metadata, for networks that show ads by it, which none here does. */
    public void setMetadata(List<MetadataItem> metadata) {
    }

    @Override
    boolean enabled() {
        return controller.isMiddrollBannerEnabled();
    }

    @Override
    NativeAdAdapter.Presenter presenter() {
        blocking = blockingPresenter != null && progress.allowBlocking();
        final NativeAdAdapter.Presenter target = blocking ? blockingPresenter : contextPresenter;
        // Keeps the ad's view, which a banner beside the content hands on as a companion.
        return new NativeAdAdapter.Presenter() {
            @Override
            public void present(View adView) {
                nativeView = adView;
                if (target != null) {
                    target.present(adView);
                } else {
                    container.addView(adView);
                }
            }

            @Override
            public void dismiss() {
                if (target != null) {
                    target.dismiss();
                } else {
                    container.removeView(nativeView);
                }
                nativeView = null;
            }
        };
    }

    @Override
    void started() {
        listener.adStarted(blocking, nativeView);
    }

    @Override
    void completed() {
        listener.adCompleted(blocking);
    }

    @Override
    void purchaseNoAds() {
        listener.adPurchaseNoAds();
    }

    public interface Listener {
        void adStarted(boolean hasVideo, View nativeView);

        void adCompleted(boolean hasVideo);

        void adPurchaseNoAds();
    }
}
