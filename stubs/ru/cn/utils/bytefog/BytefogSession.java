package ru.cn.utils.bytefog;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * A session of the P2P streaming service for a "magnet:" source; it hands back a URL the
 * engines can play. Stand-in: the P2P service is not available here, so the session plays the
 * magnet's web source (its "as" or "xs" parameter, an http(s) URL) and fails with
 * ERROR_NO_SOURCE when the magnet names none.
 */
public class BytefogSession {
    public static final int ERROR_NO_SOURCE = 1100;

    public interface OnErrorListener {
        void onError(int code);
    }

    public interface OnReadyListener {
        void onReady(String url);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Uri magnet;
    private OnErrorListener errorListener;
    private boolean stopped;

    public BytefogSession(Context context, Uri magnet) {
        this.magnet = magnet;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /** Tells the listener the playable URL on the main thread, unless stopped before. */
    public void start(OnReadyListener listener) {
        handler.post(() -> {
            if (stopped) return;
            String url = webSource();
            if (url != null) {
                listener.onReady(url);
            } else if (errorListener != null) {
                errorListener.onError(ERROR_NO_SOURCE);
            }
        });
    }

    public void stop() {
        stopped = true;
    }

    private String webSource() {
        // "magnet:?xt=...&as=http://..." is opaque for Uri, so its query is read from a hierarchical copy.
        Uri query = Uri.parse("magnet://" + magnet.getEncodedSchemeSpecificPart());
        for (String name : new String[]{"as", "xs"}) {
            String url = query.getQueryParameter(name);
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                return url;
            }
        }
        return null;
    }
}
