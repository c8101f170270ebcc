/*
 * Fills list rows from a cursor of telecasts. newView inflates the layout given to the constructor
 * and caches its child views in a ViewHolder stored as the view's tag. bindView reads the current
 * row through TelecastItemCursor and sets the title, a channel-and-start-time line, an on-air
 * progress bar, a Picasso-loaded image, a paid-access indicator and a view count. The cursor is
 * cast in bindView, so any cursor swapped in must be a TelecastItemCursor.
 */
package ru.cn.tv.mobile.telecasts;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.sql.Date;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.tv.R;
import ru.cn.utils.Utils;

public class TelecastsAdapter extends SimpleCursorAdapter {
    /**
     * The empty column and view-id arrays make SimpleCursorAdapter map nothing itself, so bindView
     * does all of the binding.
     */
    private static String[] from = new String[0];
    private static int[] to = new int[0];
    private int layout;

    private static class ViewHolder {
        public ImageView accessIndicator;
        public ImageView image;
        public TextView title;
        public TextView description;
        public TextView viewsCount;
        public ProgressBar airProgress;
    }

    /**
     * Layout 0 goes to the base class because newView inflates the stored layout instead; the
     * cursor starts null until one is swapped in.
     */
    public TelecastsAdapter(Context context, int layout) {
        super(context, 0, null, from, to, 0);
        this.layout = layout;
    }

    /**
     * time is a start moment in epoch seconds, so the result is the number of whole seconds since
     * the start. A start in the future is clamped to 0: now 1000 and time 1100 give -100, which
     * returns 0.
     */
    private int calculateElapsed(long time) {
        long elapsedTime = System.currentTimeMillis() / 1000 - time;
        if(elapsedTime < 0) {
            return 0;
        }

        return (int) elapsedTime;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the ViewHolder set in newView, so the view must come from newView.
        ViewHolder holder = (ViewHolder) view.getTag();

        TelecastItemCursor item = (TelecastItemCursor) cursor;

        String title = item.getTitle();
        String channelTitle = item.getChannelTitle();
        String description;
        int viewsCount = item.getViewsCount();
        long time = item.getTime();
        long duration = item.getDuration();

        holder.title.setText(title);

        // time is in seconds and Date expects milliseconds, hence the factor of 1000.
        description = channelTitle + ", " +
                Utils.format(Utils.getCalendar(new Date(time * 1000)), "dd MMMM, HH:mm");

        holder.description.setText(description);

        int elapsed = calculateElapsed(time);

        // The bar shows only while the telecast is on air. A start 600 s ago with duration 3600
        // gives progress 600 of 3600. A future start clamps to 0, so with a positive duration it
        // shows an empty bar.
        if (elapsed < duration) {
            holder.airProgress.setVisibility(View.VISIBLE);
            holder.airProgress.setMax((int) duration);
            holder.airProgress.setProgress(elapsed);
        } else {
            holder.airProgress.setVisibility(View.GONE);
        }

        String image = item.getImage();

        // The same drawable serves as placeholder and error image. fit() makes Picasso wait for
        // the target's measured size before scaling.
        RequestCreator creator = Picasso.with(context).load(image);
        creator.fit();
        creator.centerCrop();
        creator.placeholder(R.drawable.ic_default_popular);
        creator.error(R.drawable.ic_default_popular);

        creator.into(holder.image);

        holder.accessIndicator.setVisibility(item.isPaid() ? View.VISIBLE : View.GONE);

        // A count of zero or less hides the label rather than showing "0".
        if (viewsCount > 0) {
            String countString = context.getString(R.string.collection_view_count, viewsCount);
            holder.viewsCount.setVisibility(View.VISIBLE);
            holder.viewsCount.setText(countString);
        } else {
            holder.viewsCount.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(layout, null, false);

        ViewHolder holder = new ViewHolder();

        holder.image = view.findViewById(R.id.image);
        holder.title = view.findViewById(R.id.title);
        holder.description = view.findViewById(R.id.description);
        holder.viewsCount = view.findViewById(R.id.viewers);
        holder.airProgress = view.findViewById(R.id.air_progress);
        holder.accessIndicator = view.findViewById(R.id.access_indicator);

        view.setTag(holder);

        return view;
    }
}
