/*
 * Adds a touch interface on top of the base player fragment: a touch controller, an overlay
 * offering the next programme after playback completes, a snapshot or lock overlay for content
 * that cannot play, favourite and share items in the top bar, a Cast connection banner, and
 * bottom-sheet dialogs for choosing video quality, audio and subtitle tracks. Hooks called by the
 * base class (channel and telecast info, denied or missing locations, ad events, Cast events)
 * drive the view state; they use the views found in onViewCreated. Whether the controller may
 * appear depends on three shared flags: minimized, mustHideControls and the base class's
 * playingAd. updateTopPanelButtons recomputes the top-bar items from allowMakeFavorite, allowShare
 * and minimized. The Cast listener is registered in onResume and removed in onPause.
 */
package ru.cn.tv.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.domain.FeedbackBuilder;
import ru.cn.tv.FavouriteWorker;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.R;
import ru.cn.tv.mobile.playeroptions.BottomSheetMenuDialog;
import ru.cn.tv.mobile.playeroptions.BottomSheetMenuDialog.OptionType;
import ru.cn.tv.player.controller.PlayerController;
import ru.cn.tv.player.controller.TouchNextProgramView;
import ru.cn.tv.player.controller.TouchPlayerController;
import ru.cn.tv.player.controller.ViewCompanion;
import ru.cn.utils.ShareUtils;
import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.base.FitMode;
import ru.dorvolio.player.base.MediaPlayer;
import ru.dorvolio.player.base.TrackInfo;
import ru.dorvolio.player.chromecast.SafeCastContext;

public class SimplePlayerFragmentEx extends SimplePlayerFragment {

    private View snapshotView;
    private ImageButton playButton;
    private TextView snapshotTextView;
    private ImageView snapshotImageView;
    /**
     * URL of the current telecast's MAIN image, or null when it has none; updateSnapshotImage
     * shows a placeholder picture for null.
     */
    private String snapshotUrl;

    private TouchPlayerController playerController;
    private TouchNextProgramView nextProgramView;
    private ShareActionProvider shareActionProvider;

    /**
     * Created in the constructor rather than with the menu, so channelInfoLoaded and
     * hideFavoriteAndShareMenuItems can set its icon, listener and visibility whether or not
     * onCreateOptionsMenu has run yet.
     */
    private DeferredMenuItem favouriteMenuItem;
    private MenuItem shareMenuItem;

    private View castConnectionWrapper;
    private TextView castConnectionText;
    private View castConnectionProgress;

    private CastContext castContext;
    /**
     * While true, showController and showPlayerControlIfMaximize leave the controller hidden; only
     * mustHideControls(boolean) changes it.
     */
    private boolean mustHideControls = false;

    private boolean allowMakeFavorite;
    private boolean allowShare;
    /**
     * Set by onMinimize and cleared by onMaximize; while set, top-bar items stay hidden, the
     * next-programme overlay is not offered and the controller is not brought back after an ad
     * break.
     */
    private boolean minimized;

    public SimplePlayerFragmentEx() {
        this.favouriteMenuItem = new DeferredMenuItem();
    }

    /**
     * Casts the host activity to FullScreenActivity on every click, so the fragment must be hosted
     * by that kind of activity for this button to work.
     */
    private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((FullScreenActivity) getActivity()).toggleFullScreen();
        }
    };

    private View.OnClickListener fitModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between the two fits: FIT_TO_WIDTH becomes FIT_TO_HEIGHT and back, and any
            // other mode starts at FIT_TO_HEIGHT; the controller is then told the resulting mode
            // so its button shows it.
            switch(playerView.getFitMode()) {
                case FIT_TO_WIDTH: setFitMode(FitMode.FIT_TO_HEIGHT); break;
                case FIT_TO_HEIGHT: setFitMode(FitMode.FIT_TO_WIDTH); break;
                default: setFitMode(FitMode.FIT_TO_HEIGHT);
            }
            playerController.setFitMode(playerView.getFitMode());
        }
    };

    @Override
    protected FitMode getDefaultFitMode(Context context) {
        return FitMode.FIT_TO_WIDTH;
    }

    /**
     * Maps Cast session events onto the base class's session and the connection banner: starting
     * stores the session and shows progress, started shows the device name, ending hides the
     * banner, and ended or failed clears the session.
     */
    private final SessionManagerListener<CastSession> castListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionEnded(CastSession cast, int error) {
            setCastSession(null);
        }

        @Override
        public void onSessionResumed(CastSession cast, boolean wasSuspended) {
            setCastSession(cast);
        }

        @Override
        public void onSessionResumeFailed(CastSession cast, int error) { }

        @Override
        public void onSessionStarted(CastSession cast, String sessionId) {
            // The session itself is not stored here, because onSessionStarting already passed it
            // to setCastSession.
            final String friendlyName = cast.getCastDevice().getFriendlyName();
            onCastConnectionSuccess(friendlyName);
        }

        // A session that fails to start is dropped as an ended one, and playback comes back here.
        @Override
        public void onSessionStartFailed(CastSession cast, int error) {
            setCastSession(null);
            onCastDisconnect();
        }

        @Override
        public void onSessionStarting(CastSession cast) {
            setCastSession(cast);
            onCastConnectionInProgress();
        }

        @Override
        public void onSessionEnding(CastSession session) { onCastDisconnect(); }

        @Override
        public void onSessionResuming(CastSession cast, String sessionId) { }

        @Override
        public void onSessionSuspended(CastSession cast, int reason) { }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The code treats this as possibly null: onResume and onPause skip all Cast work when it
        // is.
        castContext = SafeCastContext.getSharedContext(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item is only looked up here, not added, so the menu must already contain it;
        // it starts hidden until a telecast's share intent is ready.
        shareMenuItem = menu.findItem(R.id.menu_item_share);
        shareMenuItem.setVisible(false);

        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);

        // Adds the favourite item with group 1, id 1, order 0 and no title; it stays hidden until
        // channelInfoLoaded allows it.
        favouriteMenuItem.setMenuItem(menu.add(1, 1, 0, null));
        favouriteMenuItem.getShowAsAction().set(MenuItem.SHOW_AS_ACTION_ALWAYS);
        favouriteMenuItem.isVisible().set(false);
    }

    public boolean canMinimize() {
        // Minimizing is allowed in any player state except STOPPED.
        return playerView.getState() != MediaPlayer.PlayerState.STOPPED;
    }

    @Override
    protected void onCastConnectionInProgress() {
        super.onCastConnectionInProgress();
        // The base class is always notified first; the early return only skips the banner updates,
        // which need resources from an attached fragment.
        if (!isAdded()) return;

        castConnectionProgress.setVisibility(View.VISIBLE);
        castConnectionText.setText(getResources().getString(R.string.connection));
        castConnectionWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCastConnectionSuccess(final String deviceName) {
        super.onCastConnectionSuccess(deviceName);
        if (!isAdded()) return;

        // Keeps the controller on screen for as long as the Cast connection lasts;
        // onCastDisconnect and onResume turn this off again.
        playerController.setAlwaysShow(true);
        playerController.show();
        castConnectionProgress.setVisibility(View.GONE);
        castConnectionText.setText(String.format("%1$s %2$s", getString(R.string.connected_in), deviceName));
        castConnectionWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCastDisconnect() {
        super.onCastDisconnect();
        if (!isAdded()) return;

        playerController.setAlwaysShow(false);
        castConnectionWrapper.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container attaches the returned view and the layout
        // root's own layout parameters are not applied.
        return inflater.inflate(R.layout.touch_simple_player_fragment, null);
    }

    public void fullScreen(boolean full) {
        playerController.setFullScreen(full);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextProgramView = view.findViewById(R.id.nextProgram);
        // Closing the overlay gives touches back to the controller; choosing a telecast in it
        // hands the id and the timer flag to selectMedia.
        nextProgramView.setListener(new TouchNextProgramView.EventListener() {
            @Override
            public void onClose() {
                playerController.setTouchesEnabled(true);
            }

            @Override
            public void onSelectMedia(long telecastId, boolean fromTimer) {
                selectMedia(telecastId, fromTimer);
            }
        });

        playerController = view.findViewById(R.id.media_controller);
        playerController.setOnFullScreenButtonListener(fullscreenClickListener);
        playerController.setFitModeClickListener(fitModeClickListener);
        // When playback completes and there is a next telecast, the controller is hidden and its
        // touches disabled so the overlay takes the screen; when minimized, or with no next
        // telecast, nothing changes.
        playerController.setCompletionBehaviour(new PlayerController.CompletionBehaviour() {
            @Override
            public void onCompleted(Telecast next) {
                if (next == null) return;

                if (!minimized) {
                    playerController.hide();
                    nextProgramView.show(next);
                    playerController.setTouchesEnabled(false);
                }
            }
        });
        playerController.minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is copied to a local so the null check and the call see the
                // same value.
                final SimplePlayerFragmentListener listener = SimplePlayerFragmentEx.this.listener;
                if (listener != null) listener.minimize();
            }
        });

        playerController.setMoreMenuClickListener(v -> showMoreDialog());

        setMediaController(playerController);

        castConnectionWrapper = view.findViewById(R.id.cast_connection_wrapper);
        castConnectionText = view.findViewById(R.id.cast_connection_text);
        castConnectionProgress = view.findViewById(R.id.cast_connection_progress);

        playButton = view.findViewById(R.id.playButton);

        snapshotView = view.findViewById(R.id.snapshot);
        snapshotImageView = view.findViewById(R.id.snapshotImage);
        snapshotTextView = view.findViewById(R.id.snapshotText);

        // Runs only after every view above is looked up, since showController reads
        // nextProgramView and playerController.
        showController();
        // Requests onCreateOptionsMenu, which creates the share and favourite items.
        setHasOptionsMenu(true);
    }

    @Override
    protected void playing(boolean playing) {
        // On start the controller's fit button is re-synced with the player view; on stop it is
        // hidden only when minimized.
        super.playing(playing);
        if (playing) {
            playerController.setFitMode(playerView.getFitMode());
        } else if (minimized) playerController.hide();
    }

    public void mustHideControls(boolean hide) {
        // Calls with the current value return at once, so touches and controls are changed only on
        // a real transition.
        if (hide == mustHideControls) return;
        mustHideControls = hide;
        if (mustHideControls) {
            adController.setControlsVisibility(View.GONE);
            playerController.setTouchesEnabled(false);
            playerController.hide();
        } else {
            // Each piece is restored only if its own condition still holds: ad controls during an
            // ad, touches when no ad plays, the controller when it is pinned by alwaysShow.
            if (adController.isPresentingAd()) adController.setControlsVisibility(View.VISIBLE);
            if (!playingAd) playerController.setTouchesEnabled(true);
            if (playerController.alwaysShow) showController();
        }
    }

    public void onMinimize() {
        minimized = true;
        updateTopPanelButtons();
        // A pending next-programme overlay is dropped on minimize and touches returned to the
        // controller; ad controls become INVISIBLE, keeping their layout space.
        if (nextProgramView.isShown()) {
            nextProgramView.setVisibility(View.GONE);
            playerController.setTouchesEnabled(true);
        }
        adController.setControlsVisibility(View.INVISIBLE);
    }

    public void onMaximize() {
        minimized = false;
        updateTopPanelButtons();
        if (adController.isPresentingAd()) adController.setControlsVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while controls are forced hidden or an ad plays; otherwise it also closes the
     * next-programme overlay, so the two are never offered together.
     */
    void showController() {
        if (!mustHideControls && !playingAd) {
            playerController.show();
            if (nextProgramView.isShown()) {
                nextProgramView.setVisibility(View.GONE);
                playerController.setTouchesEnabled(true);
            }
        }
    }

    public void hideLockOverlay() {
        playButton.setVisibility(View.GONE);
    }

    private void hideSnapshot() {
        snapshotView.setVisibility(View.GONE);
    }

    /**
     * Clearing the click listener stops a closure holding the previous channel's id from toggling
     * that channel after a switch.
     */
    private void hideFavoriteAndShareMenuItems() {
        allowMakeFavorite = false;
        allowShare = false;

        if (favouriteMenuItem != null) {
            favouriteMenuItem.getClickListener().set(null);
        }

        updateTopPanelButtons();
    }

    private void updateTopPanelButtons() {
        // An item shows only when its content allows it and the player is not minimized; the share
        // item is touched only once the menu exists and only when its visibility really changes.
        boolean makeFav = !minimized && allowMakeFavorite;
        favouriteMenuItem.isVisible().set(makeFav);

        boolean share = !minimized && allowShare;
        if (shareMenuItem != null) {
            if (shareMenuItem.isVisible() != share) shareMenuItem.setVisible(share);
        }
    }

    @Override
    protected void channelInfoLoaded(final long channelId, String channelTitle, final boolean isFavourite, int number, boolean denied, boolean isIntersection) {
        super.channelInfoLoaded(channelId, channelTitle, isFavourite, number, denied, isIntersection);

        // Убираем оверлей блокировки для бесплатного канала
        if (!denied) hideLockOverlay();

        // favourite icon
        if (!isIntersection) {
            // The icon reflects the favourite state at load time; the click handler toggles that
            // state through FavouriteWorker and swaps the icon to the opposite of the loaded
            // state. An intersection channel gets no favourite item.
            int icon = isFavourite ? R.drawable.touch_ic_action_important : R.drawable.touch_ic_action_not_important;
            favouriteMenuItem.getIconRes().set(icon);
            favouriteMenuItem.getClickListener().set(item -> {
                new FavouriteWorker(channelId, isFavourite, getActivity()).toggleFavourite();
                if (isFavourite) {
                    favouriteMenuItem.getIconRes().set(R.drawable.touch_ic_action_not_important); //Кнопка добавления в избранное
                } else {
                    favouriteMenuItem.getIconRes().set(R.drawable.touch_ic_action_important); //Кнопка добавленного в избранное
                }
                return true;
            });

            allowMakeFavorite = true;
            updateTopPanelButtons();
        }
    }

    @Override
    protected void setTelecast(long id) {
        // Resets are done only when a different telecast is requested: the next-programme overlay
        // closes, the snapshot is blanked and the top-bar items are hidden until new info arrives.
        // The lock overlay and snapshot are hidden in every case.
        if (id != getCurrentTelecastId()) {
            if (nextProgramView.isShown()) {
                nextProgramView.setVisibility(View.GONE);
                playerController.setTouchesEnabled(true);
            }
            // Сбрасываем снимок на время загрузки следующего.
            snapshotImageView.setImageDrawable(null);
            // A black background fills the view until updateSnapshotImage loads the new picture or
            // placeholder.
            snapshotImageView.setBackgroundColor(Color.BLACK);
            snapshotTextView.setText("");

            hideFavoriteAndShareMenuItems();
        }

        hideLockOverlay();
        hideSnapshot();

        super.setTelecast(id);
    }

    @Override
    public void playChannel(long channelId, boolean stopCurrent) {
        // Top-bar items are hidden only on a channel change, so restarting the same channel keeps
        // them.
        if (channelId != getChannelId()) hideFavoriteAndShareMenuItems();

        hideLockOverlay();
        hideSnapshot();
        super.playChannel(channelId, stopCurrent);
    }

    @Override
    protected void telecastInfoLoaded(Telecast current) {
        super.telecastInfoLoaded(current);
        setupShareProvider(current);

        // Only the MAIN profile image is used as the snapshot; without it snapshotUrl becomes null
        // and the placeholder is shown.
        final TelecastImage mainImage = current.getImage(TelecastImage.Profile.MAIN);
        snapshotUrl = mainImage != null ? mainImage.location : null;

        updateSnapshotImage();
    }

    @Override
    protected void loadTelecastWithoutLocation(long currentChannelId, long contractorId) {
        hideFavoriteAndShareMenuItems();
        playerController.setAlwaysShow(false);
        mustHideControls(true);

        Calendar cal = Calendar.getInstance();
        // The message depends on whether now is before the telecast date: for a telecast dated
        // tomorrow, viewed today, it reads as not yet aired; for a past one, as not in the
        // archive.
        int messageID = cal.before(currentTelecastDate) ?
                R.string.telecast_not_yet_in_air :
                R.string.telecast_not_in_archive;

        String message = getString(messageID);
        snapshotTextView.setText(message);
        snapshotTextView.setVisibility(View.VISIBLE);
        snapshotView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLoadDeniedLocation(long channelId, long contractorId) {
        super.onLoadDeniedLocation(channelId, contractorId);
        // The play button over denied content opens the purchase dialog for the channel that plays
        // (known by the time of the click), from the contractor that denied it.
        playButton.setOnClickListener(view -> showPaidContentDialog(getChannelId(), contractorId));

        // Denied content shows the snapshot without text, with the play button that opens the
        // purchase dialog, and the controller forced hidden.
        mustHideControls(true);
        snapshotView.setVisibility(View.VISIBLE);
        snapshotTextView.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    private void setupShareProvider(Telecast current) {
        // The provider exists only after onCreateOptionsMenu; before that the share item stays
        // disallowed for this telecast.
        if (shareActionProvider == null) return;

        Intent shareIntent = ShareUtils.shareIntent(getActivity().getApplicationContext(),
                current.title, currentChannelTitle, current.URL);

        shareActionProvider.setShareIntent(shareIntent);

        allowShare = true;
        updateTopPanelButtons();
    }

    @Override
    public void onAdStart() {
        super.onAdStart();
        // Ad controls stay invisible when minimized or when controls are forced hidden; in every
        // case the controller is hidden and its touches disabled for the ad.
        if (minimized || mustHideControls) adController.setControlsVisibility(View.INVISIBLE);
        playerController.setTouchesEnabled(false);
        snapshotView.setVisibility(View.GONE);
        playerController.hide();
    }

    @Override
    public void onAdCompanion(View view) {
        super.onAdCompanion(view);
        // A null view turns into a null companion, which clears any earlier one on the controller.
        ViewCompanion companion = view != null ? new ViewCompanion(view) : null;
        playerController.setCompanion(companion);
    }

    @Override
    public void onAdBreakEnded(boolean contentUpdated) {
        super.onAdBreakEnded(contentUpdated);

        //Если контроллер не показан (например, проигрывается реклама с картинкой), надо вернуть доступность кнопок
        playerController.setTouchesEnabled(true);

        // After the break the controller is shown again only when maximized and the content was
        // not updated.
        if (!minimized && !contentUpdated) showController();
    }

    @Override
    protected void showPlayerControlIfMaximize() {
        super.showPlayerControlIfMaximize();
        // Adds the controller to the base behaviour, unless controls are forced hidden.
        if (!mustHideControls) playerController.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is off while paused, so the current session is read again; if no session
        // exists but the banner is still visible, the session ended unseen and the banner and
        // pinning are cleared.
        if (castContext != null) {
            SessionManager sessionManager = castContext.getSessionManager();
            sessionManager.addSessionManagerListener(castListener, CastSession.class);
            CastSession session = sessionManager.getCurrentCastSession();
            setCastSession(session);

            if (session == null && castConnectionWrapper.getVisibility() == View.VISIBLE) {
                playerController.setAlwaysShow(false);
                castConnectionWrapper.setVisibility(View.GONE);
            }
        }
        // Refreshes the controller's buttons after the pause.
        playerController.updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (castContext != null) {
            // Matches the registration in onResume, so no Cast events reach a paused fragment.
            castContext.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
        }
    }

    private void updateSnapshotImage() {
        if (snapshotUrl != null) {
            // Both NO_STORE policies keep the snapshot out of Picasso's memory and disk caches, so
            // every load fetches it anew; fit() scales it to the view's measured size.
            RequestCreator requestCreator = Picasso.with(getActivity()).load(snapshotUrl);
            requestCreator.memoryPolicy(MemoryPolicy.NO_STORE);
            requestCreator.networkPolicy(NetworkPolicy.NO_STORE);
            requestCreator.fit();
            requestCreator.into(snapshotImageView);
        } else {
            // With no image URL a fixed background colour and placeholder drawable are shown.
            snapshotImageView.setBackgroundColor(getResources().getColor(R.color.no_snapshot_background));
            snapshotImageView.setImageResource(R.drawable.no_snapshot);
        }
    }

    private void showSubtitlesDialog(final ITrackSelector selector) {

        // When the selector can be deactivated, a "disabled" entry is put at index 0 and the
        // checked index shifts by one: -1 (none) becomes 0 and track k becomes k+1. Example:
        // current track 1 is shown checked at 2; tapping 0 disables subtitles, tapping 2 selects
        // track 1.
        List<String> tracks = selector.getTracksName(getSubtitlesTrackNameGenerator());
        int checked = selector.getCurrentTrackIndex();

        if(selector.deactivatable()) {
            tracks.add(0, getContext().getString(R.string.player_options_disabled_track));
            checked = checked == -1 ? 0 : ++checked;
        }

        showSelectableDialog(tracks, checked, (selected) -> {
            if(selector.deactivatable()) {
                if(selected == 0) selector.disable();
                else selector.selectItem(selected - 1);
            } else {
                selector.selectItem(selected);
            }
        });
    }

    private void showAudioDialog(final ITrackSelector selector) {
        // Audio tracks have no extra entry, so the tapped position is the track index itself.
        showSelectableDialog(selector.getTracksName(getAudioTrackNameGenerator()), selector.getCurrentTrackIndex(), (selected) -> selector.selectItem(selected));
    }

    private void showMoreDialog() {

        // Only selectors that exist and contain tracks become options; the tapped position is
        // looked up in the same types array handed to the dialog.
        List<OptionType> optionTypes = new ArrayList<>();
        final ITrackSelector videoTrackSelector = getVideoTrackInfoProvider();
        if(videoTrackSelector != null && videoTrackSelector.containsTracks()) optionTypes.add(BottomSheetMenuDialog.OptionType.QUALITY_TYPE);
        final ITrackSelector audioTrackSelector = getAudioTrackInfoProvider();
        if(audioTrackSelector != null && audioTrackSelector.containsTracks()) optionTypes.add(BottomSheetMenuDialog.OptionType.AUDIO_TYPE);
        final ITrackSelector subtitlesTrackSelector = getSubtitlesTrackProvider();
        if(subtitlesTrackSelector != null && subtitlesTrackSelector.containsTracks()) optionTypes.add(BottomSheetMenuDialog.OptionType.SUBTITLE_TYPE);

        final OptionType[] types = optionTypes.toArray(new OptionType[optionTypes.size()]);

        final BottomSheetMenuDialog dialog = BottomSheetMenuDialog.newInstance(getContext(), types);
        dialog.setOnItemSelectedListener(position -> {
            dialog.dismiss();

            OptionType item = types[position];
            switch (item) {
                case QUALITY_TYPE: { showQualityDialog(videoTrackSelector); break; }
                case AUDIO_TYPE: { showAudioDialog(audioTrackSelector); break; }
                case SUBTITLE_TYPE: { showSubtitlesDialog(subtitlesTrackSelector); break; }
                // The feedback email is started on a new thread rather than inline in the click
                // handler.
                case COMPLAIN_TYPE: { new Thread(() -> startEmailIntent()).start(); break; }
            }
        });
        dialog.show(getChildFragmentManager(), "MoreDialog" );
    }

    /**
     * Receives the position tapped in the displayed list, before any shift for an added first
     * entry is undone.
     */
    interface ITrackSelectorListener {
        void trackSelected(int selected);
    }

    private void showQualityDialog(final ITrackSelector selector) {
        List<String> items = selector.getTracksName(getVideoTrackNameGenerator());
        int checked = selector.getCurrentTrackIndex();

        // An adaptive selector gets an "auto" entry at index 0, shifting indices as for subtitles.
        // Example: fixed track 2 is checked at 3; tapping 0 returns to adaptive, tapping 1 selects
        // track 0.
        if(selector.adaptive()) {
            final String auto = getContext().getString(R.string.player_options_quality_auto);
            items.add(0, auto);
            checked = checked == -1 ? 0 : ++checked;
        }

        showSelectableDialog(items, checked, (selected) -> {
            if(selector.adaptive()) {
                if(selected == 0) selector.setAdaptive();
                else selector.selectItem(selected - 1);
            } else {
                selector.selectItem(selected);
            }
        });
    }

    private void showSelectableDialog(List<String> items, int checked, final ITrackSelectorListener listener) {
        // The checked item is highlighted; the tapped position is handed on before the dialog is
        // dismissed. Both this and the options sheet use the "MoreDialog" tag.
        final BottomSheetMenuDialog dialog = BottomSheetMenuDialog.newInstance(checked, items);
        dialog.setOnItemSelectedListener(position -> {
            listener.trackSelected(position);
            dialog.dismiss();
        });
        dialog.show(getChildFragmentManager(), "MoreDialog" );
    }

    private ITrackSelector.TrackNameGenerator getVideoTrackNameGenerator() {
        return (TrackInfo info) -> {
            // Names a video track by its height, for example 720 gives "720p".
            return info.height + "p";
        };
    }

    private ITrackSelector.TrackNameGenerator getSubtitlesTrackNameGenerator() {
        return new ITrackSelector.TrackNameGenerator() {

            // Each dialog gets a new generator, so numbering starts at 1 every time; the counter
            // advances even for a null info.
            int count = 1;

            @Override
            public String getName(TrackInfo info) {
                String name = getString(R.string.track) + " " +  count++;
                if(info == null) return name;
                // Every "und" substring is removed from the language; if nothing is left, only the
                // numbered name is shown, otherwise the language is appended in parentheses.
                String language = info.language.replace("und", "");
                return language.isEmpty() ? name : name + " (" + language + ")";
            }
        };
    }

    private ITrackSelector.TrackNameGenerator getAudioTrackNameGenerator() {
        return new ITrackSelector.TrackNameGenerator() {

            int count = 1;

            @Override
            public String getName(TrackInfo info) {
                String name = getString(R.string.track) + " " +  count++;
                if(info == null) return name;
                String language = info.language;
                // Unlike subtitles, the language is dropped only when empty or exactly "und".
                return TextUtils.isEmpty(language) || "und".equals(language) ? name : name + " (" + language + ")";
            }
        };
    }

    /**
     * The positive button asks the view model to purchase the given channel from the given
     * contractor; the negative button only closes the dialog.
     */
    private void showPaidContentDialog(final long channelId, final long contractorId) {
        final String channel = currentChannelTitle;
        final String playbackMode = getPlaybackMode().toString();

        // Диалог об оплате
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.purchases_needs_subscribe)
                .setPositiveButton(R.string.purchases_subscribe, (DialogInterface dialogInterface, int i) -> {
                    viewModel.purchase(contractorId, channelId);
                })
                .setNegativeButton(R.string.purchases_cancel, null).show();
    }

    /**
     * The builder gets the activity, then onFeedbackIntent can fill it before a chooser is shown;
     * when no app can handle the intent, a short toast says there is no email client.
     */
    final void startEmailIntent() {
        try {
            final FeedbackBuilder builder = FeedbackBuilder.create();
            builder.setContext(getActivity());

            onFeedbackIntent(builder);

            Intent intent = builder.build();
            startActivity(Intent.createChooser(intent, getString(R.string.chooser_text_email)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getText(R.string.feedback_no_email_client),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
