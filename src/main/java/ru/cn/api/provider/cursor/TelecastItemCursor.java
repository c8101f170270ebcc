/*
 * Holds telecast rows in a MatrixCursorEx with a fixed thirteen-column layout and gives typed
 * getters for the current row. The constructor caches column indexes by name. addRow lays out
 * values in the same order as columnNames, and each getter reads its cached index.
 */
package ru.cn.api.provider.cursor;

@SuppressWarnings("unused")
public class TelecastItemCursor extends MatrixCursorEx {

    /**
     * The order must match the array built in addRow; telecastId appears both as _id and as
     * telecastId.
     */
    private static String[] columnNames = {
        "_id",
        "telecastId",
        "time",
        "duration",
        "title",
        "image",
        "channel_title",
        "channel_id",
        "contractor_id",
        "is_denied",
        "is_highlight",
        "views_count",
        "description"
    };

    /**
     * Cached column positions, set once in the constructor; none is kept for description or
     * is_highlight.
     */
    private int telecastIdIndex;
    private int timeIndex;
    private int durationIndex;
    private int titleIndex;
    private int imageIndex;
    private int channel_titleIndex;
    private int channel_idIndex;
    private int contractorIdIndex;
    private int isDeniedIndex;
    private int viewsCountIndex;

    public TelecastItemCursor() {
        super(columnNames);

        telecastIdIndex = getColumnIndex("telecastId");
        timeIndex = getColumnIndex("time");
        durationIndex = getColumnIndex("duration");
        titleIndex = getColumnIndex("title");
        imageIndex = getColumnIndex("image");
        channel_titleIndex = getColumnIndex("channel_title");
        channel_idIndex = getColumnIndex("channel_id");
        contractorIdIndex = getColumnIndex("contractor_id");
        isDeniedIndex = getColumnIndex("is_denied");
        viewsCountIndex = getColumnIndex("views_count");

        getColumnIndex("description");
        getColumnIndex("is_highlight");
    }


    /**
     * The telecast id fills both _id, which Android cursor adapters expect, and telecastId.
     * isHighlight is stored as 1 or 0, while isDenied is stored as given. description and
     * is_highlight are written but have no getter here.
     */
    public void addRow(long telecastId, long time , long duration, String title, String image,
                       String channelTitle, long channelId, long contractorId, int isDenied, boolean isHighlight, int viewsCount, String description) {
        addRow(new Object[]{
                telecastId,
                telecastId,
                time,
                duration,
                title,
                image,
                channelTitle,
                channelId,
                contractorId,
                isDenied,
                isHighlight ? 1 : 0,
                viewsCount,
                description
        });
    }

    public long getChannelId() {
        return getLong(channel_idIndex);
    }

    public String getChannelTitle() {
        return getString(channel_titleIndex);
    }

    public long getContractorId() {
        return getLong(contractorIdIndex);
    }

    public long getDuration() {
        return getLong(durationIndex);
    }

    public String getImage() {
        return getString(imageIndex);
    }

    public long getTelecastId() {
        return getLong(telecastIdIndex);
    }

    /**
     * Returns the time value exactly as passed to addRow, without conversion.
     */
    public long getTime() {
        return getLong(timeIndex);
    }

    public String getTitle() {
        return getString(titleIndex);
    }

    public int getViewsCount() {
        return getInt(viewsCountIndex);
    }

    /**
     * True when the row's is_denied value is 1.
     */
    public boolean isPaid() {
        // Any value other than 1, including 0 or 2, reads as false.
        return getInt(isDeniedIndex) == 1;
    }

}
