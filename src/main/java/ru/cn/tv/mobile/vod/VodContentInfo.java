package ru.cn.tv.mobile.vod;

/** A movie or an episode ready to play: its id and stream, and who supplies it. */
public class VodContentInfo {
    private final long contentId;
    private final String url;
    private final VodContentProvider contentProvider;

    public VodContentInfo(long contentId, String url, VodContentProvider contentProvider) {
        this.contentId = contentId;
        this.url = url;
        this.contentProvider = contentProvider;
    }

    public long getContentId() {
        return contentId;
    }

    public String getUrl() {
        return url;
    }

    public VodContentProvider getContentProvider() {
        return contentProvider;
    }
}
