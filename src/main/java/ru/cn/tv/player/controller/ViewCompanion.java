package ru.cn.tv.player.controller;

import android.view.View;
import android.view.ViewGroup;

/** An ad's companion view (a banner beside the video) that a controller shows in its own panel. */
public class ViewCompanion {
    private final View view;

    public ViewCompanion(View view) {
        this.view = view;
    }

    /** Moves the companion into the container, out of wherever it was. */
    public void attachTo(ViewGroup container) {
        detach();
        container.addView(view);
    }

    public void detach() {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
