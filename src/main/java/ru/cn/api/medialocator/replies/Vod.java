package ru.cn.api.medialocator.replies;

/** A playable video of a movie: its id and address at a video host of the given type. */
public class Vod {
    public String videoId;
    public String videoUrl;
    public String type;
}
