/*
 * A frame layout that holds a vertical list of notifications. When the view is attached to a
 * window, the presenter is bound to it and pushes item lists back through replace, which hands
 * them to the adapter.
 */
package ru.cn.notification.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import ru.cn.notification.NotificationAdapter;
import ru.cn.notification.NotificationPresenter;
import ru.cn.notifications.entity.INotification;

public class NotificationsView extends FrameLayout implements INotificationsView {


    private NotificationAdapter adapter;
    private NotificationPresenter presenter;

    public NotificationsView(Context context) {
        this(context, null);
    }

    public NotificationsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds its child list in code rather than from layout XML. The adapter and presenter are
     * created once and kept for the life of the view.
     */
    public NotificationsView(Context context,
                             AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        adapter = new NotificationAdapter();
        presenter = new NotificationPresenter(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        addView(list);
    }


    /**
     * The view counts as shown only while it is visible and the adapter holds at least one item,
     * so an empty list counts as hidden even when the view is visible.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == VISIBLE && adapter.getItemCount() > 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.attach(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    public void replace(List<INotification> items) {
        adapter.replace(items);
    }
}
