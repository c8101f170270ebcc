package backend;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.obj;

/**
 * The app configuration (path "config/config?device_id="): the experiments the device takes
 * part in. Each experiment takes the share of devices its data gives, picked by a hash of the
 * device id and the experiment name, so a device keeps its experiments.
 */
final class ConfigService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) {
		if (!request.path().equals("config")) {
			return null;
		}
		String device = request.param("device_id");
		if (device == null) {
			throw BackendServer.Reply.error(400, "device_id is required");
		}
		List<Object> experiments = new ArrayList<>();
		for (Data.Experiment experiment : Data.CONFIG.experiments) {
			if (Math.floorMod((experiment.name + "/" + device).hashCode(), 100) < experiment.share) {
				experiments.add(obj("name", experiment.name, "extras", experiment.extras));
			}
		}
		return obj("experiments", experiments);
	}
}
