package ru.cn.tv.player.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.tv.R;
import ru.dorvolio.player.base.FitMode;
import ru.dorvolio.player.base.MediaPlayer;

/**
 * On-screen transport controls over a player (touch and STB variants). The controller shows the
 * playing channel and telecast, drives the player through MediaPlayerControl and hides itself a
 * while after it was shown, unless it must stay on screen (alwaysShow). The transport views that a
 * subclass's layout holds (controller_play_pause, controller_progress, controller_position,
 * controller_duration) follow the playing player every second while the controls show.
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
    private final Runnable refreshRunnable = this::updateControls;

    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Wires the play/pause button of the subclass's layout; call once the layout is inflated. */
    protected void bindTransport() {
        findViewById(R.id.controller_play_pause).setOnClickListener(v -> {
            if (player == null)
                return;
            if (player.isPlaying())
                player.pause();
            else
                player.play();
            show();
        });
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
        setControlsVisible(true);
        updateControls();
        removeCallbacks(hideRunnable);
        if (!alwaysShow)
            postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        removeCallbacks(refreshRunnable);
        setControlsVisible(false);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Shows or hides the controls; the controller itself by default. */
    protected void setControlsVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /** Brings the controls in line with the player's state and position. */
    public void updateControls() {
        removeCallbacks(refreshRunnable);
        if (player == null)
            return;

        TextView playPause = findViewById(R.id.controller_play_pause);
        playPause.setText(player.isPlaying() ? R.string.player_pause : R.string.player_play);

        int duration = Math.max(player.getDuration(), 0);
        int position = Math.max(player.getCurrentPosition(), 0);
        ProgressBar progress = findViewById(R.id.controller_progress);
        progress.setEnabled(player.isSeekable());
        progress.setMax(duration);
        progress.setProgress(position);
        // On air the live edge, otherwise how far the stream is buffered.
        int live = player.getLivePosition();
        progress.setSecondaryProgress(live >= 0 ? live : (int) player.getBufferPosition());
        ((TextView) findViewById(R.id.controller_position)).setText(DateUtils.formatElapsedTime(position / 1000));
        ((TextView) findViewById(R.id.controller_duration)).setText(DateUtils.formatElapsedTime(duration / 1000));

        if (isShowing() && player.isPlaying())
            postDelayed(refreshRunnable, 1000);
    }

    /**
     * The content has ended: finds the telecast after the current one and hands it to the
     * CompletionBehaviour (null when there is none), or plays it at once under automaticTransition.
     */
    public void contentCompleted() {
        neighbour("next_telecast", next -> {
            if (next != null && automaticTransition && player != null)
                player.selectMedia(next.id, true);
            else if (completionBehaviour != null)
                completionBehaviour.onCompleted(next);
        });
    }

    /** The player stopped: clears what the controls show of the stopped content. */
    public void reset() {
        removeCallbacks(refreshRunnable);
        ProgressBar progress = findViewById(R.id.controller_progress);
        progress.setProgress(0);
        progress.setSecondaryProgress(0);
        ((TextView) findViewById(R.id.controller_position)).setText(null);
        ((TextView) findViewById(R.id.controller_duration)).setText(null);
    }

    /**
     * Looks up the telecast before or after the current one in its channel's guide (column
     * prev_telecast or next_telecast of the navigation query) and hands it on, null when there is
     * none.
     */
    protected void neighbour(String column, Consumer<Telecast> consumer) {
        ContentResolver resolver = getContext().getContentResolver();
        long current = telecastId;
        Maybe.fromCallable(() -> {
            Telecast telecast = current > 0 ? telecast(resolver, TvContentProviderContract.telecastUri(current), "data") : null;
            return telecast == null ? null
                    : telecast(resolver, TvContentProviderContract.prevNextTelecasts(telecast.channel.channelId, current), column);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, error -> consumer.accept(null), () -> consumer.accept(null));
    }

    private static Telecast telecast(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            String json = cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
            return json != null ? Telecast.fromJson(json) : null;
        }
    }

    protected static int fitModeLabel(FitMode mode) {
        switch (mode) {
            case FIT_TO_WIDTH:
                return R.string.player_fit_to_width;
            case FIT_TO_HEIGHT:
                return R.string.player_fit_to_height;
            case FIT_TO_SIZE:
                return R.string.player_fit_to_size;
            default:
                return R.string.player_fit_to_user;
        }
    }
}
