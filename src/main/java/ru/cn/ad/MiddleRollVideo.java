package ru.cn.ad;

import android.view.View;
import android.view.ViewGroup;

import ru.cn.ad.video.RenderingSettings;
import ru.dorvolio.ads_core.NativeAdAdapter;

/**
 * The mid-roll video, tried after every ten minutes of content. It takes over the content's
 * player: the content's position is saved on the controller first, so the controller can play
 * on from there when the ad has ended.
 */
public class MiddleRollVideo extends MiddleRoll {
    private static final long INTERVAL_MS = 10 * 60 * 1000L;

    private static boolean adPlayingState;

    private Listener listener;

    public MiddleRollVideo(ViewGroup container, String placeId, MiddleRollVideoFactory factory, AdPlayController controller) {
        super(container, placeId, factory, controller, INTERVAL_MS);
    }

    public static void setAdPlayingState(boolean playing) {
        adPlayingState = playing;
    }

    public static boolean getAdPlayingState() {
        return adPlayingState;
    }

    public void setRenderingSettings(RenderingSettings renderingSettings) {
        this.renderingSettings = renderingSettings;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    boolean enabled() {
        return controller.isMiddrollVideoEnabled();
    }

    @Override
    NativeAdAdapter.Presenter presenter() {
        return contextPresenter;
    }

    @Override
    void beforeShow() {
        controller.saveCurrentPlayerPosition();
        renderingSettings.player.stop();
    }

    @Override
    void started() {
        listener.adStarted(renderingSettings.player);
    }

    @Override
    void completed() {
        listener.adCompleted();
    }

    @Override
    void purchaseNoAds() {
        listener.adPurchaseNoAds();
    }

    public interface Listener {
        void adPurchaseNoAds();

        void adStarted(View videoView);

        void adCompleted();
    }
}
