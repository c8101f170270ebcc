/*
 * Shows details for the item being played: a channel title and icon, a telecast line made of its
 * start date and title, and an on-air marker. Both inflating constructors load the same layout and
 * look up the same four child views, which setChannel and setTelecast then fill. setChannel loads
 * the icon through Picasso with a themed mask, or uses a fixed default icon when there is no URL.
 * setTelecast derives the end time from the duration and shows the marker only while the current
 * time lies inside that interval.
 */
package ru.cn.tv.player.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.tv.R;
import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;

public class MediaInfoPanel extends FrameLayout {

    private TextView channelTitleView;
    private TextView telecastTitleView;
    private ImageView channelImageView;
    private View onAirIndicator;

    public MediaInfoPanel(Context context) {
        this(context, null);
    }

    public MediaInfoPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * If the layout lacks any of the four ids, findViewById returns null and the matching setter
     * fails later with a NullPointerException.
     */
    public MediaInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.stb_frame_media_info, this);

        channelTitleView = findViewById(R.id.channel_title);
        telecastTitleView = findViewById(R.id.telecast_title);
        channelImageView = findViewById(R.id.channel_image);
        onAirIndicator = findViewById(R.id.on_air_indicator);
    }

    /**
     * Used only on API 21 and up; it repeats the inflation and lookups of the three-argument
     * constructor, so the two must stay in step.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaInfoPanel(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        LayoutInflater.from(context).inflate(R.layout.stb_frame_media_info, this);

        channelTitleView = findViewById(R.id.channel_title);
        telecastTitleView = findViewById(R.id.telecast_title);
        channelImageView = findViewById(R.id.channel_image);
        onAirIndicator = findViewById(R.id.on_air_indicator);
    }

    public void setChannel(String channelTitle, String channelImageUrl) {
        channelTitleView.setText(channelTitle);

        if (channelImageUrl != null) {
            // The theme attribute is resolved to a drawable id that MaskTransformation uses to
            // shape the loaded icon.
            int resource = Utils.resolveResourse(getContext(), R.attr.maskChannelIcon);
            RequestCreator creator = Picasso.with(getContext()).load(channelImageUrl);
            // fit() scales the image to the view's measured size, and the placeholder stays
            // visible until the download finishes.
            creator.fit();
            creator.transform(new MaskTransformation(getContext(), resource));
            creator.placeholder(R.drawable.channel_loading);
            creator.into(channelImageView);

        } else {
            // With a null URL no Picasso request is made and the static default icon is set at
            // once.
            channelImageView.setImageResource(R.drawable.channel_icon);
        }
    }

    public void setTelecast(Telecast telecast) {
        if (telecast != null) {
            Calendar telecastDate = telecast.date.toCalendar();
            String telecastTitle = Utils.format(telecastDate, "dd MMMM, HH:mm ") + telecast.title;

            Calendar telecastEndDate = Utils.getCalendar();
            // Duration is in seconds and the 1000L factor does the math in long. Example: a 20:00
            // start with duration 3600 gives an end of 21:00.
            telecastEndDate.setTimeInMillis(telecastDate.getTimeInMillis() + (telecast.duration * 1000L));

            long currentTime = System.currentTimeMillis();
            // Both bounds are strict, so a time exactly at the start or end instant does not count
            // as on air.
            boolean onAir = currentTime > telecastDate.getTimeInMillis()
                    && currentTime < telecastEndDate.getTimeInMillis();

            onAirIndicator.setVisibility(onAir ? View.VISIBLE : View.GONE);
            telecastTitleView.setText(telecastTitle);
            telecastTitleView.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE keeps the row's layout space, and the on-air indicator keeps whatever
            // visibility the previous call gave it.
            telecastTitleView.setVisibility(View.INVISIBLE);
        }
    }
}
