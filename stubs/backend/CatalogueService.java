package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.obj;

/**
 * The catalogue: the rubric tree, rubric items (filtered by rubric options, in pages), single
 * items with the fields asked for, movies, series and episodes. Needs a token.
 */
final class CatalogueService implements BackendServer.Handler {

    /** A rubric entry resolved for today: what it is, its id and the values options match. */
    private static final class Item {
        final String spec;
        final String guideType;
        final long id;
        final String title;
        final Map<String, List<String>> props = new HashMap<>();

        Item(String spec, String guideType, long id, String title) {
            this.spec = spec;
            this.guideType = guideType;
            this.id = id;
            this.title = title;
        }
    }

    @Override
    public Object handle(Request request) throws Exception {
        AuthService.requireAccount(request);
        String[] path = request.path().split("/");
        int limit = (int) request.longParam("limit", 20);
        int offset = (int) request.longParam("offset", 0);
        String base = request.base();

        if (path.length == 1) {
            switch (path[0]) {
                case "rubricator":
                    return obj("rubrics", tree(Data.CATALOGUE.rubrics));
                case "movies":
                    List<Object> movies = new ArrayList<>();
                    for (long id : request.ids("ids")) {
                        Data.Movie movie = movie(id);
                        if (movie != null) {
                            movies.add(movie(movie, base));
                        }
                    }
                    return page(movies, offset, limit);
                case "series":
                    List<Object> series = new ArrayList<>();
                    for (long id : request.ids("ids")) {
                        Data.Series one = series(id);
                        if (one != null) {
                            series.add(series(one, base));
                        }
                    }
                    return page(series, offset, limit);
                default:
                    return null;
            }
        }

        long id = Long.parseLong(path[1]);
        if (path.length == 2 && path[0].equals("items")) {
            Item item = item(id);
            if (item == null) {
                return null;
            }
            String fields = request.param("fields");
            return page(Collections.<Object>singletonList(json(item, fields == null ? null : Arrays.asList(fields.split(",")))), 0, 1);
        }
        if (path.length == 3 && path[0].equals("series") && path[2].equals("episodes")) {
            return episodes(series(id), options(request.param("options")), offset, limit, base);
        }
        Data.Rubric rubric = rubric(Data.CATALOGUE.rubrics, id);
        if (path.length != 3 || !path[0].equals("rubrics") || rubric == null) {
            return null;
        }
        List<Object> selected = new ArrayList<>();
        Map<String, String> options = options(request.param("options"));
        for (String spec : rubric.items) {
            Item item = resolve(spec);
            if (!matches(item, options)) {
                continue;
            }
            if (path[2].equals("items")) {
                selected.add(json(item, Arrays.asList("id", "title", "guide_type", "selection_attributes")));
            } else if (path[2].equals("movies") && item.guideType.equals("movie")) {
                selected.add(movie(movie(item.id), base));
            } else if (path[2].equals("series") && item.guideType.equals("series")) {
                selected.add(series(series(item.id), base));
            }
        }
        return page(selected, offset, limit);
    }

    /** The rubrics anywhere in the tree with an item whose spec starts with the prefix. */
    static List<Data.Rubric> rubricsOf(String specPrefix) {
        List<Data.Rubric> found = new ArrayList<>();
        collect(Data.CATALOGUE.rubrics, specPrefix, found);
        return found;
    }

    private static void collect(List<Data.Rubric> rubrics, String specPrefix, List<Data.Rubric> found) {
        for (Data.Rubric rubric : rubrics == null ? Collections.<Data.Rubric>emptyList() : rubrics) {
            for (String spec : rubric.items == null ? Collections.<String>emptyList() : rubric.items) {
                if (spec.startsWith(specPrefix)) {
                    found.add(rubric);
                    break;
                }
            }
            collect(rubric.subitems, specPrefix, found);
        }
    }

    private static Data.Rubric rubric(List<Data.Rubric> rubrics, long id) {
        for (Data.Rubric rubric : rubrics == null ? Collections.<Data.Rubric>emptyList() : rubrics) {
            Data.Rubric found = rubric.id == id ? rubric : rubric(rubric.subitems, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<Object> tree(List<Data.Rubric> rubrics) {
        List<Object> tree = new ArrayList<>();
        for (Data.Rubric rubric : rubrics == null ? Collections.<Data.Rubric>emptyList() : rubrics) {
            Map<String, Object> json = rubricJson(rubric);
            json.put("subitems", tree(rubric.subitems));
            tree.add(json);
        }
        return tree;
    }

    private static Map<String, Object> rubricJson(Data.Rubric rubric) {
        return obj("id", rubric.id, "title", rubric.title, "description", rubric.description,
                "ui_hint", rubric.ui_hint, "options", rubric.options);
    }

    /** "3,101;6,2;" to {3=101, 6=2}. */
    private static Map<String, String> options(String options) {
        Map<String, String> parsed = new HashMap<>();
        for (String option : options == null ? new String[0] : options.split(";")) {
            String[] pair = option.split(",", 2);
            if (pair.length == 2 && !pair[1].isEmpty()) {
                parsed.put(pair[0].trim(), pair[1]);
            }
        }
        return parsed;
    }

    /** Whether the item has every value the options ask for; unknown options filter nothing. */
    private static boolean matches(Item item, Map<String, String> options) {
        for (Map.Entry<String, String> option : options.entrySet()) {
            String property = Data.CATALOGUE.options.get(option.getKey());
            List<String> values = item.props.get(property);
            if (property != null && (values == null || !values.contains(option.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private static Item resolve(String spec) {
        String[] parts = spec.split(":");
        long id = Long.parseLong(parts[1]);
        Item item;
        switch (parts[0]) {
            case "f":
                Data.Territory territory = GuideService.territory(0);
                long today = Math.floorDiv(Instant.now().getEpochSecond() + territory.timezone, Telecasts.DAY);
                Telecasts telecast = Telecasts.of(Data.channel(id), territory, today - Long.parseLong(parts[3]),
                        Integer.parseInt(parts[2]));
                item = new Item(spec, "fragment", telecast.id(), telecast.title());
                break;
            case "c":
                item = new Item(spec, "channel", id, Data.channel(id).title);
                break;
            case "m":
                Data.Movie movie = movie(id);
                item = new Item(spec, "movie", id, movie.title);
                item.props.put("genre", Arrays.asList(movie.tags));
                return item;
            default:
                Data.Series series = series(id);
                item = new Item(spec, "series", id, series.title);
                item.props.put("genre", Arrays.asList(series.tags));
                return item;
        }
        item.props.put("channel", Collections.singletonList(parts[1]));
        return item;
    }

    /** A rubric item of today, or any telecast of the schedules. */
    private static Item item(long id) {
        for (Data.Rubric rubric : rubricsOf("")) {
            for (String spec : rubric.items) {
                Item item = resolve(spec);
                if (item.id == id) {
                    return item;
                }
            }
        }
        Telecasts telecast = Telecasts.of(id);
        return telecast == null ? null
                : new Item("f:" + telecast.channel.id + ":", "fragment", id, telecast.title());
    }

    private static Map<String, Object> json(Item item, List<String> fields) {
        Map<String, Object> json = obj("id", item.id);
        if (fields == null || fields.contains("title")) {
            json.put("title", item.title);
        }
        if (fields == null || fields.contains("guide_type")) {
            json.put("guide_type", item.guideType);
        }
        if ((fields == null || fields.contains("selection_attributes")) && item.guideType.equals("fragment")) {
            json.put("selection_attributes", obj("views_count", LocatorService.views(item.id)));
        }
        if (fields == null || fields.contains("related_rubrics")) {
            String prefix = item.guideType.equals("fragment") ? item.spec.substring(0, item.spec.indexOf(':', 2) + 1) : item.spec;
            List<Object> related = new ArrayList<>();
            for (Data.Rubric rubric : rubricsOf(prefix)) {
                related.add(rubricJson(rubric));
            }
            json.put("related_rubrics", related);
        }
        return json;
    }

    private static Data.Movie movie(long id) {
        for (Data.Movie movie : Data.CATALOGUE.movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        return null;
    }

    private static Data.Series series(long id) {
        for (Data.Series series : Data.CATALOGUE.series) {
            if (series.id == id) {
                return series;
            }
        }
        return null;
    }

    private static Map<String, Object> movie(Data.Movie movie, String base) {
        String shortDescription = movie.description.split("(?<=\\.) ", 2)[0];
        return obj("id", movie.id, "title", movie.title, "description", movie.description,
                "attributes", obj("picture_url", base + "images/movie/" + movie.id + ".png",
                        "short_description", shortDescription, "tags", movie.tags, "year", movie.year,
                        "duration", movie.duration, "directors", movie.directors, "actors", movie.actors));
    }

    private static Map<String, Object> series(Data.Series series, String base) {
        List<Integer> seasons = new ArrayList<>();
        for (String[] episode : series.episodes) {
            int season = Integer.parseInt(episode[0]);
            if (!seasons.contains(season)) {
                seasons.add(season);
            }
        }
        return obj("id", series.id, "title", series.title, "description", series.description,
                "attributes", obj("picture_url", base + "images/series/" + series.id + ".png", "year", series.year,
                        "seasons", seasons, "tags", series.tags, "directors", series.directors, "actors", series.actors));
    }

    /** The episodes, of one season when option 6 (season) asks for it. */
    private static Object episodes(Data.Series series, Map<String, String> options, int offset, int limit, String base) {
        if (series == null) {
            return null;
        }
        List<Object> episodes = new ArrayList<>();
        for (String[] episode : series.episodes) {
            Item item = new Item("e", "episode", series.id * 1000 + Integer.parseInt(episode[0]) * 100
                    + Integer.parseInt(episode[1]), episode[2]);
            item.props.put("season", Collections.singletonList(episode[0]));
            if (matches(item, options)) {
                episodes.add(obj("id", item.id, "title", item.title,
                        "attributes", obj("picture_url", base + "images/episode/" + item.id + ".png",
                                "duration", Long.parseLong(episode[3]), "season", Integer.parseInt(episode[0]),
                                "episode", Integer.parseInt(episode[1]))));
            }
        }
        return page(episodes, offset, limit);
    }

    private static Map<String, Object> page(List<Object> all, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), all.size());
        int to = Math.min(from + Math.max(limit, 0), all.size());
        return obj("items", all.subList(from, to), "items_skipped", from, "total_count", all.size());
    }
}
