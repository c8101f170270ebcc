/*
 * Adapts the shared player controller to remote control. The constructor inflates the layout and
 * builds a panel animator over the info panel, the settings panel and, when there are records, the
 * related panel. setChannel and setTelecast each cancel the previous lookup, then fill the media
 * info and favourite star from a content-provider query on the main thread. dispatchKeyEvent
 * passes key-down presses to handleKey, which first consumes panel moves, zoom and neighbour keys
 * and then, only with a player attached, the transport keys; anything left over goes to the normal
 * dispatch.
 */
package ru.cn.tv.player.controller;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.mvvm.RxLoader;
import ru.cn.tv.FavouriteStar;
import ru.cn.tv.R;
import ru.dorvolio.player.base.FitMode;
import timber.log.Timber;

/**
 * The set-top box player overlay, driven by the remote. Its first panel shows the channel (logo,
 * title, favourite star, parental block) and the telecast with the transport; the up and down keys
 * step to the settings panel and the related rubric's records. The media keys play, pause, seek
 * and step to the previous or next telecast of the channel's guide; the zoom key moves on to the
 * next fit mode.
 */
public class StbPlayerController extends PlayerController {
    /**
     * Seek distance for each fast-forward or rewind press: 30 seconds.
     */
    private static final int SEEK_STEP_MS = 30_000;

    private final MediaInfoPanel mediaInfo;
    private final FavouriteStar favouriteStar;
    private final View blockedButton;
    private final View infoPanel;
    private final StbPlayerSettingsPanel settingsPanel;
    private final StbPlayerRelatedPanel relatedPanel;
    private final PanelAnimator animator;
    private final RxLoader loader;
    private String relatedTitle;
    /**
     * Both subscriptions start disposed, so the first setChannel or setTelecast can dispose them
     * without a null check.
     */
    private Disposable channelInfo = Disposables.disposed();
    private Disposable telecastInfo = Disposables.disposed();

    public StbPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before the lookups below, which search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.stb_player_controller, this);
        mediaInfo = findViewById(R.id.media_info);
        favouriteStar = findViewById(R.id.favourite_star);
        blockedButton = findViewById(R.id.controller_blocked);
        infoPanel = findViewById(R.id.controller_info_panel);
        settingsPanel = findViewById(R.id.settings_panel);
        relatedPanel = findViewById(R.id.related_panel);
        animator = new PanelAnimator(context, (TextView) findViewById(R.id.controller_panel_title));
        loader = new RxLoader(context);
        bindTransport();
        // Builds the first panel list; the related records arrive later through setRelatedItems.
        setPanels();
    }

    public void setSettingsListener(StbPlayerSettingsPanel.Listener listener) {
        settingsPanel.setListener(listener);
    }

    public void setRelatedListener(StbPlayerRelatedPanel.Listener listener) {
        relatedPanel.setListener(listener);
    }

    /** The block button's click; the button is activated while the channel is blocked. */
    public void setBlockedContentListener(View.OnClickListener listener) {
        blockedButton.setOnClickListener(listener);
    }

    public void setFitMode(FitMode mode) {
        settingsPanel.setFitMode(mode);
    }

    /** The related rubric's records; the related panel is offered only when there are some. */
    public void setRelatedItems(long rubricId, String rubricTitle, Cursor items) {
        // The title is stored and the items are set before setPanels, so the related PanelInfo
        // gets the new title and hasItems sees the new cursor; a null or empty cursor leaves only
        // the info and settings panels.
        relatedTitle = rubricTitle;
        relatedPanel.setItems(items);
        setPanels();
    }

    private void setPanels() {
        PanelAnimator.PanelInfo info = new PanelAnimator.PanelInfo(infoPanel, null);
        PanelAnimator.PanelInfo settings = new PanelAnimator.PanelInfo(settingsPanel, getContext().getString(R.string.player_settings));
        if (relatedPanel.hasItems())
            animator.setPanels(info, settings, new PanelAnimator.PanelInfo(relatedPanel, relatedTitle));
        else
            animator.setPanels(info, settings);
        // The animator is reset after every change to the panel list.
        animator.reset();
    }

    public void showChannelBlocked(boolean blocked) {
        blockedButton.setActivated(blocked);
    }

    public void showAudioTracks(boolean show) {
        settingsPanel.showAudioTracks(show);
    }

    public void showSubtitles(boolean show) {
        settingsPanel.showSubtitles(show);
    }

    public void performFavStarClick() {
        // A disabled star ignores the press instead of performing a click.
        if (favouriteStar.isEnabled())
            favouriteStar.performClick();
    }

    public void prevMedia() {
        playNeighbour("prev_telecast");
    }

    public void nextMedia() {
        playNeighbour("next_telecast");
    }

    private void playNeighbour(String column) {
        neighbour(column, telecast -> {
            // With no neighbour or no attached player the key does nothing, yet handleKey still
            // reports it consumed.
            if (telecast != null && player != null)
                player.selectMedia(telecast.id, true);
        });
    }

    /** The channel's title, logo and favourite mark, again whenever the channel's data change. */
    @Override
    public void setChannel(long channelId) {
        super.setChannel(channelId);
        // Cancelling the previous query keeps a late reply for the former channel from overwriting
        // this one; the star stays cleared until the new row arrives.
        channelInfo.dispose();
        favouriteStar.favourite(0, false);
        // An id of 0 or less queries nothing and leaves the star cleared.
        if (channelId <= 0)
            return;
        channelInfo = loader.query(TvContentProviderContract.channel(channelId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> {
                    if (cursor.moveToFirst()) {
                        mediaInfo.setChannel(cursor.getString(cursor.getColumnIndex("title")),
                                cursor.getString(cursor.getColumnIndex("image")));
                        favouriteStar.favourite(channelId, cursor.getInt(cursor.getColumnIndex("favourite")) == 1);
                    }
                    // The cursor is closed after each emission, including an empty one.
                    cursor.close();
                }, error -> Timber.w(error, "Channel %d", channelId));
    }

    @Override
    public void setTelecast(long telecastId) {
        super.setTelecast(telecastId);
        telecastInfo.dispose();
        // The old telecast's details are cleared before the lookup, so an id of 0 or less leaves
        // them empty.
        mediaInfo.setTelecast(null);
        if (telecastId <= 0)
            return;
        // Unlike the channel query, only the first result is used: take(1) ends the subscription
        // after one cursor.
        telecastInfo = loader.query(TvContentProviderContract.telecastUri(telecastId))
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> {
                    if (cursor.moveToFirst())
                        mediaInfo.setTelecast(Telecast.fromJson(cursor.getString(cursor.getColumnIndex("data"))));
                    cursor.close();
                }, error -> Timber.w(error, "Telecast %d", telecastId));
    }

    @Override
    public void show() {
        boolean wasShowing = isShowing();
        super.show();
        // Only a change from hidden to shown resets the panels; calling show while visible keeps
        // the panel the user moved to.
        if (!wasShowing)
            animator.reset();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events reach handleKey; the matching key-up, and any key handleKey
        // declines, go to the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleKey(event.getKeyCode()))
            return true;
        return super.dispatchKeyEvent(event);
    }

    private boolean handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down are consumed only while the overlay shows and the animator could
                // move; otherwise they pass on to the views.
                return isShowing() && animator.up();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return isShowing() && animator.down();
            // Zoom and the neighbour keys work with the overlay hidden and are always consumed,
            // even without a player.
            case KeyEvent.KEYCODE_ZOOM_IN:
                settingsPanel.nextFitMode();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                nextMedia();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                prevMedia();
                return true;
        }
        // Every remaining key drives the player, so with none attached they are left unconsumed.
        if (player == null)
            return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.pause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player.isPlaying())
                    player.pause();
                else
                    player.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // A stream that cannot seek still consumes the key but does nothing.
                if (player.isSeekable()) {
                    int step = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? -SEEK_STEP_MS : SEEK_STEP_MS;
                    // The target is clamped between 0 and the duration: rewinding from 20 s gives
                    // max(0, -10 s) = 0, and fast-forwarding from 100 s in a 110 s stream gives
                    // min(130 s, 110 s) = 110 s.
                    player.seekTo(Math.max(0, Math.min(player.getCurrentPosition() + step, player.getDuration())));
                }
                return true;
        }
        return false;
    }
}
