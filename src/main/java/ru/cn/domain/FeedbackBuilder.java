/*
 * Collects playback details through chained setters and turns them into an ACTION_SEND intent
 * whose text lists the app version, the device and what was playing. create gives an empty
 * builder; setContext must be called before build, which reads strings and package info through
 * it. The other fields are optional: unset ids print as 0 and an unset mode or title prints as
 * "null".
 */
package ru.cn.domain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.cn.tv.R;
import ru.cn.tv.player.SimplePlayerFragment;

/**
 * The e-mail a user sends to report a playback problem: the app and device, and what played
 * (mode, contractor, channel and telecast). The user picks the mail app and the address.
 */
public class FeedbackBuilder {
    /**
     * Required by build; a builder without it fails there.
     */
    private Context context;
    private SimplePlayerFragment.PlaybackMode playbackMode;
    private long contractorId;
    private long channelId;
    private String channelTitle;
    private long telecastId;

    public static FeedbackBuilder create() {
        return new FeedbackBuilder();
    }

    public FeedbackBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public FeedbackBuilder setPlaybackMode(SimplePlayerFragment.PlaybackMode playbackMode) {
        this.playbackMode = playbackMode;
        return this;
    }

    public FeedbackBuilder setContractorId(long contractorId) {
        this.contractorId = contractorId;
        return this;
    }

    /**
     * Stores the channel id that build prints together with channelTitle on the "channel:" line.
     */
    public FeedbackBuilder setChanelId(long channelId) {
        this.channelId = channelId;
        return this;
    }

    public FeedbackBuilder setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public FeedbackBuilder setTelecastId(long telecastId) {
        this.telecastId = telecastId;
        return this;
    }

    public Intent build() {
        String version;
        try {
            // The installed app's versionName; when the package cannot be found, the version
            // prints as an empty string.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        // Starts with two line breaks so the details sit below the space where the user writes the
        // message.
        String text = "\n\n" + context.getString(R.string.app_name) + " " + version
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + "\nmode: " + playbackMode
                + "\ncontractor: " + contractorId
                + "\nchannel: " + channelId + " " + channelTitle
                + "\ntelecast: " + telecastId;
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The e-mail MIME type, so the chooser offers apps that handle mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
