/*
 * Binds a series' episodes from a cursor to a RecyclerView, one inflated item per cursor row. The
 * cursor belongs to this adapter: changeCursor closes the one it replaces. The same item layout is
 * arranged vertically on tablets and horizontally on phones. Clicks report the holder's current
 * adapter position, so the owner can read that row through getItem.
 */
package ru.cn.tv.mobile.vod;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.tv.R;

/** A series' episodes from a cursor: rows on phones, tiles on tablets. */
class SeriesEpisodesAdapter extends RecyclerView.Adapter<SeriesEpisodesAdapter.Holder> {

    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final boolean isTablet;
    private Cursor cursor;
    private OnItemClickListener listener;

    SeriesEpisodesAdapter(boolean isTablet) {
        this.isTablet = isTablet;
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** The cursor moved to the position. */
    Object getItem(int position) {
        // Returns the shared cursor itself, and the next bind or getItem moves it again, so
        // callers must read it at once.
        cursor.moveToPosition(position);
        return cursor;
    }

    void changeCursor(Cursor cursor) {
        // Passing the same cursor again skips the close, so a reload that delivers the same object
        // stays readable.
        if (this.cursor != null && this.cursor != cursor) {
            this.cursor.close();
        }
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No cursor means an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.touch_episode_item, parent, false);
        // Only the orientation differs between tablet tiles and phone rows.
        view.setOrientation(isTablet ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        Holder holder = new Holder(view);
        view.setOnClickListener(v -> {
            // The position is read at click time rather than bind time, so a row that has moved
            // reports where it is now. NO_POSITION, seen while an update is pending, is dropped.
            int position = holder.getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        cursor.moveToPosition(position);
        // Shown as number, dot, title; for example, episode 4 titled Finale shows as "4. Finale".
        holder.title.setText(cursor.getInt(cursor.getColumnIndex("episode_number")) + ". "
                + cursor.getString(cursor.getColumnIndex("title")));
        // The default picture is used both while loading and when loading fails.
        Picasso.with(holder.itemView.getContext()).load(cursor.getString(cursor.getColumnIndex("picture")))
                .placeholder(R.drawable.ic_default_popular).error(R.drawable.ic_default_popular)
                .into(holder.image);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
        }
    }
}
