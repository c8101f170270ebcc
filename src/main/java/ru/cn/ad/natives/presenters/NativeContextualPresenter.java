package ru.cn.ad.natives.presenters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.dorvolio.ads_core.NativeAdAdapter;

/** Shows a native ad as a strip in the container, beside the content that goes on playing. */
public class NativeContextualPresenter implements NativeAdAdapter.Presenter {

    private final ViewGroup container;
    private View adView;

    public NativeContextualPresenter(Context context, ViewGroup container) {
        this.container = container;
    }

    @Override
    public void present(View adView) {
        this.adView = adView;
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void dismiss() {
        container.removeView(adView);
        adView = null;
    }
}
