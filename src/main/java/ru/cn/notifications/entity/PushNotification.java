package ru.cn.notifications.entity;

import android.os.Bundle;

import ru.cn.notification.commands.Command;
import ru.cn.notification.commands.CommandWathAppSection;

/**
 * The push message that opened the app, from the data pairs FcmListenerService handed on as
 * extras: "gcm_title" and "gcm_message", and an app section to open ("scheme" and "host").
 */
public class PushNotification implements INotification {
    private final String title;
    private final String message;
    private final Command command;

    private PushNotification(Bundle data) {
        title = data.getString("gcm_title");
        message = data.getString("gcm_message");
        String scheme = data.getString("scheme");
        String host = data.getString("host");
        command = scheme != null && host != null ? new CommandWathAppSection(scheme, host) : null;
    }

    /** Null when the extras hold no push message. */
    public static PushNotification from(Bundle extras) {
        return extras != null && extras.getString("gcm_message") != null ? new PushNotification(extras) : null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Command getCommand() {
        return command;
    }
}
