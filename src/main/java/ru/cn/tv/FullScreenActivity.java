package ru.cn.tv;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * Base of the activities that show the player. Full screen hides the action bar and, in immersive
 * mode, the status and navigation bars; a swipe from the edge shows the system bars for a while.
 */
public class FullScreenActivity extends AppCompatActivity {
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private boolean fullScreen;
    private boolean immersive;

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void toggleFullScreen() {
        fullScreen(!fullScreen);
    }

    public void fullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (fullScreen)
                actionBar.hide();
            else
                actionBar.show();
        }
        enableImmersive(fullScreen);
    }

    public void enableImmersive(boolean enable) {
        immersive = enable;
        if (enable)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(enable ? IMMERSIVE_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Dialogs and the keyboard bring the system bars back; immersive mode is set again after them. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && immersive)
            enableImmersive(true);
    }
}
