package ru.dorvolio.tracking_api.data;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import ru.cn.utils.customization.Config;

/**
 * Отправка событий трекинга. События сохраняются в локальном хранилище и периодически
 * отправляются на сервер; при сетевой ошибке отправка события повторяется.
 */
public class Tracking {

    private final EventsStorage storage;
    /**
     * идентификатор устройства. Передается в параметре <tt>_duid</tt>
     */
    private final String deviceUID;
    /**
     * идентификатор пользователя. Передается в параметре <tt>uid</tt>
     */
    private final String uuid;
    /**
     * Контекст приложения
     */
    private final Context appContext;

    private final Call.Factory httpClient;
    private final Handler serviceHandler;

    public Tracking(Context context,
                    String deviceUID,
                    final String uuid,
                    final Call.Factory httpClient) {
        this.deviceUID = deviceUID;
        this.uuid = uuid;
        this.appContext = context.getApplicationContext();
        this.httpClient = httpClient;
        storage = new PreferencesStorage(appContext);
        // Storing and dispatching both run on this single TrackingApi thread, in message order.
        HandlerThread thread = new HandlerThread("TrackingApi");
        thread.start();
        serviceHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 1 sends everything stored; message 2 stores one event and schedules a
                // send.
                switch (msg.what) {
                    case 1: {
                        // пора отправить запросы на все накопившиеся данные
                        dispatchEvents(storage.allEvents());
                        break;
                    }
                    case 2: {
                        // добавлено новое событие
                        TrackingEvent event = (TrackingEvent) msg.obj;
                        // Retried events come back through message 2 while still stored, so this
                        // check keeps them from being stored twice.
                        if (!storage.contains(event)) {
                            storage.add(event);
                        }
                        // Only one pending send at a time, two minutes after the first event. Later
                        // events join that batch.
                        if (!serviceHandler.hasMessages(1)) {
                            serviceHandler.sendEmptyMessageDelayed(1, 2 * 60 * 1000L);
                        }
                        break;
                    }
                }
                return true;
            }
        });
        // через некоторое время запустим пересылку накопившегося
        serviceHandler.sendEmptyMessageDelayed(1, 20 * 1000L);
    }


    /**
     * Формирует объект, содержащий аналитические данные
     *
     * @param eventType тип объекта
     * @param sid       ID сеанса. Может быть равным <code>null</code>
     * @return событие с общими параметрами
     */
    private TrackingEvent createEvent(String eventType, String sid) {
        Resources r = appContext.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        String resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        TrackingEvent event = new TrackingEvent(eventType);
        event.addParameter("uid", uuid);
        event.addParameter("vext", "3");
        event.addParameter("res", resolution);
        if (sid != null) {
            event.addParameter("sid", sid);
        }
        if (deviceUID != null) {
            event.addParameter("_duid", deviceUID);
        }
        String connection = getConnectionType();
        if (connection != null) {
            event.addParameter("_connection", connection);
        }
        // Raw offset in seconds, without daylight saving; for example, UTC+3 gives 10800.
        long seconds = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
        event.addParameter("tz", String.valueOf(seconds));
        return event;
    }

    /**
     * Отправляет накопившиеся события на сервер
     *
     * @param events список событий
     */
    private void dispatchEvents(final List<TrackingEvent> events) {
        if (events.size() == 0) {
            // отправлять нечего
            return;
        }
        for (final TrackingEvent event : events) {
            // onFly stops a second request for an event whose request has not finished yet.
            if (event.onFly) {
                // уже пытается отправиться. пропускаем
                continue;
            }
            final String requestURL = produceRequestURL(event);
            event.onFly = true;
            Request.Builder request = new Request.Builder();
            request.url(requestURL);
            request.get();
            Request r = request.build();
            Call call = httpClient.newCall(r);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("TrackingApi", "[" + event.id + "] Request failed " + requestURL);
                    event.onFly = false;
                    sendEvent(event);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.i("TrackingApi", "[" + event.id + "] Request completed " + requestURL);
                    response.body().close();
                    storage.remove(event);
                }
            });
        }
    }

    /**
     * Возвращает тип соединения в зависимости от активной сети
     */
    private String getConnectionType() {
        ConnectivityManager connectivity = ((ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // "0" when there is no active network; null for types not listed below.
        if (info == null) {
            // соединение не установлено
            return "0";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE: {
                // Mobile subtypes are grouped as 2G → "3", 3G → "4", LTE → "5", and any other
                // subtype → "1".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS: {
                        return "3";
                    }
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS: {
                        return "4";
                    }
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        return "5";
                    }
                    default:
                        return "1";
                }
            }
            case ConnectivityManager.TYPE_WIFI: {
                return "2";
            }
            case ConnectivityManager.TYPE_WIMAX: {
                return "5";
            }
            case ConnectivityManager.TYPE_ETHERNET: {
                return "6";
            }
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI: {
                return "1";
            }
        }
        return null;
    }

    /**
     * Генерирует строку запроса для объекта учета
     *
     * @param event искомый объект
     * @return url запроса
     */
    private String produceRequestURL(TrackingEvent event) {
        // Every event parameter becomes a query parameter, with qt and _ appended after them.
        Uri.Builder result = Uri.parse(Config.TRACKING_URL).buildUpon();
        for (Map.Entry<String, String> param : event.params.entrySet()) {
            result.appendQueryParameter(param.getKey(), param.getValue());
        }
        long timeNow = System.currentTimeMillis();
        Random generator = new Random(timeNow);
        // Event age in whole seconds, sent only when a creation time is set; for example, 125400
        // ms gives 125.
        if (event.timeCreated > 0) {
            long deltaTime = timeNow - event.timeCreated;
            // передадим время с момента создания события в секундах
            result.appendQueryParameter("qt", String.valueOf(deltaTime / 1000));
        }
        // случайный параметр, чтобы запрос не брался из кэша
        result.appendQueryParameter("_", String.valueOf(generator.nextInt()));
        return result.build().toString();
    }

    /**
     * Ставит событие в очередь обработчика для сохранения и отправки
     *
     * @param event событие, которое нужно послать
     */
    private void sendEvent(TrackingEvent event) {
        // Hands the event to the handler thread. Used both for new events and for retries after a
        // failure.
        Message message = Message.obtain(serviceHandler, 2, event);
        message.sendToTarget();
    }

    /**
     * Отсылает событие, созданное локально
     *
     * @param what   тип события
     * @param sid    id сеанса. Может быть равным <code>null</code>
     * @param params дополнительные параметры события. Может быть равным <code>null</code>
     */
    public void sendEvent(String what, String sid, Map<String, String> params) {
        // Common parameters are added first, then the caller's extra parameters.
        TrackingEvent newEvent = createEvent(what, sid);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                newEvent.addParameter(entry.getKey(), entry.getValue());
            }
        }
        sendEvent(newEvent);
    }

}
