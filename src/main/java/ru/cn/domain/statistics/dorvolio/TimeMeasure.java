package ru.cn.domain.statistics.dorvolio;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures how long something took from measureStart to measureEnd, over the tries in between
 * (each measureContinue names another try, e.g. another source).
 */
public class TimeMeasure {
    private final List<String> tries = new ArrayList<>();
    private long start = -1;
    private long end = -1;

    public void measureStart(String name) {
        tries.clear();
        tries.add(name);
        start = SystemClock.elapsedRealtime();
        end = -1;
    }

    public void measureContinue(String name) {
        tries.add(name);
    }

    public void measureEnd() {
        end = SystemClock.elapsedRealtime();
    }

    /** Milliseconds from start to end, or -1 when not both were measured. */
    public long getTotalTime() {
        return start < 0 || end < 0 ? -1 : end - start;
    }

    /** The tries, e.g. "tries=2;last=http://a", or null when nothing was started. */
    public String getMessage(TypeOfMeasure type) {
        if (tries.isEmpty()) {
            return null;
        }
        return "tries=" + tries.size() + ";last=" + tries.get(tries.size() - 1);
    }
}
