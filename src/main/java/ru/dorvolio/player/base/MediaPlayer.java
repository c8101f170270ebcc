package ru.dorvolio.player.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.List;

import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.metadata.MetadataItem;

/**
 * The common API of the playback engines: the state machine, the listeners and the headset-unplug
 * handling. An engine reports its states through setState.
 */
public abstract class MediaPlayer {

    public enum PlayerState {
        STOPPED,
        LOADING,
        LOADED,
        PLAYING,
        PAUSED
    }

    public interface PlaybackListener {
        void onComplete();

        void onError(MediaPlayer.Error error);

        void onStateChanged(MediaPlayer.PlayerState state);

        void videoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /** Timed metadata of the stream (e.g. ad markers). */
    public interface MetadataListener {
        void onMetadata(List<MetadataItem> metadataItems);
    }

    /** The user's accessibility settings the engine honours. */
    public static class Accessibility {
        /** Subtitles are shown by default. */
        public boolean captioningEnable;
    }

    /** A playback error with the engine's code. */
    public static class Error extends Exception {
        public final int code;

        public Error(int code, String message) {
            super(message);
            this.code = code;
        }

        public Error(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    public final Accessibility accessibility = new Accessibility();

    protected final Context context;
    protected final boolean isTV;
    protected PlaybackListener listener;
    protected BufferingListener bufferingListener;
    protected MetadataListener metadataListener;

    private PlayerState state = PlayerState.STOPPED;
    private boolean needHeadsetUnpluggedHandle;
    private boolean noisyReceiverRegistered;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAudioBecomingNoisy();
        }
    };

    protected MediaPlayer(Context context, boolean isTV) {
        this.context = context;
        this.isTV = isTV;
    }

    public abstract void play(Uri uri, long startPosition);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void seekTo(int timeInMillis);

    public abstract int getCurrentPosition();

    /** -1 while unknown. */
    public abstract int getDuration();

    public abstract void setVolume(float volume);

    public abstract void setChangeQualityListener(ChangeQualityListener changeQualityListener);

    /** Releases the engine; it is not used afterwards. */
    public abstract void destroy();

    /** The headphones were unplugged while playing: the sound would go to the speaker. */
    public void onAudioBecomingNoisy() {
        pause();
    }

    protected void setState(PlayerState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        updateNoisyReceiver();

        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setBufferingListener(BufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    public void setMetadataListener(MetadataListener metadataListener) {
        this.metadataListener = metadataListener;
    }

    public void setNeedHeadsetUnpluggedHandle(boolean needHandle) {
        needHeadsetUnpluggedHandle = needHandle;
        updateNoisyReceiver();
    }

    /** The headset is watched only while playing and only when the owner asks for it. */
    private void updateNoisyReceiver() {
        boolean needed = needHeadsetUnpluggedHandle && state == PlayerState.PLAYING;
        if (needed && !noisyReceiverRegistered) {
            context.registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        } else if (!needed && noisyReceiverRegistered) {
            context.unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
    }

    /** The view the engine draws subtitles into, or null. */
    public View getSubtitleView() {
        return null;
    }

    /** The surface to render video into; null detaches it. */
    public void setDisplay(SurfaceHolder holder) {
    }

    /** The tags of the current HLS media playlist, or null. */
    public List<String> currentHlsTags() {
        return null;
    }

    public ITrackSelector getAudioTrackProvider() {
        return null;
    }

    public ITrackSelector getSubtitleTracksProvider() {
        return null;
    }

    public ITrackSelector getVideoTracksProvider() {
        return null;
    }

    /** How far the stream is loaded, in ms. */
    public long getBufferPosition() {
        return 0;
    }

    /** The wall-clock time (ms since the epoch) of the current position, or 0 when unknown. */
    public long getDateTime() {
        return 0;
    }
}
