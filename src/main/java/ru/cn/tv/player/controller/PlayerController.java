package ru.cn.tv.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.cn.api.tv.replies.Telecast;
import ru.dorvolio.player.base.MediaPlayer;

/**
 * On-screen transport controls over a player (touch and STB variants). The controller shows the
 * playing channel and telecast, drives the player through MediaPlayerControl and hides itself a
 * while after it was shown, unless it must stay on screen (alwaysShow).
 */
public abstract class PlayerController extends FrameLayout {

    /** The player the controls act on (SimplePlayerFragment). Positions are in milliseconds. */
    public interface MediaPlayerControl {
        void play();

        void pause();

        boolean isPlaying();

        MediaPlayer.PlayerState getState();

        /** The wall-clock time of the playing position, in milliseconds. */
        long getDateTime();

        int getDuration();

        int getLivePosition();

        int getCurrentPosition();

        long getBufferPosition();

        boolean isSeekable();

        void seekTo(int position);

        void selectMedia(long telecastId, boolean option);
    }

    /** What happens when the content ends: next is the telecast after it, or null when none. */
    public interface CompletionBehaviour {
        void onCompleted(Telecast next);
    }

    private static final int HIDE_DELAY_MS = 5000;

    /** Keeps the controller on screen: no hiding after the delay. */
    public boolean alwaysShow;
    /** The next telecast is played at once when the content ends (set for highlights). */
    public boolean automaticTransition;

    protected MediaPlayerControl player;
    protected CompletionBehaviour completionBehaviour;
    protected long telecastId;
    protected long channelId;

    private final Runnable hideRunnable = this::hide;

    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updateControls();
    }

    public void setTelecast(long telecastId) {
        this.telecastId = telecastId;
        updateControls();
    }

    public void setChannel(long channelId) {
        this.channelId = channelId;
        updateControls();
    }

    public void setCompletionBehaviour(CompletionBehaviour behaviour) {
        completionBehaviour = behaviour;
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        removeCallbacks(hideRunnable);
        if (!alwaysShow && isShowing())
            postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    public void show() {
        setVisibility(VISIBLE);
        updateControls();
        removeCallbacks(hideRunnable);
        if (!alwaysShow)
            postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Brings the controls in line with the player's state and position. */
    public abstract void updateControls();

    /**
     * The content has ended: finds the telecast after the current one and hands it to the
     * CompletionBehaviour (null when there is none), or plays it at once under automaticTransition.
     */
    public abstract void contentCompleted();

    /** The player stopped: clears what the controls show of the stopped content. */
    public abstract void reset();
}
