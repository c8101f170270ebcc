package ru.cn.api.provider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.cn.api.tv.replies.Telecast;

/**
 * One channel's telecasts in one territory, by the local day they start on, and the telecast the
 * guide last named current.
 */
public class Schedule {
    private final Map<String, List<Telecast>> days = new HashMap<>();
    private final Set<Long> ids = new HashSet<>();
    private Telecast currentTelecast;

    private static String key(int year, int month, int day) {
        return year + "-" + month + "-" + day;
    }

    private static String key(Calendar date) {
        return key(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    private static boolean covers(Telecast telecast, long seconds) {
        long start = telecast.date.toSeconds();
        return start <= seconds && seconds < start + telecast.duration;
    }

    public synchronized boolean containsDate(Calendar date) {
        return days.containsKey(key(date));
    }

    /** Adds the telecasts not held yet, each day in start order; returns how many were added. */
    public synchronized int add(List<Telecast> telecasts) {
        int added = 0;
        for (Telecast telecast : telecasts) {
            if (telecast.date == null || !ids.add(telecast.id)) {
                continue;
            }
            String day = key(telecast.date.year, telecast.date.month, telecast.date.day);
            List<Telecast> list = days.get(day);
            if (list == null) {
                list = new ArrayList<>();
                days.put(day, list);
            }
            list.add(telecast);
            added++;
        }
        for (List<Telecast> list : days.values()) {
            Collections.sort(list, (a, b) -> Long.compare(a.date.toSeconds(), b.date.toSeconds()));
        }
        return added;
    }

    /** The telecast on air now, or null. */
    public Telecast getCurrentTelecast() {
        return getCurrentTelecast(true);
    }

    /** The telecast on air now; without currentOnly, else the one last named current. */
    public synchronized Telecast getCurrentTelecast(boolean currentOnly) {
        Telecast now = find(System.currentTimeMillis() / 1000);
        return now != null || currentOnly ? now : currentTelecast;
    }

    public synchronized void setCurrentTelecast(Telecast telecast) {
        currentTelecast = telecast;
    }

    /** The day's telecasts in start order, or null when the day is not loaded. */
    public synchronized List<Telecast> getTelecasts(Calendar day) {
        List<Telecast> list = days.get(key(day));
        return list == null ? null : new ArrayList<>(list);
    }

    /** The telecast on air at the moment (Unix seconds), or null. */
    public synchronized Telecast find(long seconds) {
        if (currentTelecast != null && covers(currentTelecast, seconds)) {
            return currentTelecast;
        }
        for (List<Telecast> list : days.values()) {
            for (Telecast telecast : list) {
                if (covers(telecast, seconds)) {
                    return telecast;
                }
            }
        }
        return null;
    }
}
