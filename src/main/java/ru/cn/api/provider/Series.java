package ru.cn.api.provider;

/** A VOD series with the numbers of its seasons. */
public class Series {
    public long id;
    public String title;
    public String pictureUrl;
    public String description;
    public String year;
    public int[] seasons;
    public String[] tags;
    public String[] directors;
    public String[] actors;
}
