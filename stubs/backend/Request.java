package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One request to the backend stand-in, as a service sees it. */
public final class Request {
    private final HttpExchange exchange;
    private final String path;
    private final Map<String, String> query;
    private String body;

    Request(HttpExchange exchange, String context) {
        this.exchange = exchange;
        this.path = exchange.getRequestURI().getRawPath().substring(context.length());
        this.query = decodeForm(exchange.getRequestURI().getRawQuery());
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The path below the service's own, still URL-encoded, e.g. "favourites/tv/channels/list". */
    public String path() {
        return path;
    }

    /** This server's base URL as the client reached it, e.g. "http://127.0.0.1:40123/". */
    public String base() {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    public String remoteAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query parameter, or null when absent or empty. */
    public String param(String name) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    public long longParam(String name, long absent) {
        String value = param(name);
        if (value == null) {
            return absent;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BackendServer.HttpError(400, "Bad " + name + ": " + value);
        }
    }

    /** A comma-separated list of numbers, e.g. "12,34"; empty when absent. */
    public List<Long> ids(String name) {
        List<Long> ids = new ArrayList<>();
        String value = param(name);
        if (value != null) {
            for (String id : value.split(",")) {
                try {
                    ids.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    throw new BackendServer.HttpError(400, "Bad id in " + name + ": " + id);
                }
            }
        }
        return ids;
    }

    public String body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        return body;
    }

    public <T> T body(Class<T> type) throws IOException {
        T value = BackendServer.GSON.fromJson(body(), type);
        if (value == null) {
            throw new BackendServer.HttpError(400, "Missing body");
        }
        return value;
    }

    /** The request body read as an HTML form. */
    public Map<String, String> form() throws IOException {
        return decodeForm(body());
    }

    /** Fails unless the request uses the method. */
    public void expect(String method) {
        if (!method.equals(method())) {
            throw new BackendServer.HttpError(405, method() + " not allowed here");
        }
    }

    static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
