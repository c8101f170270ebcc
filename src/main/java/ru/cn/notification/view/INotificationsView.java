package ru.cn.notification.view;

import java.util.List;

import ru.cn.notifications.entity.INotification;

/** A view that lists in-app notifications. */
public interface INotificationsView {
    void replace(List<INotification> items);
}
