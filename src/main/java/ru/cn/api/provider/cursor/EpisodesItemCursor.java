/*
 * Builds a cursor of a series' episodes with one addRow call per episode, then reads the id, title
 * and episode number back from the current row.
 */
package ru.cn.api.provider.cursor;

/** Episodes of a series; durations in seconds. */
public class EpisodesItemCursor extends MatrixCursorEx {

    private static final String[] columnNames = {"_id", "picture", "title", "duration", "episode_number"};

    public EpisodesItemCursor() {
        super(columnNames);
    }

    public void addRow(long episodeId, String pictureUrl, String title, long duration, int episodeNumber) {
        // The values follow the order of columnNames, which MatrixCursor matches by position.
        addRow(new Object[]{episodeId, pictureUrl, title, duration, episodeNumber});
    }

    public long getEpisodeId() {
        return getLong(getColumnIndex("_id"));
    }

    public String getTitle() {
        return getString(getColumnIndex("title"));
    }

    public int getEpisodeNumber() {
        return getInt(getColumnIndex("episode_number"));
    }
}
