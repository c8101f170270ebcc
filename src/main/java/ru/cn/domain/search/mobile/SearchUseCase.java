/*
 * Queries the rubric's search items from the content provider and, for each cursor the loader
 * emits, filters them here by a case-insensitive substring match on the title. Matching channels,
 * telecasts, movies and series are copied into a fresh SearchContentCursor. The query is
 * lower-cased once, with the same default locale that is used for the titles.
 */
package ru.cn.domain.search.mobile;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Locale;

import javax.inject.Inject;

import io.reactivex.Observable;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.SearchContentCursor;
import ru.cn.mvvm.RxLoader;

/** Search in a rubric of the catalogue: its items whose title holds the query. */
public class SearchUseCase {
    private final RxLoader loader;

    @Inject
    public SearchUseCase(RxLoader loader) {
        this.loader = loader;
    }

    /** A CursorWrapper around a SearchContentCursor of at most limit items, in the rubric's order. */
    public Observable<Cursor> searchInRubric(String query, long rubricId, int limit) {
        // Lower-cased once outside the map, so each emitted cursor reuses it.
        String text = query.toLowerCase(Locale.getDefault());
        return loader.query(TvContentProviderContract.rubricSearchItemsUri(rubricId, null))
                .map(cursor -> {
                    // The provider's cursor may come wrapped; the cast expects a
                    // SearchContentCursor underneath.
                    SearchContentCursor items = (SearchContentCursor) (cursor instanceof CursorWrapper
                            ? ((CursorWrapper) cursor).getWrappedCursor() : cursor);
                    SearchContentCursor found = new SearchContentCursor();
                    // Stops once limit matches are found. With a limit of 0 or less nothing is
                    // copied, because a count of 0 is never below it.
                    while (items.moveToNext() && found.getCount() < limit) {
                        // A content type not listed here is skipped.
                        switch (items.getContentType()) {
                            case CHANNEL:
                                if (matches(items.getChannel().title, text)) found.addChannel(items.getChannel());
                                break;
                            case TELECAST:
                                if (matches(items.getTelecast().title, text)) found.addTelecast(items.getTelecast());
                                break;
                            case MOVIE:
                                if (matches(items.getMovie().title, text)) found.addMovie(items.getMovie());
                                break;
                            case SERIES:
                                if (matches(items.getSeries().title, text)) found.addSeries(items.getSeries());
                                break;
                        }
                    }
                    // The source cursor is closed once its matches are copied; only the new cursor
                    // is handed on.
                    items.close();
                    return new CursorWrapper(found);
                });
    }

    private static boolean matches(String title, String text) {
        // A null title never matches. An empty query matches every titled item, because every
        // string contains "".
        return title != null && title.toLowerCase(Locale.getDefault()).contains(text);
    }
}
