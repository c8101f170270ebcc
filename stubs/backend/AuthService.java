package backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static backend.BackendServer.obj;

/**
 * A contractor's auth service (path "auth/CONTRACTOR/token"), a plain stand-in for the outside
 * sign-in service: it hands out anonymous tokens, one account per device, and a user's token for
 * the PIN code the user's page shows (grant "pin_code"), valid for an hour. The other services
 * take "Authorization: Bearer TOKEN" from it.
 */
final class AuthService implements BackendServer.Handler {
	static final long TOKEN_SECONDS = 3600;

	private static final class Grant {
		final String account;
		final long expires;

		Grant(String account, long expires) {
			this.account = account;
			this.expires = expires;
		}
	}

	private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();

	@Override
	public Object handle(Request request) throws Exception {
		if (!request.path().matches("\\d+/token")) {
			return null;
		}
		request.expect("POST");
		Map<String, String> form = Request.form(request.body());
		if (!"anonymous".equals(form.get("grant_type")) && !"pin_code".equals(form.get("grant_type"))) {
			throw BackendServer.Reply.error(400, "Unsupported grant_type: " + form.get("grant_type"));
		}
		Data.User user = null;
		if ("pin_code".equals(form.get("grant_type"))) {
			for (Data.User candidate : Data.REGISTRY.users) {
				if (candidate.pin.equals(form.get("pin_code"))) {
					user = candidate;
				}
			}
			if (user == null) {
				throw BackendServer.Reply.error(400, "invalid_grant: unknown PIN code");
			}
		}
		String device = form.get("device_id");
		String account = user != null ? "user:" + user.id
				: "anonymous:" + (device == null || device.isEmpty() ? UUID.randomUUID() : device);
		String token = UUID.randomUUID().toString();
		TOKENS.put(token, new Grant(account, System.currentTimeMillis() / 1000 + TOKEN_SECONDS));
		return obj("access_token", token, "token_type", "bearer", "expires_in", TOKEN_SECONDS,
				"username", user != null ? user.name : null, "account_id", user != null ? user.id : null);
	}

	/** The account of the request's token, or null without a valid one. */
	static String account(Request request) {
		String header = request.header("Authorization");
		Grant grant = header == null || !header.startsWith("Bearer ") ? null : TOKENS.get(header.substring(7));
		return grant == null || grant.expires <= System.currentTimeMillis() / 1000 ? null : grant.account;
	}

	/** The account of the request's token; without a valid one the request ends with 401. */
	static String requireAccount(Request request) {
		String account = account(request);
		if (account == null) {
			throw BackendServer.Reply.error(401, "A valid token is required");
		}
		return account;
	}
}
