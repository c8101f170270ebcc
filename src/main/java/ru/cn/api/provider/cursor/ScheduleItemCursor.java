/*
 * Builds a cursor of telecast rows, one addRow call each, and reads every column back by name from
 * the current row. isOnTime combines the row's start time and duration to test whether a given
 * moment falls inside the telecast.
 */
package ru.cn.api.provider.cursor;

/** A day's telecasts of a channel; times in Unix seconds, durations in seconds. */
public class ScheduleItemCursor extends MatrixCursorEx {

    private static final String[] columnNames = {
            "_id", "channel_id", "channel_title", "time", "duration", "title", "has_records", "is_denied"
    };

    public ScheduleItemCursor() {
        super(columnNames);
    }

    public void addRow(long telecastId, long channelId, String channelTitle, long time, long duration,
                       String title, boolean hasRecords, boolean isDenied) {
        // has_records and is_denied are stored as 1 or 0, and hasRecords and isDenied test for
        // exactly 1.
        addRow(new Object[]{telecastId, channelId, channelTitle, time, duration, title, hasRecords ? 1 : 0,
                isDenied ? 1 : 0});
    }

    public long getTelecastId() {
        return getLong(getColumnIndex("_id"));
    }

    public long getChannelId() {
        return getLong(getColumnIndex("channel_id"));
    }

    public String getChannelTitle() {
        return getString(getColumnIndex("channel_title"));
    }

    public long getTime() {
        return getLong(getColumnIndex("time"));
    }

    public long getDuration() {
        return getLong(getColumnIndex("duration"));
    }

    public String getTitle() {
        return getString(getColumnIndex("title"));
    }

    public boolean hasRecords() {
        return getInt(getColumnIndex("has_records")) == 1;
    }

    public boolean isDenied() {
        return getInt(getColumnIndex("is_denied")) == 1;
    }

    /** Whether the telecast is on air at the moment (milliseconds). */
    public boolean isOnTime(long nowMillis) {
        // Integer division drops the milliseconds, so 1,599,999 ms is compared as second 1599.
        long now = nowMillis / 1000;
        // The start is inclusive and the end exclusive: time 1000 with duration 600 is on air for
        // seconds 1000 to 1599, but not at 1600.
        return getTime() <= now && now < getTime() + getDuration();
    }
}
