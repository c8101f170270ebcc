/*
 * Fetches the title, start time and duration of the telecast now airing on a channel, for many
 * list rows at once. Each subclass instance tracks one channel. load() either serves a cached
 * result or registers a request in the shared pendingRequests map and shows "..." meanwhile. The
 * first request after an idle period posts a message delayed by 350 ms, so requests from rows
 * bound in that window go out in one content-provider query run by RequestLoader. Results are
 * stored in the static cache and handed to whichever loader still targets that channel, on the
 * main thread after the query finishes.
 */
package ru.cn.tv.mobile.channels;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.TelecastItemCursor;

abstract public class CurrentTelecastLoader {
    /**
     * Taken from the first instance's context and shared by all loaders. RequestLoader needs it to
     * reach the content resolver.
     */
    private static Context applicationContext;
    /**
     * Cache of results by channel id, shared by all loaders. A channel whose query returned no row
     * is stored as null, so the next load() treats it as missing and asks again.
     */
    private static LongSparseArray<Data> data = new LongSparseArray<>();
    /**
     * True while no batch is waiting out its delay. The first load() that finds it true clears it
     * and posts the delayed message, and the handler sets it back before starting the batch.
     */
    private static boolean shouldDelayRequests = true;
    /**
     * Requests not yet answered, keyed by channel id. Every access is synchronized on this map,
     * and an entry stays here, marked scheduled, until its batch finishes.
     */
    private static final LongSparseArray<Request> pendingRequests = new LongSparseArray<>();
    @SuppressWarnings("Convert2Lambda")
    private static Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Message 1 is the only one posted, by load().
            if (msg.what != 1)
                return false;

            synchronized (pendingRequests) {
                shouldDelayRequests = true;

                // The loader copies only requests not yet marked scheduled, so a channel already
                // in a running batch is not queried twice; the running batch still answers its
                // current target.
                RequestLoader requestLoader = new RequestLoader(pendingRequests);
                requestLoader.execute();
            }

            return true;
        }
    });

    private long channelId;

    public CurrentTelecastLoader(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public void load() {
        if (channelId <= 0)
            return;

        Data dt = CurrentTelecastLoader.data.get(channelId);

        // Only a missing or stale cache entry leads to a query; otherwise the cached values are
        // delivered at once.
        if (dt == null || dt.isOutdated()) {
            synchronized (pendingRequests) {
                Request request = pendingRequests.get(channelId);

                if (request == null) {
                    request = new Request();
                    request.channelId = channelId;
                    pendingRequests.put(channelId, request);
                }

                // The latest loader to ask for a channel replaces the previous target, so if two
                // rows ask for one channel, only the last one gets the batch result.
                request.target = this;

                // Requests collected during the delay are loaded in one batch
                if (shouldDelayRequests) {
                    shouldDelayRequests = false;
                    handler.sendEmptyMessageDelayed(1, 350);
                }
            }

            // Placeholder shown until the batch answers this channel.
            telecastTitle("...", 0, 0);
        } else {
            telecastTitle(dt.title, dt.time, dt.duration);
        }
    }

    /**
     * Detaches this loader from its pending request, so a late batch result is not delivered to
     * it. It also clears the channel, so load() does nothing until a new id is set.
     */
    public void reset() {
        if (channelId > 0) {
            synchronized (pendingRequests) {
                Request request = pendingRequests.get(channelId);
                if (request != null)
                    request.target = null;
            }

            channelId = 0;
        }
    }

    /**
     * load() runs even when the id is unchanged, so rebinding a row refreshes a stale or missing
     * title.
     */
    public void setChannelId(long channelId) {
        if (this.channelId != channelId)
            this.channelId = channelId;

        load();
    }

    /**
     * Called from load() with cached or placeholder values, and from onPostExecute with query
     * results. Time and duration are 0 both while loading and when the channel had no row.
     */
    abstract protected void telecastTitle(String title, long time, long duration);

    private static class Data {
        String title;
        long time;
        long duration;

        /**
         * Times are in seconds and are compared with the wall clock divided by 1000. A zero time
         * or duration counts as outdated; otherwise time 1000 and duration 600 become outdated
         * once the clock passes 1600.
         */
        boolean isOutdated() {
            if (time == 0 || duration == 0)
                return true;

            long currentTime = System.currentTimeMillis() / 1000;

            return (time + duration) < currentTime;
        }
    }

    private static class Request {
        long channelId;
        CurrentTelecastLoader target;
        Data result;
        /**
         * Set when a RequestLoader takes this request, which keeps later batches from including it
         * again.
         */
        boolean scheduled;
    }

    static class RequestLoader extends AsyncTask<Void, Void, Void> {
        private final LongSparseArray<Request> requests = new LongSparseArray<>();

        public RequestLoader(LongSparseArray<Request> requests) {
            super();

            for (int i = 0; i < requests.size(); ++i) {
                Request request = requests.valueAt(i);

                if (!request.scheduled) {
                    request.scheduled = true;
                    this.requests.put(request.channelId, request);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The channel ids are passed as the selection arguments of the current-telecasts
            // query.
            String[] channelIds = new String[requests.size()];
            for (int i = 0; i < requests.size(); ++i) {
                channelIds[i] = String.valueOf(requests.valueAt(i).channelId);
            }

            Uri currentTelecastUri = TvContentProviderContract.currentTelecasts();
            ContentResolver resolver = applicationContext.getContentResolver();

            CursorWrapper source = (CursorWrapper) resolver.query(currentTelecastUri, null, null, channelIds, null);
            TelecastItemCursor telecastCursor = (TelecastItemCursor) source.getWrappedCursor();

            // With no rows, no result is set, so every request in the batch ends with a null
            // result and its target gets an empty title.
            if (telecastCursor == null || telecastCursor.getCount() == 0) {
                source.close();
                return null;
            }

            while (telecastCursor.moveToNext()) {
                // Rows are matched to requests by channel id; a requested channel absent from the
                // cursor keeps a null result.
                Request request = requests.get(telecastCursor.getChannelId());

                request.result = new Data();
                request.result.title = telecastCursor.getTitle();
                request.result.time = telecastCursor.getTime();
                request.result.duration = telecastCursor.getDuration();
            }

            telecastCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the query. Holding the lock keeps load() and reset()
            // from changing targets while results are handed out.
            synchronized (pendingRequests) {
                for (int i = 0; i < requests.size(); ++i) {
                    Request request = requests.valueAt(i);

                    pendingRequests.remove(request.channelId);
                    data.put(request.channelId, request.result);

                    // Skips loaders that were reset or have since been rebound to another channel,
                    // so a recycled row never shows another channel's telecast.
                    if (request.target == null || request.target.channelId != request.channelId)
                        continue;

                    if (request.result != null)
                        request.target.telecastTitle(request.result.title, request.result.time, request.result.duration);
                    else
                        request.target.telecastTitle("", 0, 0);
                }
            }
        }
    }
}
