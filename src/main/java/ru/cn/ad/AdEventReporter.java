/*
 * Adapts the ad-core reporter callbacks for one ad place to DorvolioTracker statistics calls.
 * Errors are flattened into a semicolon-joined key=value string that starts with the place id and
 * network id. An ad start is also passed to AdEventsListener before every event is forwarded to
 * the tracker.
 */
package ru.cn.ad;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.cn.domain.statistics.dorvolio.DorvolioTracker;
import ru.cn.domain.statistics.dorvolio.ErrorCode;
import ru.dorvolio.ads_core.AdReporter;
import ru.dorvolio.ads_core.AdvEvent;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

public class AdEventReporter implements AdReporter {

    private final String placeId;

    public AdEventReporter(String placeId) {
        this.placeId = placeId;
    }

    @Override
    public final void reportError(Error eventCode, AdSystem system, String text, int cost, Map<String, String> extra) {
        // LinkedHashMap keeps insertion order, so place_id and network_id lead the string. Keys in
        // extra that repeat them overwrite the values but keep their position. Example:
        // place_id=P;network_id=3;foo=bar.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("place_id", placeId);
        params.put("network_id", String.valueOf(system.id));

        if (extra != null) {
            params.putAll(extra);
        }

        String paramsStr = Stream.of(params).map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(";"));

        // Error kinds other than LOADING and PLAYBACK leave errorCode null, and that null is still
        // passed to the tracker.
        ErrorCode errorCode = null;
        switch (eventCode) {
            case LOADING:
                errorCode = ErrorCode.ADV_ERROR_LOAD_BANNER;
                break;
            case PLAYBACK:
                errorCode = ErrorCode.ADV_ERROR_PLAY;
                break;
            default:
                break;
        }
        DorvolioTracker.error(errorCode, text, cost, paramsStr);
    }

    @Override
    public final void reportEvent(AdvEvent event, AdSystem system, Map<String, String> extra) {
        // Only the start event is also counted by AdEventsListener; every event, start included,
        // goes to the tracker.
        if (event == AdvEvent.ADV_EVENT_START) {
            AdEventsListener.reportEvent(placeId);
        }
        DorvolioTracker.advEvent(event, placeId, system, extra);
    }
}
