package ru.cn.tv.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.cn.tv.R;
import ru.dorvolio.player.base.FitMode;

/**
 * The STB player's settings row: volume, zoom in and out (for the user's own zoom), the fit mode
 * (each press moves on to the next mode), and the audio and subtitle track lists when the stream
 * has them. The buttons are the panel's children in the controller's layout.
 */
public class StbPlayerSettingsPanel extends LinearLayout {

    public interface Listener {
        void volume();

        void zoomIn();

        void zoomOut();

        void fitModeChanged(FitMode mode);

        void audioTracks();

        void subtitle();
    }

    private Listener listener;
    private FitMode fitMode = FitMode.FIT_TO_SIZE;

    public StbPlayerSettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onClick(R.id.settings_volume, () -> listener.volume());
        onClick(R.id.settings_zoom_in, () -> listener.zoomIn());
        onClick(R.id.settings_zoom_out, () -> listener.zoomOut());
        onClick(R.id.settings_fit_mode, this::nextFitMode);
        onClick(R.id.settings_audio, () -> listener.audioTracks());
        onClick(R.id.settings_subtitles, () -> listener.subtitle());
        setFitMode(fitMode);
    }

    private void onClick(int id, Runnable action) {
        findViewById(id).setOnClickListener(v -> {
            if (listener != null)
                action.run();
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFitMode(FitMode mode) {
        fitMode = mode;
        ((Button) findViewById(R.id.settings_fit_mode)).setText(PlayerController.fitModeLabel(mode));
        boolean userZoom = mode == FitMode.FIT_TO_USER;
        findViewById(R.id.settings_zoom_in).setEnabled(userZoom);
        findViewById(R.id.settings_zoom_out).setEnabled(userZoom);
    }

    /** Moves on to the next fit mode, after the last back to the first. */
    void nextFitMode() {
        FitMode[] modes = FitMode.values();
        setFitMode(modes[(fitMode.ordinal() + 1) % modes.length]);
        if (listener != null)
            listener.fitModeChanged(fitMode);
    }

    void showAudioTracks(boolean show) {
        findViewById(R.id.settings_audio).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void showSubtitles(boolean show) {
        findViewById(R.id.settings_subtitles).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
