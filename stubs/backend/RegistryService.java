package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.obj;

/**
 * The registry, at the server's root. whereAmI: the first contractor, the territory asked for
 * (or the default one), the caller's address and every contractor's services with locations on
 * this server; contractors and territories by id.
 */
final class RegistryService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) {
		String base = request.base();
		List<Object> found = new ArrayList<>();
		switch (request.path()) {
			case "whereAmI":
				for (Data.Contractor contractor : Data.REGISTRY.contractors) {
					for (String type : contractor.services) {
						String location = base + Data.REGISTRY.locations.get(type).replace("{c}", String.valueOf(contractor.id));
						found.add(obj("name", type + "-" + contractor.id, "type", type, "contractorId", contractor.id,
								"versions", Collections.singletonList(obj("version", "1", "location", location))));
					}
				}
				String ip = request.param("ip");
				return obj("contractor", contractor(Data.REGISTRY.contractors.get(0), base),
						"territories", Collections.singletonList(territory(GuideService.territory(request.longParam("territory", 0)))),
						"ipAddress", ip != null ? ip : request.remoteAddress(),
						"services", found);
			case "contractors":
				for (long id : request.ids("ids")) {
					for (Data.Contractor contractor : Data.REGISTRY.contractors) {
						if (contractor.id == id) {
							found.add(contractor(contractor, base));
						}
					}
				}
				return obj("contractors", found);
			case "territories":
				for (long id : request.ids("ids")) {
					if (Data.territory(id) != null) {
						found.add(territory(Data.territory(id)));
					}
				}
				return obj("territories", found);
			default:
				return null;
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
