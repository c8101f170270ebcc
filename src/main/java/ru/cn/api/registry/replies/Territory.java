package ru.cn.api.registry.replies;

/** A region with its own channel set and time zone. */
public class Territory {
    public long territoryId;
    public String title;
    /** Offset from UTC in seconds, or null when unknown. */
    public Long timezone;
}
