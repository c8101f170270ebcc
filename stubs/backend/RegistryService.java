package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.obj;

/**
 * The registry, at the server's root: whereAmI (the first contractor, the territory asked for
 * or the default one, the caller's address and every contractor's services with locations on
 * this server), contractors and territories by id.
 */
final class RegistryService implements BackendServer.Handler {

    @Override
    public Object handle(Request request) {
        String base = request.base();
        switch (request.path()) {
            case "whereAmI":
                List<Object> services = new ArrayList<>();
                for (Data.Contractor contractor : Data.REGISTRY.contractors) {
                    for (String type : contractor.services) {
                        String location = base + location(type, contractor.id);
                        services.add(obj("name", type + "-" + contractor.id, "type", type, "contractorId", contractor.id,
                                "versions", Collections.singletonList(obj("version", "1", "location", location))));
                    }
                }
                String ip = request.param("ip");
                return obj("contractor", contractor(Data.REGISTRY.contractors.get(0), base),
                        "territories", Collections.singletonList(territory(GuideService.territory(request.longParam("territory", 0)))),
                        "ipAddress", ip != null ? ip : request.remoteAddress(),
                        "services", services);
            case "contractors":
                List<Object> contractors = new ArrayList<>();
                for (long id : request.ids("ids")) {
                    for (Data.Contractor contractor : Data.REGISTRY.contractors) {
                        if (contractor.id == id) {
                            contractors.add(contractor(contractor, base));
                        }
                    }
                }
                return obj("contractors", contractors);
            case "territories":
                List<Object> territories = new ArrayList<>();
                for (long id : request.ids("ids")) {
                    Data.Territory territory = Data.territory(id);
                    if (territory != null) {
                        territories.add(territory(territory));
                    }
                }
                return obj("territories", territories);
            default:
                return null;
        }
    }

    /** Where on this server a contractor's service of the type answers. */
    private static String location(String type, long contractorId) {
        switch (type) {
            case "tv_guide":
                return "guide/";
            case "catalogue":
                return "catalogue/";
            case "user_data":
                return "userdata/";
            case "appconfig":
                return "config/";
            case "money_miner":
                return "ads/";
            case "promo_block":
                return "promo/";
            case "promocode":
                return "promocode/";
            case "iptv":
                return "iptv/" + contractorId + ".m3u";
            case "media_locator":
                return "locator/" + contractorId + "/";
            case "auth":
                return "auth/" + contractorId + "/";
            default:
                throw new IllegalStateException("No location for service " + type);
        }
    }

    private static Map<String, Object> contractor(Data.Contractor contractor, String base) {
        return obj("contractorId", contractor.id, "name", contractor.name, "brandName", contractor.brandName,
                "privateOfficeURL", base + "office/" + contractor.id + "/",
                "supportedOfficeIdioms", contractor.idioms, "partnerTags", contractor.partnerTags,
                "images", Collections.singletonList(obj("profile", "square_solid",
                        "url", base + "images/contractor/" + contractor.id + ".png")));
    }

    private static Map<String, Object> territory(Data.Territory territory) {
        return obj("territoryId", territory.id, "title", territory.title, "timezone", territory.timezone);
    }
}
