package ru.cn.tv.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import ru.cn.tv.R;
import ru.dorvolio.player.base.FitMode;

/**
 * The touch player's controls over the video: a tap shows or hides them; they hold minimize and
 * "more" at the top, and play/pause, the seek bar, the fit mode and full screen at the bottom,
 * with an ad's companion between the top buttons. The controller stays on top of the video while
 * its panel is hidden, so that a tap can bring it back, unless touches are off (during ads and
 * overlays), when touches pass to the views beneath.
 */
public class TouchPlayerController extends PlayerController {

    public final View minimizeButton;

    private final View panel;
    private final ViewGroup companionContainer;
    private final Button fitModeButton;
    private final Button fullScreenButton;
    private ViewCompanion companion;
    private boolean touchesEnabled = true;

    public TouchPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.touch_player_controller, this);
        panel = findViewById(R.id.controller_panel);
        minimizeButton = findViewById(R.id.controller_minimize);
        companionContainer = findViewById(R.id.controller_companion);
        fitModeButton = findViewById(R.id.controller_fit_mode);
        fullScreenButton = findViewById(R.id.controller_full_screen);
        bindTransport();

        ((SeekBar) findViewById(R.id.controller_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setAlwaysShow(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setAlwaysShow(false);
                if (player != null && player.isSeekable())
                    player.seekTo(seekBar.getProgress());
            }
        });

        setOnClickListener(v -> {
            if (isShowing())
                hide();
            else
                show();
        });
    }

    public void setOnFullScreenButtonListener(View.OnClickListener listener) {
        fullScreenButton.setOnClickListener(listener);
    }

    public void setFitModeClickListener(View.OnClickListener listener) {
        fitModeButton.setOnClickListener(listener);
    }

    public void setMoreMenuClickListener(View.OnClickListener listener) {
        findViewById(R.id.controller_more).setOnClickListener(listener);
    }

    public void setFullScreen(boolean fullScreen) {
        fullScreenButton.setText(fullScreen ? R.string.player_exit_full_screen : R.string.player_full_screen);
    }

    public void setFitMode(FitMode mode) {
        fitModeButton.setText(fitModeLabel(mode));
    }

    public void setTouchesEnabled(boolean enabled) {
        touchesEnabled = enabled;
    }

    /** Shows the ad's companion in the top bar; null takes the last one away. */
    public void setCompanion(ViewCompanion companion) {
        if (this.companion != null)
            this.companion.detach();
        this.companion = companion;
        if (companion != null)
            companion.attachTo(companionContainer);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return touchesEnabled && super.dispatchTouchEvent(event);
    }

    @Override
    protected void setControlsVisible(boolean visible) {
        panel.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public boolean isShowing() {
        return panel.getVisibility() == VISIBLE;
    }
}
