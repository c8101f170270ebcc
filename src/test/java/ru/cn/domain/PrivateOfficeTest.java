/*
 * Tests the private office against a local backend server that is started once for the class. The
 * first test builds an office page URI, checks its query parameters and fragment, and checks that
 * a channel purchase cannot be combined with PIN authorisation. The second test drives PinCode
 * through its create, disable and state checks, posting the office's answer to the backend between
 * steps. Each PinCode call goes through await, which pumps the main looper until exactly one
 * callback result has been recorded.
 */
package ru.cn.domain;

import android.net.Uri;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import ru.cn.api.ServiceLocator;
import ru.dorvolio.auth.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The private office: its page address, and the adult PIN flows it authorises. */
@RunWith(RobolectricTestRunner.class)
public class PrivateOfficeTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before both tests; the server stays up until the stop in the class teardown.
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void buysPacketAndChannelTogether() {
        // The packet and the channel land in different places: the packet number goes into the
        // fragment, while the channel id goes into a query parameter.
        Uri page = new PrivateOffice.UriBuilder("http://office.example/1/")
                .callback("http://close/").packet(7).channel(101).build();

        // Asking for a packet or a channel is what sets the visit reason checked here.
        assertEquals("buy-subscription", page.getQueryParameter("dorvolio-visit-reason"));
        assertEquals("101", page.getQueryParameter("dorvolio-channel-ids"));
        assertEquals("http://close/", page.getQueryParameter("dorvolio-callback-url"));
        assertEquals("/packet/7/", page.getFragment());
        // A buying reason and the PIN authorisation still exclude each other.
        assertThrows(IllegalStateException.class,
                () -> new PrivateOffice.UriBuilder("http://office.example/1/").channel(101).pinAuthorize());
    }

    /** The user's answer in the office, given with the app's account as the office page does. */
    private static void answer(String answer) throws Exception {
        // blockingGet waits on the test thread for the app's current account, so the backend
        // attributes the answer to the same account that PinCode later uses.
        String token = Auth.INSTANCE.getDorvolioAuth().currentAccount().blockingGet().getToken().getAccessToken();
        // Posts a form body "answer=<value>" with the bearer token to the office's PIN
        // authorisation endpoint.
        HttpURLConnection office = (HttpURLConnection) new URL(BackendServer.url() + "office/1/pincode_authorisation").openConnection();
        office.setRequestMethod("POST");
        office.setRequestProperty("Authorization", "Bearer " + token);
        office.setDoOutput(true);
        try (OutputStream body = office.getOutputStream()) {
            body.write(("answer=" + answer).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode also sends the request, so the answer is stored before the caller's next
        // PinCode step.
        assertEquals(200, office.getResponseCode());
    }

    /** Runs a PinCode call and waits for its callback on the main thread. */
    private static String await(java.util.function.Consumer<List<String>> call) throws Exception {
        // Filled by the callbacks from into or pinState, which only run when the main looper is
        // idled.
        List<String> results = new ArrayList<>();
        call.accept(results);
        // Polls up to 500 times, sleeping 10 ms and idling the main looper each round, which gives
        // about 5 s. It stops as soon as one result is present.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A missing callback, or two callbacks arriving in the same round, fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Turns the operation callbacks into the strings "success" or "error" that the assertions
     * compare.
     */
    private static PinCode.PinOperationCallbacks into(List<String> results) {
        return new PinCode.PinOperationCallbacks() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError() {
                results.add("error");
            }
        };
    }

    /**
     * Reports "exists" or "none" through the same single-result wait.
     */
    private static String pinState(PinCode pinCode) throws Exception {
        return await(results -> pinCode.getPinCode(new PinCode.PinCodeCheckCallbacks() {
            @Override
            public void userPinCodeExist() {
                results.add("exists");
            }

            @Override
            public void userPinCodeNotExists() {
                results.add("none");
            }
        }));
    }

    @Test
    public void createsPinOnlyOnceTheOfficeAccepts() throws Exception {
        // The API URL must be set before the location is cleared and fetched again, so that the
        // lookup goes to the backend; PinCode is built only after that.
        ru.cn.utils.customization.Config.API_URL = BackendServer.url();
        ServiceLocator.clearWhereAmI();
        ServiceLocator.getWhereAmI();
        PinCode pinCode = new PinCode(RuntimeEnvironment.getApplication());

        // Not requested yet: nothing is created or disabled.
        assertEquals("error", await(results -> pinCode.createPin(into(results))));
        // With no office answer yet, both create and disable report errors and no PIN is stored.
        assertEquals("error", await(results -> pinCode.disablePin(into(results))));
        assertEquals("none", pinState(pinCode));

        // A rejected answer still leaves creation failing.
        answer("REJECTED");
        assertEquals("error", await(results -> pinCode.createPin(into(results))));
        assertEquals("none", pinState(pinCode));

        // Only after "ACCEPTED" do disable and create succeed and the state become "exists".
        answer("ACCEPTED");
        assertEquals("success", await(results -> pinCode.disablePin(into(results))));
        assertEquals("success", await(results -> pinCode.createPin(into(results))));
        assertEquals("exists", pinState(pinCode));
        String pin = ru.cn.api.userdata.UserData.getPinCode().get(0).catalogue_item_id;
        // The stored PIN must be four digits and above 1000; for example, "0999" matches the
        // pattern but parses to 999 and fails.
        assertTrue(pin, pin.matches("\\d{4}") && Integer.parseInt(pin) > 1000);
    }
}
