/*
 * Gson reply model of a catalogue series. Arrays that are missing from the reply stay null.
 */
package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

/** A VOD series with the numbers of its seasons. */
public class CatalogueSeriesItem {

    public static class Attributes {
        @SerializedName("picture_url")
        public String pictureUrl;

        public String year;
        /**
         * Season numbers as sent, for example [1, 2, 3], not a season count.
         */
        public int[] seasons;
        public String[] tags;
        public String[] directors;
        public String[] actors;
    }

    public long id;
    public String title;
    public String description;
    public Attributes attributes;
}
