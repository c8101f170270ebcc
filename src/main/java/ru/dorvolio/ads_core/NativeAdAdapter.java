package ru.dorvolio.ads_core;

import android.view.View;
import android.view.ViewGroup;

import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

/**
 * An ad that comes as a view: the app's presenter decides where and in what frame it is shown;
 * without a presenter the view goes straight into the container.
 */
public abstract class NativeAdAdapter extends AdAdapter {

    private Presenter presenter;
    private View adView;

    protected NativeAdAdapter(AdSystem adSystem) {
        super(adSystem);
    }

    public void setPresenter(Presenter presenter) {
        this.presenter = presenter;
    }

    protected void present(ViewGroup container, View view) {
        adView = view;
        if (presenter != null) {
            presenter.present(view);
        } else {
            container.addView(view);
        }
    }

    protected void dismiss() {
        if (adView == null) {
            return;
        }
        if (presenter != null) {
            presenter.dismiss();
        } else if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }

    /** Shows a native ad's view on the app's screen, and takes it off again. */
    public interface Presenter {
        void present(View adView);

        void dismiss();
    }
}
