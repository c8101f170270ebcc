package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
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
		this.query = form(exchange.getRequestURI().getRawQuery());
	}

	public String method() {
		return exchange.getRequestMethod();
	}

	/** The path below the service's own, still URL-encoded, e.g. "favourites/tv/channels/list". */
	public String path() {
		return path;
	}

	/** This server's base URL as the client reached it. */
	public String base() {
		return "http://" + header("Host") + "/";
	}

	public String remoteAddress() {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	/** All query parameters. */
	Map<String, String> params() {
		return query;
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
		List<Long> value = ids(name);
		return value.isEmpty() ? absent : value.get(0);
	}

	/** A comma-separated list of numbers, e.g. "12,34"; empty when absent. */
	public List<Long> ids(String name) {
		List<Long> ids = new ArrayList<>();
		for (String id : param(name) == null ? new String[0] : param(name).split(",")) {
			try {
				ids.add(Long.parseLong(id.trim()));
			} catch (NumberFormatException e) {
				throw BackendServer.Reply.error(400, "Bad number in " + name + ": " + id);
			}
		}
		return ids;
	}

	public String body() throws IOException {
		if (body == null) {
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		return body;
	}

	public <T> T body(Class<T> type) throws IOException {
		T value = BackendServer.GSON.fromJson(body(), type);
		if (value == null) {
			throw BackendServer.Reply.error(400, "Missing body");
		}
		return value;
	}

	/** Fails unless the request uses the method. */
	public void expect(String method) {
		if (!method.equals(method())) {
			throw BackendServer.Reply.error(405, method() + " not allowed here");
		}
	}

	/** An URL-encoded form ("a=1&b=2") as a map. */
	static Map<String, String> form(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] parts = pair.split("=", 2);
			values.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
		}
		return values;
	}

	static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
