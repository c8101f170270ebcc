package ru.cn.api.provider;

/** An episode of a series; duration in seconds. */
public class SeriesEpisode {
    public long episodeId;
    public String title;
    public String pictureUrl;
    public long duration;
    public int episodeNumber;
}
