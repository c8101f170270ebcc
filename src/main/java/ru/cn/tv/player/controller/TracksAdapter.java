/*
 * Feeds track names into a list through ArrayAdapter and marks the row at selectedPosition as
 * activated with a visible check image.
 */
package ru.cn.tv.player.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.cn.tv.R;

/** Track names in a list; the selected row shows a check mark. Rows have ids image and title. */
public class TracksAdapter extends ArrayAdapter<String> {
    /**
     * -1 matches no row, so at first nothing is marked.
     */
    private int selectedPosition = -1;

    public TracksAdapter(Context context, int layoutRes, List<String> names) {
        super(context, layoutRes, R.id.title, names);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redraws the rows so the old mark goes away and the new one appears.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        boolean selected = position == selectedPosition;
        // Both states are set on every call because recycled rows may still carry an old mark.
        view.setActivated(selected);
        view.findViewById(R.id.image).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
