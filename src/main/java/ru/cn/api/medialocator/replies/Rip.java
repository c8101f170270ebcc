package ru.cn.api.medialocator.replies;

import java.util.List;

/** One recording of a telecast in one streaming format, and whether the user may watch it. */
public class Rip {

    public enum StreamingType {
        HTTP_LIVE_STREAMING
    }

    /** The names are shown to other parts of the app as they are (toString/valueOf). */
    public enum RipStatus {
        ACCESS_ALLOWED,
        ACCESS_PURCHASED,
        ACCESS_DENIED
    }

    public StreamingType streaming_type;
    public RipStatus status;
    public boolean adTargeting;
    public List<RipPart> parts;
}
