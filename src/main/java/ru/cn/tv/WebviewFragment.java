/*
 * Fragment wrapping a JavaScript-enabled WebView. It shows a progress view while pages load and an
 * error text on failure, and reports titles, page completion, errors and intercepted URLs to one
 * listener. URLs starting with any prefix registered through addHandledUrl are not loaded but
 * passed to listener.handleUrl. Focus and history-clearing requests that cannot act yet are stored
 * as flags and carried out in onPageFinished. The public methods that touch webView need the view
 * to be created first.
 */
package ru.cn.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import ru.cn.view.Focusable;
import ru.dorvolio.httpclient.HttpClient;

public class WebviewFragment extends Fragment implements Focusable
{
    protected WebView webView;

    private View progress;
    private TextView errorText;
    /**
     * May be null; every callback checks it, and intercepted URLs are still swallowed without a
     * listener.
     */
    private WebviewFragmentListener listener;

    private boolean showProgressUntilSetUrl = false;
    /**
     * Set by the page started, finished and error callbacks; from then on showProgressUntilSetUrl
     * no longer shows the progress view.
     */
    private boolean webViewControlsProgress = false;
    private boolean needRequestFocus = false;
    private boolean needClearHistory = false;
    /**
     * URL prefixes, not full URLs; matching uses startsWith.
     */
    private Set<String> handledUrls = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied.
        return inflater.inflate(R.layout.webview_fragment, null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        stopLoading();
    }

    public interface WebviewFragmentListener
    {
        void onError(int errorCode, String error);
        void onReceivedTitle(String title);
        void onPageFinishLoading(WebView view);
        void handleUrl(String url);
    }

    /**
     * Hook for subclasses, called after the fragment's own page-finished handling.
     */
    protected void onPageFinished(WebView view, String url){}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.progress);
        errorText = view.findViewById(R.id.tv_error_text);

        // Applies a showProgressUntilSetUrl call made before the view existed.
        if (showProgressUntilSetUrl)
            progress.setVisibility(View.VISIBLE);

        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(HttpClient.defaultUserAgent());

        webView.setWebChromeClient(new WebChromeClient()
        {
            // Returning true takes over the dialog, so result must be confirmed or cancelled or
            // the page's script stays blocked. Cancelling the dialog, such as with back, cancels
            // the result.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }

            // OK confirms, so the script's confirm() returns true; Cancel or dismissal cancels and
            // it returns false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);

                if(listener != null)
                    listener.onReceivedTitle(title);
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if(listener != null)
                    listener.onPageFinishLoading(webView);

                webViewControlsProgress = true;
                progress.setVisibility(View.GONE);

                if(needRequestFocus)
                {
                    needRequestFocus = false;
                    webView.requestFocus();
                }

                // History is cleared only after the new page has finished, so the page loaded by
                // load(url, true) is kept and the earlier entries are dropped.
                if (needClearHistory)
                {
                    needClearHistory = false;
                    webView.clearHistory();
                }

                WebviewFragment.this.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                for(String str : handledUrls)
                {
                    if(url.startsWith(str))
                        return;
                }

                webViewControlsProgress = true;
                progress.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);

            }

            // The integer code and description both go to the listener, and the description is
            // also shown in place of the page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if(listener != null)
                    listener.onError(errorCode, description);

                webViewControlsProgress = true;
                progress.setVisibility(View.GONE);
                errorText.setText(description);
                errorText.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true cancels navigation for the first matching prefix; otherwise the
                // WebView loads the URL itself.
                for (String str : handledUrls) {
                    if (url.startsWith(str)) {
                        if (listener != null)
                            listener.handleUrl(url);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void addHandledUrl(String url)
    {
        handledUrls.add(url);
    }

    /**
     * When the WebView cannot take focus now, false is returned and the request is retried once at
     * the next page finish.
     */
    public boolean requestFocus()
    {
        if(!webView.requestFocus())
        {
            needRequestFocus = true;
            return false;
        }

        return true;
    }

    public boolean isFocused()
    {
        return webView.isFocused();
    }

    /**
     * Returns false when there is no history, so the caller can handle back itself.
     */
    public boolean goBack()
    {
        if(webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
            return false;
    }

    public void setListener(WebviewFragmentListener listener)
    {
        this.listener = listener;
    }

    protected void load(String url)
    {
        webView.loadUrl(url);
    }

    /**
     * The flag is consumed at the next onPageFinished, whichever page that is.
     */
    public void load(String url, boolean clearHistory) {
        needClearHistory = clearHistory;
        load(url);
    }

    /**
     * Ignored once the WebView has reported a page event; before the view exists, only the flag is
     * set.
     */
    public void showProgressUntilSetUrl()
    {
        if(!webViewControlsProgress)
        {
            showProgressUntilSetUrl = true;
            if(progress != null)
                progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also drops a pending focus request so a later page finish does not grab focus.
     */
    public void stopLoading()
    {
        needRequestFocus = false;
        webView.stopLoading();
    }
}
