/*
 * Coordinates pre-roll and mid-roll advertising around a SimplePlayer, switching visibility
 * between the player and a shared ads container and reporting ad breaks to a Listener. The
 * mid-roll banner and video controllers are built once in the constructor and then fed content
 * progress, meta tags and metadata. A pre-roll is created anew for its place each time
 * startPreRoll runs after resetPreRoll has armed it. The player position can be saved before a
 * video ad and restored when the ad finishes. Until setAdsEnabled(true) is called, startPreRoll
 * ends the break at once and content progress is withheld from the mid-rolls.
 */
package ru.cn.ad;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.cn.ad.natives.presenters.NativeContextualPresenter;
import ru.cn.ad.natives.presenters.NativePrerollPresenter;
import ru.cn.ad.video.RenderingSettings;
import ru.cn.api.experiments.Experiments;
import ru.cn.domain.statistics.dorvolio.DorvolioTracker;
import ru.cn.player.SimplePlayer;
import ru.cn.utils.Utils;
import ru.dorvolio.ads_core.AdvEvent;
import ru.dorvolio.ads_core.NativeAdAdapter;
import ru.dorvolio.player.metadata.MetadataItem;

public class AdPlayController {

    private final ViewGroup adsContainer;
    private final SimplePlayer player;
    private final Context context;
    /**
     * One native presenter is shared: every pre-roll uses it, it is the context presenter of the
     * mid-roll video, and it can also become the blocking presenter of the mid-roll banner.
     */
    private NativeAdAdapter.Presenter prerollPresenter;

    private final Listener listener;

    private String preRollPlaceId;
    private PreRollBanner preRollBanner;
    private final MiddleRollBanner middleRollBanner;
    private final MiddleRollVideo middleRollVideo;

    private boolean middleRollBannerEnabled = false;
    private boolean middleRollVideoEnabled = false;
    /**
     * Set by resetPreRoll and cleared by startPreRoll, so each reset allows at most one pre-roll
     * attempt.
     */
    private boolean needsPreRoll;
    private boolean adsEnabled;

    private List<Long> metaTags;

    /**
     * Filled by saveCurrentPlayerPosition. A non-null source marks a saved position, and restoring
     * clears both fields.
     */
    private long playerCurrentPosition = 0;
    private Uri playerCurrentSource = null;

    public AdPlayController(final Context context, final SimplePlayer player, final ViewGroup adsContainer, final Listener listener) {
        super();

        this.context = context;
        this.player = player;
        this.adsContainer = adsContainer;
        this.listener = listener;

        // The no-ads purchase callback checks listener for null here, but the ad start and
        // completion callbacks call it directly, so those paths need a non-null listener.
        prerollPresenter = new NativePrerollPresenter(context, adsContainer, () -> {
            if (listener != null) {
                listener.onPurchaseNoAds();
            }
        });

        // TV and other devices use different mid-roll places, chosen by Utils.isTV().
        final String midRollSlot = (Utils.isTV()) ? "0sCyVJeb" : "PIbEnlAp";
        final MiddleRollFactory factory = new MiddleRollFactory(context, Utils.isTV());
        middleRollBanner = new MiddleRollBanner(adsContainer, midRollSlot, factory, this);

        // Contextual native ads are attached only when not on TV.
        if (!Utils.isTV()) {
            middleRollBanner.setContextPresenter(new NativeContextualPresenter(context, adsContainer));
        }

        middleRollBanner.setListener(new MiddleRollBanner.Listener() {
            @Override
            public void adStarted(boolean hasVideo, View nativeView) {
                if (hasVideo) {
                    listener.onAdBreak();
                    listener.onAdStart();
                    player.pause();
                    player.setVisibility(View.GONE);
                } else {
                    listener.onAdCompanion(nativeView);
                }
                adsContainer.setVisibility(View.VISIBLE);
                // The playing flag is set on the MiddleRollBanner class, not on this instance.
                MiddleRollBanner.setAdPlayingState(true);
            }

            @Override
            public void adCompleted(boolean hasVideo) {
                // On completion the player is made visible again but is not resumed here; a
                // companion view is cleared by passing null.
                if (hasVideo) {
                    listener.onAdBreakEnded(true);
                    player.setVisibility(View.VISIBLE);
                } else {
                    listener.onAdCompanion(null);
                }
                adsContainer.setVisibility(View.GONE);
                MiddleRollBanner.setAdPlayingState(false);
            }

            @Override
            public void adPurchaseNoAds() {
                if (listener != null) {
                    listener.onPurchaseNoAds();
                }
            }
        });

        final String midRollVideoSlot = (Utils.isTV()) ? "tuDKYRn7" : "My3LG8r4";
        final MiddleRollVideoFactory videoFactory = new MiddleRollVideoFactory(context, Utils.isTV());
        middleRollVideo = new MiddleRollVideo(adsContainer, midRollVideoSlot, videoFactory, this);
        middleRollVideo.setContextPresenter(prerollPresenter);

        RenderingSettings renderingSettings = new RenderingSettings();
        renderingSettings.player = this.player;
        renderingSettings.container = adsContainer;
        middleRollVideo.setRenderingSettings(renderingSettings);
        middleRollVideo.setListener(new MiddleRollVideo.Listener() {
            @Override
            public void adPurchaseNoAds() {
                listener.onPurchaseNoAds();
            }

            @Override
            public void adStarted(View videoView) {
                listener.onAdBreak();
                listener.onAdStart();
                adsContainer.setVisibility(View.VISIBLE);
                MiddleRollVideo.setAdPlayingState(true);
            }

            @Override
            public void adCompleted() {
                // The class-level playing flag guards against a repeated completion. Only the
                // first call after adStarted shows the player, replays the saved position and ends
                // the break.
                if (MiddleRollVideo.getAdPlayingState()) {
                    player.setVisibility(View.VISIBLE);
                    adsContainer.setVisibility(View.GONE);
                    restoreSavedPlayerPosition();
                    MiddleRollVideo.setAdPlayingState(false);
                    listener.onAdBreakEnded(true);
                }
            }
        });

        loadingNoAdConfig();
    }

    private void loadingNoAdConfig() {
    }

    /**
     * Called only after the pre-roll reports a successful load; a pre-roll that is not ready is
     * rejected with IllegalArgumentException. Player type, aspect ratio and crop are set to fixed
     * values before the ad renders through the player into the ads container.
     */
    private void playPreroll() {
        if (!preRollBanner.isReady()) {
            throw new IllegalArgumentException("Pre-roll ad is not ready");
        }
        player.setPlayerType(-1);
        player.setAspectRatio(0);
        player.setAutoCrop(100, 100);

        RenderingSettings renderingSettings = new RenderingSettings();
        renderingSettings.player = player;
        renderingSettings.container = adsContainer;

        preRollBanner.setRenderingSettings(renderingSettings);
        preRollBanner.show();
    }

    public boolean currentPlayerPositionIsSaved() {
        return playerCurrentSource != null;
    }

    public boolean isMiddrollBannerEnabled() {
        return middleRollBannerEnabled;
    }

    public boolean isMiddrollVideoEnabled() {
        return middleRollVideoEnabled;
    }

    /**
     * A pre-roll counts as presenting as soon as it is ready, even before show() runs.
     */
    public boolean isPresentingAd() {
        return (preRollBanner != null && preRollBanner.isReady()) ||
                middleRollBanner.isPresenting() ||
                middleRollVideo.isPresenting();
    }

    /**
     * Resumes the player on activity return only while a ready pre-roll exists, because the
     * pre-roll renders through the player.
     */
    public void onActivityResume() {
        if (preRollBanner != null && preRollBanner.isReady()) {
            player.resume();
        }
    }

    /**
     * Arms the next pre-roll for the given place; nothing loads until startPreRoll is called.
     */
    public void resetPreRoll(String nextPlaceId) {
        player.setVisibility(View.VISIBLE);
        preRollPlaceId = nextPlaceId;
        needsPreRoll = true;
    }

    /**
     * Replays the saved source from the saved position and clears the save, so a second call
     * returns false. Also returns false when nothing was saved.
     */
    public boolean restoreSavedPlayerPosition() {
        if (playerCurrentSource != null) {
            player.play(playerCurrentSource, playerCurrentPosition);
            playerCurrentSource = null;
            playerCurrentPosition = 0;
            return true;
        }
        return false;
    }

    public void saveCurrentPlayerPosition() {
        // Overwrites any position saved earlier.
        playerCurrentPosition = player.getCurrentPositionReal();
        playerCurrentSource = player.getCurrentSource();
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    /**
     * On TV, progress that disallows blocking is dropped before it reaches the mid-rolls, so they
     * keep their previous progress; a null progress still passes through. On other devices the
     * blocking presenter is attached when the experiment applies. With ads disabled, both
     * mid-rolls receive null.
     */
    public void setContentProgress(ContentProgress progress) {
        if (Utils.isTV()) {
            if (progress != null && !progress.allowBlocking()) {
                return;
            }
        } else {
            if (Experiments.eligibleForExperiment("blocking_middle_roll")) {
                middleRollBanner.setBlockingPresenter(prerollPresenter);
            }
        }

        if (!adsEnabled) {
            progress = null;
        }

        middleRollBanner.setContentProgress(progress);
        middleRollVideo.setContentProgress(progress);
    }

    public void setControlsVisibility(int controlsVisibility) {
        adsContainer.setVisibility(controlsVisibility);
    }

    public void setMetaTags(List<Long> tags) {
        Log.i("AdPlayController", "Set meta tags " + tags);
        // Null tags become an empty list. The same list instance goes to both mid-rolls and to any
        // pre-roll created later.
        metaTags = tags == null ? new ArrayList<Long>() : tags;
        middleRollBanner.setMetaTags(metaTags);
        middleRollVideo.setMetaTags(metaTags);
    }

    public void setMetadata(List<MetadataItem> metadata) {
        // Metadata is ignored on TV, and only the banner receives it.
        if (Utils.isTV()) {
            return;
        }
        middleRollBanner.setMetadata(metadata);
    }

    /**
     * The enabled flags are only stored and read back; both setters always return true.
     */
    public boolean setMiddrollBannerEnabled(boolean enabled) {
        middleRollBannerEnabled = enabled;
        return true;
    }

    public boolean setMiddrollVideoEnabled(boolean enabled) {
        middleRollVideoEnabled = enabled;

        return true;
    }

    public void startPreRoll() {
        // needsPreRoll is cleared before any check, so a missing opportunity is not retried until
        // resetPreRoll runs again.
        if (adsEnabled && needsPreRoll) {
            needsPreRoll = false;
            final String placeId = preRollPlaceId;

            Log.i("AdPlayController", "Check ad networks for place " + placeId);
            // Dismisses any running ad before the new pre-roll is prepared.
            stop();

            // With no opportunity for the place, the break ends with contentUpdated false and
            // nothing loads.
            if (!DorvolioAds.hasOpportunity(placeId)) {
                listener.onAdBreakEnded(false);
                return;
            }

            DorvolioTracker.advEvent(AdvEvent.ADV_EVENT_OPPORTUNITY, placeId, null, null);

            PreRollFactory factory = new PreRollFactory(context, Utils.isTV());
            preRollBanner = new PreRollBanner(placeId, factory, metaTags);
            // The opportunity is consumed when the pre-roll object is created, before it loads, so
            // a failed load still uses it up.
            DorvolioAds.consumeOpportunity(placeId);
            preRollBanner.setNativePresenter(prerollPresenter);
            preRollBanner.setListener(new PreRollBanner.Listener() {
                @Override
                public void adLoadingFinished(boolean success) {
                    // A failed load ends the break without showing anything; a successful one
                    // announces the break and shows the ad.
                    if (success) {
                        listener.onAdBreak();
                        playPreroll();
                    } else {
                        listener.onAdBreakEnded(false);
                    }
                }

                @Override
                public void adStarted() {
                    adsContainer.setVisibility(View.VISIBLE);
                    listener.onAdStart();
                }

                @Override
                public void adCompleted() {
                    adsContainer.setVisibility(View.GONE);
                    listener.onAdBreakEnded(false);
                }

                @Override
                public void adPurchaseNoAds() {
                    listener.onPurchaseNoAds();
                }
            });

            preRollBanner.load();
        } else {
            // Disabled ads, or no armed pre-roll, still end the break, so the caller always gets
            // onAdBreakEnded.
            listener.onAdBreakEnded(false);
        }
    }

    public void stop() {
        // The listener is detached before destroy so the old pre-roll fires no further callbacks.
        // The reference is kept, and isPresentingAd checks it through isReady.
        if (preRollBanner != null) {
            preRollBanner.setListener(null);
            preRollBanner.destroy();
        }
        middleRollBanner.dismiss();
        middleRollVideo.dismiss();
        adsContainer.setVisibility(View.GONE);
        player.setVisibility(View.VISIBLE);
    }

    public interface Listener {
        /**
         * Fires when any possible ad starts.
         */
        void onAdStart();

        /**
         * Fires when any possible ad stops and main content restores.
         */
        void onAdBreakEnded(boolean contentUpdated);

        void onAdBreak();

        void onAdCompanion(View view);

        /**
         * Fires when client desires to purchase "no-ad" version of content.
         */
        void onPurchaseNoAds();
    }
}
