/*
 * A list of telecasts read from a content Uri stored in the arguments, with an optional header
 * view the owner sets before the view is built. When a Uri is present, TelecastsViewModel queries
 * it and each result replaces the adapter's cursor; then the onTelecastsChanged hook runs and, on
 * the first result only, the load listener fires. Without a Uri the empty adapter is set at once
 * so the header alone shows. A tap reports the record's id, its index among records and its
 * duration to the selection listener.
 */
package ru.cn.tv.mobile.telecasts;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;

/**
 * The telecasts at a provider Uri (a rubric's items) under an optional header view. Without a Uri
 * it shows the header alone.
 */
public class TelecastsListFragment extends ListFragment {
    /**
     * Argument key also read by TelecastsViewModel.
     */
    static final String URI = "uri";

    public interface OnTelecastSelectedListener {
        void onRecordSelected(long telecastId, boolean hasArchive, long position, long duration);
    }

    public interface OnLoadListener {
        void onLoaded();
    }

    private TelecastsAdapter adapter;
    private OnTelecastSelectedListener selectedListener;
    private OnLoadListener loadListener;
    private View headerView;
    /**
     * Set on the first delivered load, so onLoaded fires at most once per fragment instance.
     */
    private boolean loaded;

    public static TelecastsListFragment newInstance(Uri uri) {
        TelecastsListFragment fragment = new TelecastsListFragment();
        fragment.setArguments(arguments(uri));
        return fragment;
    }

    /**
     * Protected so subclasses such as RubricFragment can build the same arguments from their own
     * Uri.
     */
    protected static Bundle arguments(Uri uri) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(URI, uri);
        return arguments;
    }

    public void setOnSelectedListener(OnTelecastSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Must be called before onViewCreated, because the header is only added there.
     */
    public void setHeaderView(View view) {
        headerView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new TelecastsAdapter(getContext(), R.layout.touch_telecast_item);
        // The view model is created only when a Uri is present, because its constructor reads that
        // Uri.
        if (getArguments() != null && getArguments().getParcelable(URI) != null) {
            ViewModels.get(this, TelecastsViewModel.class).telecasts().observe(this, this::setTelecasts);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (headerView != null) {
            // The same header moves from list to list as the owner replaces them.
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeViewInLayout(headerView);
            }
            // Added as not selectable (false), so taps on the header never reach onListItemClick.
            getListView().addHeaderView(headerView, null, false);
        }
        // With no Uri nothing will ever load, so setting the empty adapter now shows the list and
        // its header instead of the progress indicator.
        if (getArguments() == null || getArguments().getParcelable(URI) == null) {
            setListAdapter(adapter);
        }
    }

    /**
     * Called on the main thread for every cursor the query emits.
     */
    private void setTelecasts(Cursor cursor) {
        // The adapter reads the provider's own cursor.
        adapter.changeCursor(cursor instanceof CursorWrapper ? ((CursorWrapper) cursor).getWrappedCursor() : cursor);
        setListAdapter(adapter);
        // Runs after the adapter is set, so subclasses see the new rows.
        onTelecastsChanged();

        // Once loaded is true, later reloads skip the listener, and a listener set after the first
        // load is never called.
        if (!loaded && loadListener != null) {
            loaded = true;
            loadListener.onLoaded();
        }
    }

    /** After each load, for subclasses that mark rows. */
    protected void onTelecastsChanged() {
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // getItemAtPosition takes list positions, headers included, so it returns the cursor moved
        // to the tapped record.
        TelecastItemCursor item = (TelecastItemCursor) list.getItemAtPosition(position);
        // Subtracting the header count gives the index among records; for example, a tap on list
        // row 3 under one header reports 2.
        if (selectedListener != null) {
            // The list holds records of a rubric, each with its archive.
            selectedListener.onRecordSelected(item.getTelecastId(), true,
                    position - list.getHeaderViewsCount(), item.getDuration());
        }
    }
}
