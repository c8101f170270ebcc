package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend servers (registry, media guide, catalogue, media locator, user
 * data, IPTV playlists, auth, private office, app config, ads, promo and tracking), which cannot
 * be had here: one HTTP server on 127.0.0.1 and a free port. Each service answers under its own
 * path; the registry at the root lists them all with locations on this server. Replies are computed from the request
 * and the data files in backend/data. Tests and the start command set Config.API_URL to url().
 */
public final class BackendServer {

	/** One service: its reply to a request under its path. */
	public interface Handler {
		/** A {@link Reply}, or any other object to send as JSON; null is 404. */
		Object handle(Request request) throws Exception;
	}

	/** A reply that is not JSON, or an error (thrown). */
	public static final class Reply extends RuntimeException {
		final int code;
		final String type;
		final byte[] body;

		public Reply(int code, String type, String body) {
			this(code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int code, String type, byte[] body) {
			super(null, null, false, false);
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply error(int code, String message) {
			return new Reply(code, "text/plain", message);
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static HttpServer server;
	private static ExecutorService executor;

	private BackendServer() {
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "backend");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		route("/", new RegistryService());
		route("/guide/", new GuideService());
		route("/catalogue/", new CatalogueService());
		route("/locator/", new LocatorService());
		route("/userdata/", new UserDataService());
		route("/auth/", new AuthService());
		route("/office/", new OfficeService());
		route("/iptv/", new IptvService());
		route("/config/", new ConfigService());
		route("/ads/", new AdsService());
		route("/promo/", new PromoService());
		route("/tracking/", new TrackingService());
		route("/promocode/", PromoService::promoCodePage);
		route("/images/", request -> new Reply(200, "image/png", Data.bytes("image.png")));
		server.start();
	}

	/** The base URL, e.g. "http://127.0.0.1:40123/". */
	public static synchronized String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Serves the path (ending in "/") with the handler; later services add themselves so. */
	public static synchronized void route(String path, Handler handler) {
		server.createContext(path, exchange -> serve(exchange, path, handler));
	}

	private static void serve(HttpExchange exchange, String path, Handler handler) throws IOException {
		Reply reply;
		try {
			Object result = handler.handle(new Request(exchange, path));
			reply = result == null ? Reply.error(404, "Not found: " + exchange.getRequestURI())
					: result instanceof Reply ? (Reply) result
					: new Reply(200, "application/json", GSON.toJson(result));
		} catch (Reply error) {
			reply = error;
		} catch (Exception e) {
			reply = Reply.error(500, String.valueOf(e));
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			out.write(reply.body);
		}
	}

	/** A JSON object from name/value pairs, in order; null values are left out. */
	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				map.put((String) pairs[i], pairs[i + 1]);
			}
		}
		return map;
	}
}
