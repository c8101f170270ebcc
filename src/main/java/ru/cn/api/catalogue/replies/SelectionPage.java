package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of a selection: its items, how many came before them, and how many there are. */
public class SelectionPage<T> {
    public List<T> items;

    @SerializedName("items_skipped")
    public int itemsSkipped;

    @SerializedName("total_count")
    public int totalCount;
}
