package ru.cn.api.provider;

/** The kind of a rubric or search item; the value is what cursors store. */
public enum ContentType {
    CHANNEL(1),
    TELECAST(2),
    MOVIE(3),
    SERIES(4);

    private final int value;

    ContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with the value, or null. */
    public static ContentType fromValue(int value) {
        for (ContentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
