package backend;

import java.util.ArrayList;

import static backend.BackendServer.obj;

/**
 * The ad configuration (path "ads/places/PLACE"), a plain stand-in for the ad service: every
 * place the data names exists and has no ad networks, so the app never shows a paid ad.
 * Needs a token.
 */
final class AdsService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) {
		AuthService.requireAccount(request);
		String[] path = request.path().split("/");
		if (path.length != 2 || !path[0].equals("places") || !Data.CONFIG.adPlaces.contains(path[1])) {
			return null;
		}
		return obj("placeId", path[1], "networks", new ArrayList<>());
	}
}
