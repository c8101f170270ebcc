/*
 * Keeps at most one registered dialog in a process-wide singleton. Registering stores its id, a
 * Bundle of its fields and the button listener, then broadcasts shown; dismissing with the
 * matching id clears all three and broadcasts dismissed. Remote commands are answered from the
 * stored Bundle.
 */
package ru.cn.peersay.controllers;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.cn.peersay.IntentMessage;

/**
 * Shows the app's open dialog to the remote control: "tv.dialog.shown" / "tv.dialog.dismissed"
 * events, the "tv.dialog.current" query, and "tv.dialog.press" (extra "button", an index) that
 * presses one of its buttons.
 */
public class DialogsRemoteController implements RemoteIntentController {

    public interface ButtonListener {
        void onButtonPressed(int button);
    }

    private static final DialogsRemoteController instance = new DialogsRemoteController();

    private String dialogId;
    private Bundle dialog;
    private ButtonListener buttonListener;

    public static DialogsRemoteController sharedInstance() {
        return instance;
    }

    public void registerDialog(Context context, String dialogId, String title, String message,
                               List<String> buttons, ButtonListener listener) {
        // A new registration replaces any earlier dialog without sending a dismissed event for it.
        this.dialogId = dialogId;
        this.buttonListener = listener;
        dialog = new Bundle();
        dialog.putString("dialogId", dialogId);
        dialog.putString("title", title);
        dialog.putString("message", message);
        dialog.putStringArrayList("buttons", new ArrayList<>(buttons));

        // The event is a copy, so adding "event" leaves the stored Bundle, which the current query
        // returns, unchanged.
        Bundle event = new Bundle(dialog);
        event.putString("event", "tv.dialog.shown");
        context.sendBroadcast(IntentMessage.createEventIntent(event));
    }

    public void onDialogDismiss(Context context, String dialogId) {
        // A dismiss for a dialog that was already replaced is ignored, so it cannot clear the
        // newer one.
        if (!dialogId.equals(this.dialogId)) return;
        this.dialogId = null;
        dialog = null;
        buttonListener = null;

        Bundle event = new Bundle();
        event.putString("event", "tv.dialog.dismissed");
        event.putString("dialogId", dialogId);
        context.sendBroadcast(IntentMessage.createEventIntent(event));
    }

    @Override
    public boolean handleMessage(Context context, IntentMessage message) {
        String command = message.extras.getString("command");
        // With no dialog registered, every command falls to the next controller.
        if (dialog == null) return false;

        if ("tv.dialog.current".equals(command)) {
            message.setResult(new Bundle(dialog));
            return true;
        }
        if ("tv.dialog.press".equals(command)) {
            int button = message.extras.getInt("button", -1);
            // The index is checked against the stored buttons: with three buttons, 0 to 2 pass,
            // while a missing extra (-1) or 3 returns false.
            if (button < 0 || button >= dialog.getStringArrayList("buttons").size()) return false;
            buttonListener.onButtonPressed(button);
            return true;
        }
        return false;
    }
}
