/*
 * Resolves a timeshift stream URL for a media location off the UI thread and hands it to a
 * listener. seekTo or startOver store the request in fields and execute the task, and since an
 * AsyncTask runs only once, each instance serves one request. doInBackground finds the base URI
 * with a HEAD request and caches it on the shared MediaLocation. It then sends a second HEAD
 * request carrying start_over or offset and reads the server's offset header, and onPostExecute
 * builds the final URL from that offset.
 */
package ru.cn.player.timeshift;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cn.api.iptv.replies.MediaLocation;
import ru.dorvolio.httpclient.HttpClient;

class TimeshiftTask extends AsyncTask<Void, Void, Integer>
{
    protected final MediaLocation mLocation;
    protected final OnTaskCompletedListener callback;
    protected boolean startOver = false;
    protected int offset = 0;

    TimeshiftTask(MediaLocation mediaLocation, OnTaskCompletedListener onTaskCompletedListener)
    {
        this.callback = onTaskCompletedListener;
        this.mLocation = mediaLocation;
    }

    private static String getHeaderValue(String header, String what, boolean needQuotes)
    {
        String regex = "(" + what + ")" + "=" + (needQuotes ? "\"" : "") + "(.*)" + (needQuotes ? "" + "\"" : "");
        Matcher m = Pattern.compile(regex).matcher(header);
        if(m.matches() && m.groupCount() == 2)
            return m.group(2);
        return null;
    }

    /**
     * Skips the network when a base URI is already cached on the location. A non-200 status or any
     * exception yields false, and when several parts carry base-uri, the last one wins.
     */
    private boolean resolveBaseUri()
    {
        if (mLocation.timeshiftBaseUri != null)
            return true;

        HttpClient client = new HttpClient();
        String headerField;
        int responseCode;

        try{
            client.sendRequest(mLocation.location, HttpClient.Method.HEAD, null);

            responseCode = client.getStatusCode();

            if(responseCode != 200){
                return false;
            }

            headerField = client.getHeader("Dorvolio-Timeshift");

            if(headerField != null)
            {
                String [] parts = headerField.split(";");
                for(String part : parts)
                {
                    String url = getHeaderValue(part, "base-uri", true);
                    if(url != null)
                        mLocation.timeshiftBaseUri = url;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return mLocation.timeshiftBaseUri != null;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        if (resolveBaseUri())
        {
            Uri uri = Uri.parse(mLocation.timeshiftBaseUri);
            Uri.Builder uriBuilder = uri.buildUpon();

            // start_over takes precedence over offset, and an offset of zero or less adds no
            // parameter.
            if (startOver)
                uriBuilder.appendQueryParameter("start_over", "true");
            else if (offset > 0)
                uriBuilder.appendQueryParameter("offset", String.valueOf(offset));

            String headerValue;
            HttpClient client = new HttpClient();

            try {
                client.sendRequest(uriBuilder.build().toString(), HttpClient.Method.HEAD, null);
                headerValue = client.getHeader("Dorvolio-Timeshift-Offset");

                // A non-numeric header throws NumberFormatException, which is swallowed like
                // network failures, so the result is null.
                if(headerValue!=null && headerValue.length() > 0)
                    return Integer.parseInt(headerValue);
            }
            catch(Exception ignored) {}
        }

        return null;
    }

    final boolean isStartOver()
    {
        return startOver;
    }

    @Override
    protected void onPostExecute(Integer responseOffset)
    {
        Uri uri = null;

        if(responseOffset != null)
        {
            uri = Uri.parse(mLocation.timeshiftBaseUri).buildUpon()
                .appendQueryParameter("offset", String.valueOf(responseOffset))
                .build();
        }

        String url = null;

        if(uri != null)
            url = uri.toString();

        callback.onCompleted(this, url, responseOffset);
    }

    final void seekTo(int seekTime)
    {
        offset = seekTime;
        this.execute();
    }

    final void startOver()
    {
        startOver = true;
        this.execute();
    }

    interface OnTaskCompletedListener
    {
        void onCompleted(TimeshiftTask task, String url, Integer offset);
    }
}
