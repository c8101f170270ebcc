package ru.cn.api.userdata.replies;

/** The outcome of one request, as an HTTP status (200 or 201 on success). */
public class ActionResult {
    public String id;
    public int code;
}
