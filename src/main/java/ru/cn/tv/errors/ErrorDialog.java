/*
 * Builds an AlertDialog with an optional title, the message and an OK button that only closes it.
 */
package ru.cn.tv.errors;

import android.content.Context;
import android.support.v7.app.AlertDialog;


/** An error message with an OK button; the caller shows it. */
public final class ErrorDialog {

    private ErrorDialog() {
    }

    public static AlertDialog create(Context context, CharSequence message) {
        // Passes a null title, so the dialog shows no title.
        return create(context, null, message);
    }

    public static AlertDialog create(Context context, CharSequence title, CharSequence message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
