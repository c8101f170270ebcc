/*
 * Plain holder for a VOD movie's catalogue data, filled field by field.
 */
package ru.cn.api.provider;

/** A VOD movie; duration in seconds. */
public class Movie {
    public long id;
    public String title;
    public String pictureUrl;
    public String shortDescription;
    public String description;
    public String year;
    /**
     * Boxed, so it may be null, unlike id.
     */
    public Long duration;
    public String[] tags;
    public String[] directors;
    public String[] actors;
}
