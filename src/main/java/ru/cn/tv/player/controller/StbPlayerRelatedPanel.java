package ru.cn.tv.player.controller;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of the records of the rubric related to what plays, one button each. Choosing one hands
 * the listener its id and the items' cursor moved to its row.
 */
public class StbPlayerRelatedPanel extends HorizontalScrollView {

    public interface Listener {
        void onItemSelected(long id, Cursor cursor);
    }

    private final LinearLayout row;
    private Listener listener;

    public StbPlayerRelatedPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The rubric's records (rows with _id and title); null empties the row. */
    void setItems(Cursor items) {
        row.removeAllViews();
        if (items == null || !items.moveToFirst())
            return;
        do {
            int position = items.getPosition();
            Button item = new Button(getContext());
            item.setText(items.getString(items.getColumnIndex("title")));
            item.setOnClickListener(v -> {
                items.moveToPosition(position);
                if (listener != null)
                    listener.onItemSelected(items.getLong(items.getColumnIndex("_id")), items);
            });
            row.addView(item);
        } while (items.moveToNext());
    }

    boolean hasItems() {
        return row.getChildCount() > 0;
    }
}
