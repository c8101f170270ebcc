package ru.cn.peersay;

import android.content.Intent;
import android.os.Bundle;

/**
 * A command of the remote-control app and its answer. A command comes as a broadcast with
 * ACTION_COMMAND, the protocol's MIME type, a request id and the command's extras; the answer
 * goes back as an ACTION_RESULT broadcast with the same request id and type. Events (state
 * changes) go out as ACTION_EVENT broadcasts.
 */
public class IntentMessage {
    public static final String ACTION_COMMAND = "ru.cn.tv.intent.action.REMOTE_COMMAND";
    public static final String ACTION_RESULT = "ru.cn.tv.intent.action.REMOTE_RESULT";
    public static final String ACTION_EVENT = "ru.cn.tv.intent.action.REMOTE_EVENT";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_HANDLED = "handled";
    public static final String EXTRA_RESULT = "result";

    /** The command's extras: "command" and its arguments. */
    public final Bundle extras;
    private final String requestId;
    private final String type;
    private Bundle result;

    private IntentMessage(Bundle extras, String requestId, String type) {
        this.extras = extras;
        this.requestId = requestId;
        this.type = type;
    }

    /** Null when the intent is no command or has no request id to answer. */
    public static IntentMessage createFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (!ACTION_COMMAND.equals(intent.getAction()) || extras == null) {
            return null;
        }
        String requestId = extras.getString(EXTRA_REQUEST_ID);
        return requestId != null ? new IntentMessage(extras, requestId, intent.getType()) : null;
    }

    public void setResult(Bundle result) {
        this.result = result;
    }

    public Intent createResultIntent(boolean handled) {
        Intent intent = new Intent(ACTION_RESULT);
        intent.setType(type);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_HANDLED, handled);
        if (result != null) {
            intent.putExtra(EXTRA_RESULT, result);
        }
        return intent;
    }

    public static Intent createEventIntent(Bundle extras) {
        return new Intent(ACTION_EVENT).putExtras(extras);
    }
}
