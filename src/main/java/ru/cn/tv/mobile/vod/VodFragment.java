/*
 * Shows one rubric's movies or series as a grid of posters and reports the item tapped.
 * newInstance stores the rubric id and VodType in the fragment's arguments. VodListViewModel reads
 * the same two keys to pick its query, and each cursor it publishes goes into a
 * SimpleCursorAdapter that fills the grid. A tap reads the row's JSON "data" column and turns it
 * into a MovieInfo or a SeriesInfo for the listener, which the owner sets from outside.
 */
package ru.cn.tv.mobile.vod;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import ru.cn.api.provider.Movie;
import ru.cn.api.provider.Series;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;

/** One tab of the VOD screen: the posters of a rubric's movies or series. */
public class VodFragment extends Fragment {
    /**
     * These argument keys are shared with VodListViewModel, which reads the rubric id and type
     * from the same Bundle.
     */
    static final String RUBRIC_ID = "rubric_id";
    static final String VOD_TYPE = "vod_type";

    public interface VodListListener {
        void onMovieSelected(MovieInfo movie);

        void onSeriesSelected(SeriesInfo series);
    }

    private SimpleCursorAdapter adapter;
    private VodListListener listener;

    static VodFragment newInstance(long rubricId, VodType type) {
        Bundle arguments = new Bundle();
        arguments.putLong(RUBRIC_ID, rubricId);
        arguments.putSerializable(VOD_TYPE, type);

        VodFragment fragment = new VodFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    void setVodListListener(VodListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with a null cursor, so the grid is empty until the first cursor
        // arrives. The "title" and "picture" columns map to R.id.title and R.id.image.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.touch_vod_item, null,
                new String[]{"title", "picture"}, new int[]{R.id.title, R.id.image}, 0);
        // Returning false for every view but the image lets SimpleCursorAdapter bind the title
        // text itself. The picture column is treated as a URL, and the default poster is shown
        // while it loads and if it fails.
        adapter.setViewBinder((view, cursor, column) -> {
            if (view.getId() != R.id.image) {
                return false;
            }
            Picasso.with(getContext()).load(cursor.getString(column))
                    .placeholder(R.drawable.ic_default_popular).error(R.drawable.ic_default_popular)
                    .into((ImageView) view);
            return true;
        });
        // The adapter and the observer are created in onCreate with the fragment as owner, so they
        // outlive a recreated grid. changeCursor swaps in each new cursor and closes the previous
        // one.
        ViewModels.get(this, VodListViewModel.class).items().observe(this, adapter::changeCursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // AUTO_FIT with the poster width as the column width fits as many columns as the grid's
        // width allows.
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.vod_poster_width));
        grid.setAdapter(adapter);
        // The adapter's getItem returns its cursor moved to the tapped row, which select then
        // reads.
        grid.setOnItemClickListener((parent, view, position, id) -> select((Cursor) adapter.getItem(position)));
        return grid;
    }

    private void select(Cursor item) {
        // With no listener set, taps are ignored.
        if (listener == null) {
            return;
        }
        String json = item.getString(item.getColumnIndex("data"));
        // Only MOVIES parses the JSON as a Movie; any other type is parsed as a Series.
        if (getArguments().getSerializable(VOD_TYPE) == VodType.MOVIES) {
            listener.onMovieSelected(MovieInfo.from(new Gson().fromJson(json, Movie.class)));
        } else {
            listener.onSeriesSelected(SeriesInfo.from(new Gson().fromJson(json, Series.class)));
        }
    }
}
