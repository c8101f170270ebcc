/*
 * Builds a text/plain ACTION_SEND intent. Its subject is the telecast title and its body is the
 * share_text string filled with the title, channel and address; the caller chooses how to start
 * it.
 */
package ru.cn.utils;

import android.content.Context;
import android.content.Intent;

import ru.cn.tv.R;

public final class ShareUtils {
    private ShareUtils() {
    }

    /** A plain-text share of a telecast: its title, channel and web address. */
    public static Intent shareIntent(Context context, String telecastTitle, String channelTitle, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, telecastTitle);
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.share_text, telecastTitle, channelTitle, url));
        return intent;
    }
}
