package ru.cn.peersay.controllers;

import android.content.Context;

import ru.cn.peersay.IntentMessage;

/** Answers the remote commands it knows. */
public interface RemoteIntentController {
    /** Returns false to leave the message to the next controller. */
    boolean handleMessage(Context context, IntentMessage message);
}
