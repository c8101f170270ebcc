package ru.cn.tv.stb.settings;

/** A setting chosen from a list: its preference key, title and options array. */
class PreferenceItem {
    final String key;
    final int titleId;
    final int optionsArrayId;

    PreferenceItem(String key, int titleId, int optionsArrayId) {
        this.key = key;
        this.titleId = titleId;
        this.optionsArrayId = optionsArrayId;
    }
}
