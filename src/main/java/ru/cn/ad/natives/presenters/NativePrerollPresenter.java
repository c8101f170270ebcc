/*
 * present wraps the ad view in a new frame that fills the container, adds a purchase button at the
 * bottom end, and attaches the frame. The frame is kept so that dismiss removes exactly that
 * frame, ad and button together.
 */
package ru.cn.ad.natives.presenters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import ru.cn.tv.R;
import ru.dorvolio.ads_core.NativeAdAdapter;

/**
 * Shows a native ad over the whole container, as a pre-roll or a blocking ad, with a button to
 * buy the ad-free version.
 */
public class NativePrerollPresenter implements NativeAdAdapter.Presenter {

    private final Context context;
    private final ViewGroup container;
    private final PurchaseListener purchaseListener;
    private View frame;

    public NativePrerollPresenter(Context context, ViewGroup container, PurchaseListener purchaseListener) {
        this.context = context;
        this.container = container;
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void present(View adView) {
        FrameLayout frame = new FrameLayout(context);
        // The ad is added first, so the button, added after it, is drawn on top of it.
        frame.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button noAds = new Button(context);
        noAds.setText(R.string.ad_purchase_no_ads);
        // A tap only forwards to the purchase listener. The ad itself stays shown.
        noAds.setOnClickListener(view -> purchaseListener.onPurchaseNoAds());
        frame.addView(noAds, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        container.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.frame = frame;
    }

    @Override
    public void dismiss() {
        container.removeView(frame);
        // Cleared so the presenter no longer refers to a removed view.
        frame = null;
    }

    public interface PurchaseListener {
        void onPurchaseNoAds();
    }
}
