package ru.cn.api.experiments;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cn.api.ServiceLocator;
import ru.cn.api.appconfig.replies.AppConfig;
import ru.cn.api.appconfig.retrofit.AppConfigAPI;
import ru.cn.utils.Utils;
import timber.log.Timber;

/**
 * The A/B experiments this device takes part in, each with its list of extra values.
 */
public final class Experiments {
    private static final Map<String, List<String>> experiments = new HashMap<>();

    private Experiments() {
    }

    /**
     * Loads this device's experiments from the app configuration service, replacing those held.
     * Blocks: call it off the main thread. On failure the experiments held are kept.
     */
    public static void initialize(Context context) {
        Map<String, List<String>> loaded = new HashMap<>();
        try {
            AppConfigAPI api = ServiceLocator.appConfigAPI();
            if (api == null) {
                return;
            }
            AppConfig config = api.config(Utils.getUUID(context)).blockingGet();
            if (config.experiments != null) {
                for (AppConfig.Experiment experiment : config.experiments) {
                    loaded.put(experiment.name, experiment.extras != null
                            ? new ArrayList<>(experiment.extras) : new ArrayList<String>());
                }
            }
        } catch (Exception e) {
            Timber.w(e);
            return;
        }

        synchronized (Experiments.class) {
            experiments.clear();
            experiments.putAll(loaded);
        }
    }

    public static synchronized boolean eligibleForExperiment(String name) {
        return experiments.containsKey(name);
    }

    public static synchronized List<String> extras(String name) {
        List<String> extras = experiments.get(name);
        return extras != null ? extras : Collections.<String>emptyList();
    }
}
