package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** An entry of a rubric: a telecast fragment, a channel, a movie or a series. */
public class CatalogueItem {

    public enum MediaGuideType {
        FRAGMENT,
        CHANNEL,
        MOVIE,
        SERIES,
        TV_SHOW
    }

    public static class SelectionAttributes {
        @SerializedName("views_count")
        public int viewsCount;
    }

    public long id;
    public String title;

    @SerializedName("guide_type")
    public MediaGuideType guideType;

    @SerializedName("selection_attributes")
    public SelectionAttributes selectionAttributes;

    @SerializedName("related_rubrics")
    public List<Rubric> relatedRubrics;
}
