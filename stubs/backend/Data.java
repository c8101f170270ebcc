package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The backend stand-in's data files (backend/data on the class path), read once. */
final class Data {

    static final class Contractor {
        long id;
        String name;
        String brandName;
        List<String> partnerTags;
        List<String> idioms;
        /** The service types the contractor runs. */
        List<String> services;
    }

    static final class Territory {
        long id;
        String title;
        /** Seconds east of UTC. */
        long timezone;
    }

    static final class Registry {
        List<Contractor> contractors;
        List<Territory> territories;
    }

    static final class Channel {
        long id;
        String title;
        String group;
        int[] categories;
        int age;
        /** Unpaid here: its streams are denied and its records too. */
        boolean paid;
        boolean timeshift;
        /** Listed in playlists by title only, without its id. */
        boolean byTitle;
        /** Contractor id to stream type (hls, http, mcastudp, magnet). */
        Map<String, String> streams;
        /** The contractors that keep its records. */
        List<Long> records;
        List<Long> adTags;
        /** Each day's slots: start "HH:mm", title, description, and "1" for a highlight. */
        List<String[]> schedule;
    }

    static final class Guide {
        Map<String, String> categories;
        List<Channel> channels;
    }

    static final class Rubric {
        long id;
        String title;
        String description;
        Integer ui_hint;
        List<JsonObject> options;
        /**
         * "f:channel:slot:daysAgo" (a telecast), "c:channel", "m:movie" or "s:series".
         */
        List<String> items;
        List<Rubric> subitems;
    }

    static final class Movie {
        long id;
        String title;
        String description;
        String year;
        long duration;
        String[] tags;
        String[] directors;
        String[] actors;
    }

    static final class Series {
        long id;
        String title;
        String description;
        String year;
        String[] tags;
        String[] directors;
        String[] actors;
        /** season, episode, title, duration in seconds. */
        List<String[]> episodes;
    }

    static final class Catalogue {
        /** Rubric option id to the item property it filters on. */
        Map<String, String> options;
        List<Rubric> rubrics;
        List<Movie> movies;
        List<Series> series;
    }

    static final class Experiment {
        String name;
        /** The percentage of devices taking part. */
        int share;
        List<String> extras;
    }

    static final class Promo {
        long id;
        String title;
        String place;
        /** Shown from the start of this day until the end of that one, counted from today. */
        int fromDay;
        int toDay;
        JsonObject content;
    }

    static final class Config {
        List<Experiment> experiments;
        List<String> adPlaces;
        List<Promo> promos;
    }

    static final Registry REGISTRY = json("registry.json", Registry.class);
    static final Guide GUIDE = json("guide.json", Guide.class);
    static final Catalogue CATALOGUE = json("catalogue.json", Catalogue.class);
    static final Config CONFIG = json("config.json", Config.class);

    private Data() {
    }

    static Territory territory(long id) {
        for (Territory territory : REGISTRY.territories) {
            if (territory.id == id) {
                return territory;
            }
        }
        return null;
    }

    static Channel channel(long id) {
        for (Channel channel : GUIDE.channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    static byte[] bytes(String name) throws IOException {
        try (InputStream in = open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static <T> T json(String name, Class<T> type) {
        try (Reader in = new InputStreamReader(open(name), StandardCharsets.UTF_8)) {
            return BackendServer.GSON.fromJson(in, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = Data.class.getResourceAsStream("data/" + name);
        if (in == null) {
            throw new IOException("Missing data file backend/data/" + name);
        }
        return in;
    }
}
