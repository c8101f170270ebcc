/*
 * Turns a series from either the provider's Series or a search result into one shape for the
 * series pane. Both from methods pass the same fields to the private constructor, which replaces
 * missing tags and seasons with empty arrays.
 */
package ru.cn.tv.mobile.vod;

import ru.cn.api.provider.Series;
import ru.cn.api.provider.cursor.SearchContentCursor;

/** What the series pane shows; tags and seasons (their numbers) never null. */
public class SeriesInfo {
    public long seriesId;
    public String title;
    public String description;
    public String year;
    public String[] tags;
    public String[] directors;
    public String[] actors;
    /**
     * Season numbers used as given; an empty array means a series without seasons.
     */
    public int[] seasons;

    private SeriesInfo(long seriesId, String title, String description, String year, String[] tags,
                       String[] directors, String[] actors, int[] seasons) {
        this.seriesId = seriesId;
        this.title = title;
        this.description = description;
        this.year = year;
        // Directors and actors get no default and may be null.
        this.tags = tags != null ? tags : new String[0];
        this.directors = directors;
        this.actors = actors;
        this.seasons = seasons != null ? seasons : new int[0];
    }

    public static SeriesInfo from(Series series) {
        return new SeriesInfo(series.id, series.title, series.description, series.year, series.tags,
                series.directors, series.actors, series.seasons);
    }

    public static SeriesInfo from(SearchContentCursor.Series series) {
        return new SeriesInfo(series.id, series.title, series.description, series.year, series.tags,
                series.directors, series.actors, series.seasons);
    }
}
