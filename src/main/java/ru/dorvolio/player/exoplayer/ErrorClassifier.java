/*
 * Turns an ExoPlaybackException into an ExoPlaybackError carrying a numeric code and ordered
 * string metadata. It switches on the exception type, then tests the cause against known exception
 * classes in a fixed order. Along the way it adds details such as HTTP status, request URI, mime
 * or decoder name. Any case it does not recognise keeps code 0 and gets the cause's text as trace.
 */
package ru.dorvolio.player.exoplayer;

import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.LinkedHashMap;
import java.util.Map;

final class ErrorClassifier {

    static ExoPlaybackError classify(ExoPlaybackException exception, Uri uri, String codecs) {
        // LinkedHashMap keeps keys in insertion order, so content and codecs always come first.
        final Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("content", uri.toString());
        if (codecs != null) {
            metadata.put("codecs", codecs);
        }
        Throwable exceptionCause = exception.getCause();
        // Stays 0 when no branch below matches, including exception types other than source and
        // renderer.
        int result = 0;
        switch (exception.type) {
            case ExoPlaybackException.TYPE_SOURCE: {
                // Checked before HttpDataSourceException because InvalidResponseCodeException is a
                // subclass of it and would otherwise fall into the network branch.
                if (exceptionCause instanceof HttpDataSource.InvalidResponseCodeException) {
                    // контент ответил кодом 4xx или 5xx
                    HttpDataSource.InvalidResponseCodeException httpError
                            = ((HttpDataSource.InvalidResponseCodeException) exceptionCause);
                    // Example: a 403 response yields 756, while 404 or 500 yield 757; the status
                    // itself is stored under code either way.
                    result = httpError.responseCode == 403 ? 756 : 757;
                    metadata.put("code", String.valueOf(httpError.responseCode));
                    // The failing request's URI, which can differ from the content URI stored
                    // above.
                    metadata.put("uri", httpError.dataSpec.uri.toString());
                } else if (exceptionCause instanceof HttpDataSource.HttpDataSourceException) {
                    // сетевые проблемы
                    HttpDataSource.HttpDataSourceException httpError
                            = ((HttpDataSource.HttpDataSourceException) exceptionCause);
                    // Without an underlying cause the exception's own message is the comment.
                    metadata.put("comment", (httpError.getCause() != null ? httpError.getCause() : httpError).getMessage());
                    metadata.put("uri", httpError.dataSpec.uri.toString());
                    result = 758;
                } else if (exceptionCause instanceof BehindLiveWindowException) {
                    result = 759;
                } else if (exceptionCause instanceof HlsPlaylistTracker.PlaylistStuckException) {
                    result = 761;
                } else if (exceptionCause instanceof HlsPlaylistTracker.PlaylistResetException) {
                    result = 762;
                } else if (exceptionCause instanceof UnrecognizedInputFormatException) {
                    result = 763;
                    // Unlike the other recognised source causes, this one also records the cause
                    // text.
                    metadata.put("trace", exceptionCause.toString());
                }
                break;
            }
            case ExoPlaybackException.TYPE_RENDERER: {
                if (exceptionCause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // не удалось инициализировать декодер
                    MediaCodecRenderer.DecoderInitializationException decoderError
                            = ((MediaCodecRenderer.DecoderInitializationException) exceptionCause);
                    metadata.put("mime", decoderError.mimeType);
                    // With no decoder name the cause decides: a DecoderQueryException gives 751,
                    // otherwise a required secure decoder gives 755, otherwise 750; with a name
                    // the code is 750 and the name is recorded.
                    if (decoderError.decoderName == null) {
                        if (decoderError.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            result = 751;
                        } else if (decoderError.secureDecoderRequired) {
                            result = 755;
                        } else {
                            result = 750;
                        }
                    } else {
                        result = 750;
                        metadata.put("name", decoderError.decoderName);
                    }
                } else if (exceptionCause instanceof MediaCodecUtil.DecoderQueryException) {
                    result = 751;
                } else if (exceptionCause instanceof UnsupportedDrmException) {
                    // Below API 18 every UnsupportedDrmException maps to 752; from API 18 an
                    // unsupported scheme gives 754 and any other reason 753.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        result = 752;
                    } else {
                        result = ((UnsupportedDrmException) exceptionCause).reason ==
                                UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? 754 : 753;
                    }
                } else if (exceptionCause instanceof UnsupportedCodecException) {
                    result = 760;
                    metadata.put("mime", ((UnsupportedCodecException) exceptionCause).mime);
                } else if (exceptionCause instanceof AudioSink.InitializationException) {
                    result = 764;
                }
                break;
            }
        }
        // Unrecognised causes get their text as trace so the error can still be diagnosed.
        if (result == 0) {
            metadata.put("trace", exceptionCause.toString());
        }
        // The original exception is passed along with the code and metadata.
        return new ExoPlaybackError(result, metadata, exception);
    }

}
