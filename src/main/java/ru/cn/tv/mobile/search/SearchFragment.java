/*
 * Runs a search within one rubric and lists the mixed results. search passes the query, the rubric
 * id from the arguments and a row limit to the view model. The results are swapped into an adapter
 * with three layouts. A tap reads the row through the provider's inner cursor and dispatches on
 * content type; channels and telecasts the user has no access to become a purchase request for
 * their contractor.
 */
package ru.cn.tv.mobile.search;

import android.database.CursorWrapper;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import ru.cn.api.provider.cursor.SearchContentCursor;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.tv.mobile.vod.MovieInfo;
import ru.cn.tv.mobile.vod.SeriesInfo;

/**
 * Search results in a rubric: channels, telecasts, movies and series. A tap plays the item, or
 * opens the purchase of one the user has no access to.
 */
public class SearchFragment extends ListFragment {
    private static final String RUBRIC_ID = "rubric_id";
    /**
     * Cap on the number of results, passed with every search.
     */
    private static final int LIMIT = 50;

    private SearchViewModel viewModel;
    private SearchResultAdapter adapter;

    public static SearchFragment newInstance(long rubricId) {
        Bundle arguments = new Bundle();
        arguments.putLong(RUBRIC_ID, rubricId);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SearchResultAdapter(getContext(), R.layout.touch_search_telecast_item,
                R.layout.touch_search_channel_item, R.layout.touch_search_vod_item);
        viewModel = ViewModels.get(this, SearchViewModel.class);
        // A null cursor stands for a failed search, so the empty text says error rather than no
        // results; the adapter is set either way so that text can show.
        viewModel.searchResult().observe(this, cursor -> {
            adapter.changeCursor(cursor);
            setEmptyText(getString(cursor == null ? R.string.search_error : R.string.search_empty));
            setListAdapter(adapter);
        });
    }

    /**
     * Needs onCreate to have run first, because the view model is created there.
     */
    public void search(String query) {
        viewModel.setSearchQuery(query, getArguments().getLong(RUBRIC_ID), LIMIT);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The adapter's cursor is taken to be a CursorWrapper around a SearchContentCursor, and
        // the typed accessors live on the inner cursor. No header offset is needed because this
        // list adds none.
        SearchContentCursor item = (SearchContentCursor) ((CursorWrapper) adapter.getCursor()).getWrappedCursor();
        item.moveToPosition(position);
        switch (item.getContentType()) {
            case CHANNEL:
                SearchContentCursor.Channel channel = item.getChannel();
                // Denied items go to purchase with their contractor id and cnId; allowed channels
                // play by cnId.
                if (channel.isDenied) {
                    viewModel.purchase(channel.contractorId, channel.cnId);
                } else {
                    viewModel.playChannel(channel.cnId);
                }
                break;
            case TELECAST:
                SearchContentCursor.Telecast telecast = item.getTelecast();
                if (telecast.isDenied) {
                    viewModel.purchase(telecast.contractorId, telecast.cnId);
                } else {
                    // Telecasts play by their own id, not by the cnId that a purchase uses.
                    viewModel.playTelecast(telecast.id);
                }
                break;
            case MOVIE:
                // Movies and series have no access check here and go straight to playback with
                // their details converted.
                viewModel.playMovie(MovieInfo.from(item.getMovie()));
                break;
            case SERIES:
                viewModel.playSeries(SeriesInfo.from(item.getSeries()));
                break;
        }
    }
}
