package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.obj;

/**
 * The catalogue: the rubric tree, rubric items of today (filtered by rubric options, in pages),
 * single items with the fields asked for, movies, series and episodes. Needs a token.
 */
final class CatalogueService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) throws Exception {
		AuthService.requireAccount(request);
		String[] path = request.path().split("/");
		int offset = (int) request.longParam("offset", 0);
		int limit = (int) request.longParam("limit", 20);
		Map<String, String> options = options(request.param("options"));
		String base = request.base();
		List<Object> found = new ArrayList<>();

		if (path.length == 1) {
			if (path[0].equals("rubricator")) {
				return obj("rubrics", tree(Data.CATALOGUE.rubrics));
			}
			boolean series = path[0].equals("series");
			for (long id : request.ids("ids")) {
				Data.Video video = Data.video(series ? Data.CATALOGUE.series : Data.CATALOGUE.movies, id);
				if (video != null) {
					found.add(video(video, series, base));
				}
			}
			return path[0].equals("movies") || series ? page(found, offset, limit) : null;
		}

		long id = Long.parseLong(path[1]);
		if (path[0].equals("items")) {
			Map<String, Object> item = item(id);
			if (item != null && request.param("fields") != null) {
				item.keySet().retainAll(Arrays.asList(request.param("fields").split(",")));
				item.put("id", id);
			}
			return item == null ? null : page(Collections.<Object>singletonList(item), 0, 1);
		}
		if (path[0].equals("series")) {
			Data.Video series = Data.video(Data.CATALOGUE.series, id);
			if (series == null) {
				return null;
			}
			for (String[] episode : series.episodes) {
				long episodeId = id * 1000 + Integer.parseInt(episode[0]) * 100 + Integer.parseInt(episode[1]);
				if (matches(options, Collections.singletonMap("season", Collections.singletonList(episode[0])))) {
					found.add(obj("id", episodeId, "title", episode[2],
							"attributes", obj("picture_url", base + "images/episode/" + episodeId + ".png",
									"duration", Long.parseLong(episode[3]), "season", Integer.parseInt(episode[0]),
									"episode", Integer.parseInt(episode[1]))));
				}
			}
			return page(found, offset, limit);
		}

		Data.Rubric rubric = Data.find(Data.RUBRICS, id, r -> r.id);
		if (rubric == null || !path[0].equals("rubrics") || path.length != 3) {
			return null;
		}
		for (String spec : rubric.items) {
			String[] parts = spec.split(":");
			Data.Video video = "ms".contains(parts[0]) ? Data.video(parts[0].equals("m") ? Data.CATALOGUE.movies
					: Data.CATALOGUE.series, Long.parseLong(parts[1])) : null;
			Map<String, List<String>> properties = new HashMap<>();
			properties.put("channel", "fc".contains(parts[0]) ? Collections.singletonList(parts[1]) : null);
			properties.put("genre", video != null ? Arrays.asList(video.tags) : null);
			if (!matches(options, properties)) {
				continue;
			}
			if (path[2].equals("items")) {
				Map<String, Object> item = item(spec);
				item.remove("related_rubrics");
				found.add(item);
			} else if (path[2].equals("movies") && parts[0].equals("m") || path[2].equals("series") && parts[0].equals("s")) {
				found.add(video(video, parts[0].equals("s"), base));
			}
		}
		return page(found, offset, limit);
	}

	/** The rubrics with an item whose spec starts with the prefix. */
	static List<Data.Rubric> rubricsOf(String prefix) {
		List<Data.Rubric> found = new ArrayList<>();
		for (Data.Rubric rubric : Data.RUBRICS) {
			for (String spec : rubric.items) {
				if (spec.startsWith(prefix)) {
					found.add(rubric);
					break;
				}
			}
		}
		return found;
	}

	private static List<Object> tree(List<Data.Rubric> rubrics) {
		List<Object> tree = new ArrayList<>();
		for (Data.Rubric rubric : rubrics) {
			Map<String, Object> json = rubric(rubric);
			json.put("subitems", tree(rubric.subitems));
			tree.add(json);
		}
		return tree;
	}

	private static Map<String, Object> rubric(Data.Rubric rubric) {
		return obj("id", rubric.id, "title", rubric.title, "description", rubric.description,
				"ui_hint", rubric.ui_hint, "options", rubric.options);
	}

	/** "3,101;6,2;" as {3=101, 6=2}. */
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

	/** Whether the properties hold every value the options ask for; unknown options filter nothing. */
	private static boolean matches(Map<String, String> options, Map<String, List<String>> properties) {
		for (Map.Entry<String, String> option : options.entrySet()) {
			String property = Data.CATALOGUE.options.get(option.getKey());
			List<String> values = properties.get(property);
			if (property != null && (values == null || !values.contains(option.getValue()))) {
				return false;
			}
		}
		return true;
	}

	/** A rubric entry as of today. */
	private static Map<String, Object> item(String spec) {
		String[] parts = spec.split(":");
		long id = Long.parseLong(parts[1]);
		switch (parts[0]) {
			case "f":
				Data.Territory territory = GuideService.territory(0);
				long today = Math.floorDiv(System.currentTimeMillis() / 1000 + territory.timezone, Telecasts.DAY);
				Telecasts telecast = new Telecasts(Data.channel(id), territory, today - Long.parseLong(parts[3]),
						Integer.parseInt(parts[2]));
				return item("fragment", telecast.id(), telecast.title(), "f:" + id + ":");
			case "c":
				return item("channel", id, Data.channel(id).title, spec);
			case "m":
				return item("movie", id, Data.video(Data.CATALOGUE.movies, id).title, spec);
			default:
				return item("series", id, Data.video(Data.CATALOGUE.series, id).title, spec);
		}
	}

	/** The rubric entry of today with the id, or else any telecast of the schedules. */
	private static Map<String, Object> item(long id) {
		for (Data.Rubric rubric : Data.RUBRICS) {
			for (String spec : rubric.items) {
				Map<String, Object> item = item(spec);
				if (item.get("id").equals(id)) {
					return item;
				}
			}
		}
		Telecasts telecast = Telecasts.of(id);
		return telecast == null ? null : item("fragment", id, telecast.title(), "f:" + telecast.channel.id + ":");
	}

	/** An item; its related rubrics are those with entries like it (the same channel's telecasts). */
	private static Map<String, Object> item(String type, long id, String title, String relatedPrefix) {
		List<Object> related = new ArrayList<>();
		for (Data.Rubric rubric : rubricsOf(relatedPrefix)) {
			related.add(rubric(rubric));
		}
		return obj("id", id, "title", title, "guide_type", type,
				"selection_attributes", type.equals("fragment") ? obj("views_count", LocatorService.views(id)) : null,
				"related_rubrics", related);
	}

	private static Map<String, Object> video(Data.Video video, boolean series, String base) {
		List<Integer> seasons = new ArrayList<>();
		for (String[] episode : video.episodes) {
			if (!seasons.contains(Integer.parseInt(episode[0]))) {
				seasons.add(Integer.parseInt(episode[0]));
			}
		}
		String picture = base + "images/" + (series ? "series/" : "movie/") + video.id + ".png";
		return obj("id", video.id, "title", video.title, "description", video.description,
				"attributes", obj("picture_url", picture, "year", video.year, "tags", video.tags,
						"directors", video.directors, "actors", video.actors,
						"short_description", series ? null : video.description.split("(?<=\\.) ", 2)[0],
						"duration", series ? null : video.duration, "seasons", series ? seasons : null));
	}

	private static Map<String, Object> page(List<Object> all, int offset, int limit) {
		int from = Math.min(Math.max(offset, 0), all.size());
		int to = Math.min(from + Math.max(limit, 0), all.size());
		return obj("items", new ArrayList<>(all.subList(from, to)), "items_skipped", from, "total_count", all.size());
	}
}
