package backend;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.obj;

/** The media guide: channel information (with the fields asked for), schedules and telecasts. */
final class GuideService implements BackendServer.Handler {

    private static final class Titles {
        List<String> titles;
    }

    @Override
    public Object handle(Request request) throws Exception {
        switch (request.path()) {
            case "channels":
                Set<String> fields = request.param("fields") == null ? null
                        : new HashSet<>(Arrays.asList(request.param("fields").split(",")));
                Data.Territory territory = territory(request.longParam("territory", 0));
                List<Object> infos = new ArrayList<>();
                for (long id : request.ids("ids")) {
                    Data.Channel channel = Data.channel(id);
                    if (channel != null) {
                        infos.add(info(channel, territory, fields, request.base()));
                    }
                }
                return obj("list", infos);
            case "channels/byTitles":
                request.expect("POST");
                List<Object> byTitles = new ArrayList<>();
                for (String title : request.body(Titles.class).titles) {
                    Data.Channel channel = byTitle(title);
                    byTitles.add(channel == null ? obj("channelId", 0, "title", title)
                            : info(channel, territory(0), null, request.base()));
                }
                return obj("list", byTitles);
            case "schedule":
                return obj("telecasts", schedule(request));
            case "telecasts":
                List<Object> telecasts = new ArrayList<>();
                for (long id : request.ids("ids")) {
                    Telecasts telecast = Telecasts.of(id);
                    if (telecast != null) {
                        telecasts.add(telecast.json(request.base()));
                    }
                }
                return obj("telecasts", telecasts);
            default:
                return null;
        }
    }

    /** The territory with the id, or the registry's default one for 0. */
    static Data.Territory territory(long id) {
        Data.Territory territory = id == 0 ? Data.REGISTRY.territories.get(0) : Data.territory(id);
        if (territory == null) {
            throw new BackendServer.HttpError(404, "No territory " + id);
        }
        return territory;
    }

    private static List<Object> schedule(Request request) {
        Data.Channel channel = Data.channel(request.longParam("channel", 0));
        if (channel == null) {
            throw new BackendServer.HttpError(404, "No channel " + request.param("channel"));
        }
        Data.Territory territory = territory(request.longParam("territory", 0));
        List<Object> telecasts = new ArrayList<>();
        for (String date : request.param("dates") == null ? new String[0] : request.param("dates").split(",")) {
            long day;
            try {
                day = LocalDate.parse(date).toEpochDay();
            } catch (DateTimeParseException e) {
                throw new BackendServer.HttpError(400, "Bad date " + date);
            }
            for (int slot = 0; slot < channel.schedule.size(); slot++) {
                telecasts.add(Telecasts.of(channel, territory, day, slot).json(request.base()));
            }
        }
        return telecasts;
    }

    private static Data.Channel byTitle(String title) {
        for (Data.Channel channel : Data.GUIDE.channels) {
            if (channel.title.equalsIgnoreCase(title)) {
                return channel;
            }
        }
        return null;
    }

    /** The channel's info with the fields asked for (all for null); channelId is always there. */
    private static Map<String, Object> info(Data.Channel channel, Data.Territory territory, Set<String> fields, String base) {
        Map<String, Object> info = obj("channelId", channel.id);
        if (fields == null || fields.contains("title")) {
            info.put("title", channel.title);
        }
        if (fields == null || fields.contains("logoURL")) {
            info.put("logoURL", base + "images/logo/" + channel.id + ".png");
        }
        if (fields == null || fields.contains("ageRestriction")) {
            info.put("ageRestriction", channel.age);
        }
        if (fields == null || fields.contains("hasSchedule")) {
            info.put("hasSchedule", channel.schedule.isEmpty() ? 0 : 1);
        }
        if (fields == null || fields.contains("categories")) {
            List<Object> categories = new ArrayList<>();
            for (int type : channel.categories) {
                categories.add(obj("type", type, "title", Data.GUIDE.categories.get(String.valueOf(type))));
            }
            info.put("categories", categories);
        }
        if (fields == null || fields.contains("rubrics")) {
            List<Object> rubrics = new ArrayList<>();
            for (Data.Rubric rubric : CatalogueService.rubricsOf("f:" + channel.id + ":")) {
                rubrics.add(obj("id", rubric.id, "title", rubric.title));
            }
            info.put("rubrics", rubrics);
        }
        if (fields == null || fields.contains("currentTelecast")) {
            Telecasts now = Telecasts.at(channel, territory, System.currentTimeMillis() / 1000);
            info.put("currentTelecast", now == null ? null : now.json(base));
        }
        return info;
    }
}
