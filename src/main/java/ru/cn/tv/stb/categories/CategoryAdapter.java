/*
 * Lists category rows from a cursor whose integer item_type column decides both the layout and
 * whether the row can be clicked. Type 0 rows use the group layout and are disabled. Type 1 rows
 * use the item layout, and type 2 rows use the folded-item layout. newView inflates the layout for
 * the row's type and caches its image and title views in a ViewHolder tag. bindView then fills
 * those cached views from the title and image_resource columns.
 */
package ru.cn.tv.stb.categories;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dorvolio.bytefog.service.R;

public class CategoryAdapter extends CursorAdapter {
    private int itemLayout;
    private int groupLayout;
    private int foldedItemLayout;

    public CategoryAdapter(Context context, Cursor cursor, int itemLayout, int groupLayout, int foldedItemLayout) {
        super(context, cursor, 0);

        this.itemLayout = itemLayout;
        this.groupLayout = groupLayout;
        this.foldedItemLayout = foldedItemLayout;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // getItem moves the cursor to that position. Rows with item_type 0 (group headers) are
        // disabled, and any other type is enabled.
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getInt(cursor.getColumnIndex("item_type")) != 0;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String title = cursor.getString(cursor.getColumnIndex("title"));
        int imageRes = cursor.getInt(cursor.getColumnIndex("image_resource"));

        // Some layouts may have no image view, so the view is used only if found. An
        // image_resource of 0 or less hides it.
        if (holder.image != null) {
            if (imageRes > 0) {
                holder.image.setImageResource(imageRes);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        // A null title leaves the view's current text unchanged.
        if (title != null) {
            holder.title.setText(title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // The view type is the raw item_type, so values must stay within 0..2 to match
        // getViewTypeCount.
        return cursor.getInt(cursor.getColumnIndex("item_type"));
    }

    @Override
    public int getViewTypeCount() {
        // Three types let the list recycle views only into rows of the same layout.
        return 3;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int type = cursor.getInt(cursor.getColumnIndex("item_type"));

        int layout = 0;
        switch (type) {
        case 1:
            layout = itemLayout;
            break;
        case 0:
            layout = groupLayout;
            break;
        case 2:
            layout = foldedItemLayout;
            break;
        }

        View view = inflater.inflate(layout, null, false);

        ViewHolder holder = new ViewHolder();
        holder.image = view.findViewById(R.id.image);
        holder.title = view.findViewById(R.id.title);

        view.setTag(holder);
        return view;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView title;
    }
}
