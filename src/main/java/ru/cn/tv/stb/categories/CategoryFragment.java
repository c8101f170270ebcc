/*
 * Shows a set-top-box category menu that switches between a narrow folded strip of icons and a
 * wide expanded list with section headers. Category availability arrives from CategoryViewModel as
 * CategoriesInfo, and each arrival, fold or expand rebuilds a MatrixCursor and swaps it into
 * CategoryAdapter. Selection moves report a category to the view model through selectCategory,
 * while clicks notify the listener and then call setCategory. The fields isFolded, currentType and
 * categoriesInfo together decide which rows exist. expand, fold and setSelection use the container
 * and adapter created in onViewCreated, so they need the view to exist first.
 */
package ru.cn.tv.stb.categories;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import ru.cn.domain.KidsObject;
import ru.cn.domain.Preferences;
import ru.cn.domain.tv.CurrentCategory;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.player.ExoPlayerUtils;
import ru.cn.tv.R;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;

public final class CategoryFragment extends ListFragment {
    /**
     * Created in onViewCreated with no cursor; buildAdapter fills it and reads back from it to map
     * positions to categories.
     */
    private CategoryAdapter adapter = null;

    /**
     * Category highlighted in folded mode; categoryReload can set it, and when it is null
     * buildAdapter derives it from the list selection.
     */
    private CurrentCategory.Type currentType = CurrentCategory.Type.all;
    /**
     * Starts folded, matching the folded width that onViewCreated applies before the first build.
     */
    private boolean isFolded = true;
    private FrameLayout container;
    private int expandedWidth;
    private int foldedWidth;

    /**
     * Callback fired on a list click just before the clicked category is sent to the view model.
     */
    public interface CategoryFragmentListener {
        void itemClicked();
    }

    private CategoryFragmentListener listener;
    /**
     * In kids mode the folded strip uses child drawables and a narrower width, and the expanded
     * list stops after the genre rows.
     */
    private boolean isKidsMode;

    private CategoryViewModel viewModel;
    /**
     * Null until the view model delivers a value; while null, both cursor builders add no rows and
     * the list is empty.
     */
    private CategoriesInfo categoriesInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModels.get(this, CategoryViewModel.class);
        // Each new CategoriesInfo replaces the stored one and rebuilds the list in the current
        // folded or expanded mode.
        viewModel.categories().observe(this, this::setCategories);

        isKidsMode = KidsObject.isKidsMode(getActivity());

        // Only the folded width depends on kids mode; the expanded width comes from the same
        // resource in both modes.
        int min = isKidsMode
                ? R.dimen.min_category_fragment_child_width
                : R.dimen.min_category_fragment_width;

        Resources resources = getResources();
        expandedWidth = Utils.dpToPx(R.dimen.max_category_fragment_width, resources);
        foldedWidth = Utils.dpToPx(min, resources);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_category_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(android.R.id.list);
        container = view.findViewById(R.id.category_fragment_container);
        // Pointing up and down focus at the list itself keeps D-pad focus inside the list when it
        // reaches the first or last row.
        listView.setNextFocusUpId(android.R.id.list);
        listView.setNextFocusDownId(android.R.id.list);

        int groupItem = Utils.resolveResourse(getActivity(), R.attr.categoryFragmentItem);
        // Starts without a cursor; rows come from buildAdapter, whose item_type column is 0 for
        // headers, 1 for expanded entries and 2 for folded icons.
        adapter = new CategoryAdapter(getActivity(), null, groupItem, R.layout.stb_category_fragment_group_item, R.layout.stb_category_fragment_folded_item);
        listView.setAdapter(adapter);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CurrentCategory.Type type = currentType;

                // When folded, the row under the cursor is ignored and currentType is reported.
                // When expanded, row 0 is the channels header, so selection jumps to the "all" row
                // instead (header 0, favorites 1, all 2, so position 2).
                if (!isFolded) {
                    if (position == 0) {
                        int pos = getPositionByType(CurrentCategory.Type.all);
                        setSelection(pos);
                        type = CurrentCategory.Type.all;
                    } else {
                        type = getItemType(position);
                    }
                }

                // Called on every selection change, including the corrected one above.
                viewModel.selectCategory(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Applies the folded layout before the first build, since isFolded starts true.
        updateConfiguration(foldedWidth, Gravity.CENTER_VERTICAL);

        buildAdapter();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The category only changes on click when a listener is attached; without one, only the
        // base ListFragment handling runs.
        if (listener != null) {
            CurrentCategory.Type type = getItemType(position);
            listener.itemClicked();
            viewModel.setCategory(type);
        }
        super.onListItemClick(l, v, position, id);
    }

    private void buildAdapter() {
        // getItemType and getPositionByType read the type column back as a string and pass it to
        // valueOf, so each stored value's string form must be a Type constant name or null.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "item_type", "type", "title", "image_resource"});

        if (isFolded) {
            // Without a current type, take it from the selected item (clamped to the list size)
            if (currentType == null) {
                // Clamps a stale selection to the last row: selected 5 with 4 rows gives 3. A
                // negative position such as -1 passes through, and getItemType then returns all.
                int selected = getSelectedItemPosition();
                currentType = getItemType(selected > 0 && selected >= adapter.getCount()
                        ? adapter.getCount() - 1 : selected);
            }
            // The folded builder switches on currentType, which must be non-null there, which is
            // why it is filled in above first.
            buildStbFoldedCursor(cursor);
        } else
            buildStbExpandedCursor(cursor);

        adapter.changeCursor(cursor);
    }

    private void buildStbExpandedCursor(MatrixCursor cursor) {
        // With no info yet, no rows are added and the adapter receives an empty cursor.
        if (categoriesInfo == null)
            return;

        int tvID = R.drawable.stb_tv_selector;
        int starID = R.drawable.stb_star_selector;
        int hdID = R.drawable.stb_hd_selector;
        // Kids mode swaps only the favorites, all and HD icons; genre icons are shared.
        if (isKidsMode) {
            tvID = R.drawable.stb_child_tv_selector;
            starID = R.drawable.stb_child_star_selector;
            hdID = R.drawable.stb_child_hd_selector;
        }

        // Header rows have item_type 0 and a null type: getItemType maps them to all and
        // getPositionByType never matches them.
        cursor.addRow(new Object[]{0, 0, null, getString(R.string.category_channels), 0});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.fav, getString(R.string.category_favorites), starID});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.all, getString(R.string.category_all_channels), tvID});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.hd, getString(R.string.category_hd_channel), hdID});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.efir, "Эфирные", R.drawable.stb_efir_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.inform, "Информационные", R.drawable.stb_inform_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.razvlek, "Развлекательные", R.drawable.stb_razvlek_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.poznav, "Познавательные", R.drawable.stb_poznav_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.detskie, "Детские", R.drawable.stb_detskie_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.sport, "Спортивные", R.drawable.stb_sport_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.filmo, "Фильмовые", R.drawable.stb_filmo_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.music, "Музыкальные", R.drawable.stb_music_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.region, "Региональные", R.drawable.stb_region_selector});
        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.drugie, "Другие", R.drawable.stb_drugie_selector});

        // Kids mode ends after the genre rows, so the adult, collections and profile sections are
        // never added.
        if (isKidsMode)
            return;

        // The adult row appears only when the info reports it and the "porno_disabled" preference
        // is not true.
        boolean porn_disabled = Preferences.getBoolean(getContext(), "porno_disabled");
        if (categoriesInfo.hasPorno && !porn_disabled)
            cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.porno, getString(R.string.category_adults), R.drawable.stb_tv_porno_selector});

        // The collections header is added even when the crossroads row below is left out.
        cursor.addRow(new Object[]{0, 0, null, getString(R.string.category_collections_title), 0});

        if (categoriesInfo.hasCameras)
            cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.intersections, getString(R.string.category_crossroads), R.drawable.stb_intersections_selector});

        cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.collection, getString(R.string.category_collection), R.drawable.stb_collection_selector});
        cursor.addRow(new Object[]{0, 0, null, getString(R.string.category_profile_title), 0});

        if (categoriesInfo.hasPrivateOffice)
            cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.billing, getString(R.string.category_account), R.drawable.stb_account_selector});

        // The settings row appears if any one of the three conditions holds.
        if (categoriesInfo.hasPorno || Config.restrictions().allows("playlists") || ExoPlayerUtils.isAvailable()) {
            cursor.addRow(new Object[]{0, 1, CurrentCategory.Type.setting, getString(R.string.category_settings), R.drawable.stb_tv_setting_selector});
        }
    }

    /**
     * Builds one icon row per slot (item_type 2, no title), using a highlighted drawable for the
     * current category and plain or grey drawables for the others.
     */
    private void buildStbFoldedCursor(MatrixCursor cursor) {
        if (categoriesInfo == null)
            return;

        // Kids strip: favorites, all and HD with the current one focused. The HD icon is shown
        // only with hasHDChannels unless HD is current. Any other currentType adds no icons here.
        // A dots row with a null type always closes the strip.
        if (isKidsMode) {
            switch (currentType) {
                case fav:
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.fav, null, R.drawable.stb_child_ic_category_star_focused});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_child_ic_category_tv});
                    if (categoriesInfo.hasHDChannels)
                        cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.hd, null, R.drawable.stb_child_ic_category_hd});
                    break;
                case all:
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.fav, null, R.drawable.stb_child_ic_category_star});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_child_ic_category_tv_focused});
                    if (categoriesInfo.hasHDChannels)
                        cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.hd, null, R.drawable.stb_child_ic_category_hd});
                    break;
                case hd:
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.fav, null, R.drawable.stb_child_ic_category_star});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_child_ic_category_tv});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.hd, null, R.drawable.stb_child_ic_category_hd_focused});
                    break;
            }
            cursor.addRow(new Object[]{0, 2, null, null, R.drawable.stb_child_ic_category_dots});
        } else {
            // Three slots: channels, collections and account. The slot holding currentType shows
            // that type's blue icon, so sport gives sport blue, then collection grey, then a
            // billing row with the grey settings icon.
            switch (currentType) {
                case all:
                case fav:
                case hd:
                case efir:
                case inform:
                case razvlek:
                case poznav:
                case detskie:
                case sport:
                case filmo:
                case music:
                case region:
                case drugie:
                case porno:
                    switch (currentType) {
                        case fav:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.fav, null, R.drawable.stb_ic_category_star_blue});
                            break;
                        case all:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_ic_category_tv_blue});
                            break;
                        case hd:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.hd, null, R.drawable.stb_ic_category_hd_blue});
                            break;
                        case porno:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.porno, null, R.drawable.stb_ic_category_strawberry_blue});
                            break;
                        case efir:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.efir, null, R.drawable.stb_ic_category_efir_blue});
                            break;
                        case inform:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.inform, null, R.drawable.stb_ic_category_inform_blue});
                            break;
                        case razvlek:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.razvlek, null, R.drawable.stb_ic_category_razvlek_blue});
                            break;
                        case poznav:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.poznav, null, R.drawable.stb_ic_category_poznav_blue});
                            break;
                        case detskie:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.detskie, null, R.drawable.stb_ic_category_detskie_blue});
                            break;
                        case sport:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.sport, null, R.drawable.stb_ic_category_sport_blue});
                            break;
                        case filmo:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.filmo, null, R.drawable.stb_ic_category_filmo_blue});
                            break;
                        case music:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.music, null, R.drawable.stb_ic_category_music_blue});
                            break;
                        case region:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.region, null, R.drawable.stb_ic_category_region_blue});
                            break;
                        case drugie:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.drugie, null, R.drawable.stb_ic_category_drugie_blue});
                            break;
                    }

                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.collection, null, R.drawable.stb_ic_category_collection_grey});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.billing, null, R.drawable.stb_ic_category_setting_grey});
                    break;

                // Crossroads and collection share the middle slot, so the first slot reverts to
                // the grey "all" icon.
                case intersections:
                case collection:
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_ic_category_tv_grey});
                    switch (currentType) {
                        case intersections:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.intersections, null, R.drawable.stb_ic_category_intersections_blue});
                            break;
                        case collection:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.collection, null, R.drawable.stb_ic_category_collection_blue});
                            break;
                    }
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.billing, null, R.drawable.stb_ic_category_setting_grey});
                    break;

                // Billing and settings share the last slot, shown with the account or settings
                // blue icon respectively.
                case billing:
                case setting:
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_ic_category_tv_grey});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.collection, null, R.drawable.stb_ic_category_collection_grey});
                    switch (currentType) {
                        case billing:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.billing, null, R.drawable.stb_ic_category_account_blue});
                            break;
                        case setting:
                            cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.setting, null, R.drawable.stb_ic_category_setting_blue});
                            break;
                    }
                    break;

                // Any type not listed above shows the "all" icon highlighted in the first slot.
                default:
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.all, null, R.drawable.stb_ic_category_tv_blue});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.collection, null, R.drawable.stb_ic_category_collection_grey});
                    cursor.addRow(new Object[]{0, 2, CurrentCategory.Type.billing, null, R.drawable.stb_ic_category_setting_grey});
                    break;
            }
        }
    }

    private Cursor getItem(int position) {
        return (Cursor) adapter.getItem(position);
    }

    /**
     * Negative positions and rows with a null type, such as headers or the kids dots row, yield
     * all.
     */
    private CurrentCategory.Type getItemType(int position) {
        if (position >= 0) {
            Cursor cursor = getItem(position);
            String type = cursor.getString(cursor.getColumnIndex("type"));

            if (type != null)
                return CurrentCategory.Type.valueOf(type);
        }
        return CurrentCategory.Type.all;
    }

    private void setCategories(CategoriesInfo categoriesInfo) {
        this.categoriesInfo = categoriesInfo;
        buildAdapter();
    }

    /**
     * Only stores the type; the list shows it after the next rebuild from fold, expand or new
     * category info.
     */
    public void categoryReload(CurrentCategory.Type type) {
        currentType = type;
    }

    public void setListener(CategoryFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * No-op when already expanded; otherwise widens to expandedWidth aligned to the top and
     * rebuilds with headers.
     */
    public void expand() {
        if (!isFolded)
            return;

        isFolded = false;
        updateConfiguration(expandedWidth, Gravity.TOP);
        buildAdapter();
    }

    /**
     * No-op when already folded; otherwise narrows to foldedWidth, centers vertically and rebuilds
     * the icon strip for currentType.
     */
    public void fold() {
        if (isFolded)
            return;

        isFolded = true;
        updateConfiguration(foldedWidth, Gravity.CENTER_VERTICAL);
        buildAdapter();
    }

    /**
     * The cast requires the container's parent to give it FrameLayout.LayoutParams, and the
     * container must already be found in onViewCreated.
     */
    private void updateConfiguration(int width, int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.gravity = gravity;
        params.width = width;
        container.setLayoutParams(params);
    }

    public boolean isFolded() {
        return isFolded;
    }

    /**
     * Linear scan returning the first row whose type matches; returns -1 for a null type or when
     * no row holds it. For example, all is at 2 in the expanded list and at 0 in the folded strip
     * when a genre is current.
     */
    public int getPositionByType(CurrentCategory.Type type) {
        if (type != null) {

            for (int i = 0; i < adapter.getCount(); i++) {
                Cursor cursor = getItem(i);
                String _type = cursor.getString(cursor.getColumnIndex("type"));
                if (_type != null && type == CurrentCategory.Type.valueOf(_type))
                    return i;
            }
        }

        return -1;
    }

    public void setSelection(CurrentCategory.Type type) {
        final int pos = getPositionByType(type);
        // Deferred through the list's message queue so the selection applies after the current
        // call returns, for example after a cursor swap; pos may be -1.
        getListView().post(() -> getListView().setSelection(pos));
    }

    /**
     * Reads the latest CategoriesInfo, so it is only usable after the view model has delivered
     * one.
     */
    public final long getContractorId() {
        return categoriesInfo.contractorId;
    }

    public final boolean hasPrivateOffice() {
        return categoriesInfo.hasPrivateOffice;
    }
}
