package ru.cn.api.medialocator.replies;

import java.util.List;

/**
 * Reply to MediaLocatorApi.records, one SourceReply per catalogue item.
 */
public class SourcesReply {
    public List<SourceReply> replies;
}
