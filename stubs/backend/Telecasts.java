package backend;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Map;

import static backend.BackendServer.obj;

/**
 * A telecast of the daily schedules: one slot of a channel's day in a territory's local time.
 * Its id holds the day, territory, channel and slot, so any date has a schedule and the id alone
 * gives the telecast back.
 */
final class Telecasts {
	static final long DAY = 86400;

	final Data.Channel channel;
	final Data.Territory territory;
	/** The local day, counted from 1970-01-01. */
	final long day;
	final int slot;

	Telecasts(Data.Channel channel, Data.Territory territory, long day, int slot) {
		this.channel = channel;
		this.territory = territory;
		this.day = day;
		this.slot = slot;
	}

	/** The telecast with the id, or null for an id no schedule gives. */
	static Telecasts of(long id) {
		Data.Channel channel = Data.channel(id / 100 % 1000);
		Data.Territory territory = Data.territory(id / 100_000 % 10);
		boolean known = channel != null && territory != null && id % 100 < channel.schedule.size();
		return known ? new Telecasts(channel, territory, id / 1_000_000, (int) (id % 100)) : null;
	}

	/** The telecast on air at the moment (Unix seconds), or null without a schedule. */
	static Telecasts at(Data.Channel channel, Data.Territory territory, long seconds) {
		long day = Math.floorDiv(seconds + territory.timezone, DAY);
		for (int slot = channel.schedule.size() - 1; slot >= 0; slot--) {
			if (new Telecasts(channel, territory, day, slot).start() <= seconds) {
				return new Telecasts(channel, territory, day, slot);
			}
		}
		return channel.schedule.isEmpty() ? null : new Telecasts(channel, territory, day - 1, channel.schedule.size() - 1);
	}

	long id() {
		return ((day * 10 + territory.id) * 1000 + channel.id) * 100 + slot;
	}

	/** Unix seconds. */
	long start() {
		String[] time = channel.schedule.get(slot)[0].split(":");
		return day * DAY + Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 - territory.timezone;
	}

	long end() {
		boolean last = slot + 1 == channel.schedule.size();
		return new Telecasts(channel, territory, last ? day + 1 : day, last ? 0 : slot + 1).start();
	}

	String title() {
		return channel.schedule.get(slot)[1];
	}

	/** The telecast as the media guide sends it. */
	Map<String, Object> json(String base) {
		String[] entry = channel.schedule.get(slot);
		LocalDateTime local = LocalDateTime.ofEpochSecond(start(), 0, ZoneOffset.ofTotalSeconds((int) territory.timezone));
		String image = base + "images/telecast/" + id() + ".png";
		return obj("id", id(), "title", entry[1], "description", entry.length > 2 ? entry[2] : null,
				"date", obj("year", local.getYear(), "month", local.getMonthValue(), "day", local.getDayOfMonth(),
						"hour", local.getHour(), "minute", local.getMinute(), "second", local.getSecond(),
						"timezone", territory.timezone),
				"duration", end() - start(),
				"channel", obj("channelId", channel.id),
				"images", Arrays.asList(obj("profile", "image", "location", image), obj("profile", "main", "location", image)),
				"adTags", channel.adTags,
				"highlight", entry.length > 3 && "1".equals(entry[3]),
				"URL", base + "telecast/" + id());
	}
}
