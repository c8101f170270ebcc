package ru.dorvolio.tracking_api.data;

import java.util.List;

/** Keeps the tracking events that are not delivered yet. */
interface EventsStorage {
    void add(TrackingEvent event);

    List<TrackingEvent> allEvents();

    boolean contains(TrackingEvent event);

    void remove(TrackingEvent event);
}
