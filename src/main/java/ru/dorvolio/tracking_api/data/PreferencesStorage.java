/*
 * Persists tracking events as JSON strings in private SharedPreferences keyed by event id, and
 * mirrors them in a synchronized in-memory list that serves reads. The constructor reloads every
 * stored entry, restoring each id from its key and moving the id counter up to the largest one.
 */
package ru.dorvolio.tracking_api.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class PreferencesStorage implements EventsStorage {

    private final SharedPreferences preferences;
    private final List<TrackingEvent> events;

    private long sequenceNumber = 0;

    PreferencesStorage(Context context) {
        preferences = context.getSharedPreferences("tracking.events", Context.MODE_PRIVATE);
        events = Collections.synchronizedList(new ArrayList<>());
        List<TrackingEvent> entries = new ArrayList<>();
        Map<String, ?> map = preferences.getAll();
        Gson gson = new Gson();
        for (String k : map.keySet()) {
            // Each stored value is cast to String; entries that parse to null are skipped.
            TrackingEvent e = gson.fromJson(((String) map.get(k)), TrackingEvent.class);
            if (e != null) {
                e.id = Long.valueOf(k);
                // Example: keys 3 and 7 leave the counter at 7, so the next assigned id is 8.
                sequenceNumber = Math.max(e.id, sequenceNumber);
                entries.add(e);
            }
        }
        events.addAll(entries);
    }

    /**
     * Synchronized so concurrent adds never receive the same id.
     */
    private synchronized long nextId() {
        return ++sequenceNumber;
    }

    @Override
    public void add(TrackingEvent event) {
        // An id of 0 marks an event not yet stored; an event that already has an id keeps it.
        if (event.id == 0) {
            event.id = nextId();
        }
        String key = String.valueOf(event.id);
        // A collision is only logged; the event is still added and its JSON overwrites the stored
        // value.
        if (preferences.contains(key)) {
            Log.e("TrackingStorage", "collision in tracking events",
                    new IllegalArgumentException("TrackingAPI:Trying to add event " + event.toJson()
                            + " while there already has event " + preferences.getString(key, "")));
        }
        events.add(event);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, event.toJson());
        edit.apply();
    }

    @Override
    public List<TrackingEvent> allEvents() {
        // Returns a copy, so callers can iterate while other threads add or remove events.
        return new ArrayList<>(events);
    }

    @Override
    public boolean contains(TrackingEvent event) {
        return events.contains(event);
    }

    @Override
    public void remove(TrackingEvent event) {
        events.remove(event);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(String.valueOf(event.id));
        edit.apply();
    }
}
