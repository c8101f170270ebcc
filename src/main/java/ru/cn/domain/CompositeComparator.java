package ru.cn.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Compares by each rule in the order added; the first rule that tells two apart decides. */
public class CompositeComparator<T> implements Comparator<T> {
    private final List<Comparator<T>> rules = new ArrayList<>();

    public void add(Comparator<T> rule) {
        rules.add(rule);
    }

    @Override
    public int compare(T a, T b) {
        for (Comparator<T> rule : rules) {
            int result = rule.compare(a, b);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
