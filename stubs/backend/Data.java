package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/** The backend stand-in's data files (backend/data on the class path), read once. */
final class Data {

	static final class Registry {
		List<Contractor> contractors;
		List<Territory> territories;
		/** The users who can sign in, each with the PIN code their page on the site shows. */
		List<User> users;
		/** Service type to its path on this server; "{c}" stands for the contractor id. */
		Map<String, String> locations;
	}

	static final class Contractor {
		long id;
		String name, brandName;
		List<String> partnerTags, idioms, services;
	}

	static final class User {
		long id;
		String name, pin;
	}

	static final class Territory {
		long id;
		String title;
		/** Seconds east of UTC. */
		long timezone;
	}

	static final class Guide {
		Map<String, String> categories;
		List<Channel> channels;
	}

	static final class Channel {
		long id;
		String title, group;
		int[] categories;
		int age;
		/** paid: not paid for here, so its streams and records are denied; byTitle: listed without id. */
		boolean paid, timeshift, byTitle;
		/** Contractor id to stream type (hls, http, mcastudp or magnet). */
		Map<String, String> streams;
		/** The contractors that keep its records. */
		List<Long> records = new ArrayList<>();
		List<Long> adTags;
		/** Each day's slots: start "HH:mm", title, description, and "1" for a highlight. */
		List<String[]> schedule;
	}

	static final class Catalogue {
		/** Rubric option id to the item property it filters on. */
		Map<String, String> options;
		List<Rubric> rubrics;
		List<Video> movies, series;
	}

	static final class Rubric {
		long id;
		String title, description;
		Integer ui_hint;
		List<JsonObject> options;
		/** "f:CHANNEL:SLOT:DAYS_AGO" (a telecast), "c:CHANNEL", "m:MOVIE" or "s:SERIES". */
		List<String> items = new ArrayList<>();
		List<Rubric> subitems = new ArrayList<>();
	}

	static final class Video {
		long id, duration;
		String title, description, year;
		String[] tags, directors, actors;
		/** Of a series: season, episode, title and duration in seconds. */
		List<String[]> episodes = new ArrayList<>();
	}

	static final class Config {
		/** share: the percentage of devices taking part. */
		List<Experiment> experiments;
		/** Each ad place and its networks: type 2 is the banner SDK's, any other the ad networks' stand-in. */
		Map<String, List<AdNetwork>> adPlaces;
		/** Each shown from the start of day fromDay to the end of day toDay, counted from today. */
		List<Promo> promos;
	}

	static final class AdNetwork {
		long id;
		int type, price;
		Map<String, String> params;
	}

	static final class Experiment {
		String name;
		int share;
		List<String> extras;
	}

	static final class Promo {
		long id;
		String title, place;
		int fromDay, toDay;
		JsonObject content;
	}

	static final Registry REGISTRY = json("registry.json", Registry.class);
	static final Guide GUIDE = json("guide.json", Guide.class);
	static final Catalogue CATALOGUE = json("catalogue.json", Catalogue.class);
	static final Config CONFIG = json("config.json", Config.class);
	/** Every rubric of the tree, parents first. */
	static final List<Rubric> RUBRICS = flatten(CATALOGUE.rubrics, new ArrayList<>());

	private Data() {
	}

	/** The entry with the id, or null. */
	static <T> T find(List<T> list, long id, ToLongFunction<T> idOf) {
		for (T entry : list) {
			if (idOf.applyAsLong(entry) == id) {
				return entry;
			}
		}
		return null;
	}

	static Territory territory(long id) {
		return find(REGISTRY.territories, id, territory -> territory.id);
	}

	static Channel channel(long id) {
		return find(GUIDE.channels, id, channel -> channel.id);
	}

	static Video video(List<Video> videos, long id) {
		return find(videos, id, video -> video.id);
	}

	static byte[] bytes(String name) throws IOException {
		try (InputStream in = open(name)) {
			return in.readAllBytes();
		}
	}

	private static List<Rubric> flatten(List<Rubric> rubrics, List<Rubric> into) {
		for (Rubric rubric : rubrics) {
			into.add(rubric);
			flatten(rubric.subitems, into);
		}
		return into;
	}

	private static <T> T json(String name, Class<T> type) {
		try (InputStreamReader in = new InputStreamReader(open(name), StandardCharsets.UTF_8)) {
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
