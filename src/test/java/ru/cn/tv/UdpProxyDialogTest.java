/*
 * Checks the TV UDP proxy dialog from input to storage. show() puts a fresh UdpProxyDialog on the
 * activity's fragment manager and returns the AlertDialog it made, and fill() sets the three
 * fields and presses OK. The test reads each outcome back through a UDPProxySettings built on the
 * same activity, and its steps run in order, so each starts from what the one before stored.
 */
package ru.cn.tv;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.cn.domain.UDPProxySettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The UDP proxy settings dialog of the TV settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class UdpProxyDialogTest {

    /**
     * Idling the main looper lets the fragment transaction run so the dialog exists; the latest
     * dialog Robolectric saw is taken to be this one.
     */
    private AlertDialog show(AppCompatActivity activity) {
        new UdpProxyDialog().show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog dialog, boolean enabled, String address, String port) {
        ((CheckBox) dialog.findViewById(R.id.udp_proxy_enabled)).setChecked(enabled);
        ((EditText) dialog.findViewById(R.id.udp_proxy_address)).setText(address);
        ((EditText) dialog.findViewById(R.id.udp_proxy_port)).setText(port);
        // The positive button is pressed with the fields as set, and the looper is idled so work
        // the click posts has run before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesTheProxyForMulticast() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UDPProxySettings settings = new UDPProxySettings(activity);

        // An enabled proxy without a valid port is refused and the dialog stays.
        AlertDialog dialog = show(activity);
        // 70000 is above 65535, the largest port number, so it can never be a valid port.
        fill(dialog, true, "192.168.1.1", "70000");
        assertTrue(dialog.isShowing());
        // Some other dialog became the latest after the proxy dialog, so the refusal showed
        // something over it rather than closing it.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(settings.isEnabled());

        fill(dialog, true, "192.168.1.1", "4022");
        assertFalse(dialog.isShowing());
        assertTrue(settings.isEnabled());
        assertEquals("192.168.1.1", settings.getAddress());
        assertEquals(4022, settings.getPort());

        // Opened again it shows what is stored; turned off, the address stays for later.
        dialog = show(activity);
        assertTrue(((CheckBox) dialog.findViewById(R.id.udp_proxy_enabled)).isChecked());
        // The port comes back as the text "4022" from the stored number 4022.
        assertEquals("4022", ((EditText) dialog.findViewById(R.id.udp_proxy_port)).getText().toString());
        fill(dialog, false, "192.168.1.1", "4022");
        assertFalse(settings.isEnabled());
        assertEquals("192.168.1.1", settings.getAddress());
    }
}
