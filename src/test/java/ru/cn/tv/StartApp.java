package ru.cn.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import ru.cn.api.ServiceLocator;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.httpclient.HttpClient;

/**
 * The README's start command, not a test (surefire leaves it out unless named): Robolectric,
 * the app's host, creates App the way a device starts the process, in phone or TV mode; this
 * starts the backend stand-in, points the app's api_url at it and prints what the app set up.
 *   mvn -q test -Dtest=StartApp#phone      mvn -q test -Dtest=StartApp#tv
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void phone() throws Exception {
        start();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "television")
    public void tv() throws Exception {
        start();
    }

    private static void start() throws Exception {
        BackendServer.start();
        Config.API_URL = BackendServer.url();
        Config.TRACKING_URL = BackendServer.url() + "tracking/";
        Config.TNS_URL = BackendServer.url() + "tracking/tns";
        App app = (App) RuntimeEnvironment.getApplication();
        System.out.println("App started: " + app.getClass().getName() + (Utils.isTV() ? " (TV)" : " (phone)"));
        System.out.println("  api_url:    " + Config.API_URL);
        System.out.println("  tracking:   " + Config.TRACKING_URL);
        System.out.println("  registry:   " + ServiceLocator.getWhereAmI().services.size() + " services");
        System.out.println("  user agent: " + HttpClient.defaultUserAgent());
    }
}
