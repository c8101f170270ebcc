package ru.cn.api.provider.cursor;

import com.google.gson.Gson;

import ru.cn.api.provider.Movie;

/** Movies: id, title and picture, and the whole movie as JSON in "data". */
public class MoviesItemCursor extends MatrixCursorEx {

    public MoviesItemCursor() {
        super(new String[]{"_id", "title", "picture", "data"});
    }

    public void addRow(Movie movie) {
        addRow(new Object[]{movie.id, movie.title, movie.pictureUrl, new Gson().toJson(movie)});
    }
}
