/*
 * Builds one of three PIN dialogs on the shared PIN layout, chosen by dialogType before the dialog
 * is created. While the dialog opens, the stored PIN is fetched in the background and kept in
 * storedPin. The positive button's listener is replaced in onStart, so OK runs okClicked, which
 * checks, saves or simply accepts the PIN. Only accepted() tells the listener and closes the
 * dialog, and pending reads are dropped in onDestroy.
 */
package ru.cn.tv.stb.parental.pincode;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.domain.PinCode;
import ru.cn.tv.R;

/**
 * The adult PIN code: enter it (checked against the stored one), change it (a new one of four
 * digits is saved) or show it. "OK" reports valid data only after the check or the save; the
 * other button reports "no" (forgotten PIN, cancel, or change the shown PIN).
 */
public class PinCodeDialogFragment extends DialogFragment {

    public enum DialogType {
        enterPin,
        changePin,
        showPin
    }

    public interface PinCodeDialogListener {
        void noButtonClick();

        void okButtonClickDataValid();
    }

    public interface PinCodeDialogCallbacks {
        void noButtonClick();

        void okButtonClickWithValidData();
    }

    /**
     * Read only in onCreateDialog, so setDialogType must be called before the dialog is shown.
     */
    private DialogType dialogType = DialogType.enterPin;
    /**
     * May stay null; every call through it is guarded.
     */
    private PinCodeDialogListener listener;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView message;
    private EditText pinEdit;
    private TextView errorText;
    private String storedPin;

    public void setPinCodeDialogListener(PinCodeDialogListener listener) {
        this.listener = listener;
    }

    public void setDialogType(DialogType dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.stb_pin_dialog, null);
        message = content.findViewById(R.id.pin_message);
        pinEdit = content.findViewById(R.id.pin_edit);
        errorText = content.findViewById(R.id.pin_error);

        int title = R.string.pin_enter_title;
        int no = R.string.pin_forgot;
        if (dialogType == DialogType.changePin) {
            title = R.string.pin_new_title;
            no = R.string.cancel_button_title;
        } else if (dialogType == DialogType.showPin) {
            title = R.string.pin_show_title;
            no = R.string.pin_change;
            // showPin has no input, so okClicked then reads empty text, which that case ignores.
            pinEdit.setVisibility(View.GONE);
        }
        // showPin starts with the enter message and gets the PIN text from setStoredPin once the
        // read ends.
        message.setText(dialogType == DialogType.changePin ? R.string.pin_new_message : R.string.pin_enter_message);

        // The stored PIN is read off the main thread: the provider may ask the server for it.
        disposables.add(Single.fromCallable(this::readPin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setStoredPin, error -> setStoredPin("")));

        // The negative button keeps the standard listener, so it reports noButtonClick and then
        // closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(no, (dialog, which) -> {
                    if (listener != null) {
                        listener.noButtonClick();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here so the button does not close the dialog before the data is checked.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> okClicked());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes the pending PIN read, so setStoredPin does not run after the fragment
        // is destroyed.
        disposables.clear();
    }

    private String readPin() {
        try (Cursor cursor = getActivity().getContentResolver()
                .query(TvContentProviderContract.userPornoPinCode(), null, null, null, null)) {
            // try-with-resources closes the cursor; a null cursor or no row gives an empty PIN, as
            // a failed read does.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("pincode")) : "";
        }
    }

    private void setStoredPin(String pin) {
        storedPin = pin;
        if (dialogType == DialogType.showPin) {
            message.setText(getString(R.string.pin_show_message, pin));
        }
    }

    private void okClicked() {
        String pin = pinEdit.getText().toString().trim();
        switch (dialogType) {
            case enterPin:
                // Until the read finishes storedPin is null, and after a failed read it is empty;
                // both refuse every code. Typed text is trimmed first, so " 1234 " matches a
                // stored "1234".
                if (storedPin != null && !storedPin.isEmpty() && storedPin.equals(pin)) {
                    accepted();
                } else {
                    showError(R.string.pin_wrong);
                }
                break;

            case changePin:
                // Exactly four digits: "0042" passes, while "123", "12345" and "12a4" show the
                // format error.
                if (!pin.matches("\\d{4}")) {
                    showError(R.string.pin_format);
                    return;
                }
                // Saving is asynchronous, and the dialog stays open until pinCodeSaveSuccess calls
                // accepted.
                new PinCode(getActivity()).savePinCode(pin, new PinCode.PinCodeSaveCallbacks() {
                    @Override
                    public void pinCodeSaveSuccess() {
                        accepted();
                    }

                    @Override
                    public void pinCodeSaveError() {
                        showError(R.string.pin_save_error);
                    }
                });
                break;

            case showPin:
                accepted();
                break;
        }
    }

    private void accepted() {
        if (listener != null) {
            listener.okButtonClickDataValid();
        }
        // dismissAllowingStateLoss does not throw if the fragment's state is already saved, which
        // a late save callback could find.
        dismissAllowingStateLoss();
    }

    private void showError(int text) {
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }
}
