/*
 * Binds schedule rows from a ScheduleItemCursor for the set-top-box UI, styling each by whether
 * the telecast has records, whether it is on air now, and whether a reminder can be shown. Kids
 * mode, read once from KidsObject in the constructor, swaps color changes for drawable backgrounds
 * and splits the start time into styled hour and minute spans. newView inflates a themed layout
 * and stores a ViewHolder in its tag; bindView reads it back and resets each style it may change,
 * since views are reused across rows.
 */
package ru.cn.tv.stb.schedule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import ru.cn.api.provider.NotificationIdsStorage;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.domain.KidsObject;
import ru.cn.tv.R;
import ru.cn.utils.Utils;

// Реализация для stb
public class ScheduleAdapter extends SimpleCursorAdapter {

    /**
     * Empty mappings: SimpleCursorAdapter binds no columns itself, all binding happens in
     * bindView.
     */
    private static String[] from = {};
    private static int[] to = {};

    private int layout;

    private ColorStateList textColor;
    private ColorStateList textColorOnAir;
    private ColorStateList textColorWithRecord;

    private boolean isKidsMode = false;
    private boolean launcherIsInstall = false;

    public ScheduleAdapter(Context context, Cursor c, boolean isLauncherInstall) {
        super(context, 0, c, from, to, 0);

        // Colors come from the current theme; the array order fixes indices 0, 1 and 2 read below,
        // and recycle releases the TypedArray.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.scheduleTextColor, R.attr.scheduleTextColorOnAir, R.attr.scheduleTextColorWithRecord});
        textColor = a.getColorStateList(0);
        textColorOnAir = a.getColorStateList(1);
        textColorWithRecord = a.getColorStateList(2);
        a.recycle();
        // The item layout is resolved from a theme attribute, so newView inflates whatever the
        // theme points to.
        layout = Utils.resolveResourse(context, R.attr.scheduleFragmentItem);

        isKidsMode = KidsObject.isKidsMode(context);

        launcherIsInstall = isLauncherInstall;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        ScheduleItemCursor schedule = (ScheduleItemCursor) cursor;
        // getTime is in seconds; it is multiplied by 1000 below to compare with the millisecond
        // clock.
        long beginTimestamp = schedule.getTime();
        long currentTimestamp = System.currentTimeMillis();

        // Указываем для видимых record телепередач раскраску
        if (!schedule.hasRecords()) {
            // Kids mode makes time visible again in both branches because a recycled on-air row
            // may have hidden it.
            if (isKidsMode) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setBackgroundResource(R.drawable.stb_child_item_schedule_no_record_bg_selector);
                holder.time.setTextColor(context.getResources().getColor(R.color.default_text_color));
            } else {
                holder.time.setTextColor(textColor);
                holder.title.setTextColor(textColor);
                // Clearing the underline bit undoes the underline a recycled row with records may
                // carry.
                holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            if (isKidsMode) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setBackgroundResource(R.drawable.stb_child_item_bg_selector);
                holder.time.setTextColor(context.getResources().getColorStateList(R.color.child_schedule_text_color_selector));
            } else {
                holder.time.setTextColor(textColorWithRecord);
                holder.title.setTextColor(textColorWithRecord);
                holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        // Указываем для текущих телепередач раскраску
        if (schedule.isOnTime(currentTimestamp)) {
            holder.onAirIndicator.setVisibility(View.VISIBLE);
            if (isKidsMode) {
                holder.onAirIndicator.setBackgroundResource(R.drawable.stb_child_item_schedule_air_bg_selector);
                holder.time.setVisibility(View.GONE);
            } else {
                holder.time.setTextColor(textColorOnAir);
                holder.title.setTextColor(textColorOnAir);
                holder.time.setTypeface(Typeface.DEFAULT_BOLD);
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else {
            // Resetting to the default typeface undoes the bold left by a recycled on-air row.
            if (!isKidsMode) {
                holder.time.setTypeface(Typeface.DEFAULT);
                holder.title.setTypeface(Typeface.DEFAULT);
            }
            holder.onAirIndicator.setVisibility(View.GONE);
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(beginTimestamp * 1000L);
        String title = Utils.format(c, "HH:mm");
        SpannableString spannableString = new SpannableString(title);
        // Hours cover characters 0-2 of "HH:mm" and minutes 2-5, so the minute style also covers
        // the colon: for 09:30, "09" and ":30".
        if (isKidsMode) {
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.child_time_hour_text_schedule_style), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.child_time_min_text_schedule_style), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.time.setText(spannableString);

        holder.title.setText(schedule.getTitle());

        // Reminders apply only to telecasts starting in the future, outside kids mode, and when
        // the caller said the launcher is installed.
        boolean isNotificationActive = beginTimestamp * 1000L > currentTimestamp && !isKidsMode && launcherIsInstall;

        // The null check lets layouts without a notification indicator skip this part.
        if (holder.notificationIndicator != null) {
            // Whatever the activated state, the final image is ic_notification_added when the
            // telecast id is stored in NotificationIdsStorage and ic_notification_enabled
            // otherwise, since the later check overrides the earlier ones.
            if (isNotificationActive) {
                if (holder.rootView.isActivated()) {
                    if (NotificationIdsStorage.isNotificationIdExist(context, schedule.getTelecastId())) {
                        holder.notificationIndicator.setImageResource(R.drawable.ic_notification_added);
                    } else {
                        holder.notificationIndicator.setImageResource(R.drawable.ic_notification_enabled);
                    }
                } else
                    holder.notificationIndicator.setImageResource(R.drawable.ic_notification_enabled);

                if (NotificationIdsStorage.isNotificationIdExist(context, schedule.getTelecastId())) {
                    holder.notificationIndicator.setImageResource(R.drawable.ic_notification_added);
                }

                holder.notificationIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.notificationIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layout, null, false);
        ViewHolder holder = new ViewHolder();

        holder.rootView = view.findViewById(R.id.rootView);
        holder.time = view.findViewById(R.id.time);
        holder.title = view.findViewById(R.id.title);
        holder.onAirIndicator = view.findViewById(R.id.on_air_indicator);
        holder.notificationIndicator = view.findViewById(R.id.notification_indicator);

        // The holder is kept in the tag so bindView avoids repeated findViewById calls.
        view.setTag(holder);

        return view;
    }

    private static class ViewHolder {
        public View rootView;
        public TextView time;
        public TextView title;
        public View onAirIndicator;
        public ImageView notificationIndicator;
    }
}
