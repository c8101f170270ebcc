/*
 * A dismissible overlay that proposes the next telecast and plays it on its own after a countdown.
 * show() fills in the title and image, queues an 8000 ms delayed message on a Handler whose
 * callback is this view, and runs a progress bar animation of the same length. When that message
 * arrives, handleMessage reports the telecast id to the listener with fromTimer true. The play
 * button reports the same id with fromTimer false, and the close button reports onClose; both
 * buttons first cancel the queued message and then hide the view.
 */
package ru.cn.tv.player.controller;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.tv.R;

public class TouchNextProgramView extends FrameLayout implements Handler.Callback {

    private static final String LOG_TAG = TouchNextProgramView.class.getSimpleName();
    /**
     * The what value of the countdown message; removeMessages uses it to cancel the countdown, and
     * handleMessage declines any message without it.
     */
    private static final int TIMER_MESSAGE_ID = 42;

    private TextView telecastTitle;
    private ImageView image;
    private ProgressBar progressBar;
    /**
     * Created in the constructor with this view as its callback, so the delayed message posted by
     * startTimer comes back through handleMessage.
     */
    private Handler handler;
    private ImageButton playNextRecommendation;
    private EventListener eventListener;

    public interface EventListener {
        /**
         * fromTimer is true when the countdown ran out and false when the user pressed the play
         * button.
         */
        void onSelectMedia(long telecastId, boolean fromTimer);

        void onClose();

    }

    public TouchNextProgramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this FrameLayout and looks up the child views. The close button is
     * wired here once; the play button is wired in show() because it needs the telecast.
     */
    public TouchNextProgramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.touch_player_minimize_context_menu, this);

        image = findViewById(R.id.image);
        telecastTitle = findViewById(R.id.title);
        TextView closeButton = findViewById(R.id.touch_program_view_hide_button);
        progressBar = findViewById(R.id.touch_progress_bar);
        playNextRecommendation = findViewById(R.id.touch_player_play_next_button);
        handler = new Handler(this);

        closeButton.setOnClickListener(v -> {
            Log.d(LOG_TAG, "onClick: closeButton");
            // The queued message is removed before onClose, so the listener is not later told to
            // play a telecast the user dismissed.
            if (handler != null) {
                handler.removeMessages(TIMER_MESSAGE_ID);
            }
            if (eventListener != null) {
                eventListener.onClose();
            }
            hide();
        });
    }

    private void hide() {
        setVisibility(GONE);
    }

    private void showImage(Telecast telecast) {
        TelecastImage telecastImage;
        telecastImage = telecast.getImage(TelecastImage.Profile.MAIN);

        // A telecast without a MAIN image gives Picasso a null url, and the telecast_stub
        // placeholder is what the user sees.
        String url = (telecastImage != null) ? telecastImage.location : null;

        RequestCreator creator = Picasso.with(getContext()).load(url);
        // fit() scales the picture to the ImageView's measured bounds.
        creator.fit();
        creator.placeholder(R.drawable.telecast_stub);
        creator.into(image);
    }

    private void startNextRecommendationAnimation(long duration) {
        // Moves progress linearly from 0 to 100 over the given time; at 8000 ms that is one step
        // every 80 ms, so the bar fills as the countdown runs out.
        ObjectAnimator progressBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressBarAnimation.setDuration(duration);
        progressBarAnimation.setInterpolator(new LinearInterpolator());
        progressBarAnimation.start();
    }

    private void startTimer(long time, long telecastId) {
        // The message carries the telecast id in a Bundle under "telecastId", which handleMessage
        // reads back.
        Message message = Message.obtain(handler, TIMER_MESSAGE_ID);

        Bundle data = new Bundle();
        data.putLong("telecastId", telecastId);
        message.setData(data);

        handler.sendMessageDelayed(message, time);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != TIMER_MESSAGE_ID) {
            return false;
        }
        if (eventListener == null) {
            // Returning true with no listener still marks the message as handled, so the countdown
            // simply ends without an effect.
            return true;
        }

        Bundle data = msg.peekData();
        // A message without the key yields -1, and that value makes no call to the listener.
        long telecastId = data.getLong("telecastId", -1);

        if (telecastId != -1) {
            eventListener.onSelectMedia(telecastId, true);
        }
        return true;
    }

    public void setListener(EventListener listener) {
        eventListener = listener;
    }

    public void show(Telecast telecast) {
        // A null telecast leaves the view as it is, including any countdown from an earlier call.
        if (telecast == null) return;

        telecastTitle.setText(telecast.title);
        showImage(telecast);

        // Replaced on each call and bound to this telecast, so the button always plays the
        // telecast shown last.
        playNextRecommendation.setOnClickListener(v -> {
            Log.d(LOG_TAG, "onClick: watch");

            if (handler != null) {
                handler.removeMessages(TIMER_MESSAGE_ID);
            }
            if (eventListener != null) {
                eventListener.onSelectMedia(telecast.id, false);
            }
            hide();
        });

        // The timer and the animation must share one duration to stay in step. A timer still
        // pending for an earlier telecast is dropped first.
        handler.removeMessages(TIMER_MESSAGE_ID);
        startTimer(8000, telecast.id);
        startNextRecommendationAnimation(8000);

        // Made visible only after the countdown and the animation have started.
        this.setVisibility(VISIBLE);
    }
}
