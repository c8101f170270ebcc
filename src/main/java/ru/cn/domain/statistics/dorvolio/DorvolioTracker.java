/*
 * Collects playback, advertising, push, search and error events, and posts each one as a typed
 * event with a string parameter map. The map goes through a Tracking sender and is tagged with the
 * current Session id. Static state holds the current view session, the buffering totals and the
 * viewing context (origin, start mode, screen, collection, telecast or channel, app mode), so
 * callers report transitions rather than build payloads. singletonize must run before any event is
 * sent, and createTrackingSession must run before the methods that read viewSession without a null
 * check. Watched time builds up in ViewSession between startCounting and pauseCounting, and watch
 * flushes it.
 */
package ru.cn.domain.statistics.dorvolio;

import android.content.Context;
import android.os.Bundle;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

import ru.cn.domain.statistics.TnsCounter;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.dorvolio.ads_core.AdvEvent;
import ru.dorvolio.httpclient.HeaderInterceptor;
import ru.dorvolio.httpclient.HttpClient;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;
import ru.dorvolio.tracking_api.data.Session;
import ru.dorvolio.tracking_api.data.Tracking;

/**
 * Registered as the Session listener in the constructor, so a session change reported by Session
 * leads to a session/start event.
 */
public class DorvolioTracker implements Session.OnSessionChangeListener {
    /**
     * Set by singletonize and replaced on each call; sendEvent dereferences it without a check.
     */
    private static DorvolioTracker INSTANCE;
    /**
     * Cached after the first successful derivation. If no Android id is available, nothing is
     * cached, so later calls try again.
     */
    private static String _duid;
    private final Tracking sender;
    private final Session session;
    private final TnsCounter tnsCounter;

    /**
     * Null until the first createTrackingSession. watch, qualityChanged, channelStart and
     * playbackError use it without a null check.
     */
    private static ViewSession viewSession;
    /**
     * Shared across view sessions and cleared only by watch with a code other than 1100, so
     * buffering stats can span several watch flushes.
     */
    private static BufferingCounter bufferingCounter = new BufferingCounter();

    /**
     * Boxed so that saveSessionParams can tell whether setSessionParams or restoreSessionParams
     * has run yet.
     */
    private static Integer currentViewFrom = null;
    private static Integer currentStartMode = null;
    /**
     * Sent as _view_screen in telecast/start and in both watch events.
     */
    private static String currentViewScreen = "0";
    /**
     * Only kept when the view origin is 1; the two-argument setSessionParams clears it for any
     * other origin.
     */
    private static long currentCollectionId = 0;
    /**
     * Non-null after telecastStart and cleared by channelStart; watch uses it to pick between
     * telecast/watch and channel/watch.
     */
    private static Long currentTelecastId = null;
    private static Long currentChannelId = null;
    private static String currentChannelTitle = null;
    /**
     * While null, sendEvent adds no _app_mode parameter.
     */
    private static Integer currentAppMode;

    /**
     * The same utmSource value goes to both the Tracking sender and the TnsCounter, and the sender
     * also gets the device id from getDuid.
     */
    private DorvolioTracker(Context context) {
        String utmSource = Utils.getUUID(context);

        HttpClient.Builder httpBuilder = new HttpClient.Builder();
        httpBuilder.addInterceptor(HeaderInterceptor.userAgent(HttpClient.defaultUserAgent()));

        Call.Factory callFactory = httpBuilder.build().callFactory();

        sender = new Tracking(context, getDuid(context), utmSource, callFactory);
        session = new Session(context, this);

        tnsCounter = new TnsCounter(utmSource);
    }

    /**
     * The _message string keeps LinkedHashMap insertion order. For example, an AdSystem with id 7
     * and price 150 on a start event, plus messageParams {a=b}, gives
     * "network_id=7;price=150;a=b". Caller params are added last, so they can overwrite network_id
     * or price. If no key ends up in the map, no _message is sent.
     */
    public static void advEvent(AdvEvent event, String placeId, AdSystem adSystem, Map<String, String> messageParams) {
        Map<String, String> eventParams = new HashMap<>();

        eventParams.put("_type", advEventValue(event));
        eventParams.put("_place_id", placeId);

        Map<String, String> message = new LinkedHashMap<>();
        if (adSystem != null) {
            message.put("network_id", String.valueOf(adSystem.id));
            if (event.equals(AdvEvent.ADV_EVENT_START) && adSystem.price > 0) {
                message.put("price", String.valueOf(adSystem.price));
            }
        }
        if (messageParams != null) {
            message.putAll(messageParams);
        }
        if (!message.isEmpty()) {
            eventParams.put("_message", Stream.of(message)
                    .map(item -> item.getKey() + "=" + item.getValue())
                    .collect(Collectors.joining(";")));
        }

        sendEvent("adv/event", eventParams);
    }

    /**
     * Any event without a case here throws IllegalArgumentException, so a new AdvEvent constant
     * needs a code before advEvent can report it.
     */
    private static String advEventValue(AdvEvent event) {
        switch (event) {
            case ADV_EVENT_START:
                return "1";
            case ADV_EVENT_FIRST_QUARTILE:
                return "2";
            case ADV_EVENT_MIDPOINT:
                return "3";
            case ADV_EVENT_THIRD_QUARTILE:
                return "4";
            case ADV_EVENT_COMPLETE:
                return "5";
            case ADV_EVENT_CLICK:
                return "6";
            case ADV_EVENT_SKIP:
                return "7";
            case ADV_EVENT_OPPORTUNITY:
                return "9";
            case ADV_EVENT_REQUEST:
                return "10";
            default:
                throw new IllegalArgumentException("Unhandled event type " + event);
        }
    }

    /**
     * Reports nothing when no buffering was counted since the last reset. Stalling time is
     * converted to whole seconds by integer division, so 2500 ms is sent as 2. Optional parts are
     * added only when positive or non-null, and content_url always closes the message.
     */
    private static void bufferingError(int endMode) {
        int eventsCount = bufferingCounter.bufferingCount;
        if (eventsCount == 0) return;

        String message = "events=" + eventsCount + ";";
        message += "stalling_time=" + bufferingCounter.totalBufferingTimeMs / 1000 + ";";
        message += "playback_time=" + bufferingCounter.totalPlayingContentTime + ";";
        message += "view_mode=" + viewSession.viewMode + ";";
        if (viewSession.bitrate > 0) {
            message += "bandwidth=" + viewSession.bitrate + ";";
        }
        message += "player=" + viewSession.playerType + ";";
        if (viewSession.contractorId > 0) {
            message += "contractor=" + viewSession.contractorId + ";";
        }
        if (viewSession.sourceUri != null) {
            message += "url=" + viewSession.sourceUri + ";";
        }
        message += "content_url=" + viewSession.contentUri;

        // Protocol 2 is the value createTrackingSession sets for magnet content, so such streams
        // report the P2P variant.
        ErrorCode code = ErrorCode.LOW_DOWNLOAD_SPEED;
        if (viewSession.currentProtocol == 2) {
            code = ErrorCode.LOW_DOWNLOAD_SPEED_P2P;
        }

        // The internal code defaults to 801; endMode 1200 gives 805 and 1300 gives 804.
        // qualityChanged passes 1300, so buffering flushed by a quality switch is reported as 804.
        int internalCode = 801;
        switch (endMode) {
            case 1200:
                internalCode = 805;
                break;
            case 1300:
                internalCode = 804;
                break;
        }

        error(code, "BufferingStatistic", internalCode, message);
    }

    /**
     * Clearing the telecast id makes the next watch flush report channel/watch. Requires an
     * existing viewSession.
     */
    public static void channelStart(long channelId, String channelTitle, int playerType){
        viewSession.startCounting();
        viewSession.playerType = playerType;

        currentChannelId = channelId;
        currentChannelTitle = channelTitle;
        currentTelecastId = null;
    }

    public static void createTrackingSession(int viewMode, long contractorId, String sourceUri, String contentUri){
        createTrackingSession(viewMode, contractorId, sourceUri, contentUri, null);
    }

    /**
     * Time still counted on the previous session is flushed with code 1000 and logged as
     * unexpected before that session is replaced.
     */
    public static void createTrackingSession(int viewMode, long contractorId, String sourceUri, String contentUri, String channelTitle){

        if (viewSession != null) {
            viewSession.pauseCounting();
            if (viewSession.getWatchedTime() > 0) {
                watch(1000);
                Logger.logException(new IllegalStateException("Watch time tracked in unexpected way"));
            }
        }

        // The new session snapshots the view origin, start mode and collection id as they are now.
        // Later calls to setSessionParams update only startMode on this object.
        viewSession = new ViewSession(viewMode, currentViewFrom, currentStartMode, currentCollectionId);

        viewSession.contractorId = contractorId;
        viewSession.sourceUri = sourceUri;
        viewSession.contentUri = contentUri;
        viewSession.locationTitle = channelTitle;

        // contentUri must not be null, because startsWith is called on it directly.
        if (contentUri.startsWith("magnet:")) {
            viewSession.currentProtocol = 2;
        }
    }

    /**
     * _internal_code is always sent. _code is left out for UNKNOWN_ERROR, and a null domain or
     * message is left out too.
     */
    public static void error(ErrorCode errorCode, String errorDomain, int internalCode, String message) {
        Map<String, String> eventParams = new HashMap<>();

        eventParams.put("_internal_code", String.valueOf(internalCode));
        if (errorCode != ErrorCode.UNKNOWN_ERROR) {
            eventParams.put("_code", String.valueOf(errorCode.getValue()));
        }
        if (errorDomain != null) {
            eventParams.put("_domain", errorDomain);
        }
        if (message != null) {
            eventParams.put("_message", message);
        }

        sendEvent("error", eventParams);
    }

    public static long getCollectionId() {
        return currentCollectionId;
    }

    /**
     * nameUUIDFromBytes builds a name-based (MD5, version 3) UUID from the Android id bytes in the
     * platform default charset, so the same Android id always gives the same duid.
     */
    public static String getDuid(Context context) {
        if (_duid != null) {
            return _duid;
        }

        String androidId = Utils.getAndroidId(context);
        if (androidId == null) {
            return null;
        }

        UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
        _duid = uuid.toString();
        return _duid;

    }

    public static Integer getViewFrom() {
        return currentViewFrom;
    }

    /**
     * While buffering, the watch clock is paused so that stalls are not counted as watched time.
     * When buffering ends, counting resumes only if keepSession is true, and that branch needs a
     * non-null viewSession.
     */
    public static void playbackBuffering(boolean status, boolean keepSession) {
        if (status) {
            bufferingCounter.startCountBuffering();
            if (viewSession != null) {
                viewSession.pauseCounting();
            }
        } else {
            bufferingCounter.stopCountBuffering();
            if (keepSession) {
                viewSession.startCounting();
            }
        }
    }

    /**
     * The domain comes from the player type (0, 5 or 105), otherwise "unknown". The error code
     * depends on whether the player started and on P2P. For example, player 5 that could not start
     * on magnet content gives ExoPlayer2Error with UNABLE_START_VIDEO_P2P. The caller's code is
     * sent as the internal code.
     */
    public static void playbackError(boolean isCanStartPlayer, int playerType, int code, long channelId, String channelTitle, long telecastId) {
        // Error domain depends on the player type
        String domain = "unknown";
        switch (playerType) {
            case 0:
                domain = "MediaPlayerError";
                break;
            case 5:
                domain = "ExoPlayer2Error";
                break;
            case 105:
                domain = "ChromecastPlayerError";
                break;
        }

        ErrorCode eventErrorCode = ErrorCode.UNABLE_START_VIDEO;
        if (isCanStartPlayer) {
            eventErrorCode = ErrorCode.PLAY_ERROR;
            if (viewSession.currentProtocol == 2) {
                eventErrorCode = ErrorCode.PLAY_ERROR_P2P;
            }
        } else if (viewSession.currentProtocol == 2) {
            eventErrorCode = ErrorCode.UNABLE_START_VIDEO_P2P;
        }

        // A sample result is "content_url=X;channel_id=3;view_mode=1;player=5": only content_url,
        // view_mode and player are always present.
        String message = "content_url=" + viewSession.contentUri;

        if (channelId > 0) {
            message += ";channel_id=" + channelId;
        }

        if (channelTitle != null) {
            message += ";channel_title=" + channelTitle;
        }

        if (telecastId > 0) {
            message += ";telecast_id=" + telecastId;
        }

        if (viewSession.contractorId > 0) {
            message += ";contractor=" + viewSession.contractorId;
        }

        if (viewSession.sourceUri != null) {
            message += ";url=" + viewSession.sourceUri;
        }

        message += ";view_mode=" + viewSession.viewMode;
        message += ";player=" + playerType;

        error(eventErrorCode, domain, code, message);
    }

    /**
     * The caller picks the event name, and the screen value is sent under _type.
     */
    public static void promoSelect(long promoId, String eventName, long appId, int viewMode, int screen) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_creative_id", String.valueOf(promoId));
        eventParams.put("_content_id", String.valueOf(appId));
        eventParams.put("_type", String.valueOf(screen));
        eventParams.put("_view_mode", String.valueOf(viewMode));

        sendEvent(eventName, eventParams);
    }

    /**
     * The push delivery id is the only parameter besides the app mode.
     */
    public static void pushOpen(long pdid) {
        Map<String, String> eventParams = new HashMap<>();

        eventParams.put("_pdid", String.valueOf(pdid));

        sendEvent("push/open", eventParams);
    }

    public static void pushView(long pdid) {
        Map<String, String> eventParams = new HashMap<>();

        eventParams.put("_pdid", String.valueOf(pdid));

        sendEvent("push/view", eventParams);
    }

    /**
     * Flushes the time watched at the old quality with code 1300, which gives end mode 0 and
     * reports buffering as internal code 804. It then keeps the new bitrate only if it is
     * positive, and resumes counting.
     */
    public static void qualityChanged(int newBitrate) {
        watch(1300);
        if (newBitrate > 0) {
            viewSession.bitrate = newBitrate;
        }
        viewSession.startCounting();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so restoring from a state that was saved while
     * the params were unset yields 0 for both. For origins other than 1, the collection id is left
     * unchanged.
     */
    public static void restoreSessionParams(Bundle savedState) {
        currentViewFrom = savedState.getInt("tracking_view_from");
        currentStartMode = savedState.getInt("tracking_start_mode");

        if (currentViewFrom == 1) {
            currentCollectionId = savedState.getLong("tracking_collection_id");
        }
    }

    /**
     * Nothing is written until both params are set.
     */
    public static void saveSessionParams(Bundle toSave) {
        if (currentViewFrom == null || currentStartMode == null) return;

        toSave.putInt("tracking_view_from", currentViewFrom);
        toSave.putInt("tracking_start_mode", currentStartMode);

        if (currentViewFrom == 1) {
            toSave.putLong("tracking_collection_id", currentCollectionId);
        }
    }

    /**
     * The caller's search type is sent as _type.
     */
    public static void searchUse(int type) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_type", String.valueOf(type));

        sendEvent("search/use", eventParams);
    }

    public static void searchView(int type) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_type", String.valueOf(type));

        sendEvent("search/view", eventParams);
    }

    /**
     * Adds _app_mode to the caller's map in place, creating a map when none is given (as
     * sessionStart does). Every event carries the id of the session current at send time.
     */
    private static void sendEvent(String type, Map<String, String> data) {
        if (currentAppMode != null) {
            if (data == null) {
                data = new HashMap<>();
            }
            data.put("_app_mode", String.valueOf(currentAppMode));
        }

        INSTANCE.sender.sendEvent(type, INSTANCE.session.getId(), data);
    }

    /**
     * Sends no parameters except the app mode, if one is set.
     */
    static void sessionStart() {
        sendEvent("session/start", null);
    }

    public static void setAppMode(int appMode) {
        currentAppMode = appMode;
    }

    public static void setCurrentViewScreen(String viewScreen) {
        currentViewScreen = viewScreen;
    }

    /**
     * Any origin other than 1 clears the collection id. A live session gets the new startMode but
     * keeps the viewFrom and collectionId it captured when it was created.
     */
    public static void setSessionParams(int viewFrom, int startMode) {
        currentViewFrom = viewFrom;

        if (currentViewFrom != 1) {
            currentCollectionId = 0L;
        }

        currentStartMode = startMode;

        if (viewSession != null) {
            viewSession.startMode = startMode;
        }
    }

    /**
     * The collection id is set after the two-argument call, so it survives even for origins other
     * than 1. For example, origin 2 with collection 5 first clears it to 0 and then sets it to 5.
     */
    public static void setSessionParams(int viewFrom, int startMode, long collectionId) {
        setSessionParams(viewFrom, startMode);
        currentCollectionId = collectionId;
    }

    /**
     * Each call builds a new sender and session and replaces the instance that sendEvent uses.
     */
    public static void singletonize(Context context) {
        INSTANCE = new DorvolioTracker(context);
    }

    /**
     * Reports the telecast id for which start-over was used.
     */
    public static void startoverUsed(long telecastId) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_telecast_id", String.valueOf(telecastId));
        sendEvent("startover/use", eventParams);
    }

    /**
     * Does nothing without a view session. Leftover time is flushed with code 1000 and the clock
     * restarted, so counting always resumes. telecast/start is sent only when the id differs from
     * the current one, so repeated calls for the same telecast just restart counting.
     */
    public static void telecastStart(long telecastId, int playerType){
        if (viewSession == null) {
            return;
        }

        viewSession.pauseCounting();
        if (viewSession.getWatchedTime() > 0) {
            watch(1000);
            Logger.logException(new IllegalStateException("Try to telecast/start before sending previous watch activity"));
        }
        viewSession.startCounting();

        viewSession.playerType = playerType;
        if (currentTelecastId == null || telecastId != currentTelecastId) {
            currentTelecastId = telecastId;
            // Clearing the channel fields keeps channel data out of later watch events for this
            // telecast.
            currentChannelId = null;
            currentChannelTitle = null;

            int view_from = viewSession.viewFrom;
            int start_mode = viewSession.startMode;
            String view_screen = currentViewScreen;
            int view_mode = viewSession.viewMode;
            long collection_id = viewSession.collectionId;
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("_telecast_id", String.valueOf(telecastId));
            eventParams.put("_view_mode", String.valueOf(view_mode));
            eventParams.put("_view_from", String.valueOf(view_from));
            eventParams.put("_start_mode", String.valueOf(start_mode));
            eventParams.put("_view_screen", view_screen);
            eventParams.put("_player", String.valueOf(playerType));

            if (viewSession.contractorId > 0) {
                eventParams.put("_contractor_id", String.valueOf(viewSession.contractorId));
            }

            if (viewSession.sourceUri != null) {
                eventParams.put("_url", viewSession.sourceUri);
            }
            eventParams.put("_content_url", viewSession.contentUri);

            if (collection_id > 0) {
                eventParams.put("_collection_id", String.valueOf(collection_id));
            }

            if (viewSession.locationTitle != null) {
                eventParams.put("_channel", viewSession.locationTitle);
            }

            sendEvent("telecast/start", eventParams);

            // The TNS counter fires only on non-TV devices and only when the start mode is not 1.
            if (!Utils.isTV() && start_mode != 1) {
                INSTANCE.tnsCounter.report();
            }
        }
    }

    /**
     * A negative total time leaves out _time, and a null message leaves out _message.
     */
    public static void timeMeasure(TypeOfMeasure type, TimeMeasure counter) {
        long time = counter.getTotalTime();
        String message = counter.getMessage(type);
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_type", String.valueOf(type.getValue()));
        if (time >= 0) {
            eventParams.put("_time", String.valueOf(time));
        }
        if (message != null) {
            eventParams.put("_message", message);
        }
        sendEvent("time/measure", eventParams);
    }

    /**
     * Entries are joined as "k=v;k=v". An empty map joins to an empty string, so no _message is
     * added.
     */
    public static void tracking(String service, Map<String, String> data) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_domain", service);

        if (data != null) {
            String message = Stream.of(data)
                    .map(item -> item.getKey() + "=" + item.getValue())
                    .collect(Collectors.joining(";"));

            if (!message.isEmpty()) {
                eventParams.put("_message", message);
            }
        }

        sendEvent("tracking", eventParams);
    }

    /**
     * Uses none of the view session state; the player type is sent as _provider.
     */
    public static void vodStart(long collectionId, long telecastId, int player_type, int view_from) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("_collection", String.valueOf(collectionId));
        eventParams.put("_video", String.valueOf(telecastId));
        eventParams.put("_provider", String.valueOf(player_type));
        eventParams.put("_view_from", String.valueOf(view_from));
        sendEvent("vod/start", eventParams);
    }

    /**
     * Watched time is always added to the buffering totals. Code 1100 keeps buffering stats
     * accumulating, while any other code reports and resets them. A flush with no watched time
     * stops after that step and sends no watch event.
     */
    public static void watch(int code) {
        viewSession.pauseCounting();
        long watchedTime = viewSession.getWatchedTime();

        bufferingCounter.addWatchedTime(watchedTime);
        if (code != 1100) {
            bufferingError(code);
            bufferingCounter.reset();
        }
        if (watchedTime == 0) {
            return;
        }

        // Reset right after reading, so the next counting segment starts from zero.
        viewSession.reset();

        int player_type = viewSession.playerType;
        long contractor_id = viewSession.contractorId;
        String sourceUri = viewSession.sourceUri;
        String contentUri = viewSession.contentUri;
        Integer protocol = viewSession.currentProtocol;
        String view_screen = currentViewScreen;
        // The end mode is the last decimal digit of the code, so 1203 gives 3; the codes 1000,
        // 1100 and 1300 passed in this class all give 0.
        int end_mode = code % 10;

        // A current telecast produces telecast/watch. Otherwise the time is reported as
        // channel/watch.
        if (currentTelecastId != null) {
            long telecast_id = currentTelecastId;
            int view_mode = viewSession.viewMode;
            int view_from = viewSession.viewFrom;
            long collection_id = viewSession.collectionId;
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("_telecast_id", String.valueOf(telecast_id));
            eventParams.put("_time", String.valueOf(watchedTime));
            eventParams.put("_view_mode", String.valueOf(view_mode));
            eventParams.put("_view_from", String.valueOf(view_from));
            eventParams.put("_end_mode", String.valueOf(end_mode));
            eventParams.put("_view_screen", view_screen);
            eventParams.put("_player", String.valueOf(player_type));
            eventParams.put("_content_url", contentUri);
            if (contractor_id > 0) {
                eventParams.put("_contractor_id", String.valueOf(contractor_id));
            }
            if (sourceUri != null) {
                eventParams.put("_url", viewSession.sourceUri);
            }
            if (protocol != null) {
                eventParams.put("_protocol", String.valueOf(protocol));
            }
            if (collection_id > 0) {
                eventParams.put("_collection_id", String.valueOf(collection_id));
            }
            if (viewSession.locationTitle != null) {
                eventParams.put("_channel", viewSession.locationTitle);
            }
            sendEvent("telecast/watch", eventParams);
        } else {
            // The session's own title takes priority over the one from channelStart, and the
            // channel id is sent only if it is positive. HashMap accepts null values, so a null
            // title or URL is still put under _channel or _url.
            String channelTitle = viewSession.locationTitle != null ? viewSession.locationTitle : currentChannelTitle;
            long channelId = (currentChannelId != null && currentChannelId > 0) ? currentChannelId : 0;

            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("_channel", channelTitle);
            if (contractor_id > 0) {
                eventParams.put("_contractor_id", String.valueOf(contractor_id));
            }
            eventParams.put("_view_screen", view_screen);
            eventParams.put("_player", String.valueOf(player_type));
            eventParams.put("_url", sourceUri);
            eventParams.put("_content_url", contentUri);
            if (channelId > 0) {
                eventParams.put("_channel_id", String.valueOf(channelId));
            }
            if (protocol != null) {
                eventParams.put("_protocol", String.valueOf(protocol));
            }
            eventParams.put("_time", String.valueOf(watchedTime));
            sendEvent("channel/watch", eventParams);
        }
    }

    @Override
    public void onSessionChange(String sessionId) {
        sessionStart();
    }
}
