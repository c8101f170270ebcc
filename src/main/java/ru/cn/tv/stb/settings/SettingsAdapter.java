/*
 * Turns each settings cursor row into a view chosen by its item_type column: 0 is a group header,
 * 1 an enabled item and 2 a disabled item, each with the layout passed to the constructor. Only
 * type 1 rows are clickable.
 */
package ru.cn.tv.stb.settings;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ru.dorvolio.bytefog.service.R;

public class SettingsAdapter extends CursorAdapter {

    private static final class ViewHolder {
        public TextView title;
    }

    private final int itemEnabledLayout;
    private final int itemDisableLayout;
    private final int groupLayout;

    public SettingsAdapter(Context context, Cursor cursor, int itemEnabledLayout, int itemDisableLayout, int groupLayout) {
        // Flags 0 registers no content observer, so new data arrives only by swapping cursors.
        super(context, cursor, 0);

        this.itemEnabledLayout = itemEnabledLayout;
        this.itemDisableLayout = itemDisableLayout;
        this.groupLayout = groupLayout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
        View view = null;

        switch (itemType) {
            case 0:
                view = inflater.inflate(groupLayout, parent, false);
                break;
            case 1:
                view = inflater.inflate(itemEnabledLayout, parent, false);
                break;
            case 2:
                view = inflater.inflate(itemDisableLayout, parent, false);
                break;
        }

        if (view != null) {
            // The holder caches the title view so bindView skips the lookup each time a recycled
            // view is rebound.
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = view.findViewById(R.id.title);

            view.setTag(viewHolder);
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder) view.getTag();

        // A layout without a title view is left unlabeled instead of failing.
        if (h.title != null) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            h.title.setText(title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);

        // Returning item_type lets ListView recycle views only among rows of the same layout;
        // getViewTypeCount must stay 3 to cover values 0 to 2.
        return cursor.getInt(cursor.getColumnIndex("item_type"));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes ListView ask isEnabled for each row, so headers and disabled rows take no
        // clicks.
        return false;
    }

}
