/*
 * newInstance packs the title, key and options into the fragment's arguments, and onCreateDialog
 * reads them back to build an AlertDialog list whose taps go to the listener.
 */
package ru.cn.tv;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/** A list of a setting's options; the chosen index goes to the listener with the setting's key. */
public class PreferenceListDialog extends DialogFragment {

    public interface PreferenceListListener {
        void onOptionSelected(int option, String optionKey);
    }

    /**
     * Kept only in this field, not in the arguments, so a fragment the system recreates has no
     * listener until setListener is called again.
     */
    private PreferenceListListener listener;

    public static PreferenceListDialog newInstance(String title, String key, String[] options) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("key", key);
        arguments.putStringArray("options", options);

        PreferenceListDialog dialog = new PreferenceListDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(PreferenceListListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String key = arguments.getString("key");
        // The key is captured by the click handler; which is the tapped option's index, e.g. 1 for
        // the second option.
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString("title"))
                .setItems(arguments.getStringArray("options"), (dialog, which) -> {
                    // With no listener set, a tap only closes the dialog.
                    if (listener != null) {
                        listener.onOptionSelected(which, key);
                    }
                })
                .create();
    }
}
