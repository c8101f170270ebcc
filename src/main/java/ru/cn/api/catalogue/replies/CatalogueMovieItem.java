/*
 * Gson reply model of a catalogue movie. The fields take the JSON keys, and snake_case keys are
 * mapped by SerializedName.
 */
package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

/** A VOD movie; duration is in seconds. */
public class CatalogueMovieItem {

    public static class Attributes {
        @SerializedName("picture_url")
        public String pictureUrl;

        @SerializedName("short_description")
        public String shortDescription;

        public String[] tags;
        /**
         * The year is kept as text, as it is sent.
         */
        public String year;
        /**
         * Boxed, so a missing duration stays null instead of reading as zero.
         */
        public Long duration;
        public String[] directors;
        public String[] actors;
    }

    public long id;
    public String title;
    public String description;
    public Attributes attributes;
}
