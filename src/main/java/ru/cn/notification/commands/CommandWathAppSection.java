/*
 * Opens an app screen addressed by a deep link built from a scheme and host. When no activity can
 * take the link, a one-button error dialog is shown instead.
 */
package ru.cn.notification.commands;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import ru.cn.notifications.NotificationContract;
import ru.cn.tv.R;

public class CommandWathAppSection implements Command {

    private final String scheme;
    private final String host;
    public CommandWathAppSection(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    @Override
    public void execute(Context context) {
        // startActivity reports a link that resolves to no activity by throwing
        // ActivityNotFoundException, which is the only error caught here.
        try {
            Intent action = new Intent(Intent.ACTION_VIEW);
            action.addCategory(Intent.CATEGORY_DEFAULT);
            action.setData(NotificationContract.deepLinkFunctionality(scheme, host));
            context.startActivity(action);
        } catch (ActivityNotFoundException ignored) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The positive button has a null listener, so tapping it only dismisses the dialog.
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_dialog_message)
                    .setPositiveButton(R.string.error_positive_button, null)
                    .create()
                    .show();
        }
    }
}
