package ru.cn.api.tv.replies;

import com.google.gson.Gson;

import java.util.List;

/** One programme in a channel's schedule; {@code duration} is in seconds. */
public class Telecast {

    public static class Channel {
        public long channelId;
    }

    public long id;
    public String title;
    public String description;
    public DateTime date;
    public long duration;
    public Channel channel;
    public List<TelecastImage> images;
    /** Ad targeting tags of the programme. */
    public List<Long> adTags;
    public boolean highlight;
    /** The telecast's web page, for sharing. */
    public String URL;
    public Integer viewsCount = 0;

    public static Telecast fromJson(String json) {
        return new Gson().fromJson(json, Telecast.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public boolean isHighlight() {
        return highlight;
    }

    /** The first image of the profile, or null. */
    public TelecastImage getImage(TelecastImage.Profile profile) {
        if (images != null) {
            for (TelecastImage image : images) {
                if (image.profile == profile) {
                    return image;
                }
            }
        }
        return null;
    }
}
