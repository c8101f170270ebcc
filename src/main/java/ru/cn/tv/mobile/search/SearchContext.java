package ru.cn.tv.mobile.search;

/** Where a search is run from. */
public enum SearchContext {
    CHANNELS,
    TELECAST,
    MOVIES,
    SERIES
}
