/*
 * Marks one record in a rubric's list. The id given to checkTelecast is kept, and after every load
 * and every call the list is put in single-choice mode, cleared, and the row whose adapter item id
 * equals that id is checked.
 */
package ru.cn.tv.mobile.rubric;

import android.widget.ListAdapter;
import android.widget.ListView;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tv.mobile.telecasts.TelecastsListFragment;

/** The records of a rubric (a story) beside the player, the one playing marked. */
public class RubricFragment extends TelecastsListFragment {
    /**
     * Kept across reloads so each new load marks the same record again.
     */
    private long checkedTelecastId;

    public void setRubricId(long rubricId) {
        setArguments(arguments(TvContentProviderContract.rubricItemsUri(rubricId, null)));
    }

    public void setListener(OnTelecastSelectedListener listener) {
        setOnSelectedListener(listener);
    }

    public void checkTelecast(long telecastId) {
        checkedTelecastId = telecastId;
        onTelecastsChanged();
    }

    @Override
    protected void onTelecastsChanged() {
        // Can run before the view or the first load exist; the load's own call to this method
        // applies the mark later.
        if (getView() == null || getListAdapter() == null) {
            return;
        }
        ListView list = getListView();
        ListAdapter adapter = getListAdapter();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.clearChoices();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == checkedTelecastId) {
                // Adapter positions count from the first record, while list positions count from
                // the first header, so each header shifts the row: record 0 under one header is
                // list row 1.
                list.setItemChecked(i + list.getHeaderViewsCount(), true);
            }
        }
    }
}
