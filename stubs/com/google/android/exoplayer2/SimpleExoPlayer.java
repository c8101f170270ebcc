package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer (ExoPlayer is not served at 2.9). It plays no
 * media. prepare() loads the source on a loader thread, the track selector picks the tracks of
 * the video, audio and text renderers (in that order), and the player stays buffering for the
 * load control's time before it is ready; then the position follows the clock until the
 * duration, if known, is reached. The renderers report their formats, and decoder counters that
 * take one buffer per 40 ms tick; a tick that comes late drops the video frames it missed.
 */
public class SimpleExoPlayer implements Player {
    private static final int TICK_MS = 40;
    private static final int VIDEO = 0;
    private static final int AUDIO = 1;
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    /**
     * Callbacks always run on the main looper, whatever thread built the player; ExoPlayer posts
     * to the building thread's looper and falls back to the main one only when that thread has
     * none.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackSelector trackSelector;
    private final DefaultLoadControl loadControl;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private final List<MetadataOutput> metadataOutputs = new CopyOnWriteArrayList<>();
    private final List<AudioRendererEventListener> audioDebugListeners = new CopyOnWriteArrayList<>();
    private final List<VideoRendererEventListener> videoDebugListeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int loadId;
    private MediaSource.Content content;
    private TrackGroupArray[] rendererGroups;
    private TrackSelectionArray selections = new TrackSelectionArray(new TrackSelection[RENDERER_TYPES.length]);
    private final Format[] formats = new Format[RENDERER_TYPES.length];
    private final DecoderCounters[] counters = new DecoderCounters[2];
    private long positionMs;
    private long positionTimeMs;
    private long lastTickMs;
    private float volume = 1f;
    private SurfaceHolder surfaceHolder;

    private final Runnable ready = () -> setPlaybackState(STATE_READY);
    private final Runnable tick = this::tick;

    SimpleExoPlayer(TrackSelector trackSelector, DefaultLoadControl loadControl) {
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        trackSelector.init(this::selectTracks);
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    public void addAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListeners.add(listener);
    }

    public void addVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListeners.add(listener);
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        // The holder is only kept; nothing is drawn to it and, unlike ExoPlayer, no surface
        // callback is registered on it.
        this.surfaceHolder = surfaceHolder;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void prepare(MediaSource mediaSource) {
        reset();
        positionMs = 0;
        setPlaybackState(STATE_BUFFERING);
        final int id = loadId;
        new Thread(() -> {
            try {
                MediaSource.Content loaded = mediaSource.load();
                handler.post(() -> onLoaded(id, loaded));
            } catch (IOException e) {
                handler.post(() -> onLoadError(id, e));
            } catch (RuntimeException e) {
                handler.post(() -> onLoadError(id, new IOException(e)));
            }
        }, "ExoPlayer:Loader").start();
    }

    private void onLoaded(int id, MediaSource.Content loaded) {
        if (id != loadId) return;
        content = loaded;
        rendererGroups = new TrackGroupArray[RENDERER_TYPES.length];
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            List<TrackGroup> groups = new ArrayList<>();
            for (int g = 0; g < loaded.trackGroups.length; g++) {
                String mime = loaded.trackGroups.get(g).getFormat(0).sampleMimeType;
                if (rendererType(mime) == RENDERER_TYPES[r]) groups.add(loaded.trackGroups.get(g));
            }
            rendererGroups[r] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        }
        selectTracks();
        handler.postDelayed(ready, loadControl.bufferForPlaybackMs);
    }

    private void onLoadError(int id, IOException e) {
        if (id != loadId) return;
        ExoPlaybackException error = ExoPlaybackException.createForSource(e);
        for (EventListener listener : listeners) listener.onPlayerError(error);
        reset();
    }

    private static int rendererType(String mime) {
        if (mime.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mime.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        return C.TRACK_TYPE_TEXT;
    }

    /** Selects the tracks and tells the renderers about the formats that changed. */
    private void selectTracks() {
        if (content == null) return;
        selections = new TrackSelectionArray(trackSelector.selectTracks(RENDERER_TYPES, rendererGroups));
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            TrackSelection selection = selections.get(r);
            Format format = selection != null ? selection.getSelectedFormat() : null;
            if (Objects.equals(format, formats[r])) continue;
            if (formats[r] != null && format == null) {
                disable(r);
            } else {
                if (formats[r] == null && r <= AUDIO) enable(r, format);
                formats[r] = format;
                formatChanged(r, format);
            }
        }
        for (EventListener listener : listeners) listener.onTracksChanged(content.trackGroups, selections);
    }

    private void enable(int renderer, Format format) {
        long now = SystemClock.elapsedRealtime();
        counters[renderer] = new DecoderCounters();
        // The decoder name is made up from the MIME type, and its initialization is reported as
        // taking 0 ms, where ExoPlayer names the real codec and measures the time.
        String decoder = "stub." + format.sampleMimeType;
        if (renderer == VIDEO) {
            for (VideoRendererEventListener l : videoDebugListeners) {
                l.onVideoEnabled(counters[VIDEO]);
                l.onVideoDecoderInitialized(decoder, now, 0);
            }
        } else {
            for (AudioRendererEventListener l : audioDebugListeners) {
                l.onAudioEnabled(counters[AUDIO]);
                l.onAudioDecoderInitialized(decoder, now, 0);
            }
        }
    }

    private void formatChanged(int renderer, Format format) {
        if (renderer == VIDEO) {
            for (VideoRendererEventListener l : videoDebugListeners) l.onVideoInputFormatChanged(format);
            if (format.width > 0 && format.height > 0) {
                // Rotation is always 0 and the pixel ratio always 1, where ExoPlayer passes the
                // format's own values.
                for (VideoListener l : videoListeners) l.onVideoSizeChanged(format.width, format.height, 0, 1f);
            }
        } else if (renderer == AUDIO) {
            for (AudioRendererEventListener l : audioDebugListeners) l.onAudioInputFormatChanged(format);
        }
    }

    private void disable(int renderer) {
        formats[renderer] = null;
        if (renderer == VIDEO) {
            for (VideoRendererEventListener l : videoDebugListeners) l.onVideoDisabled(counters[VIDEO]);
        } else if (renderer == AUDIO) {
            for (AudioRendererEventListener l : audioDebugListeners) l.onAudioDisabled(counters[AUDIO]);
        } else {
            // Text outputs get only this empty list: no cues are ever produced, unlike ExoPlayer's
            // text renderer.
            for (TextOutput output : textOutputs) output.onCues(Collections.<Cue>emptyList());
        }
        if (renderer <= AUDIO) counters[renderer] = null;
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        // The counters come from elapsed time, not decoding: a tick 130 ms after the last gives
        // frames = 130 / 40 = 3, so video counts 3 inputs, 1 rendered and 2 dropped, and audio 3
        // inputs and 3 rendered.
        int frames = (int) Math.max(1, (now - lastTickMs) / TICK_MS);
        lastTickMs = now;
        DecoderCounters video = counters[VIDEO];
        if (video != null) {
            video.inputBufferCount += frames;
            video.renderedOutputBufferCount++;
            video.droppedBufferCount += frames - 1;
            video.maxConsecutiveDroppedBufferCount = Math.max(video.maxConsecutiveDroppedBufferCount, frames - 1);
        }
        DecoderCounters audio = counters[AUDIO];
        if (audio != null) {
            audio.inputBufferCount += frames;
            audio.renderedOutputBufferCount += frames;
        }
        long duration = getDuration();
        if (duration != C.TIME_UNSET && getCurrentPosition() >= duration) {
            setPlaybackState(STATE_ENDED);
        } else {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        freezePosition();
        this.playWhenReady = playWhenReady;
        updateClock();
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    public void seekTo(long positionMs) {
        freezePosition();
        this.positionMs = positionMs;
        if (content != null) {
            handler.removeCallbacks(ready);
            setPlaybackState(STATE_BUFFERING);
            handler.postDelayed(ready, loadControl.bufferForPlaybackAfterRebufferMs);
        }
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying()) position += SystemClock.uptimeMillis() - positionTimeMs;
        long duration = getDuration();
        return duration != C.TIME_UNSET ? Math.min(position, duration) : position;
    }

    public long getDuration() {
        return content != null && content.durationUs != C.TIME_UNSET ? content.durationUs / 1000 : C.TIME_UNSET;
    }

    /** The stand-in loads nothing ahead: a finite stream counts as loaded, a live one up to now. */
    public long getBufferedPosition() {
        if (content == null) return 0;
        long duration = getDuration();
        return duration != C.TIME_UNSET ? duration : getCurrentPosition();
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return selections;
    }

    public int getRendererType(int index) {
        // There are only three renderers, so an index of 3 or more throws
        // ArrayIndexOutOfBoundsException; ExoPlayer's default player has more.
        return RENDERER_TYPES[index];
    }

    public Object getCurrentManifest() {
        return content != null ? content.manifest : null;
    }

    public void stop() {
        reset();
        positionMs = 0;
    }

    public void release() {
        reset();
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        metadataOutputs.clear();
        audioDebugListeners.clear();
        videoDebugListeners.clear();
        surfaceHolder = null;
    }

    private void reset() {
        loadId++;
        handler.removeCallbacks(ready);
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            if (formats[r] != null) disable(r);
        }
        content = null;
        selections = new TrackSelectionArray(new TrackSelection[RENDERER_TYPES.length]);
        setPlaybackState(STATE_IDLE);
    }

    private boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) return;
        freezePosition();
        playbackState = state;
        updateClock();
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
    }

    private void freezePosition() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.uptimeMillis();
    }

    /** The clock and the decoders run only while playing. */
    private void updateClock() {
        positionTimeMs = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        if (isPlaying()) {
            lastTickMs = positionTimeMs;
            handler.postDelayed(tick, TICK_MS);
        }
    }
}
