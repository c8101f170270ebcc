package ru.cn.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * A linear layout for D-pad use: at the end of a horizontal row the focus stays on the last item
 * instead of jumping to whatever lies to the right of the row.
 */
public class LinearLayoutManagerExt extends LinearLayoutManager {

    public LinearLayoutManagerExt(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        View item = findContainingItemView(focused);
        if (getOrientation() == HORIZONTAL && direction == View.FOCUS_RIGHT && item != null
                && getPosition(item) == getItemCount() - 1) {
            return focused;
        }
        return super.onInterceptFocusSearch(focused, direction);
    }
}
