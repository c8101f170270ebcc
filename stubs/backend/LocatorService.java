package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static backend.BackendServer.obj;

/**
 * A contractor's media locator (path "locator/CONTRACTOR/"): where ended telecasts of the last
 * week can be played from, for the channels whose records the contractor keeps, and the videos
 * of VOD movies and series episodes. Unpaid channels' records are denied. Each record asked for counts as a view.
 */
final class LocatorService implements BackendServer.Handler {
	static final int ARCHIVE_DAYS = 7;

	private static final Map<Long, Integer> VIEWS = new ConcurrentHashMap<>();

	static int views(long telecastId) {
		Integer views = VIEWS.get(telecastId);
		return views == null ? 0 : views;
	}

	@Override
	public Object handle(Request request) throws Exception {
		String[] path = request.path().split("/");
		long contractorId = Long.parseLong(path[0]);
		String base = request.base();
		long now = System.currentTimeMillis() / 1000;

		if (path.length == 2 && path[1].equals("records")) {
			List<Object> replies = new ArrayList<>();
			for (long id : request.ids("ids")) {
				Telecasts telecast = Telecasts.of(id);
				if (telecast == null || !telecast.channel.records.contains(contractorId)
						|| telecast.end() > now || telecast.start() < now - ARCHIVE_DAYS * Telecasts.DAY) {
					continue;
				}
				VIEWS.merge(id, 1, Integer::sum);
				Object location = obj("uri", base + "media/records/" + contractorId + "/" + id + ".m3u8");
				Object rip = obj("streaming_type", "hls",
						"status", telecast.channel.paid ? "denied" : "allowed",
						"adTargeting", !telecast.channel.paid,
						"parts", Collections.singletonList(obj("locations", Collections.singletonList(location))));
				replies.add(obj("catalogue_item_id", id, "rips", Collections.singletonList(rip)));
			}
			return obj("replies", replies);
		}
		if (path.length == 2 && path[1].equals("vod")) {
			long movieId = request.longParam("movie", 0);
			List<Object> replies = new ArrayList<>();
			if (Data.video(Data.CATALOGUE.movies, movieId) != null || isEpisode(movieId)) {
				replies.add(obj("vods", Collections.singletonList(obj("videoId", contractorId + "-" + movieId,
						"videoUrl", base + "media/vod/" + contractorId + "/" + movieId + ".m3u8", "type", "hls"))));
			}
			return obj("replies", replies);
		}
		return null;
	}

	/** An episode's id as the catalogue gives it: series * 1000 + season * 100 + episode. */
	private static boolean isEpisode(long id) {
		for (Data.Video series : Data.CATALOGUE.series) {
			for (String[] episode : series.episodes) {
				if (series.id * 1000 + Integer.parseInt(episode[0]) * 100 + Integer.parseInt(episode[1]) == id) {
					return true;
				}
			}
		}
		return false;
	}
}
