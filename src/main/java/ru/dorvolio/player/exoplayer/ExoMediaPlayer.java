/*
 * Plays streams with one ExoPlayer instance that lives from construction to destroy and is
 * prepared afresh on each play. The constructor fixes the bitrate restriction, the buffer sizes
 * and an OkHttp-backed data source. Play picks an HLS or a progressive source from the path and
 * first closes the previous playback through finishPlayback, which stop also calls. ExoPlayer's
 * callbacks become the shared PlayerState, deduplicated buffering events, metadata items and
 * errors, while the inner Tracks objects read and change the track choice through the shared
 * DefaultTrackSelector.
 */
package ru.dorvolio.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.base.ChangeQualityListener;
import ru.dorvolio.player.base.MediaPlayer;
import ru.dorvolio.player.base.TrackInfo;
import ru.dorvolio.player.metadata.MetadataItem;

import timber.log.Timber;

/**
 * The ExoPlayer engine: HLS (".m3u8") or progressive streams over the configured OkHttp client.
 * Errors are classified by ErrorClassifier; a DetailObserver watches the decoders for quality
 * changes and, when a playback ends, for discontinuities.
 */
public class ExoMediaPlayer extends MediaPlayer implements Player.EventListener, VideoListener, MetadataOutput {
    /**
     * Floor of the load control's minimum buffer; the constructor raises it to the configured
     * rebuffer time when that is larger.
     */
    private static final int MIN_BUFFER_MS = 15000;
    /**
     * Floor of the maximum buffer, raised the same way.
     */
    private static final int MAX_BUFFER_MS = 50000;

    /**
     * Shared by the player and the three Tracks views: every track choice and the subtitle
     * language go through its parameters.
     */
    private final DefaultTrackSelector trackSelector = new DefaultTrackSelector();
    private final SimpleExoPlayer player;
    private final DataSource.Factory dataSourceFactory;
    private final DetailObserver detailObserver;
    private final SubtitleView subtitleView;
    private final ITrackSelector videoTracks = new Tracks(C.TRACK_TYPE_VIDEO);
    private final ITrackSelector audioTracks = new Tracks(C.TRACK_TYPE_AUDIO);
    private final ITrackSelector subtitleTracks = new Tracks(C.TRACK_TYPE_TEXT);
    /**
     * The stream of the current or last play; kept after stop and used for the discontinuity check
     * and for error classification.
     */
    private Uri contentUri;
    /**
     * True between a reported startBuffering and its endBuffering, so each start is matched by
     * exactly one end.
     */
    private boolean buffering;

    public ExoMediaPlayer(Context context, Configuration configuration, boolean isTV) {
        super(context, isTV);
        // RESTRICT_LOW forces the lowest bitrate and RESTRICT_HIGH the highest supported one;
        // NO_RESTRICTION sets neither, so adaptive selection stays.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setForceLowestBitrate(configuration.quality == Configuration.Quality.RESTRICT_LOW)
                .setForceHighestSupportedBitrate(configuration.quality == Configuration.Quality.RESTRICT_HIGH));
        // The arguments are min buffer, max buffer, buffer to start and buffer to resume after a
        // stall. E.g. rebufferMs 20000 gives min 20000 and max 50000; rebufferMs 60000 gives 60000
        // for both, so the buffer can grow to the resume threshold.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(Math.max(MIN_BUFFER_MS, configuration.rebufferMs),
                        Math.max(MAX_BUFFER_MS, configuration.rebufferMs),
                        configuration.initialBufferMs, configuration.rebufferMs)
                .createDefaultLoadControl();
        // One factory for every source, so all requests use the configured client and user agent.
        dataSourceFactory = new OkHttpDataSourceFactory(configuration.callFactory, configuration.userAgent);

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        player.addListener(this);
        player.addVideoListener(this);
        player.addMetadataOutput(this);
        // Text output goes to a view owned by this engine; the owner places it in its layout
        // through getSubtitleView.
        subtitleView = new SubtitleView(context);
        player.addTextOutput(subtitleView);
        detailObserver = new DetailObserver(player);
    }

    @Override
    public void play(Uri uri, long startPosition) {
        // Must run before contentUri is replaced, so the previous stream's discontinuities are
        // checked against its own address.
        finishPlayback();
        contentUri = uri;
        // Subtitles are on from the start when the user asked the system for captions.
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(
                accessibility.captioningEnable ? Locale.getDefault().getLanguage() : null));

        // getPath excludes the query, so "/live/index.m3u8?token=1" plays as HLS, while any other
        // path, or none, goes to the extractor source.
        String path = uri.getPath();
        MediaSource source = path != null && path.endsWith(".m3u8")
                ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                : new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        setState(PlayerState.LOADING);
        player.prepare(source);
        // The seek is queued right after prepare so playback begins there; 0 keeps the default
        // start.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        // Playback begins once enough is buffered; the PLAYING state is then set by
        // onPlayerStateChanged, not here.
        player.setPlayWhenReady(true);
    }

    /** Reports the discontinuities of the playback that ends and starts the observer afresh. */
    private void finishPlayback() {
        if (contentUri != null) {
            detailObserver.checkPlaybackDiscontinuities(contentUri);
        }
        // Runs even when nothing was played yet, so each playback starts with a fresh observer.
        detailObserver.reset();
    }

    @Override
    public void pause() {
        // Only the play-when-ready flag changes; the PAUSED state arrives through
        // onPlayerStateChanged when the player reports READY.
        player.setPlayWhenReady(false);
    }

    @Override
    public void resume() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        finishPlayback();
        player.stop();
        // Closes any open buffering report, because the IDLE state that follows stop is ignored by
        // onPlayerStateChanged.
        endBuffering();
        setState(PlayerState.STOPPED);
    }

    @Override
    public void seekTo(int timeInMillis) {
        player.seekTo(timeInMillis);
    }

    @Override
    public int getCurrentPosition() {
        // Narrowed to int, since the common API works in int milliseconds.
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        long duration = player.getDuration();
        // C.TIME_UNSET while the duration is unknown, e.g. before preparation, maps to the API's
        // -1.
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public long getBufferPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public long getDateTime() {
        Object manifest = player.getCurrentManifest();
        // Only media playlists carrying a program date-time have a wall-clock start. E.g. a
        // playlist start of 1,000,000,000 µs and a position of 5000 ms give 1,005,000 ms.
        if (manifest instanceof HlsManifest && ((HlsManifest) manifest).mediaPlaylist.hasProgramDateTime) {
            return ((HlsManifest) manifest).mediaPlaylist.startTimeUs / 1000 + player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public List<String> currentHlsTags() {
        Object manifest = player.getCurrentManifest();
        // Null for progressive streams and before any manifest is loaded.
        return manifest instanceof HlsManifest ? ((HlsManifest) manifest).mediaPlaylist.tags : null;
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public void setChangeQualityListener(ChangeQualityListener changeQualityListener) {
        detailObserver.setQualityListener(changeQualityListener);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setVideoSurfaceHolder(holder);
    }

    @Override
    public View getSubtitleView() {
        return subtitleView;
    }

    @Override
    public ITrackSelector getAudioTrackProvider() {
        return audioTracks;
    }

    @Override
    public ITrackSelector getSubtitleTracksProvider() {
        return subtitleTracks;
    }

    @Override
    public ITrackSelector getVideoTracksProvider() {
        return videoTracks;
    }

    @Override
    public void destroy() {
        stop();
        // Released after stop, so the observer's final check and the state change happen while the
        // player still exists.
        player.release();
        // The owner adds the next engine's view; this one must not stay behind.
        if (subtitleView.getParent() instanceof ViewGroup) {
            ((ViewGroup) subtitleView.getParent()).removeView(subtitleView);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // ExoPlayer may report BUFFERING repeatedly; the flag lets only the first one
                // reach the listener.
                if (!buffering) {
                    buffering = true;
                    if (bufferingListener != null) bufferingListener.startBuffering();
                }
                break;
            case Player.STATE_READY:
                endBuffering();
                // READY with playWhenReady false is how pause shows up as PAUSED, and with true
                // how resume or a first start shows up as PLAYING.
                setState(playWhenReady ? PlayerState.PLAYING : PlayerState.PAUSED);
                break;
            case Player.STATE_ENDED:
                endBuffering();
                if (listener != null) listener.onComplete();
                setState(PlayerState.STOPPED);
                break;
            // IDLE, e.g. after stop or an error, changes nothing here.
            default:
                break;
        }
    }

    private void endBuffering() {
        if (buffering) {
            buffering = false;
            if (bufferingListener != null) bufferingListener.endBuffering();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        endBuffering();
        // The classifier gets the failing address and the codecs seen by the observer along with
        // the exception.
        ExoPlaybackError error = ErrorClassifier.classify(exception, contentUri, detailObserver.getCodecs());
        Timber.e(error);
        if (listener != null) listener.onError(error);
        // STOPPED is reported only after the listener has heard of the error.
        setState(PlayerState.STOPPED);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (listener != null) listener.videoSizeChanged(width, height, pixelWidthHeightRatio);
    }

    /** ID3 text frames (such as TXXX) become metadata items, keyed by description or frame id. */
    @Override
    public void onMetadata(Metadata metadata) {
        List<MetadataItem> items = new ArrayList<>();
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof TextInformationFrame) {
                TextInformationFrame frame = (TextInformationFrame) metadata.get(i);
                // Frames without a description are keyed by their frame id instead.
                items.add(new MetadataItem(frame.description != null ? frame.description : frame.id, frame.value));
            }
        }
        // Metadata without any text frame is dropped, so the listener never gets an empty list.
        if (!items.isEmpty() && metadataListener != null) {
            metadataListener.onMetadata(items);
        }
    }

    /** The tracks of the renderer of one type; a choice is a selection override of the selector. */
    private final class Tracks implements ITrackSelector {
        /**
         * A C.TRACK_TYPE_* value, matched against the renderer types.
         */
        private final int type;

        Tracks(int type) {
            this.type = type;
        }

        private int renderer() {
            // The mapped info is null until tracks have been selected for a stream; then, and when
            // no renderer has this type, -1 is returned.
            MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
            for (int r = 0; info != null && r < info.getRendererCount(); r++) {
                if (info.getRendererType(r) == type) return r;
            }
            return -1;
        }

        private TrackGroupArray groups() {
            int renderer = renderer();
            // An empty array stands in for no renderer, so callers see zero tracks instead of
            // failing.
            return renderer < 0 ? new TrackGroupArray()
                    : trackSelector.getCurrentMappedTrackInfo().getTrackGroups(renderer);
        }

        /** Every track as {group index, track index}. */
        private List<int[]> tracks() {
            // Flattens the groups in order; e.g. groups of 2 and 3 tracks give
            // {0,0},{0,1},{1,0},{1,1},{1,2}, so list index 3 is group 1, track 1. getTracksName,
            // getCurrentTrackIndex and selectItem all use this index.
            List<int[]> tracks = new ArrayList<>();
            TrackGroupArray groups = groups();
            for (int g = 0; g < groups.length; g++) {
                for (int t = 0; t < groups.get(g).length; t++) {
                    tracks.add(new int[]{g, t});
                }
            }
            return tracks;
        }

        @Override
        public boolean containsTracks() {
            return !tracks().isEmpty();
        }

        @Override
        public List<String> getTracksName(TrackNameGenerator generator) {
            TrackGroupArray groups = groups();
            List<String> names = new ArrayList<>();
            for (int[] track : tracks()) {
                Format format = groups.get(track[0]).getFormat(track[1]);
                // Format height is negative (NO_VALUE) for audio and text tracks, so it becomes 0.
                names.add(generator.getName(new TrackInfo(Math.max(format.height, 0), format.language)));
            }
            return names;
        }

        @Override
        public int getCurrentTrackIndex() {
            int renderer = renderer();
            TrackSelection selection = renderer < 0 ? null : player.getCurrentTrackSelections().get(renderer);
            // A selection holding more than one track is adaptive, so no single track is current.
            if (selection == null || selection.length() > 1) return -1;
            // Maps the selected group and index back to the flat position; e.g. group 1, index 1
            // with groups of 2 and 3 tracks gives 3.
            int group = groups().indexOf(selection.getTrackGroup());
            List<int[]> tracks = tracks();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i)[0] == group && tracks.get(i)[1] == selection.getSelectedIndexInTrackGroup()) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void selectItem(int index) {
            // The index must be below the track count, or get throws.
            int[] track = tracks().get(index);
            // Re-enables the renderer first, so choosing a track undoes disable; the override pins
            // this one track until setAdaptive clears it.
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setRendererDisabled(renderer(), false)
                    .setSelectionOverride(renderer(), groups(),
                            new DefaultTrackSelector.SelectionOverride(track[0], track[1])));
        }

        @Override
        public boolean deactivatable() {
            // Only subtitles can be turned off.
            return type == C.TRACK_TYPE_TEXT;
        }

        @Override
        public void disable() {
            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(renderer(), true));
        }

        @Override
        public boolean adaptive() {
            // A single track leaves nothing to choose between.
            return type == C.TRACK_TYPE_VIDEO && tracks().size() > 1;
        }

        @Override
        public void setAdaptive() {
            // Removing the overrides lets the selector choose again on its own, adaptively where
            // the tracks allow.
            trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(renderer()));
        }
    }
}
