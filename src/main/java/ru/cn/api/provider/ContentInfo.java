package ru.cn.api.provider;

/** One item of a rubric page in server order: its type, and its object once loaded. */
public class ContentInfo {
    private final ContentType type;
    private Object content;

    public ContentInfo(ContentType type) {
        this.type = type;
    }

    public ContentType getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
