/*
 * Binds each collection item from a CursorWrapper whose inner cursor is a TelecastItemCursor, as
 * CollectionInfo hands it over. Every item uses the layout passed in, and kids mode only hides the
 * titles while the image and the paid mark still show.
 */
package ru.cn.tv.stb.collections;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.tv.R;
import ru.cn.view.CursorRecyclerViewAdapter;

/**
 * The telecasts of a collection row: image, title and a mark on a paid one. In kids mode only
 * the images are shown.
 */
class CollectionTelecastAdapter extends CursorRecyclerViewAdapter<CollectionTelecastAdapter.Holder> {

    private final int itemLayout;
    private final boolean kidsMode;

    /**
     * itemLayout is inflated for every item, so it must hold the image, title and paid views that
     * Holder looks up.
     */
    CollectionTelecastAdapter(int itemLayout, boolean kidsMode) {
        this.itemLayout = itemLayout;
        this.kidsMode = kidsMode;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    protected void onBindViewHolder(Holder holder, Cursor cursor) {
        // Unwrapping is needed because the typed getters live on the inner cursor; a cursor that
        // is not a CursorWrapper around a TelecastItemCursor throws here.
        TelecastItemCursor item = (TelecastItemCursor) ((CursorWrapper) cursor).getWrappedCursor();
        holder.title.setText(item.getTitle());
        holder.title.setVisibility(kidsMode ? View.GONE : View.VISIBLE);
        // Visibility is set both ways because holders are reused across items.
        holder.paid.setVisibility(item.isPaid() ? View.VISIBLE : View.GONE);

        String image = item.getImage();
        if (image != null && !image.isEmpty()) {
            Picasso.with(holder.itemView.getContext()).load(image).placeholder(R.drawable.telecast_stub)
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.telecast_stub);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final View paid;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            paid = view.findViewById(R.id.paid);
        }
    }
}
