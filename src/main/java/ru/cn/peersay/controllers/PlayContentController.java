/*
 * Routes remote content commands. Play relaunches the app's launcher activity with the requested
 * ids, while stop, previous and next need a registered listener and go straight to it.
 * onContentChanged broadcasts in the other direction.
 */
package ru.cn.peersay.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.cn.peersay.IntentMessage;

/**
 * Content commands: "tv.content.play" (extras "channelId" or "telecastId") opens the app on that
 * content, even from a cold start; while a listener is set, "tv.playback.stop", "tv.content.previous"
 * and "tv.content.next" go to it. Content changes go out as "tv.content.changed" events.
 */
public class PlayContentController implements RemoteIntentController {

    public interface Listener {
        void onStop();

        void onPrevious();

        void onNext();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Context context, IntentMessage message) {
        String command = message.extras.getString("command");
        if ("tv.content.play".equals(command)) {
            // Play needs no listener, so it is handled before the listener check; a package
            // without a launch intent leaves the command unanswered.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) return false;
            // NEW_TASK is needed because the context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Missing ids are passed as 0, so the launched activity always receives both extras.
            intent.putExtra("channelId", message.extras.getLong("channelId", 0));
            intent.putExtra("telecastId", message.extras.getLong("telecastId", 0));
            context.startActivity(intent);
            return true;
        }
        // A null command would throw in the string switch, so it is rejected here.
        if (listener == null || command == null) return false;

        switch (command) {
            case "tv.playback.stop":
                listener.onStop();
                return true;
            case "tv.content.previous":
                listener.onPrevious();
                return true;
            case "tv.content.next":
                listener.onNext();
                return true;
            default:
                return false;
        }
    }

    public void onContentChanged(Context context, long channelId, long telecastId) {
        Bundle extras = new Bundle();
        extras.putString("event", "tv.content.changed");
        extras.putLong("channelId", channelId);
        extras.putLong("telecastId", telecastId);
        context.sendBroadcast(IntentMessage.createEventIntent(extras));
    }
}
