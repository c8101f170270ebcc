package ru.cn.view;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A RecyclerView adapter over the rows of a cursor; a click reports the row's position. */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Cursor cursor;
    private OnItemClickListener onItemClickListener;

    protected abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, getItem(position));
        holder.itemView.setOnClickListener(view -> {
            int clicked = holder.getAdapterPosition();
            if (onItemClickListener != null && clicked != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(view, clicked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /** The adapter's own cursor, moved to the position. */
    public Cursor getItem(int position) {
        cursor.moveToPosition(position);
        return cursor;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Shows the new rows and returns the old cursor, which is left open. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    /** Shows the new rows and closes the old cursor. */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null && old != newCursor) {
            old.close();
        }
    }
}
