/*
 * Shows each rubric collection from the view model as a titled horizontal row of telecasts inside
 * a vertical scroll view, or an empty-state text when there are none. Each new list clears the
 * container and the rubric-id map, then builds one row per collection. A row scrolled right near
 * its end asks the view model for more; the reply arrives through the collection's update
 * callback, which swaps the cursor, clears the shared loading flag and scrolls the row on. Clicks
 * and scrolls reach the host through CollectionListener, which must be set before the user
 * interacts.
 */
package ru.cn.tv.stb.collections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.domain.KidsObject;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.view.CursorRecyclerViewAdapter;
import ru.cn.view.LinearLayoutManagerExt;

public class CollectionsFragment extends Fragment {

    private LinearLayout scrollViewContainer;
    private ScrollView scrollView;
    private CollectionsViewModel viewModel;
    private ProgressBar progressBar;
    private CollectionListener collectionListener;
    private TextView emptyRubricText;
    /**
     * Rows keyed by rubric id; as a TreeMap its values iterate in ascending id order, not display
     * order, and a repeated id keeps only the last row.
     */
    private Map<Long, StbCollectionView> collectionObjectMap = new TreeMap<>();

    /**
     * One flag for the whole fragment: while any row is loading more items, no row starts another
     * load until updateElements clears it.
     */
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_collection_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.scroll_view);
        scrollViewContainer = view.findViewById(R.id.linear_layout);
        emptyRubricText = view.findViewById(R.id.empty_rubric_text);
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        viewModel = ViewModels.get(this, CollectionsViewModel.class);

        viewModel.collections().observe(this, this::setCollections);
    }

    private void setCollections(List<CollectionInfo> collections) {

        scrollViewContainer.removeAllViews();
        collectionObjectMap.clear();

        if (collections == null || collections.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            emptyRubricText.setVisibility(View.VISIBLE);
            return;
        }

        scrollView.setVisibility(View.VISIBLE);
        emptyRubricText.setVisibility(View.GONE);

        for (CollectionInfo collection : collections) {
            StbCollectionView stbCollection = createCollectionView(collection);

            scrollViewContainer.addView(stbCollection);

            Rubric rubric = collection.getRubric();
            collectionObjectMap.put(rubric.id, stbCollection);

            // Adds a divider under every row but the last: with distinct rubric ids the map
            // reaches the list size only on the final row, while a repeated id keeps the map
            // smaller, so the last row gets one too.
            if (collectionObjectMap.size() != collections.size()) {
                stbCollection.showDivider();
            }
        }
    }

    private StbCollectionView createCollectionView(CollectionInfo collection) {
        progressBar.setVisibility(View.GONE);

        Rubric rubric = collection.getRubric();
        StbCollectionView stbCollectionView = new StbCollectionView(getActivity(), null);

        stbCollectionView.setTitle(rubric.title);
        stbCollectionView.show();

        RecyclerView recyclerView = stbCollectionView.getCollectionRecycler();
        boolean kidsMode = KidsObject.isKidsMode(getContext());
        CollectionTelecastAdapter adapter = new CollectionTelecastAdapter(R.layout.stb_collection_list_item, kidsMode);
        recyclerView.setAdapter(adapter);
        adapter.swapCursor(collection.getElements());
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManagerExt(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter.setOnItemClickListener(new CursorRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Cursor item = adapter.getItem(position);
                // Reports the owning rubric id with the adapter's cursor for the tapped position;
                // collectionListener must already be set.
                collectionListener.onClick(rubric.id, item);
            }
        });

        // The view model delivers extra elements through this callback, which updates this same
        // row.
        collection.setOnUpdate(cursor -> updateElements(stbCollectionView, cursor));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                collectionListener.onScroll();

                if (dx > 0) {
                    int lastItemIndex = adapter.getItemCount() - 1;
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    // Loads more only when moving right, the list has more than 34 items, and the
                    // last visible position is exactly five before the end: with 40 items,
                    // lastItemIndex is 39 and the load fires when position 34 becomes last
                    // visible.
                    if (lastVisibleItemPosition == lastItemIndex - 5 && lastItemIndex > 33) {

                        if (!isLoading) {
                            isLoading = true;
                            stbCollectionView.showProgress();
                            viewModel.loadCollection(collection);
                        }
                    }
                }
            }
        });
        return stbCollectionView;
    }

    private void updateElements(StbCollectionView collectionView, Cursor cursor) {

        isLoading = false;
        collectionView.hideProgress();
        RecyclerView recyclerView = collectionView.getCollectionRecycler();
        CollectionTelecastAdapter adapter = (CollectionTelecastAdapter) recyclerView.getAdapter();

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int lastItemIndex = adapter.getItemCount() - 1;
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

        adapter.changeCursor(cursor);

        // Both indices were read before changeCursor, so they describe the old list. With 40 old
        // items and position 34 visible, endItemIndex is 5 and the row moves to 38; with position
        // 37 visible it is 2 and the row moves to 42, into the new items.
        int endItemIndex = lastItemIndex - lastVisibleItemPosition;

        int moveIndex = lastItemIndex;

        if (endItemIndex < 3)
            moveIndex += 3;

        if (endItemIndex == 5)
            moveIndex--;

        if (recyclerView.isShown())
            recyclerView.smoothScrollToPosition(moveIndex);
    }


    /**
     * Focuses the row with the lowest rubric id; returns false when there are no rows, otherwise
     * the recycler's requestFocus result.
     */
    public boolean requestFocus() {
        if (collectionObjectMap.isEmpty())
            return false;

        Enumeration<StbCollectionView> map = Collections.enumeration(collectionObjectMap.values());
        StbCollectionView first = map.nextElement();
        first.clearFocus();
        return first.getCollectionRecycler().requestFocus();
    }

    /**
     * Resets every row to its first item and the outer scroll view to the top.
     */
    public void scrollToStartPosition() {

        Collection<StbCollectionView> collectionViews = collectionObjectMap.values();
        for (StbCollectionView collectionView : collectionViews) {
            collectionView.getCollectionRecycler().scrollToPosition(0);
        }

        scrollView.scrollTo(0, 0);
    }

    public void setCollectionListener(CollectionListener collectionListener) {
        this.collectionListener = collectionListener;
    }

    public void updateIfNeeded() {
        viewModel.load();
    }

    /**
     * onClick gets the rubric id and the clicked item's cursor; onScroll fires on every onScrolled
     * event of any row.
     */
    public interface CollectionListener {
        void onClick(long rubricId, Cursor cursor);

        void onScroll();
    }
}
