package ru.cn.api.tv.replies;

import java.util.Calendar;

import ru.cn.utils.Utils;

/** A wall-clock time in the zone that {@code timezone} (seconds east of UTC) gives. */
public class DateTime {
    public int year;
    /** 1 to 12. */
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int timezone;

    public Calendar toCalendar() {
        return Utils.getCalendar(year, month, day, hour, minute, second, timezone);
    }

    /** Unix seconds. */
    public long toSeconds() {
        return toCalendar().getTimeInMillis() / 1000;
    }
}
