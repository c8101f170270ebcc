package ru.cn.api.userdata.replies;

/** A stored element: its id and attributes. */
public class Element {
    public String id;
    public Attributes attributes;

    public <T> T getElement(Class<T> clazz) {
        return attributes.as(clazz);
    }
}
