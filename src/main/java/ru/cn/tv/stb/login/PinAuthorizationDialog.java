package ru.cn.tv.stb.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.cn.domain.account.AccountUseCase;
import ru.cn.tv.R;

/**
 * Signs the app in with the PIN code the user's page on the site shows. On success the target
 * fragment gets RESULT_OK with the target request code and the dialog closes; a refused code
 * leaves it open with an error.
 */
public class PinAuthorizationDialog extends DialogFragment {

    private EditText pinEdit;
    private TextView errorText;
    private Disposable signIn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.stb_pin_dialog, null);
        pinEdit = content.findViewById(R.id.pin_edit);
        errorText = content.findViewById(R.id.pin_error);
        ((TextView) content.findViewById(R.id.pin_message)).setText(R.string.sync_sign_in_message);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sync_sign_in)
                .setView(content)
                .setPositiveButton(R.string.button_sign_in, null)
                .setNegativeButton(R.string.cancel_button_title, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here so the button does not close the dialog before the code is checked.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        errorText.setVisibility(View.GONE);
        if (signIn != null) {
            signIn.dispose();
        }
        signIn = new AccountUseCase().signIn(pinEdit.getText().toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> {
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                    dismiss();
                }, error -> {
                    errorText.setText(R.string.sync_sign_in_error);
                    errorText.setVisibility(View.VISIBLE);
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (signIn != null) {
            signIn.dispose();
        }
    }
}
