package ru.cn.tv.stb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Hands the D-pad presses on a list to one method per direction. A method that returns false
 * leaves the key to the list.
 */
public abstract class ListKeyListener implements View.OnKeyListener {

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return keyLeft();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return keyRight();
            case KeyEvent.KEYCODE_DPAD_UP:
                return keyUp();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return keyDown();
            default:
                return false;
        }
    }

    protected boolean keyLeft() {
        return false;
    }

    protected boolean keyRight() {
        return false;
    }

    protected boolean keyUp() {
        return false;
    }

    protected boolean keyDown() {
        return false;
    }
}
