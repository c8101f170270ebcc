package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.obj;

/**
 * User data: elements (an id and attributes) under paths such as "favourites/tv/channels", kept
 * in memory per account of the request's token. "PATH/list" (GET), "PATH/modify" (POST: add,
 * 201 or 409 when the id is taken; replace, 200 or 404 when missing) and "PATH/delete" (DELETE,
 * query "id=ID").
 */
final class UserDataService implements BackendServer.Handler {

	private static final class Change {
		String operation;
		JsonObject attributes;
	}

	private static final class Modify {
		String id;
		List<Change> changes;
	}

	private static final class Requests {
		List<Modify> modifyRequests;
	}

	/** Account and path to the elements (id to attributes) in the order added. */
	private static final Map<String, Map<String, JsonObject>> STORE = new HashMap<>();
	private static long nextId = 1;

	@Override
	public Object handle(Request request) throws Exception {
		String account = AuthService.requireAccount(request);
		int slash = request.path().lastIndexOf('/');
		String action = request.path().substring(slash + 1);
		String key = account + " " + Request.decode(request.path().substring(0, Math.max(slash, 0)));
		List<Object> results = new ArrayList<>();

		synchronized (STORE) {
			Map<String, JsonObject> elements = STORE.computeIfAbsent(key, k -> new LinkedHashMap<>());
			switch (action) {
				case "list":
					request.expect("GET");
					String ids = request.param("ids");
					for (Map.Entry<String, JsonObject> element : elements.entrySet()) {
						if (ids == null || Arrays.asList(ids.split(",")).contains(element.getKey())) {
							results.add(obj("id", element.getKey(), "attributes", element.getValue()));
						}
					}
					if ("desc".equals(request.param("order"))) {
						Collections.reverse(results);
					}
					int offset = (int) Math.min(request.longParam("offset", 0), results.size());
					int end = (int) Math.min(offset + request.longParam("limit", 20), results.size());
					return obj("elements", new ArrayList<>(results.subList(offset, end)), "total_count", results.size());
				case "modify":
					request.expect("POST");
					for (Modify modify : request.body(Requests.class).modifyRequests) {
						String id = modify.id != null ? modify.id : "e" + nextId++;
						int code = 400;
						for (Change change : modify.changes) {
							boolean add = "add".equals(change.operation);
							code = !add && !"replace".equals(change.operation) ? 400
									: elements.containsKey(id) == add ? (add ? 409 : 404) : (add ? 201 : 200);
							if (code >= 300) {
								break;
							}
							elements.put(id, change.attributes != null ? change.attributes : new JsonObject());
						}
						results.add(obj("id", id, "code", code));
					}
					return obj("results", results);
				case "delete":
					request.expect("DELETE");
					String query = request.param("query");
					String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
					return obj("results", Collections.singletonList(
							obj("id", id, "code", id != null && elements.remove(id) != null ? 200 : 404)));
				default:
					return null;
			}
		}
	}
}
