package ru.cn.api.catalogue.replies;

import android.support.v4.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A catalogue section with its filters and sub-sections. */
public class Rubric {

    /** How the app lays the rubric out; null for the plain list. */
    public enum UiHintType {
        STORIES(1);

        private final int value;

        UiHintType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long id;
    public String title;
    public String description;

    @SerializedName("ui_hint")
    public UiHintType uiHint;

    public List<RubricOption> options;
    public List<Rubric> subitems;

    public static Rubric fromJson(String json) {
        return new Gson().fromJson(json, Rubric.class);
    }

    /** Option id to value, for each option that has a default. */
    public LongSparseArray<String> defaultFilter() {
        LongSparseArray<String> filter = new LongSparseArray<>();
        if (options != null) {
            for (RubricOption option : options) {
                if (option.defaultValue != null) {
                    filter.put(option.id, option.defaultValue);
                }
            }
        }
        return filter;
    }
}
