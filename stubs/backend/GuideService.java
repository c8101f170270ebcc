package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.obj;

/** The media guide: channel information (the fields asked for), schedules and telecasts. */
final class GuideService implements BackendServer.Handler {

	private static final class Titles {
		List<String> titles;
	}

	@Override
	public Object handle(Request request) throws Exception {
		Data.Territory territory = territory(request.longParam("territory", 0));
		List<Object> found = new ArrayList<>();
		switch (request.path()) {
			case "channels":
				for (long id : request.ids("ids")) {
					Data.Channel channel = Data.channel(id);
					if (channel != null) {
						Map<String, Object> info = info(channel, territory, request.base());
						if (request.param("fields") != null) {
							info.keySet().retainAll(Arrays.asList(request.param("fields").split(",")));
							info.put("channelId", id);
						}
						found.add(info);
					}
				}
				return obj("list", found);
			case "channels/byTitles":
				request.expect("POST");
				for (String title : request.body(Titles.class).titles) {
					Data.Channel match = null;
					for (Data.Channel channel : Data.GUIDE.channels) {
						match = channel.title.equalsIgnoreCase(title) ? channel : match;
					}
					found.add(match == null ? obj("channelId", 0, "title", title) : info(match, territory, request.base()));
				}
				return obj("list", found);
			case "schedule":
				Data.Channel channel = Data.channel(request.longParam("channel", 0));
				if (channel == null) {
					return null;
				}
				for (String date : request.param("dates") == null ? new String[0] : request.param("dates").split(",")) {
					for (int slot = 0; slot < channel.schedule.size(); slot++) {
						found.add(new Telecasts(channel, territory, LocalDate.parse(date).toEpochDay(), slot).json(request.base()));
					}
				}
				return obj("telecasts", found);
			case "telecasts":
				for (long id : request.ids("ids")) {
					Telecasts telecast = Telecasts.of(id);
					if (telecast != null) {
						found.add(telecast.json(request.base()));
					}
				}
				return obj("telecasts", found);
			default:
				return null;
		}
	}

	/** The territory with the id, or the default (first) one for 0. */
	static Data.Territory territory(long id) {
		Data.Territory territory = id == 0 ? Data.REGISTRY.territories.get(0) : Data.territory(id);
		if (territory == null) {
			throw BackendServer.Reply.error(404, "No territory " + id);
		}
		return territory;
	}

	private static Map<String, Object> info(Data.Channel channel, Data.Territory territory, String base) {
		List<Object> categories = new ArrayList<>();
		for (int type : channel.categories) {
			categories.add(obj("type", type, "title", Data.GUIDE.categories.get(String.valueOf(type))));
		}
		List<Object> rubrics = new ArrayList<>();
		for (Data.Rubric rubric : CatalogueService.rubricsOf("f:" + channel.id + ":")) {
			rubrics.add(obj("id", rubric.id, "title", rubric.title));
		}
		Telecasts now = Telecasts.at(channel, territory, System.currentTimeMillis() / 1000);
		return obj("channelId", channel.id, "title", channel.title,
				"logoURL", base + "images/logo/" + channel.id + ".png", "ageRestriction", channel.age,
				"hasSchedule", channel.schedule.isEmpty() ? 0 : 1, "categories", categories, "rubrics", rubrics,
				"currentTelecast", now == null ? null : now.json(base));
	}
}
