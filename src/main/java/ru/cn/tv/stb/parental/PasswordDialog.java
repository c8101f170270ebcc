/*
 * Builds an alert dialog for entering the parental control password from the
 * confirm_password_dialog layout. One PasswordDialogPresenter, created with the caller's callback,
 * watches the password field's text and handles both the submit and the neutral button, so it has
 * the typed text before either press.
 */
package ru.cn.tv.stb.parental;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.cn.tv.R;

/**
 * Класс, представляющий собой диалог ввода пароля от Родительского контроля.
 */
public final class PasswordDialog extends AlertDialog.Builder {

    public PasswordDialog(Context context, PasswordDialogPresenter.PasswordDialogListener callback) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.confirm_password_dialog, null);
        setTitle(R.string.enter_password);
        setView(content);

        PasswordDialogPresenter presenter = new PasswordDialogPresenter(context, callback);

        EditText passwordEdit = content.findViewById(R.id.password_edit);
        passwordEdit.addTextChangedListener(presenter);

        setPositiveButton(R.string.button_submit, presenter);
        setNeutralButton(R.string.button_neutral, presenter);
    }
}
