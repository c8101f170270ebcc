package ru.cn.api.provider.cursor;

import com.google.gson.Gson;

import ru.cn.api.provider.Series;

/** Series: id, title and picture, and the whole series as JSON in "data". */
public class SeriesItemCursor extends MatrixCursorEx {

    public SeriesItemCursor() {
        super(new String[]{"_id", "title", "picture", "data"});
    }

    public void addRow(Series series) {
        addRow(new Object[]{series.id, series.title, series.pictureUrl, new Gson().toJson(series)});
    }
}
