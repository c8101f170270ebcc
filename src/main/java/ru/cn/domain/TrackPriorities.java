package ru.cn.domain;

import com.annimon.stream.function.Predicate;

import java.util.Comparator;
import java.util.Map;

import ru.cn.api.iptv.replies.MediaLocation;

/** Rules for ordering a channel's streams: each puts the streams it matches first. */
public final class TrackPriorities {

    private TrackPriorities() {
    }

    private static Comparator<MediaLocation> first(Predicate<MediaLocation> matches) {
        return (a, b) -> Boolean.compare(!matches.test(a), !matches.test(b));
    }

    public static Comparator<MediaLocation> purchased() {
        return first(location -> location.access == MediaLocation.Access.purchased);
    }

    public static Comparator<MediaLocation> byTerritory(long territoryId) {
        return first(location -> location.territoryId == territoryId);
    }

    /** Streams of territories in the same time zone as the user's (zones in seconds by territory). */
    public static Comparator<MediaLocation> byTimezones(Map<Long, Long> territoryTimezones, long territoryId) {
        return first(location -> {
            Long own = territoryTimezones.get(territoryId);
            return own != null && own.equals(territoryTimezones.get(location.territoryId));
        });
    }

    /** Streams of the user's own contractor when it sells access. */
    public static Comparator<MediaLocation> paidPartner(long contractorId) {
        return byContractor(contractorId);
    }

    public static Comparator<MediaLocation> allowed() {
        return first(location -> location.access != MediaLocation.Access.denied);
    }

    /** Streams of the user's own playlists, which no contractor runs. */
    public static Comparator<MediaLocation> userStreams() {
        return first(location -> location.contractorId == 0);
    }

    public static Comparator<MediaLocation> byContractor(long contractorId) {
        return first(location -> location.contractorId == contractorId);
    }

    public static Comparator<MediaLocation> udpTransport() {
        return first(location -> location.type == MediaLocation.Type.mcastudp);
    }

    public static Comparator<MediaLocation> p2pTransport() {
        return first(location -> location.type == MediaLocation.Type.magnet);
    }
}
