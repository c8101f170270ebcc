package ru.cn.tv.player.controller;

import android.content.Context;
import android.util.AttributeSet;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.tv.R;

/**
 * The STB "next programme" card: the same card as on touch screens, with the play button focused
 * for the remote. OK plays the next telecast, otherwise it plays by itself after 8 seconds; Back
 * (the host calls hide) dismisses it and cancels the pending play.
 */
public class StbNextTelecastView extends TouchNextProgramView {

    public interface Listener {
        void playNextTelecast(long nextTelecastId, boolean addToHistory);
    }

    public StbNextTelecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        super.setListener(new EventListener() {
            @Override
            public void onSelectMedia(long telecastId, boolean fromTimer) {
                // The card's timer still runs after hide(): a hidden card plays nothing.
                if (getVisibility() != VISIBLE)
                    return;
                hide();
                listener.playNextTelecast(telecastId, !fromTimer);
            }

            @Override
            public void onClose() {
            }
        });
    }

    @Override
    public void show(Telecast telecast) {
        super.show(telecast);
        findViewById(R.id.touch_player_play_next_button).requestFocus();
    }

    public void hide() {
        setVisibility(GONE);
    }
}
