package ru.cn.view;

import android.support.v4.app.ListFragment;
import android.widget.ListView;

import ru.cn.utils.Utils;

/**
 * A list moved through with the D-pad: each step selects the next or previous row and keeps it in
 * the middle of the list.
 */
public abstract class CustomListFragment extends ListFragment {

    /** The height of one row, in dp. */
    protected abstract int getItemHeight();

    /** Returns false, leaving the selection, when the last row is already selected. */
    public boolean selectNext() {
        ListView list = getListView();
        int position = list.getSelectedItemPosition() + 1;
        if (position >= list.getCount()) {
            return false;
        }
        selectPosition(position);
        return true;
    }

    /** Returns false, leaving the selection, when the first row (or none) is selected. */
    public boolean selectPrev() {
        int position = getListView().getSelectedItemPosition() - 1;
        if (position < 0) {
            return false;
        }
        selectPosition(position);
        return true;
    }

    public void selectPosition(int position) {
        ListView list = getListView();
        int top = (list.getHeight() - Utils.dpToPx(getContext(), getItemHeight())) / 2;
        list.setSelectionFromTop(position, Math.max(top, 0));
    }
}
