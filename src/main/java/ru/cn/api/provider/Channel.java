package ru.cn.api.provider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.cn.api.iptv.replies.MediaLocation;

/** A channel as the provider lists it: its number in its list and its streams, best first. */
public class Channel {
    public long channelId;
    public String title;
    public String groupTitle;
    public List<MediaLocation> locations = new ArrayList<>();
    public boolean isPornoChannel;
    public boolean isIntersectionChannel;
    public int number;

    public void addLocation(MediaLocation location) {
        locations.add(location);
    }

    /** Keeps only the first location of each stream URL. */
    public void deleteDoubles() {
        Set<String> seen = new HashSet<>();
        for (Iterator<MediaLocation> it = locations.iterator(); it.hasNext(); ) {
            if (!seen.add(it.next().location)) {
                it.remove();
            }
        }
    }
}
