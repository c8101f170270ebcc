package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

/** An episode of a series; duration is in seconds, episode its number in the season. */
public class CatalogueEpisodesItem {

    public static class Attributes {
        @SerializedName("picture_url")
        public String pictureUrl;

        public long duration;
        public int season;
        public int episode;
    }

    public long id;
    public String title;
    public Attributes attributes;
}
