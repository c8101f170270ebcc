/*
 * Guide reply to channelsInfo and infosByTitles: the channel infos.
 */
package ru.cn.api.tv.replies;

import java.util.List;

public class ChannelInfoResponse {
    public List<ChannelInfo> list;
}
