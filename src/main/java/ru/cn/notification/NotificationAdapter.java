/*
 * Holds its own list of notifications and binds each to an inflated row with title and message
 * texts, wiring a tap that runs the notification's command.
 */
package ru.cn.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cn.notifications.entity.INotification;
import ru.cn.tv.R;

/** The rows of in-app notifications; a tap runs the notification's command. */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Holder> {
    /**
     * replace copies the caller's items into this list, so later changes to the caller's list do
     * not reach the rows.
     */
    private final List<INotification> items = new ArrayList<>();

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            message = view.findViewById(R.id.message);
        }
    }

    public void replace(List<INotification> items) {
        this.items.clear();
        this.items.addAll(items);
        // Every row is redrawn; no diff of old and new items is made.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        INotification item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.message.setText(item.getMessage());
        // The listener is set again on each bind, so a recycled row runs the command of the item
        // it now shows; a null command does nothing.
        holder.itemView.setOnClickListener(view -> {
            if (item.getCommand() != null)
                item.getCommand().execute(view.getContext());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
