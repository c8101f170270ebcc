/*
 * A video view built on FrameLayout that holds a SurfaceView and drives one of three playback
 * engines, chosen by an integer player type. setPlayerType (after setCastSession, if casting)
 * picks the type. play() builds a matching engine or reuses the existing one, attaches the surface
 * if it already exists, and starts playback, either directly or through a magnet session that
 * first resolves a URL. Engine events reach the registered Listeners: complete, error and state
 * events are posted to the view's queue, while buffering, size, quality and metadata events are
 * relayed on the calling thread. A position saved on error is re-applied on the next LOADED or
 * PLAYING state. The view's layout sizes the surface through a VideoSizeCalculator.
 */
package ru.cn.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;

import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.cn.api.experiments.Experiments;
import ru.cn.utils.Utils;
import ru.cn.utils.bytefog.BytefogSession;
import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.VideoSizeCalculator;
import ru.dorvolio.player.androidplayer.AndroidMediaPlayer;
import ru.dorvolio.player.base.BufferingListener;
import ru.dorvolio.player.base.FitMode;
import ru.dorvolio.player.base.MediaPlayer;
import ru.dorvolio.player.chromecast.ChromecastPlayer;
import ru.dorvolio.player.exoplayer.Configuration;
import ru.dorvolio.player.exoplayer.ExoMediaPlayer;
import ru.dorvolio.player.metadata.MetadataItem;

import timber.log.Timber;

public class SimplePlayer extends FrameLayout {
    /**
     * Supplied by the current engine and added as a child when that engine is created; null when
     * the engine offers none.
     */
    private View subtitleView;

    /**
     * onComplete, onError and stateChanged arrive posted to the view's queue; the other callbacks
     * run on whatever thread the engine reports from.
     */
    public interface Listener {
        void onComplete();
        /**
         * playerType is the type in force when the error was raised, captured before posting.
         */
        void onError(int playerType, int error);
        void stateChanged(MediaPlayer.PlayerState state);
        void videoSizeChanged(int width, int height);
        void qualityChanged(int quality);
        void startBuffering();
        void endBuffering();
        void onMetadata(List<MetadataItem> metadataItems);
    }

    // Player types: 0 - Android media player, 5 - ExoPlayer, 105 - Chromecast
    private int playerType = 0;
    /**
     * Null until the first play() and again after detach; reused across play() calls while its
     * class matches playerType.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Kept so every newly created engine gets the same setting.
     */
    private boolean needsHandleHeadsetUnplug = true;
    private Uri source = null;
    /**
     * Set from the engine position on error and applied once on the next LOADED or PLAYING state;
     * 0 means nothing pending.
     */
    private int mSeekWhenReady;
    /**
     * Null whenever no surface exists; an engine created in that window gets its display later
     * from surfaceCreated.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * 0 or below means unused; otherwise clamped to 0.5..3 and used only when the engine reports
     * no pixel ratio.
     */
    private float aspectRatio = 0;
    /**
     * Holds fit mode, zoom, crop and video size, and turns them into the surface rectangle on
     * every layout pass.
     */
    private VideoSizeCalculator sizeCalculator = new VideoSizeCalculator();
    /**
     * Read only when a Chromecast engine is created or when setPlayerType(-1) chooses a type, so
     * it must be set before those calls.
     */
    private CastSession castSession;
    private SurfaceView surfaceView;
    private BytefogSession bytefogSession;

    /**
     * A copy-on-write list lets listeners be added or removed during dispatch, since each loop
     * iterates a snapshot.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    public SimplePlayer(Context context) {
        this(context, null);
    }

    public SimplePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The surface callback registered here keeps mSurfaceHolder in step with the surface lifetime.
     */
    public SimplePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        surfaceView = new SurfaceView(getContext());
        addView(surfaceView);

        surfaceView.getHolder().addCallback(surfaceHolderCallback);
    }

    /**
     * Tells play() whether the existing engine can be reused; an unknown type or a null engine
     * gives false.
     */
    private boolean isCurrentType(int playerType, MediaPlayer mediaPlayer) {
        switch (playerType) {
            case 0:
                return mediaPlayer instanceof AndroidMediaPlayer;
            case 105:
                return mediaPlayer instanceof ChromecastPlayer;
            case 5:
                return mediaPlayer instanceof ExoMediaPlayer;
            default:
                return false;
        }
    }

    /**
     * A listener already present, by equals, is not added twice, so it gets each event once.
     */
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    public List<String> currentHlsTags() {
        if (mediaPlayer != null) {
            return mediaPlayer.currentHlsTags();
        }
        return null;
    }

    public ITrackSelector getAudioTrackProvider() {
        return mediaPlayer == null ? null : mediaPlayer.getAudioTrackProvider();
    }

    public long getBufferPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getBufferPosition();
    }

    /**
     * Returns 0 unless the engine is PLAYING, PAUSED or LOADED; getCurrentPositionReal below asks
     * the engine in any state.
     */
    public int getCurrentPosition() {
        return isInPlaybackState() && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getCurrentPositionReal() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public Uri getCurrentSource() {
        return source;
    }


    public long getDateTime() {
        return mediaPlayer != null ? mediaPlayer.getDateTime() : 0;
    }


    /**
     * -1 outside the playback states keeps "unknown" apart from a real duration of 0.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    public FitMode getFitMode() {
        return sizeCalculator.getMode();
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * With no engine, the view reports STOPPED.
     */
    public MediaPlayer.PlayerState getState() {
        return mediaPlayer == null ? MediaPlayer.PlayerState.STOPPED : mediaPlayer.getState();
    }

    public ITrackSelector getSubtitlesTrackProvider() {
        return mediaPlayer == null ? null : mediaPlayer.getSubtitleTracksProvider();
    }

    public float getUserZoom() {
        return sizeCalculator.getZoom();
    }
    public ITrackSelector getVideoTracksProvider() {
        return mediaPlayer == null ? null : mediaPlayer.getVideoTracksProvider();
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null &&
                (mediaPlayer.getState() == MediaPlayer.PlayerState.PLAYING ||
                        mediaPlayer.getState() == MediaPlayer.PlayerState.PAUSED ||
                        mediaPlayer.getState() == MediaPlayer.PlayerState.LOADED);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getState() == MediaPlayer.PlayerState.PLAYING;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the video surface is sized by the calculator. Subtitles always span the full
        // bounds. Children are placed in this view's own coordinates.
        Rect rect = sizeCalculator.calculate(0, 0, right - left, bottom - top);
        surfaceView.layout(rect.left, rect.top, rect.right, rect.bottom);

        if (subtitleView != null) {
            subtitleView.layout(0, 0, right - left, bottom - top);
        }
    }

    /**
     * Only a PLAYING engine is paused; calls in other states do nothing.
     */
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * A null Uri is ignored; playback starts at position 0.
     */
    public void play(Uri source) {
        if (source != null) {
            play(source, 0);
        }
    }

    public void play(Uri source, long position) {
        if (this.source != null && (!TextUtils.equals(source.getScheme(), this.source.getScheme()) ||
                (source.getPath() != null && !source.getPath().equals(this.source.getPath())))) {

            mSeekWhenReady = 0;
        }

        this.source = source;
        // Broadcasts the standard music-service pause command so music apps that listen for it
        // stop their audio.
        Intent serviceCommand = new Intent("com.android.music.musicservicecommand");
        serviceCommand.putExtra("command", "pause");
        getContext().sendBroadcast(serviceCommand);

        // The engine is rebuilt only when its class does not match playerType; a matching engine
        // is reused with its listeners and surface left in place.
        if (!isCurrentType(playerType, mediaPlayer)) {
            if (mediaPlayer != null) {
                mediaPlayer.destroy();
                mediaPlayer = null;
            }

            boolean isTV = Utils.isTV();

            switch (playerType) {
                case 0:
                    mediaPlayer = new AndroidMediaPlayer(getContext(), isTV);
                    break;
                case 5:
                    // Decoder choice is always AUTO here.
                    Configuration.Decoders decoders = Configuration.Decoders.AUTO;

                    // Buffer durations, HTTP factory, user agent and quality limit are read only
                    // when the engine is built, so later changes need a new engine.
                    Configuration configuration = new Configuration(
                            ExoPlayerUtils.initialBufferDuration(getContext()),
                            ExoPlayerUtils.rebufferDuration(getContext()),
                            ExoPlayerUtils.defaultCallFactory(),
                            ExoPlayerUtils.userAgent(getContext()),
                            ExoPlayerUtils.qualityRestriction(getContext()),
                            decoders,
                            Experiments.eligibleForExperiment("default_input_buffers"));

                    mediaPlayer = new ExoMediaPlayer(getContext(), configuration, isTV);
                    // Quality and metadata events are wired only for the ExoPlayer engine.
                    mediaPlayer.setChangeQualityListener(quality -> {
                        for (Listener listener : listeners) {
                            listener.qualityChanged(quality);
                        }
                    });
                    mediaPlayer.setMetadataListener(metadataItems -> {
                        for (Listener listener : listeners) {
                            listener.onMetadata(metadataItems);
                        }
                    });
                    break;
                case 105:
                    mediaPlayer = new ChromecastPlayer(getContext(), castSession);
                    break;
            }

            if (mediaPlayer != null) {
                mediaPlayer.setListener(mediaPlayerListener);
                mediaPlayer.setBufferingListener(bufferingListener);

                // The subtitle view is laid out over the full bounds in onLayout, separately from
                // the surface.
                subtitleView = mediaPlayer.getSubtitleView();
                if (subtitleView != null) {
                    addView(subtitleView);
                }

                // If the surface already exists, attach it now; otherwise surfaceCreated attaches
                // it when it appears.
                if (mSurfaceHolder != null) {
                    mediaPlayer.setDisplay(mSurfaceHolder);
                }
                mediaPlayer.setNeedHeadsetUnpluggedHandle(needsHandleHeadsetUnplug);

                // System caption state is read only on KitKat and later, and only when an engine
                // is created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    CaptioningManager captioningManager =
                            (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);

                    if (captioningManager != null) {
                        mediaPlayer.accessibility.captioningEnable = captioningManager.isEnabled();
                    }
                }
            }
        }

        // For a magnet source, any earlier session is stopped, and the engine plays the URL the
        // new session resolves, at the requested position. Session errors go through the same
        // error path as engine errors, which also saves the position, and then stop the engine.
        if (source != null && "magnet".equals(source.getScheme())) {
            if (bytefogSession != null) bytefogSession.stop();
            bytefogSession = new BytefogSession(getContext(), this.source);
            bytefogSession.setOnErrorListener((code) -> {
                mediaPlayerListener.onError(new MediaPlayer.Error(code, "Bytefog error: " + code));
                mediaPlayer.stop();
            });
            bytefogSession.start((url) -> mediaPlayer.play(Uri.parse(url), position));
        } else {
            mediaPlayer.play(this.source, position);
        }
    }

    /**
     * String overloads skip null and parse the text into a Uri before delegating.
     */
    public void play(String source) {
        if (source != null) {
            play(Uri.parse(source), 0);
        }
    }

    public void play(String source, long position) {
        if (source != null) {
            play(Uri.parse(source), position);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Only a PAUSED engine is resumed.
     */
    public void resume() {
        if (mediaPlayer != null && mediaPlayer.getState() == MediaPlayer.PlayerState.PAUSED) {
            mediaPlayer.resume();
        }
    }

    /**
     * Seeks immediately, whatever the state, unlike the deferred mSeekWhenReady.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Positive ratios are clamped, e.g. 4.0 becomes 3 and 0.3 becomes 0.5; 0 or a negative ratio
     * stays as given and disables it. No relayout happens; the value takes effect at the next
     * video size report.
     */
    public void setAspectRatio(float ratio) {
        Timber.i("Ratio %s", ratio);
        aspectRatio = ratio;

        if (aspectRatio > 0) {
            if (aspectRatio > 3) {
                aspectRatio = 3f;
            } else if (aspectRatio < 0.5f) {
                aspectRatio = 0.5f;
            }
        }
    }

    /**
     * Relayout is requested only in FIT_TO_SIZE mode; in other modes the crop is just stored in
     * the calculator.
     */
    public void setAutoCrop(int crop, int videoAspectRatio) {
        sizeCalculator.setCrop(crop, videoAspectRatio);

        if (sizeCalculator.getMode() == FitMode.FIT_TO_SIZE) {
            requestLayout();
        }
    }

    public final void setCastSession(CastSession session) {
        castSession = session;
    }

    public void setFitMode(FitMode mode) {
        sizeCalculator.setMode(mode);
        requestLayout();
    }

    /**
     * Stored for future engines and also applied to the current one.
     */
    public void setNeedHeadsetUnpluggedHandle(boolean needHandle) {
        needsHandleHeadsetUnplug = needHandle;

        if (mediaPlayer != null) {
            mediaPlayer.setNeedHeadsetUnpluggedHandle(needHandle);
        }
    }

    /**
     * With -1, a connected cast session gives 105, else a usable ExoPlayer gives 5, else 0. The
     * new type takes effect at the next play(), which replaces a mismatched engine.
     */
    public void setPlayerType(int type) {
        // -1 means choose automatically
        if (type == -1) {
            boolean hasCastSession = castSession != null && castSession.isConnected();

            if (hasCastSession) {
                type = 105;
            } else if (ExoPlayerUtils.isUsable(getContext())) {
                type = 5;
            } else {
                type = 0;
            }
        }

        playerType = type;
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }
    }

    public void setZoom(float zoom) {
        sizeCalculator.setZoom(zoom);
        if (sizeCalculator.getMode() == FitMode.FIT_TO_USER) {
            requestLayout();
        }
    }

    /**
     * The engine is kept; a resulting STOPPED state also ends any magnet session.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * A view taken off the screen is discarded: its magnet session stops and its engine is
     * released; play() builds a new one. A cast device plays on, as on a stop of the screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bytefogSession != null) {
            bytefogSession.stop();
            bytefogSession = null;
        }
        // Keeping a Chromecast engine means a later play() with type 105 reuses it.
        if (mediaPlayer != null && !isCurrentType(105, mediaPlayer)) {
            mediaPlayer.destroy();
            mediaPlayer = null;
        }
    }

    /**
     * Acts only in FIT_TO_USER mode and steps by 0.1 while below 1.5, so 1.45 goes to 1.55 and can
     * pass 1.5 by less than a step.
     */
    public void zoomIn() {
        if (sizeCalculator.getMode() != FitMode.FIT_TO_USER) {
            return;
        }

        float userZoom = sizeCalculator.getZoom();
        if (userZoom < 1.5f) {
            sizeCalculator.setZoom(userZoom + 0.1f);
            requestLayout();
        }
    }

    /**
     * Mirrors zoomIn: steps down by 0.1 while above 0.5, so 0.55 goes to 0.45.
     */
    public void zoomOut() {
        if (sizeCalculator.getMode() != FitMode.FIT_TO_USER) {
            return;
        }

        float userZoom = sizeCalculator.getZoom();
        if (userZoom > 0.5f) {
            sizeCalculator.setZoom(userZoom - 0.1f);
            requestLayout();
        }
    }

    private MediaPlayer.PlaybackListener mediaPlayerListener = new MediaPlayer.PlaybackListener() {
        @Override
        public void onComplete() {
            // The snapshot is taken now, so a listener removed before the post runs still gets
            // this event; a zero delay puts delivery on the view's queue after current work.
            final List<Listener> fListeners = new ArrayList<>(listeners);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : fListeners) {
                        listener.onComplete();
                    }
                }
            }, 0);

        }

        @Override
        public void onError(final MediaPlayer.Error error) {
            final List<Listener> fListeners = new ArrayList<>(listeners);
            // Captured now so a setPlayerType call before dispatch does not change the reported
            // type.
            final int type = playerType;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : fListeners) {
                        listener.onError(type, error.code);
                    }
                }
            }, 0);

            // cache progress for later resume
            mSeekWhenReady = mediaPlayer.getCurrentPosition();
        }

        @Override
        public void onStateChanged(MediaPlayer.PlayerState state) {
            final List<Listener> fListeners = new ArrayList<>(listeners);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : fListeners) {
                        listener.stateChanged(state);
                    }
                }
            }, 0);

            // A stopped engine ends the magnet session that fed it.
            if (state == MediaPlayer.PlayerState.STOPPED && bytefogSession != null) {
                bytefogSession.stop();
                bytefogSession = null;
            }

            // The saved position is applied at the first LOADED or PLAYING state and then cleared,
            // so it seeks only once.
            if (mSeekWhenReady > 0) {
                switch (state) {
                    case LOADED:
                    case PLAYING:
                        mediaPlayer.seekTo(mSeekWhenReady);
                        mSeekWhenReady = 0;
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void videoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            Timber.d("Video size detected: " + width + "x" +  height +
                    " widthHeightRatio=" + pixelWidthHeightRatio);

            // The pixel ratio widens the frame, e.g. 720x576 with ratio 1.5 gives 1080x576; with
            // no pixel ratio, a set aspectRatio of 2 gives width 576*2 = 1152. The compound
            // assignment truncates to int.
            if (pixelWidthHeightRatio > 0) {
                width *= pixelWidthHeightRatio;
            } else if (aspectRatio > 0) {
                width = (int) (height * aspectRatio);
            }

            Timber.i(width + "x" + height);
            sizeCalculator.setVideoSize(width, height);
            // The surface buffer is fixed to the corrected size, while onLayout decides the
            // on-screen rectangle.
            surfaceView.getHolder().setFixedSize(width, height);

            // Size listeners are called directly, before the relayout request.
            for (Listener listener : listeners) {
                listener.videoSizeChanged(width, height);
            }

            requestLayout();
        }
    };

    /**
     * Relays buffering events straight through on the engine's calling thread.
     */
    private BufferingListener bufferingListener = new BufferingListener() {
        @Override
        public void endBuffering() {
            for (Listener listener : listeners) {
                listener.endBuffering();
            }
        }

        @Override
        public void startBuffering() {
            for (Listener listener : listeners) {
                listener.startBuffering();
            }
        }
    };

    /**
     * Only creation and destruction matter; size changes are handled by layout.
     */
    SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(mSurfaceHolder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detaching the engine from the destroyed surface; the next surfaceCreated re-attaches
            // it.
            mSurfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };
}
