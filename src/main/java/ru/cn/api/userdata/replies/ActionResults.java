package ru.cn.api.userdata.replies;

import java.util.List;

/** One result per request, in request order. */
public class ActionResults {
    public List<ActionResult> results;
}
