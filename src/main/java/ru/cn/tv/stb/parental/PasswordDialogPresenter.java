/*
 * Serves as both the password field's TextWatcher and the dialog's button listener, so the text it
 * saved last is what the click checks.
 */
package ru.cn.tv.stb.parental;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import ru.cn.domain.KidsObject;

/**
 * Keeps the typed parental password. Submit checks it with the launcher: a right password is
 * accepted, a wrong one counts as forgotten, like the neutral button.
 */
public class PasswordDialogPresenter implements TextWatcher, DialogInterface.OnClickListener {

    public interface PasswordDialogListener {
        void onPasswordAccepted();

        void onForgotPassword();
    }

    private final Context context;
    private final PasswordDialogListener listener;
    /**
     * Empty until the first edit, so an untouched field is checked as an empty password.
     */
    private String password = "";

    public PasswordDialogPresenter(Context context, PasswordDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A negative or neutral click, and a positive click whose password KidsObject rejects, all
        // reach onForgotPassword.
        if (which == DialogInterface.BUTTON_POSITIVE && KidsObject.checkPassword(context, password)) {
            listener.onPasswordAccepted();
        } else {
            listener.onForgotPassword();
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Runs after each change and keeps the whole text.
        password = text.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
