package ru.cn.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.httpclient.HttpClient;

/**
 * The README's start command, not a test (surefire leaves it out unless named): Robolectric,
 * the app's host, creates App the way a device starts the process, in phone or TV mode, and this
 * prints what the app set up.
 *   mvn -q test -Dtest=StartApp#phone      mvn -q test -Dtest=StartApp#tv
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void phone() {
        start();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "television")
    public void tv() {
        start();
    }

    private static void start() {
        App app = (App) RuntimeEnvironment.getApplication();
        System.out.println("App started: " + app.getClass().getName() + (Utils.isTV() ? " (TV)" : " (phone)"));
        System.out.println("  api_url:    " + Config.API_URL);
        System.out.println("  user agent: " + HttpClient.defaultUserAgent());
    }
}
