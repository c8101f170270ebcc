package ru.cn.api.medialocator.replies;

import java.util.List;

/** The rips of one catalogue item (telecast). */
public class SourceReply {
    public long catalogue_item_id;
    public List<Rip> rips;
}
