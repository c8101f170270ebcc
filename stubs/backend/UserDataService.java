package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static backend.BackendServer.obj;

/**
 * User data: elements (an id and a set of attributes) under paths such as
 * "favourites/tv/channels", kept in memory per account of the request's token. Actions:
 * "PATH/list" (GET), "PATH/modify" (POST) and "PATH/delete" (DELETE, query "id=ID").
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

    /** Account, then path, then element id to attributes, in the order added. */
    private static final Map<String, Map<String, Map<String, JsonObject>>> STORE = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    @Override
    public Object handle(Request request) throws Exception {
        String account = AuthService.requireAccount(request);
        int slash = request.path().lastIndexOf('/');
        if (slash <= 0) {
            return null;
        }
        String action = request.path().substring(slash + 1);

        synchronized (STORE) {
            Map<String, Map<String, JsonObject>> paths = STORE.get(account);
            if (paths == null) {
                paths = new LinkedHashMap<>();
                STORE.put(account, paths);
            }
            String path = Request.decode(request.path().substring(0, slash));
            Map<String, JsonObject> elements = paths.get(path);
            if (elements == null) {
                elements = new LinkedHashMap<>();
                paths.put(path, elements);
            }

            switch (action) {
                case "list":
                    request.expect("GET");
                    return list(elements, request);
                case "modify":
                    request.expect("POST");
                    List<Object> results = new ArrayList<>();
                    for (Modify modify : request.body(Requests.class).modifyRequests) {
                        results.add(modify(elements, modify));
                    }
                    return obj("results", results);
                case "delete":
                    request.expect("DELETE");
                    String query = request.param("query");
                    String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
                    boolean deleted = id != null && elements.remove(id) != null;
                    return obj("results", Collections.singletonList(obj("id", id, "code", deleted ? 200 : 404)));
                default:
                    return null;
            }
        }
    }

    private static Object list(Map<String, JsonObject> elements, Request request) {
        List<Object> selected = new ArrayList<>();
        List<String> ids = request.param("ids") == null ? null : Arrays.asList(request.param("ids").split(","));
        for (Map.Entry<String, JsonObject> element : elements.entrySet()) {
            if (ids == null || ids.contains(element.getKey())) {
                selected.add(obj("id", element.getKey(), "attributes", element.getValue()));
            }
        }
        if ("desc".equals(request.param("order"))) {
            Collections.reverse(selected);
        }
        int offset = (int) Math.min(request.longParam("offset", 0), selected.size());
        int end = (int) Math.min(offset + request.longParam("limit", 20), selected.size());
        return obj("elements", selected.subList(offset, end), "total_count", selected.size());
    }

    /** Adds (201; 409 when the id is taken) or replaces (200; 404 when missing) one element. */
    private static Object modify(Map<String, JsonObject> elements, Modify modify) {
        String id = modify.id != null ? modify.id : "e" + NEXT_ID.getAndIncrement();
        int code = 400;
        for (Change change : modify.changes == null ? Collections.<Change>emptyList() : modify.changes) {
            JsonObject attributes = change.attributes != null ? change.attributes : new JsonObject();
            if ("add".equals(change.operation)) {
                code = elements.containsKey(id) ? 409 : 201;
            } else if ("replace".equals(change.operation)) {
                code = elements.containsKey(id) ? 200 : 404;
                if (code == 200) {
                    for (Map.Entry<String, JsonElement> attribute : elements.get(id).entrySet()) {
                        if (!attributes.has(attribute.getKey())) {
                            attributes.add(attribute.getKey(), attribute.getValue());
                        }
                    }
                }
            } else {
                code = 400;
            }
            if (code == 200 || code == 201) {
                elements.put(id, attributes);
            } else {
                break;
            }
        }
        return obj("id", id, "code", code);
    }
}
