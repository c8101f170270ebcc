/*
 * Builds an in-memory table of channel rows from a Channel, its guide ChannelInfo, the current
 * Telecast and two user flags, then reads each column back by name from the current row. The
 * values in addRow must be listed in the same order as columnNames, because MatrixCursor matches
 * them by position. Boolean facts are stored as 1 or 0. getIsDenied and allowPurchase turn them
 * back into booleans, while the other flag getters return the raw int.
 */
package ru.cn.api.provider.cursor;

import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.provider.Channel;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.Telecast;

/** Channel rows: the channel, its guide info and current telecast, and the user's flags. */
public class ChannelCursor extends MatrixCursorEx {

    /**
     * The order of these names is the order of the values in addRow; "_id" holds the channel id.
     */
    private static final String[] columnNames = {
            "_id", "title", "number", "image", "favourite", "has_schedule", "is_denied", "recordable",
            "contractor_id", "territory_id", "is_porno", "is_intersections", "current_telecast_id",
            "allow_purchase"
    };

    public ChannelCursor() {
        super(columnNames);
    }

    /** The first location gives contractor, territory and access; flags are stored as 1 or 0. */
    public void addRow(Channel channel, ChannelInfo info, Telecast currentTelecast, boolean isFavourite,
                       boolean allowPurchases) {
        // Needs at least one location, because an empty list throws IndexOutOfBoundsException here
        // before any row is added.
        MediaLocation location = channel.locations.get(0);
        boolean recordable = false;
        // A channel is recordable if any location has records; locations with hasRecords false and
        // true give 1.
        for (MediaLocation l : channel.locations) {
            recordable |= l.hasRecords;
        }
        // Without info, the image is null and has_schedule is 0; without a current telecast,
        // current_telecast_id is 0.
        addRow(new Object[]{
                channel.channelId, channel.title, channel.number, info != null ? info.logo : null,
                isFavourite ? 1 : 0, info != null ? info.hasSchedule : 0,
                location.access == MediaLocation.Access.denied ? 1 : 0, recordable ? 1 : 0,
                location.contractorId, location.territoryId, channel.isPornoChannel ? 1 : 0,
                channel.isIntersectionChannel ? 1 : 0, currentTelecast != null ? currentTelecast.id : 0,
                allowPurchases ? 1 : 0
        });
    }

    /**
     * Looks the index up on every call; a name that is not a column gives -1.
     */
    private int column(String name) {
        return getColumnIndex(name);
    }

    public long getChannelId() {
        return getLong(column("_id"));
    }

    public String getTitle() {
        return getString(column("title"));
    }

    public int getNumber() {
        return getInt(column("number"));
    }

    public String getImage() {
        return getString(column("image"));
    }

    public int getFavourite() {
        return getInt(column("favourite"));
    }

    public int getHasSchedule() {
        return getInt(column("has_schedule"));
    }

    public boolean getIsDenied() {
        return getInt(column("is_denied")) == 1;
    }

    public int getRecordable() {
        return getInt(column("recordable"));
    }

    public long getContractorId() {
        return getLong(column("contractor_id"));
    }

    public long getTerritoryId() {
        return getLong(column("territory_id"));
    }

    public int getIsPorno() {
        return getInt(column("is_porno"));
    }

    public int getIsIntersections() {
        return getInt(column("is_intersections"));
    }

    public long getCurrentTelecastId() {
        return getLong(column("current_telecast_id"));
    }

    public boolean allowPurchase() {
        return getInt(column("allow_purchase")) == 1;
    }
}
