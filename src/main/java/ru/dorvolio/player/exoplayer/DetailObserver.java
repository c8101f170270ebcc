/*
 * Collects decoder details from a SimpleExoPlayer by registering itself as the player's audio and
 * video debug listener. Renderer enable and disable callbacks hand over the live DecoderCounters
 * objects. Decoder-initialized callbacks supply codec names, and input-format callbacks track the
 * current formats, reporting the selected video bitrate to the quality listener when a format
 * really changes. checkPlaybackDiscontinuities reads both counter sets once per reset() and logs
 * an ExoPlaybackError with diagnostic metadata through Timber when the ratios look off.
 */
package ru.dorvolio.player.exoplayer;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dorvolio.player.base.ChangeQualityListener;

import timber.log.Timber;

final class DetailObserver implements AudioRendererEventListener, VideoRendererEventListener {

    /**
     * Held weakly so this observer does not keep the player alive; once the player is collected,
     * format lookups yield null.
     */
    private WeakReference<SimpleExoPlayer> playerRef;
    /**
     * Для накопления счетчика успешных проверок
     */
    private int successfulSequence;
    /**
     * Counters object supplied by the audio renderer on enable and read later in
     * checkPlaybackDiscontinuities; null while audio is disabled or after reset().
     */
    private DecoderCounters audioDecoderCounters;
    /**
     * Текущий видео формат
     */
    private Format videoFormat;
    /**
     * Текущий аудио формат
     */
    private Format audioFormat;
    /**
     * Имя декодера видео
     */
    private String videoCodec;
    /**
     * Имя декодера аудио
     */
    private String audioCodec;
    /**
     * Нужно ли проверить разрывность воспроизведения. Проверка выполняется один раз до сброса состояния
     */
    private boolean needsCheckDiscontinuity = true;
    /**
     * Наблюдатель смены качества
     */
    private ChangeQualityListener qualityListener;

    /**
     * Same role for the video renderer; its presence is the first precondition of the
     * discontinuity check.
     */
    private DecoderCounters videoDecoderCounters;

    DetailObserver(SimpleExoPlayer player) {
        playerRef = new WeakReference<>(player);
        player.addAudioDebugListener(this);
        player.addVideoDebugListener(this);
    }

    /**
     * Возвращает текущий формат требуемого рендерера
     *
     * @param type тип рендерера
     * @return искомый формат
     */
    private Format getSelectedFormat(int type) {
        SimpleExoPlayer player = playerRef.get();
        if (player == null) {
            return null;
        }
        // Selections are indexed by renderer index, so index i is matched against
        // getRendererType(i); the first renderer of the requested type with a non-null selection
        // wins.
        TrackSelectionArray availableTracks = player.getCurrentTrackSelections();
        for (int i = 0; i < availableTracks.getAll().length; i++) {
            TrackSelection s = availableTracks.getAll()[i];
            if (s == null) continue;
            if (player.getRendererType(i) == type) {
                return s.getSelectedFormat();
            }
        }
        return null;
    }

    /**
     * Объединяет массив счетчиков в строку
     *
     * @param counters счетчики плеера
     * @return строка, разделенная запятыми
     */
    private String serializedCounters(DecoderCounters counters) {
        // Order is input, dropped, skipped, rendered, max consecutive dropped; for example 200
        // input, 12 dropped, 0 skipped, 180 rendered and 3 max give "200,12,0,180,3".
        return TextUtils.join(",", Arrays.asList(
                counters.inputBufferCount,
                counters.droppedBufferCount,
                counters.skippedOutputBufferCount,
                counters.renderedOutputBufferCount,
                counters.maxConsecutiveDroppedBufferCount
        ));
    }

    /**
     * Проверяет счетчики декодеров на разрывы воспроизведения
     *
     * @param contentUrl url воспроизводимого контента
     */
    void checkPlaybackDiscontinuities(Uri contentUrl) {
        // Both renderers must be enabled; if either counter set is missing the call returns
        // without consuming the one-shot flag, so a later call can still run the check.
        if (videoDecoderCounters == null) return;
        if (audioDecoderCounters == null) return;
        if (!needsCheckDiscontinuity) return;
        // Cleared before the sample-size test, so a call that sees fewer than 20 video input
        // buffers also uses up the single check until reset().
        needsCheckDiscontinuity = false;
        if (videoDecoderCounters.inputBufferCount < 20) {
            // может быть, что там произошел разрыв, но у нас недостаточно данных.
            return;
        }
        // Ratios are per input buffer. Example: 200 video inputs with 12 dropped give 0.06, above
        // 0.05, so a discontinuity is reported; with none dropped but 180 video and 196 audio
        // buffers rendered out of 200 each, 0.90 against 0.98 differs by 0.08 and is reported too.
        float videoDropRatio = (float) videoDecoderCounters.droppedBufferCount / videoDecoderCounters.inputBufferCount;
        float videoRenderedRatio = (float) videoDecoderCounters.renderedOutputBufferCount / videoDecoderCounters.inputBufferCount;
        float audioRenderedRatio = (float) audioDecoderCounters.renderedOutputBufferCount / audioDecoderCounters.inputBufferCount;
        if (videoDropRatio > 0.05f || Math.abs(audioRenderedRatio - videoRenderedRatio) > 0.05f) {
            // разрыв!
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("video", serializedCounters(videoDecoderCounters));
            metadata.put("audio", serializedCounters(audioDecoderCounters));
            // Joins the known video and audio sample types with a comma, e.g.
            // "video/avc,audio/mp4a-latm"; the mime key is left out when neither is known.
            String mime = "";
            if (videoFormat != null) {
                if (videoFormat.sampleMimeType != null) {
                    mime = mime + videoFormat.sampleMimeType;
                }
            }
            if (audioFormat != null) {
                if (audioFormat.sampleMimeType != null) {
                    if (mime.length() > 0) {
                        mime = mime + ",";
                    }
                    mime = mime + audioFormat.sampleMimeType;
                }
            }
            if (mime.length() > 0) {
                metadata.put("mime", mime);
            }
            // Unlike getCodecs, a missing name here is concatenated as the text null.
            metadata.put("decoders", videoCodec + "," + audioCodec);
            // Passing checks counted before this failure, then zeroed so the next streak starts
            // fresh; reset() does not clear this counter.
            metadata.put("seq", String.valueOf(successfulSequence));
            metadata.put("uri", contentUrl.toString());
            Timber.d(new ExoPlaybackError(800, metadata, null));
            successfulSequence = 0;
        } else {
            // Only a check that got past the 20-buffer threshold and passed extends the streak.
            successfulSequence++;
        }
    }

    /**
     * Возвращает имена декодеров видео и аудио через запятую
     *
     * @return строка с именами декодеров или null, если они неизвестны
     */
    String getCodecs() {
        // Two known names give "videoName,audioName", one gives just that name, and none gives
        // null rather than an empty string.
        List<String> list = new ArrayList<>();
        if (videoCodec != null) {
            list.add(videoCodec);
        }
        if (audioCodec != null) {
            list.add(audioCodec);
        }
        if (list.size() == 0) {
            return null;
        }
        return TextUtils.join(",", list);
    }

    // AudioRendererEventListener

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        this.audioDecoderCounters = counters;
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Timber.i("Init audio decoder %s", decoderName);
        audioCodec = decoderName;
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        // The first format after enable or reset is only recorded; a later non-equal format
        // triggers qualityChanged, with bitrate 0 when there is no video selection or no player.
        if (audioFormat != null && !audioFormat.equals(format)) {
            if (qualityListener != null) {
                Format f = getSelectedFormat(C.TRACK_TYPE_VIDEO);
                int bitrate = f == null ? 0 : f.bitrate;
                qualityListener.qualityChanged(bitrate);
            }
        }
        audioFormat = format;
    }

    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        // With the counters cleared, the discontinuity check returns early until audio is enabled
        // again.
        audioFormat = null;
        audioDecoderCounters = null;
    }

    // VideoRendererEventListener

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Timber.i("Init video decoder %s", decoderName);
        videoCodec = decoderName;
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        videoFormat = null;
        videoDecoderCounters = null;
    }

    @Override
    public void onVideoEnabled(DecoderCounters videoDecoderCounters) {
        this.videoDecoderCounters = videoDecoderCounters;
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        // As with audio, only a change from an already recorded, non-equal format notifies the
        // listener.
        if (videoFormat != null && !videoFormat.equals(format)) {
            if (qualityListener != null) {
                Format f = getSelectedFormat(C.TRACK_TYPE_VIDEO);
                int bitrate = f == null ? 0 : f.bitrate;
                qualityListener.qualityChanged(bitrate);
            }
        }
        videoFormat = format;
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    /**
     * Сброс состояния в исходное
     */
    void reset() {
        // The next format callbacks again count as first formats and the discontinuity check is
        // re-armed; the quality listener is kept.
        audioCodec = null;
        videoCodec = null;
        videoFormat = null;
        audioFormat = null;
        videoDecoderCounters = null;
        audioDecoderCounters = null;
        needsCheckDiscontinuity = true;
    }

    void setQualityListener(ChangeQualityListener listener) {
        this.qualityListener = listener;
    }
}
