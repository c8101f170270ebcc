/*
 * Holds mixed search results in memory, one row per hit, with the content id, a ContentType code
 * and the hit serialized to JSON with Gson. Each add method appends a row for one of four nested
 * record types. The getters decode the current row back, so callers read getContentType first to
 * know which getter fits.
 */
package ru.cn.api.provider.cursor;

import android.database.MatrixCursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ru.cn.api.provider.ContentType;

@SuppressWarnings("unused")
public class SearchContentCursor extends MatrixCursor {

    /**
     * The order here fixes the order of the Object arrays passed to addRow below.
     */
    private static String[] columnNames = {
            "_id",
            "content_type",
            "content",
    };

    private int idIndex;
    private int contentTypeIndex;
    private int contentIndex;

    public SearchContentCursor() {
        super(columnNames);

        // Indexes are looked up once by name and cached for the getters.
        idIndex = getColumnIndex("_id");
        contentTypeIndex = getColumnIndex("content_type");
        contentIndex = getColumnIndex("content");
    }

    public void addChannel(Channel channel) {
        // A new Gson is built on each call. The id column repeats the object's own id field, so
        // rows can be told apart without parsing the JSON.
        Gson gson = new GsonBuilder().create();

        addRow(new Object[]{
                channel.id,
                ContentType.CHANNEL.getValue(),
                gson.toJson(channel)
        });
    }

    public void addMovie(Movie movie) {
        Gson gson = new GsonBuilder().create();

        addRow(new Object[]{
                movie.id,
                ContentType.MOVIE.getValue(),
                gson.toJson(movie)
        });
    }

    public void addSeries(Series series) {
        Gson gson = new GsonBuilder().create();

        addRow(new Object[]{
                series.id,
                ContentType.SERIES.getValue(),
                gson.toJson(series)
        });
    }

    public void addTelecast(Telecast telecast) {
        Gson gson = new GsonBuilder().create();

        addRow(new Object[]{
                telecast.id,
                ContentType.TELECAST.getValue(),
                gson.toJson(telecast)
        });
    }

    /**
     * Reads the JSON of the current row; fields absent from the JSON keep Java defaults: 0, false
     * or null.
     */
    public Channel getChannel() {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(getString(contentIndex), Channel.class);
    }

    public long getContentId() {
        return getLong(idIndex);
    }

    /**
     * The stored int is mapped back through ContentType.fromValue, the counterpart of the getValue
     * used when rows are added.
     */
    public ContentType getContentType() {
        return ContentType.fromValue(getInt(contentTypeIndex));
    }

    /**
     * Fills defaults after parsing: null tags become an empty array and a null duration becomes
     * 7200, so callers need not null-check those two. Directors and actors may still be null.
     */
    public Movie getMovie() {
        Gson gson = new GsonBuilder().create();
        Movie movie = gson.fromJson(getString(contentIndex), Movie.class);
        if (movie.tags == null)
            movie.tags = new String[0];
        if (movie.duration == null)
            movie.duration = 7200L;

        return movie;
    }

    /**
     * Replaces null tags, seasons, directors and actors with empty arrays, so a series parsed from
     * {} yields four empty arrays.
     */
    public Series getSeries() {
        Gson gson = new GsonBuilder().create();
        Series series = gson.fromJson(getString(contentIndex), Series.class);
        if (series.tags == null)
            series.tags = new String[0];
        if (series.seasons == null)
            series.seasons = new int[0];
        if (series.directors == null)
            series.directors = new String[0];
        if (series.actors == null)
            series.actors = new String[0];

        return series;
    }

    public Telecast getTelecast() {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(getString(contentIndex), Telecast.class);
    }

    public static class Telecast {
        public long id;
        public String title;
        public String channelTitle;
        public long cnId;
        public Long telecastTimeIndex;
        public long contractorId;
        public String imageUrl;
        public boolean isDenied;
    }

    public static class Movie {
        public long id;
        public String picture;
        public String title;
        public String description;
        public String year;
        public String[] tags;
        public String[] directors;
        public String[] actors;
        public Long duration;
    }

    public static class Series {
        public long id;
        public String picture;
        public String title;
        public String description;
        public String year;
        public String[] tags;
        public String[] directors;
        public String[] actors;
        public int[] seasons;
    }

    public static class Channel {
        public long id;
        public String title;
        public boolean hasSchedule;
        public long cnId;
        public long contractorId;
        public boolean isDenied;
        public String imageUrl;
        public boolean isRecordable;
    }
}
