/*
 * Lists player options in a bottom sheet, each row showing an icon and a text. Rows with their own
 * image resource always show it. Rows without one show a check mark only at selectedIndex, which
 * starts at 0. A tap reports the adapter position to the listener and, once setSelection has been
 * given an index inside the list, also moves the check mark to the tapped row.
 */
package ru.cn.tv.mobile.playeroptions;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.cn.tv.R;

public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.ViewHolder> {
    private List<BottomSheetItem> items;
    private OnItemClickListener itemClickListener;
    /**
     * Turned on only through setSelection with an index inside the list. While it is false, taps
     * do not move the check mark.
     */
    private boolean isSelectable = false;
    private int selectedIndex;

    public BottomSheetAdapter(List<BottomSheetItem> items, OnItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        BottomSheetItem item = items.get(i);
        if (item.getImageResource() > 0) {
            viewHolder.imageView.setImageResource(item.getImageResource());
            viewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
            // The check icon is set on every bind because holders are reused between rows with and
            // without their own image.
            viewHolder.imageView.setImageResource(R.drawable.ic_check_black_36dp);
            viewHolder.imageView.setVisibility(View.INVISIBLE);
            if (i == selectedIndex) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
            }
        }
        viewHolder.textView.setText(item.getText());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.touch_item_player_option, viewGroup, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // The listener is called first; the check mark moves afterwards, and only while
            // selection is on.
            itemClickListener.onItemClick(holder.getAdapterPosition());
            if (isSelectable) {
                setSelection(holder.getAdapterPosition());
            }
        });
        return holder;
    }


    /**
     * Redraws the previously selected row, then, for an index from 0 to size minus one, stores and
     * redraws the new one. With 4 items, index 2 selects row 2; index -1 or 4 turns selection off
     * and leaves selectedIndex as it was; index 5 throws.
     */
    public void setSelection(int index) {
        if (index > items.size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        isSelectable = index >= 0 && index < items.size();
        notifyItemChanged(selectedIndex);
        if (isSelectable) {
            selectedIndex = index;
            notifyItemChanged(selectedIndex);
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            textView = view.findViewById(R.id.title);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
