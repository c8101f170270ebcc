/*
 * One entry of a VOD reply, holding its Vod videos.
 */
package ru.cn.api.medialocator.replies;

import java.util.List;

public class VodSourceReply {
    public List<Vod> vods;
}
