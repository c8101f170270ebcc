package ru.cn.domain.statistics.dorvolio;

/** What a time measure measured; its value is sent as the time/measure event's type. */
public enum TypeOfMeasure {
    CHANNELS_LIST_LOAD_AND_DISPLAYING(1);

    private final int value;

    TypeOfMeasure(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
