/*
 * Fetches playlist text through ServiceLocator.iptv and parses it line by line into MediaLocation
 * entries. Parsing needs the header first; an #EXTINF line then opens a pending entry that the
 * next non-comment line completes with its URL, and a URL with no #EXTINF becomes a bare entry.
 * Bad structure or attributes raise M3UParserException with a 0-based line index; a missing header
 * raises BaseAPI.ParseException. Loading blocks on the request.
 */
package ru.cn.api.iptv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cn.api.BaseAPI;
import ru.cn.api.ServiceLocator;
import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.registry.replies.Service;

/**
 * Loads and parses IPTV playlists: extended M3U, "#EXTM3U" first, then for each stream an
 * optional "#EXTINF:DURATION ATTRIBUTES,TITLE" line and the stream's URL. Attributes are
 * written name="value": cn-id, group-title, type, access, territory-id, stream-id, and "1" for
 * timeshift, ad-targeting and has-records. Without a type it follows from the URL.
 */
public final class IptvLoader {
    /**
     * Duration at the start, e.g. "-1" or "12.5", after optional spaces.
     */
    private static final Pattern EXTINF_HEAD = Pattern.compile("\\s*-?\\d+(\\.\\d+)?");
    /**
     * One attribute with its leading whitespace; values cannot hold quotes.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s+([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private IptvLoader() {
    }

    /** The streams of a registry service's playlist (or a user playlist made a service). */
    public static List<MediaLocation> getChannels(Service service, boolean ignoreServerCache) throws Exception {
        // Blocks until the playlist is fetched; run off the main thread.
        return load(service.getContractorId(), service.getLocation(), ignoreServerCache);
    }

    /** The streams of a user's playlist, to check it before it is saved. */
    public static List<MediaLocation> getUserChannels(String location) throws Exception {
        // Contractor 0 is used for playlists not tied to a registry service.
        return load(0, location, false);
    }

    private static List<MediaLocation> load(long contractorId, String location, boolean noCache) throws Exception {
        // Only noCache sends Cache-Control: no-cache; a null header is left out of the request.
        String playlist = ServiceLocator.iptv(contractorId).playlist(location, noCache ? "no-cache" : null).blockingGet();
        return parse(playlist);
    }

    static List<MediaLocation> parse(String playlist) throws M3UParserException, BaseAPI.ParseException {
        // Splits on both LF and CRLF endings.
        String[] lines = playlist.split("\r?\n");
        List<MediaLocation> locations = new ArrayList<>();
        MediaLocation entry = null;
        int entryLine = 0;
        boolean header = false;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            // The first non-blank line must be the header.
            if (!header) {
                if (!line.startsWith("#EXTM3U")) {
                    throw new BaseAPI.ParseException("Not an M3U playlist", null);
                }
                header = true;
            } else if (line.startsWith("#EXTINF:")) {
                // Two #EXTINF lines in a row fail, reported at the first one.
                if (entry != null) {
                    throw new M3UParserException(entryLine, "no URL after #EXTINF");
                }
                entry = entry(line.substring("#EXTINF:".length()), i);
                entryLine = i;
            } else if (!line.startsWith("#")) {
                if (entry == null) {
                    entry = new MediaLocation();
                }
                entry.location = line;
                // An explicit type attribute wins over the URL guess.
                if (entry.type == MediaLocation.Type.undefined) {
                    entry.type = typeOf(line);
                }
                locations.add(entry);
                entry = null;
            }
        }
        // A trailing #EXTINF without a URL also fails.
        if (entry != null) {
            throw new M3UParserException(entryLine, "no URL after #EXTINF");
        }
        // Reached only when every line was blank, since any other first line sets header or
        // throws.
        if (!header) {
            throw new BaseAPI.ParseException("Empty playlist", null);
        }
        return locations;
    }

    private static MediaLocation entry(String info, int line) throws M3UParserException {
        // For -1 cn-id="5",News: comma 12, duration ends at 2, cn-id is read from 2 to 12, title
        // News.
        int comma = titleComma(info);
        Matcher head = EXTINF_HEAD.matcher(info);
        if (comma < 0 || !head.lookingAt() || head.end() > comma) {
            throw new M3UParserException(line, "expected #EXTINF:DURATION ATTRIBUTES,TITLE");
        }
        MediaLocation location = new MediaLocation();
        String title = info.substring(comma + 1).trim();
        // An empty title is stored as null.
        location.title = title.isEmpty() ? null : title;

        // The region keeps attribute matching between the duration and the title comma.
        Matcher attribute = ATTRIBUTE.matcher(info).region(head.end(), comma);
        int end = head.end();
        // lookingAt anchors each match at the region start, so attributes must follow one another
        // with only spaces between.
        while (attribute.lookingAt()) {
            set(location, attribute.group(1), attribute.group(2), line);
            end = attribute.end();
            attribute.region(end, comma);
        }
        // Leftover text such as an unquoted value x=5 fails.
        if (!info.substring(end, comma).trim().isEmpty()) {
            throw new M3UParserException(line, "bad attribute: " + info.substring(end, comma).trim());
        }
        return location;
    }

    /** The first comma outside quotes, or -1. */
    private static int titleComma(String info) {
        boolean quoted = false;
        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            // Quotes toggle, so the comma in group-title="News, Sport" is not taken as the title
            // comma.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static void set(MediaLocation location, String name, String value, int line) throws M3UParserException {
        try {
            // Unknown attribute names are ignored.
            switch (name) {
                case "cn-id":
                    // Long.parseLong throws NumberFormatException, an IllegalArgumentException, so
                    // it is caught below.
                    location.channelId = Long.parseLong(value);
                    break;
                case "territory-id":
                    location.territoryId = Long.parseLong(value);
                    break;
                case "group-title":
                    location.groupTitle = value;
                    break;
                case "stream-id":
                    location.streamId = value;
                    break;
                case "type":
                    // valueOf is case-sensitive: "hls" works, "HLS" fails.
                    location.type = MediaLocation.Type.valueOf(value);
                    break;
                case "access":
                    location.access = MediaLocation.Access.valueOf(value);
                    break;
                case "timeshift":
                    // Any value other than "1" gives false.
                    location.hasTimeshift = "1".equals(value);
                    break;
                case "ad-targeting":
                    location.adTargeting = "1".equals(value);
                    break;
                case "has-records":
                    location.hasRecords = "1".equals(value);
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            throw new M3UParserException(line, "bad value of " + name + ": " + value);
        }
    }

    private static MediaLocation.Type typeOf(String url) {
        // Locale.ROOT keeps scheme checks independent of the device language.
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("udp://")) {
            return MediaLocation.Type.mcastudp;
        }
        if (lower.startsWith("magnet:")) {
            return MediaLocation.Type.magnet;
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return lower.split("\\?")[0].endsWith(".m3u8") ? MediaLocation.Type.hls : MediaLocation.Type.http;
        }
        // Other schemes stay undefined.
        return MediaLocation.Type.undefined;
    }
}
