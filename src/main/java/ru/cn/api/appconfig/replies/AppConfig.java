package ru.cn.api.appconfig.replies;

import java.util.List;

/** The app's remote configuration: the experiments this device takes part in. */
public class AppConfig {

    public static class Experiment {
        public String name;
        public List<String> extras;
    }

    public List<Experiment> experiments;
}
