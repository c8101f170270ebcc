package ru.cn.player.timeshift;

import ru.cn.api.iptv.replies.MediaLocation;

/**
 * Moves a live stream of a timeshift-capable location back in time: each request asks the
 * timeshift server (through a TimeshiftTask) for the stream's URL at an offset, or at the
 * telecast's start. Only the latest request reports back.
 */
public class StreamTimeshifter implements TimeshiftTask.OnTaskCompletedListener {

    public interface Callback {
        /** The stream at offset seconds behind live is at uri; handlePosition after a start-over. */
        void onSeekCompleted(String uri, int offset, boolean handlePosition);

        void onSeekFailed();
    }

    public final MediaLocation location;
    private final Callback callback;
    private TimeshiftTask task;

    public StreamTimeshifter(MediaLocation location, Callback callback) {
        this.location = location;
        this.callback = callback;
    }

    /** Plays the stream offsetSeconds behind live. */
    public void seekTo(int offsetSeconds) {
        cancelRequests();
        task = new TimeshiftTask(location, this);
        task.seekTo(offsetSeconds);
    }

    /** Plays the current telecast from its start. */
    public void startOver() {
        cancelRequests();
        task = new TimeshiftTask(location, this);
        task.startOver();
    }

    public void cancelRequests() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onCompleted(TimeshiftTask task, String url, Integer offset) {
        if (task != this.task) return;
        this.task = null;

        if (url == null) {
            callback.onSeekFailed();
        } else {
            callback.onSeekCompleted(url, offset, task.isStartOver());
        }
    }
}
