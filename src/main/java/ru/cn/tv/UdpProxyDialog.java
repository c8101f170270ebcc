package ru.cn.tv;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.cn.domain.UDPProxySettings;
import ru.cn.tv.errors.ErrorDialog;

/**
 * Edits the UDP-to-HTTP proxy that multicast streams are played through: on or off, its address
 * and port. An enabled proxy needs an address and a port from 1 to 65535, or nothing is saved.
 */
public class UdpProxyDialog extends DialogFragment {

    private CheckBox enabled;
    private EditText address;
    private EditText port;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.udp_proxy_dialog, null);
        enabled = content.findViewById(R.id.udp_proxy_enabled);
        address = content.findViewById(R.id.udp_proxy_address);
        port = content.findViewById(R.id.udp_proxy_port);

        UDPProxySettings settings = new UDPProxySettings(getActivity());
        enabled.setChecked(settings.isEnabled());
        address.setText(settings.getAddress());
        port.setText(settings.getPort() > 0 ? String.valueOf(settings.getPort()) : "");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.udp_proxy_title)
                .setView(content)
                .setPositiveButton(R.string.save_button_title, null)
                .setNegativeButton(R.string.cancel_button_title, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here so the button does not close the dialog when the input is wrong.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save());
    }

    private void save() {
        String host = address.getText().toString().trim();
        int number;
        try {
            number = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            number = 0;
        }

        boolean on = enabled.isChecked();
        if (on && (host.isEmpty() || number < 1 || number > 65535)) {
            ErrorDialog.create(getActivity(), getText(R.string.udp_proxy_error)).show();
            return;
        }

        UDPProxySettings settings = new UDPProxySettings(getActivity());
        settings.setEnabled(on);
        settings.setAddress(host.isEmpty() ? null : host);
        settings.setPort(number);
        dismiss();
    }
}
