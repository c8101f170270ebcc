package ru.dorvolio.tracking_api.data;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracking event: its parameters (the event type under "event" among them) become the query
 * of its request. The storage gives it an id; equal ids are the same event.
 */
final class TrackingEvent {
    long id;
    Map<String, String> params = new LinkedHashMap<>();
    long timeCreated = System.currentTimeMillis();
    transient boolean onFly;

    TrackingEvent(String eventType) {
        params.put("event", eventType);
    }

    void addParameter(String name, String value) {
        params.put(name, value);
    }

    String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TrackingEvent && id != 0 && id == ((TrackingEvent) o).id);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
