package adnetwork;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dorvolio.ads_core.AdvEvent;
import ru.dorvolio.ads_core.NativeAdAdapter;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

/**
 * Stand-in for the ad networks' SDK adapters (ad services that cannot be had here): every
 * network loads at once and its ad is a plain placeholder view, shown for a fixed time, reporting
 * its start and its end.
 */
public class PlaceholderAdAdapter extends NativeAdAdapter {

    public static final long DURATION_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaceholderAdAdapter(AdSystem system) {
        super(system);
    }

    @Override
    public void load() {
        handler.post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    @Override
    public void show(ViewGroup container) {
        TextView view = new TextView(container.getContext());
        view.setText("Реклама");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x40, 0x40, 0x90));
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        present(container, view);
        if (reporter != null) {
            reporter.reportEvent(AdvEvent.ADV_EVENT_START, adSystem, null);
        }
        if (listener != null) {
            listener.onAdStarted();
        }
        handler.postDelayed(() -> {
            dismiss();
            if (reporter != null) {
                reporter.reportEvent(AdvEvent.ADV_EVENT_COMPLETE, adSystem, null);
            }
            if (listener != null) {
                listener.onAdEnded();
            }
        }, DURATION_MS);
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        dismiss();
    }
}
