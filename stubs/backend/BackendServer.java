package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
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
 * data, IPTV playlists, auth, app config, ads and promo), which cannot be had here. One HTTP
 * server on 127.0.0.1 and a free port; each service answers under its own path, and the
 * registry at the root lists them all with locations on this server. Every reply is computed
 * from the request and the data files in backend/data. Tests and the start command point
 * Config.API_URL at {@link #url()}.
 */
public final class BackendServer {

    /** One service: what it answers to a request under its path. */
    public interface Handler {
        /** A {@link Reply}, or any other object to send as JSON; null is 404. */
        Object handle(Request request) throws Exception;
    }

    /** A reply that is not JSON. */
    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        public Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String type, String text) {
            return new Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Ends a request with an HTTP error status. */
    public static final class HttpError extends RuntimeException {
        final int code;

        public HttpError(int code, String message) {
            super(message);
            this.code = code;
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
        route("/iptv/", new IptvService());
        route("/config/", new ConfigService());
        route("/ads/", new AdsService());
        route("/promo/", new PromoService());
        route("/promocode/", PromoService::promoCodePage);
        route("/images/", request -> new Reply(200, "image/png", Data.bytes("image.png")));
        server.start();
    }

    /** The base URL, e.g. "http://127.0.0.1:40123/". */
    public static synchronized String url() {
        if (server == null) {
            throw new IllegalStateException("BackendServer is not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Serves path (ending in "/") with handler; later services add themselves the same way. */
    public static synchronized void route(String path, Handler handler) {
        server.createContext(path, exchange -> serve(exchange, path, handler));
    }

    private static void serve(HttpExchange exchange, String context, Handler handler) throws IOException {
        Reply reply;
        try {
            Object result = handler.handle(new Request(exchange, context));
            if (result == null) {
                throw new HttpError(404, "Not found: " + exchange.getRequestURI());
            }
            reply = result instanceof Reply ? (Reply) result
                    : new Reply(200, "application/json; charset=utf-8",
                    GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            reply = new Reply(e.code, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }

        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            while (in.read() >= 0) {
                // The unread rest of the request body is dropped.
            }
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
