package ru.cn.api.tv;

import java.util.List;

/** The channel titles to look up in the guide, in the order the answer keeps. */
public class TitlesRequest {
    public final List<String> titles;

    public TitlesRequest(List<String> titles) {
        this.titles = titles;
    }
}
