package ru.cn.api.provider;

/** A playable video of a movie at a video host of the given type. */
public class MovieLocationInfo {
    public String videoId;
    public String videoUrl;
    public String type;
}
