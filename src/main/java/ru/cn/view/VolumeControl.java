/*
 * Drives the music stream's volume through AudioManager and mirrors it on a horizontal progress
 * bar whose maximum is the stream's maximum. Key presses and wheel scrolls all go through
 * setVolume, which clamps the value, writes it, reads the stream back for the bar and notifies the
 * listener. Key-up events for the same keys are consumed as well, so neither half of a press
 * reaches other handlers.
 */
package ru.cn.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;

/**
 * On-screen volume of the media stream. The volume keys and the mouse wheel change it; each change
 * is shown on the bar and reported to the listener (the host keeps the control visible a while).
 */
public class VolumeControl extends ProgressBar {

    public interface VolumeControlListener {
        void change();
    }

    private final AudioManager audioManager;
    private VolumeControlListener listener;
    /** The volume before mute, restored by the next mute key. */
    private int volumeBeforeMute;

    public VolumeControl(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        setProgress(volume());
    }

    public void setListener(VolumeControlListener listener) {
        this.listener = listener;
    }

    private int volume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setVolume(int volume) {
        // Clamping keeps a step past either end in range: with a maximum of 15, volume 15 plus one
        // stays 15, and the listener is still told.
        volume = Math.max(0, Math.min(getMax(), volume));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // The bar shows the volume read back from the stream, not the requested value.
        setProgress(volume());
        if (listener != null)
            listener.change();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                setVolume(volume() + 1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                setVolume(volume() - 1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                int current = volume();
                // Mute toggles. A nonzero volume is saved and set to 0; at 0 the saved level
                // returns, at least 1, so unmuting is audible even when nothing was saved and the
                // field is still 0.
                if (current > 0) {
                    volumeBeforeMute = current;
                    setVolume(0);
                } else {
                    setVolume(Math.max(volumeBeforeMute, 1));
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (scroll != 0) {
                // Each wheel event moves the volume exactly one step, whatever the scroll amount;
                // a positive value raises it.
                setVolume(volume() + (scroll > 0 ? 1 : -1));
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }
}
