package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A filter a rubric offers, with its values and the one applied by default (may be null). */
public class RubricOption {

    public enum RubricOptionType {
        CHOICE
    }

    public static class Value {
        public String value;
        public String title;
    }

    public long id;
    public String title;
    public RubricOptionType type;
    public List<Value> values;

    @SerializedName("default")
    public String defaultValue;
}
