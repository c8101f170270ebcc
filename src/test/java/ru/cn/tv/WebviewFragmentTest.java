package ru.cn.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {
    /**
     * Every URL passed to the listener's handleUrl, in order.
     */
    private final List<String> handled = new ArrayList<>();
    /**
     * Each load error as "code description", e.g. "-2 net::ERR_NAME_NOT_RESOLVED".
     */
    private final List<String> errors = new ArrayList<>();
    private WebviewFragment fragment;
    private WebView web;

    @Before
    public void showPage() {
        fragment = new WebviewFragment();
        fragment.addHandledUrl("http://close/");
        fragment.setListener(new WebviewFragment.WebviewFragmentListener() {
            @Override public void onError(int errorCode, String error) { errors.add(errorCode + " " + error); }
            @Override public void onReceivedTitle(String title) { }
            @Override public void onPageFinishLoading(WebView view) { }
            @Override public void handleUrl(String url) { handled.add(url); }
        });
        FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        // commitNow creates the fragment's view before returning, so its webView field is set when
        // it is read next.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        web = fragment.webView;
    }

    private int visibility(int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    @Test
    public void handledUrlGoesToListenerAndIsNotLoaded() {
        fragment.load("http://pay.test/options", true);
        assertEquals("http://pay.test/options", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://close/?status=ok"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://pay.test/next"));
        assertEquals(asList("http://close/?status=ok"), handled);

        // A handled URL that starts loading does not bring up the progress bar; an ordinary one
        // shows it until its page finishes.
        client.onPageStarted(web, "http://close/?status=ok", null);
        assertEquals(View.GONE, visibility(R.id.progress));
        client.onPageStarted(web, "http://pay.test/next", null);
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        client.onPageFinished(web, "http://pay.test/next");
        assertEquals(View.GONE, visibility(R.id.progress));
    }

    @Test
    public void showsScriptDialogsAndLoadErrors() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<JsResult> answered = new ArrayList<>();

        // The JsResult reports its completion to the receiver given here, which appends it to
        // answered.
        JsResult confirm = new JsResult(answered::add);
        assertTrue(chrome.onJsConfirm(web, "http://pay.test/", "Оплатить?", confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Оплатить?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel is recorded by Robolectric's shadow; as the later assertion shows, it does
        // not add the confirm to answered.
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult alert = new JsResult(answered::add);
        assertTrue(chrome.onJsAlert(web, "http://pay.test/", "Готово", alert));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(alert), answered);
        // getResult is true because the positive button confirmed the alert.
        assertTrue(alert.getResult());

        // An alert dismissed with Back answers the page too.
        JsResult dismissed = new JsResult(answered::add);
        chrome.onJsAlert(web, "http://pay.test/", "Готово", dismissed);
        // cancel() is what Back does to a shown dialog.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the description is shown as it is in the error
        // text and passed to the listener with the code.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://pay.test/");
        TextView errorText = fragment.getView().findViewById(R.id.tv_error_text);
        assertEquals(View.VISIBLE, errorText.getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", errorText.getText().toString());
        assertEquals(asList("-2 net::ERR_NAME_NOT_RESOLVED"), errors);
    }
}
