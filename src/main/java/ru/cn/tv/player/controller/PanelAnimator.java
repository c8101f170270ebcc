/*
 * Steps through an ordered list of panel views, keeping the current panel and a preview of the
 * next one visible, plus a shared title view for the current panel. setPanels must run before
 * down, up or reset, which index the array directly. down advances and wraps to the first panel,
 * while up moves back and refuses at the first. All animations are loaded once with fillAfter, so
 * views keep their end state until cancelAnimations clears them at the start of each transition.
 */
package ru.cn.tv.player.controller;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ru.cn.tv.R;

public class PanelAnimator {

    private PanelInfo[] panels;
    /**
     * Index of the focused panel; the panel at panelIndex + 1, when present, is the visible
     * preview.
     */
    private int panelIndex;
    private TextView panelTitleView;
    private Animation animationTranslateDown;
    private Animation animationTranslateUp;
    private Animation animationTranslateUpLastPanel;
    private Animation animationAlphaDisappear;
    private Animation animationAlphaAppearance;

    public PanelAnimator(Context context, TextView titleView) {

        panelTitleView = titleView;

        animationTranslateDown = AnimationUtils.loadAnimation(context, R.anim.translate_down_normal);
        animationTranslateDown.setFillAfter(true);
        animationTranslateUp = AnimationUtils.loadAnimation(context, R.anim.translate_up);
        animationTranslateUp.setFillAfter(true);
        animationTranslateUpLastPanel = AnimationUtils.loadAnimation(context, R.anim.translate_up_last_panel);
        animationTranslateUpLastPanel.setFillAfter(true);
        animationAlphaDisappear = AnimationUtils.loadAnimation(context, R.anim.alpha_disappear);
        animationAlphaDisappear.setFillAfter(true);
        animationAlphaAppearance = AnimationUtils.loadAnimation(context, R.anim.alpha_appearance);
        animationAlphaAppearance.setFillAfter(true);
    }

    /**
     * Does nothing before setPanels, since there is no array yet to clear.
     */
    private void cancelAnimations() {
        if (panels == null)
            return;

        panelTitleView.clearAnimation();
        for (PanelInfo panel : panels) {
            panel.panel.clearAnimation();
        }
    }

    /**
     * Shows the current panel with the given animation and moves focus to it. A null title hides
     * the shared title view and fades it out. The following panel, if any, fades in as the
     * preview.
     */
    private void showNextPanelAnimated(Animation animation) {
        PanelInfo currentPanel = panels[panelIndex];

        String title = currentPanel.title;
        panelTitleView.setText(title);
        panelTitleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        panelTitleView.startAnimation(title != null ? animationAlphaAppearance : animationAlphaDisappear);

        currentPanel.panel.setVisibility(View.VISIBLE);
        currentPanel.panel.startAnimation(animation);

        if (panelIndex + 1 < panels.length) {
            PanelInfo nextPanel = panels[panelIndex + 1];
            nextPanel.panel.setVisibility(View.VISIBLE);
            nextPanel.panel.startAnimation(animationAlphaAppearance);
        }

        currentPanel.panel.requestFocus();
    }

    /**
     * Always returns true. With 3 panels: from index 1 it moves to 2, and since 2 + 1 == 3 the
     * last-panel animation is used. From index 2 it wraps to 0 and uses the normal upward
     * animation.
     */
    public boolean down() {
        cancelAnimations();

        PanelInfo currentPanel = panels[panelIndex];
        currentPanel.panel.startAnimation(animationAlphaDisappear);
        currentPanel.panel.setVisibility(View.GONE);

        panelIndex++;
        if (panelIndex >= panels.length)
            panelIndex = 0;

        showNextPanelAnimated(panelIndex + 1 == panels.length ? animationTranslateUpLastPanel : animationTranslateUp);

        return true;
    }

    public void reset() {
        // The index is set first because the loop below uses it to keep only the first two panels
        // visible. With 4 panels, 0 and 1 are shown and 2 and 3 are GONE.
        panelIndex = 0;
        cancelAnimations();
        panelTitleView.setVisibility(View.GONE);

        for (int i = 0; i < panels.length; i++) {
            PanelInfo p = panels[i];
            if (i == panelIndex || i == panelIndex + 1)
                p.panel.setVisibility(View.VISIBLE);
            else
                p.panel.setVisibility(View.GONE);
        }
        panels[panelIndex].panel.requestFocus();
    }

    /**
     * The old panels are hidden before the swap, but panelIndex keeps its old value; reset is what
     * returns it to 0.
     */
    public void setPanels(PanelInfo... panels) {
        cancelAnimations();
        if (this.panels != null)
            for (PanelInfo panel : this.panels)
                panel.panel.setVisibility(View.GONE);
        this.panels = panels;
    }

    public boolean up() {
        // At the first panel nothing changes, and false tells the caller the move was not handled.
        if (panelIndex == 0)
            return false;

        cancelAnimations();

        PanelInfo currentPanel = panels[panelIndex];
        currentPanel.panel.startAnimation(animationAlphaDisappear);
        currentPanel.panel.setVisibility(View.GONE);
        // The current panel becomes the preview, so the preview after it goes.
        if (panelIndex + 1 < panels.length) {
            panels[panelIndex + 1].panel.setVisibility(View.GONE);
        }
        panelIndex--;

        showNextPanelAnimated(animationTranslateDown);
        return true;
    }

    /**
     * Pairs a panel view with an optional title shown in the shared title view while that panel is
     * current.
     */
    public static final class PanelInfo {
        final View panel;
        final String title;

        public PanelInfo(View panel, String title) {
            this.panel = panel;
            this.title = title;
        }
    }
}
