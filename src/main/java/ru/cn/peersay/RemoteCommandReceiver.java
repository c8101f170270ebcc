/*
 * Answers remote control broadcasts. Each incoming intent of the expected type is parsed into a
 * message, offered to the registered controllers in order and then to a fallback handler. A result
 * intent recording whether the message was handled is then broadcast back. Controllers register
 * through static methods, so the list is shared by every receiver instance in the process.
 */
package ru.cn.peersay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.cn.peersay.controllers.PlayContentController;
import ru.cn.peersay.controllers.RemoteIntentController;

public class RemoteCommandReceiver extends BroadcastReceiver {

    /**
     * Controllers are tried in registration order. A controller attached twice stays in the list
     * twice, and one detach removes only one entry.
     */
    private static final List<RemoteIntentController> controllers = new ArrayList<>();
    private static final RemoteIntentController coldStartHandler = new PlayContentController();
    private static Boolean peersayInstalled;

    /** Whether an app that listens to the events (the remote control) is installed; asked once. */
    public static boolean isPeersayInstalled(Context context) {
        // The answer is cached for the life of the process, so an app installed or removed later
        // is not noticed until restart.
        if (peersayInstalled == null) {
            peersayInstalled = !context.getPackageManager()
                    .queryBroadcastReceivers(new Intent(IntentMessage.ACTION_EVENT), 0).isEmpty();
        }
        return peersayInstalled;
    }

    public static void attachController(RemoteIntentController controller) {
        controllers.add(controller);
    }

    public static void detachController(RemoteIntentController controller) {
        controllers.remove(controller);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (!"application/dorvolio.peerstv".equals(intent.getType())) return;

        IntentMessage message = IntentMessage.createFromIntent(intent);
        if (message == null) {
            Log.e("RemoteCommandReceiver", "Malformed message " + intent.toString());
            return;
        }
        Log.i("RemoteCommandReceiver", "Command received " + message.extras);

        boolean handled = false;
        // The first controller that returns true ends the search.
        for (RemoteIntentController controller : controllers) {
            if (controller.handleMessage(context, message)) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = coldStartHandler.handleMessage(context, message);
        }
        // When nothing handled a state query, the reply still reports stopped, though the result
        // intent stays marked as unhandled.
        if (!handled && "tv.playback.state".equals(message.extras.getString("command"))) {
            Bundle state = new Bundle();
            state.putString("state", "stopped");
            message.setResult(state);
        }

        Intent answer = message.createResultIntent(handled);
        context.sendBroadcast(answer);
        Log.i("RemoteCommandReceiver", "Result sent " + answer.getExtras());
    }
}
