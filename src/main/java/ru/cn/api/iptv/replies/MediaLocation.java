package ru.cn.api.iptv.replies;

import java.util.List;

/**
 * One stream of a channel, as an IPTV playlist entry gives it, with what the data layer stamps
 * on it (its source, contractor, territory and time zone).
 */
public class MediaLocation {

    /** The stream's transport. */
    public enum Type {
        undefined,
        http,
        hls,
        mcastudp,
        magnet
    }

    /** Whether the user may watch the stream. */
    public enum Access {
        allowed,
        purchased,
        denied
    }

    public long channelId;
    public String title;
    /** The stream URL. */
    public String location;
    public String groupTitle;
    public Type type = Type.undefined;
    public Access access = Access.allowed;
    /** Until when, in Unix seconds, a purchased stream may be watched (0: no limit). */
    public long allowedTill;
    public long territoryId;
    public long contractorId;
    /** The playlist this location came from. */
    public String sourceUri;
    public String streamId;
    public boolean noAdsPartner;
    public boolean adTargeting;
    public List<Long> adTags;
    public boolean hasRecords;
    public boolean hasTimeshift;
    /** Where the timeshift server takes seek and start-over requests, once resolved. */
    public String timeshiftBaseUri;
    /** The territory's offset from UTC, in seconds; null while unknown. */
    public Long timezoneOffset;
    public int cropX;
    public int cropY;
    public int aspectW;
    public int aspectH;

    /** Width over height, or 0 when the playlist gives no aspect. */
    public float getAspectRatio() {
        return aspectW > 0 && aspectH > 0 ? (float) aspectW / aspectH : 0;
    }
}
