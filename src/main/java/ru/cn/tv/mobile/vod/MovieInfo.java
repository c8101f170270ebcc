/*
 * Turns a movie from either the provider's Movie or a search result into one shape, so the movie
 * pane handles both with a single type. Both from methods pass the same fields to the private
 * constructor. The constructor replaces missing tags with an empty array and a missing duration
 * with 0.
 */
package ru.cn.tv.mobile.vod;

import ru.cn.api.provider.Movie;
import ru.cn.api.provider.cursor.SearchContentCursor;

/** What the movie pane shows; duration in seconds, tags never null. */
public class MovieInfo {
    public long movieId;
    public String title;
    public String year;
    public String[] tags;
    /**
     * 0 when the source had no duration.
     */
    public long duration;
    public String description;
    public String[] directors;
    public String[] actors;

    private MovieInfo(long movieId, String title, String year, String[] tags, Long duration, String description,
                      String[] directors, String[] actors) {
        this.movieId = movieId;
        this.title = title;
        this.year = year;
        // Directors and actors are kept exactly as given and may be null.
        this.tags = tags != null ? tags : new String[0];
        this.duration = duration != null ? duration : 0;
        this.description = description;
        this.directors = directors;
        this.actors = actors;
    }

    public static MovieInfo from(Movie movie) {
        return new MovieInfo(movie.id, movie.title, movie.year, movie.tags, movie.duration, movie.description,
                movie.directors, movie.actors);
    }

    public static MovieInfo from(SearchContentCursor.Movie movie) {
        return new MovieInfo(movie.id, movie.title, movie.year, movie.tags, movie.duration, movie.description,
                movie.directors, movie.actors);
    }
}
