/*
 * Reply to MediaLocatorApi.vodRecords, a list of VodSourceReply entries.
 */
package ru.cn.api.medialocator.replies;

import java.util.List;

public class VodSourcesReply {
    public List<VodSourceReply> replies;
}
