/*
 * Guide reply to the schedule and telecasts requests: the telecasts.
 */
package ru.cn.api.tv.replies;

import java.util.List;

public class TelecastsResponse {
    public List<Telecast> telecasts;
}
