/*
 * Changes its status the moment a request is made, not on a receiver's reply as in Play services,
 * and checks no calling thread, though the real client must be called on the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Play services' RemoteMediaClient, together with the receiver device it controls.
 * The device plays no media: it takes the loaded media, plays or pauses it with the position
 * following the clock, and reports each change as a status update on the main thread. It
 * cannot know the media's duration (0). A request without loaded media fails (status 2100).
 */
public class RemoteMediaClient implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;
    private static final int STATUS_FAILED = 2100;

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaStatus mediaStatus;
    private long positionMs;
    private long positionTimeMs;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    /** Null while no media is loaded. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        positionMs = playPosition;
        positionTimeMs = SystemClock.uptimeMillis();
        return change(new MediaStatus(mediaInfo,
                autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE));
    }

    public PendingResult<MediaChannelResult> play() {
        return mediaStatus == null ? failed() : change(playerState(MediaStatus.PLAYER_STATE_PLAYING));
    }

    public PendingResult<MediaChannelResult> pause() {
        return mediaStatus == null ? failed() : change(playerState(MediaStatus.PLAYER_STATE_PAUSED));
    }

    /** The media is unloaded: there is no status any more. */
    public PendingResult<MediaChannelResult> stop() {
        return mediaStatus == null ? failed() : change(null);
    }

    public PendingResult<MediaChannelResult> seek(long position, int resumeState) {
        if (mediaStatus == null) return failed();
        positionMs = position;
        positionTimeMs = SystemClock.uptimeMillis();
        int state = resumeState == RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                : resumeState == RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED
                : mediaStatus.getPlayerState();
        return change(playerState(state));
    }

    public long getApproximateStreamPosition() {
        if (mediaStatus == null) return 0;
        // Counts elapsed time at rate 1 with no cap, so while playing the position keeps rising
        // past any real end.
        return mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                ? positionMs + SystemClock.uptimeMillis() - positionTimeMs : positionMs;
    }

    public long getStreamDuration() {
        return 0;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // the stand-in device exchanges no messages
    }

    private MediaStatus playerState(int state) {
        positionMs = getApproximateStreamPosition();
        positionTimeMs = SystemClock.uptimeMillis();
        return new MediaStatus(mediaStatus.getMediaInfo(), state, MediaStatus.IDLE_REASON_NONE);
    }

    /** The device takes the new status; the result, then the status update, follow. */
    private PendingResult<MediaChannelResult> change(MediaStatus status) {
        mediaStatus = status;
        PendingResult<MediaChannelResult> result = result(new Status(0, null));
        handler.post(() -> {
            for (Listener listener : listeners) listener.onStatusUpdated();
        });
        return result;
    }

    private PendingResult<MediaChannelResult> failed() {
        return result(new Status(STATUS_FAILED, "No media loaded"));
    }

    private PendingResult<MediaChannelResult> result(Status status) {
        return new PendingResult<MediaChannelResult>() {
            @Override
            public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
                MediaChannelResult result = () -> status;
                // Each call posts the callback again, and because it goes to the front of the
                // queue, a callback set in the same main-thread task as its request runs before
                // that request's status update.
                handler.postAtFrontOfQueue(() -> callback.onResult(result));
            }
        };
    }
}
