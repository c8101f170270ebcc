package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A contractor's IPTV playlist (path "iptv/CONTRACTOR.m3u"): an extended M3U with one entry per
 * channel the contractor streams. Each #EXTINF line carries the attributes cn-id (left out for
 * channels known by title only), group-title, type (hls, http, mcastudp or magnet), access
 * (allowed or denied) and, where they apply, timeshift="1", ad-targeting="1" and has-records="1"
 * (the contractor keeps the channel's records).
 */
final class IptvService implements BackendServer.Handler {

	@Override
	public Object handle(Request request) throws Exception {
		if (!request.path().matches("\\d+\\.m3u")) {
			return null;
		}
		String contractorId = request.path().substring(0, request.path().indexOf('.'));
		StringBuilder playlist = new StringBuilder("#EXTM3U\n");
		for (Data.Channel channel : Data.GUIDE.channels) {
			String type = channel.streams.get(contractorId);
			if (type == null) {
				continue;
			}
			playlist.append("#EXTINF:-1");
			if (!channel.byTitle) {
				playlist.append(" cn-id=\"").append(channel.id).append('"');
			}
			playlist.append(" group-title=\"").append(channel.group).append('"')
					.append(" type=\"").append(type).append('"')
					.append(" access=\"").append(channel.paid ? "denied" : "allowed").append('"');
			if (channel.timeshift) {
				playlist.append(" timeshift=\"1\"");
			}
			if (!channel.paid) {
				playlist.append(" ad-targeting=\"1\"");
			}
			if (channel.records.contains(Long.parseLong(contractorId))) {
				playlist.append(" has-records=\"1\"");
			}
			playlist.append(',').append(channel.title).append('\n')
					.append(streamUrl(request.base(), contractorId, channel, type)).append('\n');
		}
		return new BackendServer.Reply(200, "audio/x-mpegurl", playlist.toString());
	}

	private static String streamUrl(String base, String contractorId, Data.Channel channel, String type) throws Exception {
		switch (type) {
			case "mcastudp":
				return "udp://@239.0." + contractorId + "." + channel.id % 256 + ":1234";
			case "magnet":
				return "magnet:?xt=urn:btih:" + String.format("%040x", channel.id)
						+ "&dn=" + URLEncoder.encode(channel.title, StandardCharsets.UTF_8.name());
			case "http":
				return base + "media/live/" + contractorId + "/" + channel.id + ".ts";
			default:
				return base + "media/live/" + contractorId + "/" + channel.id + ".m3u8";
		}
	}
}
