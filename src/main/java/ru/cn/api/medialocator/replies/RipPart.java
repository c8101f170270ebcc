package ru.cn.api.medialocator.replies;

import java.util.List;

/** A part of a rip, with the places it can be played from. */
public class RipPart {
    public List<Location> locations;
}
