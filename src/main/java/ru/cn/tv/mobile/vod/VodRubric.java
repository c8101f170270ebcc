package ru.cn.tv.mobile.vod;

/** A catalogue rubric that holds movies or series: one tab of the VOD screen. */
public class VodRubric {
    public final long id;
    public final String title;

    public VodRubric(long id, String title) {
        this.id = id;
        this.title = title;
    }
}
