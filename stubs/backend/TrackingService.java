package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracking and audience-measurement endpoints (path "tracking/..."), a stand-in that keeps
 * what it receives: each request's query, with its path below "tracking/" under "path".
 */
public final class TrackingService implements BackendServer.Handler {

	private static final List<Map<String, String>> received = new ArrayList<>();

	/** What arrived so far, oldest first. */
	public static synchronized List<Map<String, String>> received() {
		return new ArrayList<>(received);
	}

	@Override
	public Object handle(Request request) {
		Map<String, String> event = new HashMap<>(request.params());
		event.put("path", request.path());
		synchronized (TrackingService.class) {
			received.add(event);
		}
		return new BackendServer.Reply(200, "text/plain", "");
	}
}
