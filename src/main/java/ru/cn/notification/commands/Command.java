package ru.cn.notification.commands;

import android.content.Context;

/** An action that an in-app notification carries out in the app. */
public interface Command {
    void execute(Context context);
}
