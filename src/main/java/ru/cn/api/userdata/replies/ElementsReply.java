package ru.cn.api.userdata.replies;

import java.util.List;

/** A page of elements and how many the path holds in all. */
public class ElementsReply {
    public List<Element> elements;
    public int total_count;
}
