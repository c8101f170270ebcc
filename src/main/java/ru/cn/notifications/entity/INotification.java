package ru.cn.notifications.entity;

import ru.cn.notification.commands.Command;

/** An in-app notification: its text and the command a tap on it runs (null for none). */
public interface INotification {
    String getTitle();

    String getMessage();

    Command getCommand();
}
