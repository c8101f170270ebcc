/*
 * One address from which a rip part can be played.
 */
package ru.cn.api.medialocator.replies;

public class Location {
    public String uri;
}
