package ru.cn.utils;

import java.util.Calendar;

public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isToday(Calendar date) {
        return isWithinDaysFuture(date, 0);
    }

    /**
     * Whether the date falls on the day that is {@code days} days from today (1 tomorrow, -1
     * yesterday), in the date's own time zone.
     */
    public static boolean isWithinDaysFuture(Calendar date, int days) {
        Calendar day = Calendar.getInstance(date.getTimeZone());
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }
}
