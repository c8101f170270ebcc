package ru.cn.events;

/** Asks for a channel's schedule to be opened (posted on the EventBus). */
public class ScheduleOpenEvent {
    private final long channelId;

    public ScheduleOpenEvent(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelId() {
        return channelId;
    }
}
