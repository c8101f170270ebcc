/*
 * Shows each date row of a cursor as a calendar cell with a day-name line and a date line. The
 * constructor picks colours and kids mode once, depending on whether the device is a TV. newView
 * inflates the given layout and stores its two text views in a ViewHolder tag. bindView reads that
 * holder and fills it from the cursor's year, month, day and timezone columns. On TV in kids mode,
 * nearby days get relative names instead of weekday names.
 */
package ru.cn.tv.stb.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import ru.cn.api.provider.TvContentProviderContract.ChannelDateColumn;
import ru.cn.domain.KidsObject;
import ru.cn.tv.R;
import ru.cn.utils.DateUtils;
import ru.cn.utils.Utils;

public class CalendarAdapter extends SimpleCursorAdapter {
    /**
     * The column mappings are empty, so SimpleCursorAdapter binds nothing itself and all filling
     * happens in bindView.
     */
    private static int[] to = new int[0];
    private static String[] from = new String[0];

    /**
     * Only set on TV, so it stays false elsewhere and the date line is always made visible there.
     */
    private boolean isKidsMode = false;
    private int layout;

    class ViewHolder {
        TextView day_of_week;
        TextView date;
    }

    /**
     * Used only off TV, where weekend rows are coloured.
     */
    private final int textColor;
    private final int textColorWeekend;

    public CalendarAdapter(Context context, Cursor c, int layout) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter react to content changes on the cursor.
        super(context, layout, c, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.layout = layout;

        Resources resources = context.getResources();
        if (Utils.isTV()) {
            isKidsMode = KidsObject.isKidsMode(context);
            textColor = resources.getColor(R.color.calendar_text_color_stb);
            textColorWeekend = resources.getColor(R.color.calendar_text_color_weekend_stb);
        } else {
            textColor = resources.getColor(R.color.calendar_text_color);
            textColorWeekend = resources.getColor(R.color.calendar_text_color_weekend);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Rebuilds a Calendar for the row from four integer columns, looking each column index up
        // by name on every bind.
        int year = cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.year.toString()));
        int month = cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.month.toString()));
        int day = cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.day.toString()));
        int timezone = cursor.getInt(cursor.getColumnIndex(ChannelDateColumn.timezone.toString()));
        Calendar date = Utils.getCalendar(year, month, day, timezone);

        String title_short;
        String title_long;
        if (Utils.isTV()) {
            title_short = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            // The first matching check wins, in the order today, +1, +2, -1, -2 days, so the order
            // decides which label a date gets. A date outside these keeps the long weekday name.
            if (isKidsMode) {
                if (DateUtils.isToday(date)) {
                    title_short = context.getString(R.string.today);
                } else if (DateUtils.isWithinDaysFuture(date, 1)) {
                    title_short = context.getString(R.string.tomorrow);
                } else if (DateUtils.isWithinDaysFuture(date, 2)) {
                    title_short = context.getString(R.string.after_tomorrow);
                } else if (DateUtils.isWithinDaysFuture(date, -1)) {
                    title_short = context.getString(R.string.yesterday);
                } else if (DateUtils.isWithinDaysFuture(date, -2)) {
                    title_short = context.getString(R.string.before_yesterday);
                }
            }
            // TV shows the full month name (pattern "dd MMMM"), other devices the numeric month
            // ("dd MM").
            title_long = Utils.format(date, "dd MMMM");
        } else {
            title_short = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            title_long = Utils.format(date, "dd MM");
        }

        // Upper-cases only the first character, so "monday" becomes "Monday" and the rest is left
        // as returned.
        title_short = title_short.substring(0, 1).toUpperCase() + title_short.substring(1);
        title_long = title_long.substring(0, 1).toUpperCase() + title_long.substring(1);

        holder.day_of_week.setText(title_short);
        holder.date.setText(title_long);

        // On TV the text colours from the layout are never overridden here.
        if (!Utils.isTV()) {
            // Saturday and Sunday get the weekend colour. Every other day is reset explicitly
            // because recycled views may carry the weekend colour from an earlier row.
            if ((date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ||
                    (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
                holder.day_of_week.setTextColor(textColorWeekend);
                holder.date.setTextColor(textColorWeekend);
            } else {
                holder.day_of_week.setTextColor(textColor);
                holder.date.setTextColor(textColor);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor,
            ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null, false);

        ViewHolder holder = new ViewHolder();
        holder.day_of_week = view.findViewById(R.id.calendar_item_day_of_week);
        holder.date = view.findViewById(R.id.calendar_item_date);
        // In kids mode the date view keeps whatever visibility the layout gives it.
        if (!isKidsMode) {
            holder.date.setVisibility(View.VISIBLE);
        }

        view.setTag(holder);

        return view;
    }
}
