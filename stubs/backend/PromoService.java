package backend;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.obj;

/**
 * Promo blocks (path "promo/blocks?place="): the blocks of the place in force now, their dates
 * in Unix seconds; needs a token. And the promo-code page (path "promocode/").
 */
final class PromoService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) {
		AuthService.requireAccount(request);
		if (!request.path().equals("blocks")) {
			return null;
		}
		long now = System.currentTimeMillis() / 1000;
		long today = now - Math.floorMod(now, Telecasts.DAY);
		List<Object> blocks = new ArrayList<>();
		for (Data.Promo promo : Data.CONFIG.promos) {
			if (promo.place.equals(request.param("place")) && promo.fromDay <= 0 && promo.toDay >= 0) {
				blocks.add(obj("id", promo.id, "title", promo.title,
						"since", today + promo.fromDay * Telecasts.DAY,
						"till", today + (promo.toDay + 1) * Telecasts.DAY - 1,
						"content", promo.content));
			}
		}
		return blocks;
	}

	/** The page where a promo code is entered for the device idiom (and the code, if given). */
	static Object promoCodePage(Request request) {
		String idiom = request.param("idiom");
		if (!request.path().isEmpty() || idiom == null) {
			throw BackendServer.Reply.error(400, "idiom is required");
		}
		String code = request.param("code");
		String text = "<html><body data-idiom=\"" + idiom + "\"><h1>Промокод</h1>"
				+ (code == null ? "<form><input name=\"code\"></form>" : "<p>Код " + code.replaceAll("[<>&\"]", "") + "</p>")
				+ (request.param("token") == null ? "<p>Войдите, чтобы применить код</p>" : "")
				+ "</body></html>";
		return new BackendServer.Reply(200, "text/html", text);
	}
}
