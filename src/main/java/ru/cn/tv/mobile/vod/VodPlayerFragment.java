/*
 * Plays a VOD stream behind a pre-roll. play(info) stops whatever runs, keeps the stream URL and
 * starts the ad controller's pre-roll. When the ad break ends, the ads layer is hidden and the
 * content player starts the kept URL. The ad controller has its own SimplePlayer inside
 * adsContainer, apart from the content player. The fragment is also the touch controller's
 * MediaPlayerControl and forwards transport calls to the content player. Its views and the ad
 * controller exist only after onViewCreated, so play, setFullscreen and the control methods need
 * the view created first.
 */
package ru.cn.tv.mobile.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.ad.AdVodPlayController;
import ru.cn.player.SimplePlayer;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.R;
import ru.cn.tv.player.controller.PlayerController;
import ru.cn.tv.player.controller.TouchPlayerController;
import ru.dorvolio.player.base.MediaPlayer;

/**
 * The VOD player of the floating panel: a movie's or an episode's stream after its pre-roll, with
 * the touch controls (play/pause, seek, full screen).
 */
public class VodPlayerFragment extends Fragment implements PlayerController.MediaPlayerControl {

    /** The pre-roll's "no ads" button. */
    public interface Listener {
        void purchaseNoAds();
    }

    private SimplePlayer player;
    private TouchPlayerController controller;
    private ViewGroup adsContainer;
    private AdVodPlayController ads;
    private Listener listener;
    /** The stream that plays once the pre-roll has ended. */
    private String contentUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touch_vod_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        player = view.findViewById(R.id.player);
        player.setPlayerType(-1);
        controller = view.findViewById(R.id.media_controller);
        // The controller reads the player's state and drives it through this fragment.
        controller.setMediaPlayer(this);
        // The host activity has to be a FullScreenActivity, or this cast fails when the button is
        // pressed.
        controller.setOnFullScreenButtonListener(v -> ((FullScreenActivity) getActivity()).toggleFullScreen());
        // Minimizing is the panel's drag; no tracks or fit modes here.
        controller.minimizeButton.setVisibility(View.GONE);
        view.findViewById(R.id.controller_more).setVisibility(View.GONE);
        view.findViewById(R.id.controller_fit_mode).setVisibility(View.GONE);

        adsContainer = view.findViewById(R.id.ads);
        // The ads get a separate SimplePlayer, so the content player is not used for them.
        ads = new AdVodPlayController(new SimplePlayer(getContext()), adsContainer, getContext());
        ads.setListener(new AdVodPlayController.Listener() {
            @Override
            public void onAdStarted() {
            }

            @Override
            public void onAdBreak() {
                controller.hide();
                adsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdBreakEnded() {
                adsContainer.setVisibility(View.GONE);
                // contentUrl was set by play() before the pre-roll started, so the break's end
                // plays the most recently requested stream.
                player.play(contentUrl);
            }

            @Override
            public void onPurchaseNoAds() {
                // With no listener set, the no-ads button does nothing.
                if (listener != null)
                    listener.purchaseNoAds();
            }
        });
    }

    public void play(VodContentInfo info) {
        // Stopping first ends the previous item's pre-roll and stream and clears the controls
        // before the new one starts.
        stop();
        contentUrl = info.getUrl();
        // contentUrl has to be set before this call, because onAdBreakEnded reads it to start the
        // content.
        ads.startPreroll();
    }

    public void stop() {
        // Before its view there is nothing to stop.
        if (ads == null)
            return;
        // This clears the ads and hides their layer, stops the stream, and blanks the progress and
        // time labels.
        ads.stop();
        adsContainer.setVisibility(View.GONE);
        player.stop();
        controller.reset();
    }

    public void setFullscreen(boolean fullscreen) {
        controller.setFullScreen(fullscreen);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void play() {
        // The stream was already started by player.play(url), so the play button only resumes it.
        player.resume();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public MediaPlayer.PlayerState getState() {
        return player.getState();
    }

    @Override
    public long getDateTime() {
        return player.getDateTime();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    /** A stream with no live edge. */
    @Override
    public int getLivePosition() {
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getBufferPosition() {
        return player.getBufferPosition();
    }

    @Override
    public boolean isSeekable() {
        // A duration of 0 or less makes the stream unseekable, and PlayerController.updateControls
        // then disables the progress bar.
        return player.getDuration() > 0;
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    /** No guide around a movie: nothing to select. */
    @Override
    public void selectMedia(long telecastId, boolean option) {
    }
}
