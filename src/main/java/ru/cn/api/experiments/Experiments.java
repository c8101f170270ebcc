package ru.cn.api.experiments;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The A/B experiments this device takes part in, each with its list of extra values.
 */
public final class Experiments {
    private static final Map<String, List<String>> experiments = new HashMap<>();

    private Experiments() {
    }

    public static synchronized boolean eligibleForExperiment(String name) {
        return experiments.containsKey(name);
    }

    public static synchronized List<String> extras(String name) {
        List<String> extras = experiments.get(name);
        return extras != null ? extras : Collections.<String>emptyList();
    }
}
