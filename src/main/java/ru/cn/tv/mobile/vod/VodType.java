package ru.cn.tv.mobile.vod;

/** The kind of VOD content a screen shows. */
public enum VodType {
    MOVIES,
    SERIES
}
