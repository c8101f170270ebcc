package backend;

import static backend.BackendServer.obj;

/**
 * The ad configuration (path "ads/places/PLACE"), a plain stand-in for the ad service: each place
 * the data names and its networks, in the order the app tries them. Needs a token.
 */
final class AdsService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) {
		AuthService.requireAccount(request);
		String[] path = request.path().split("/");
		if (path.length != 2 || !path[0].equals("places") || !Data.CONFIG.adPlaces.containsKey(path[1])) {
			return null;
		}
		return obj("placeId", path[1], "networks", Data.CONFIG.adPlaces.get(path[1]));
	}
}
