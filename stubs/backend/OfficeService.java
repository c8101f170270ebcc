package backend;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static backend.BackendServer.obj;

/**
 * A contractor's private office (path "office/CONTRACTOR/"), a plain stand-in for the outside
 * billing service; it needs a token. "pincode_authorisation": GET gives the account's answer to
 * the adult PIN-code authorisation (NOT_REQUESTED until one is given); POST with answer=ACCEPTED
 * or REJECTED gives it, as the office page does when the signed-in user decides.
 */
final class OfficeService implements BackendServer.Handler {
	private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();

	@Override
	public Object handle(Request request) throws Exception {
		String[] path = request.path().split("/");
		if (path.length != 2 || !path[1].equals("pincode_authorisation")) {
			return null;
		}
		String key = path[0] + ":" + AuthService.requireAccount(request);
		if (request.method().equals("POST")) {
			String answer = Request.form(request.body()).get("answer");
			if (!Arrays.asList("ACCEPTED", "REJECTED").contains(answer)) {
				throw BackendServer.Reply.error(400, "answer must be ACCEPTED or REJECTED");
			}
			ANSWERS.put(key, answer);
		}
		return obj("status", ANSWERS.getOrDefault(key, "NOT_REQUESTED"));
	}
}
