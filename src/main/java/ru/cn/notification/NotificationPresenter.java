/*
 * Builds the list for a notifications view from the launching intent's extras: one push item if
 * present, else an empty list.
 */
package ru.cn.notification;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.cn.notification.view.INotificationsView;
import ru.cn.notifications.entity.INotification;
import ru.cn.notifications.entity.PushNotification;

/** Gives a notifications view the push message that opened its activity. */
public class NotificationPresenter {
    private final Context context;

    public NotificationPresenter(Context context) {
        this.context = context;
    }

    public void attach(INotificationsView view) {
        List<INotification> items = new ArrayList<>();
        // The cast requires the context to be an Activity; null extras make PushNotification.from
        // return null, so no item is added.
        INotification push = PushNotification.from(((Activity) context).getIntent().getExtras());
        if (push != null)
            items.add(push);
        view.replace(items);
    }
}
