package ru.cn.api.tv.replies;

/** A picture of a telecast in one profile (its size and use). */
public class TelecastImage {

    public enum Profile {
        IMAGE,
        MAIN
    }

    public Profile profile;
    public String location;
}
