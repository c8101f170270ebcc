/*
 * Drives the platform media player behind the app's common player API. Each play releases any
 * earlier player, builds a new one with this object as every listener, and starts an asynchronous
 * prepare guarded by a start timeout on the main thread. The platform callbacks then move the
 * shared state from LOADING through LOADED to PLAYING, or to STOPPED on completion, error or
 * timeout. The prepared flag gates every call the platform player accepts only after preparation,
 * and release clears it together with the timeout and the buffer percentage.
 */
package ru.dorvolio.player.androidplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

import ru.dorvolio.player.base.ChangeQualityListener;
import ru.dorvolio.player.base.MediaPlayer;

import timber.log.Timber;

/** The engine over the system's android.media.MediaPlayer. */
public class AndroidMediaPlayer extends MediaPlayer implements
        android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnInfoListener,
        android.media.MediaPlayer.OnVideoSizeChangedListener,
        android.media.MediaPlayer.OnBufferingUpdateListener {

    /** The app's code for a stream that did not start in time. */
    public static final int ERROR_START_TIMEOUT = 1001;
    /**
     * Counted from the start of preparation; if onPrepared has not come by then, the stream is
     * treated as failed.
     */
    private static final long START_TIMEOUT_MS = 30000;

    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread play was
     * called from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.media.MediaPlayer player;
    private SurfaceHolder holder;
    /**
     * Set only in onPrepared and cleared in release; while it is false, pause, resume and seek do
     * nothing and the getters return defaults.
     */
    private boolean prepared;
    /**
     * Kept from play until preparation ends, because the platform player can seek only once
     * prepared.
     */
    private long startPosition;
    /**
     * Last percentage from onBufferingUpdate, used to estimate the buffered position.
     */
    private int bufferedPercent;

    /**
     * Posted by play and removed by onPrepared and release, so it fires only while preparation is
     * still pending; the player is released before the listener hears of the error.
     */
    private final Runnable startTimeout = () -> {
        Timber.e("Playback did not start in %d ms", START_TIMEOUT_MS);
        Error error = new Error(ERROR_START_TIMEOUT, "Playback start timeout");
        release();
        if (listener != null) listener.onError(error);
        setState(PlayerState.STOPPED);
    };

    public AndroidMediaPlayer(Context context, boolean isTV) {
        super(context, isTV);
    }

    @Override
    public void play(Uri uri, long startPosition) {
        // Drops any earlier player and its pending timeout, so a restart never leaves two players
        // or a stale timeout behind.
        release();
        this.startPosition = startPosition;
        player = new android.media.MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnBufferingUpdateListener(this);
        // A surface set before play is attached here; surfaces set later go through setDisplay.
        if (holder != null) {
            player.setDisplay(holder);
        }
        // Reported before setDataSource, so a failure there still goes from LOADING to STOPPED
        // through onError.
        setState(PlayerState.LOADING);
        try {
            player.setDataSource(uri.toString());
            player.prepareAsync();
            // Posted only after prepareAsync returns; an earlier exception skips the timeout and
            // goes straight to onError.
            handler.postDelayed(startTimeout, START_TIMEOUT_MS);
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Cannot open %s", uri);
            // Reported as an unknown framework error with the IO extra code, through the same path
            // as platform errors, which also releases the new player.
            onError(player, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        handler.removeCallbacks(startTimeout);
        prepared = true;
        setState(PlayerState.LOADED);
        // Seeking before start makes playback begin at the requested position; 0 or a negative
        // value starts at the beginning.
        if (startPosition > 0) {
            mp.seekTo((int) startPosition);
        }
        mp.start();
        setState(PlayerState.PLAYING);
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        if (listener != null) listener.onComplete();
        setState(PlayerState.STOPPED);
    }

    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        AndroidPlaybackError error = new AndroidPlaybackError(what, extra);
        Timber.e(error);
        release();
        if (listener != null) listener.onError(error);
        setState(PlayerState.STOPPED);
        // Returning true marks the error as handled, which keeps the platform player from calling
        // onCompletion after it.
        return true;
    }

    @Override
    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
        if (bufferingListener != null) {
            if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferingListener.startBuffering();
            } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                bufferingListener.endBuffering();
            }
        }
        // False leaves the info unhandled; only buffering start and end are forwarded.
        return false;
    }

    @Override
    public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
        // The system player tells no pixel aspect ratio.
        if (width > 0 && height > 0 && listener != null) {
            listener.videoSizeChanged(width, height, 0);
        }
    }

    @Override
    public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public void pause() {
        // Before preparation a pause is ignored and the state stays LOADING.
        if (prepared) {
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.PLAYING);
        }
    }

    @Override
    public void stop() {
        release();
        setState(PlayerState.STOPPED);
    }

    /**
     * Shared teardown of play, stop, the timeout and the error path; it also works when no player
     * exists.
     */
    private void release() {
        handler.removeCallbacks(startTimeout);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        bufferedPercent = 0;
    }

    @Override
    public void seekTo(int timeInMillis) {
        if (prepared) {
            player.seekTo(timeInMillis);
        }
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Override
    public long getBufferPosition() {
        // The duration is widened to long before multiplying so large durations cannot overflow
        // int; e.g. 600000 ms at 25 percent gives 150000 ms.
        return prepared ? (long) player.getDuration() * bufferedPercent / 100 : 0;
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Kept so that the next player created by play gets the same surface.
        this.holder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void setChangeQualityListener(ChangeQualityListener changeQualityListener) {
        // the system player has one quality
    }

    @Override
    public void destroy() {
        // The platform player is created per play, so stopping frees everything this engine holds.
        stop();
    }
}
