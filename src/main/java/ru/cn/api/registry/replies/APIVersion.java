package ru.cn.api.registry.replies;

/** One version of a service and where it answers. */
public class APIVersion {
    public String version;
    public String location;
}
