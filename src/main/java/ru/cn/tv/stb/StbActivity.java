/*
 * Runs a full-screen, remote-control-driven TV player screen. It sits on top of one player
 * fragment. Side panels for categories, channels, calendar with schedule, collections, a billing
 * web page and settings are layered over it and shown or hidden as the user moves through them.
 * Keys go through dispatchKeyEvent first and reach onKeyDown only if nothing consumed them. A
 * single Handler runs the timers that hide panels, debounce channel switching and clear the big
 * channel number. Cursor loaders look up a channel by number, the next channel or the last
 * channel, and onLoadFinished hands the result to the player. Player callbacks then update the
 * controller and channel list. The shared state is currentCategory, loadChannelFrom, isPlaying and
 * playingAdvertisement, which most handlers consult before acting.
 */
package ru.cn.tv.stb;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import ru.cn.ad.DorvolioAds;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.googlepush.ApplicationRegistrar;
import ru.cn.api.provider.NotificationIdsStorage;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.TvContentProviderData;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.domain.KidsObject;
import ru.cn.domain.LastChannel;
import ru.cn.domain.PinCode;
import ru.cn.domain.Preferences;
import ru.cn.domain.statistics.dorvolio.DorvolioTracker;
import ru.cn.domain.tv.CurrentCategory;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.peersay.RemoteCommandReceiver;
import ru.cn.peersay.controllers.DialogsRemoteController;
import ru.cn.peersay.controllers.PlayContentController;
import ru.cn.peersay.controllers.PlayerRemoteController;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.R;
import ru.cn.tv.WebviewFragment;
import ru.cn.tv.billing.BillingFragment;
import ru.cn.tv.errors.ErrorDialog;
import ru.cn.tv.mobile.Routable;
import ru.cn.tv.player.SimplePlayerFragment;
import ru.cn.tv.player.controller.PlayerController;
import ru.cn.tv.player.controller.StbNextTelecastView;
import ru.cn.tv.player.controller.StbPlayerController;
import ru.cn.tv.player.controller.StbPlayerRelatedPanel;
import ru.cn.tv.player.controller.StbPlayerSettingsPanel;
import ru.cn.tv.player.controller.TracksAdapter;
import ru.cn.tv.stb.calendar.CalendarFragment;
import ru.cn.tv.stb.categories.CategoryFragment;
import ru.cn.tv.stb.channels.ChannelsFragment;
import ru.cn.tv.stb.collections.CollectionsFragment;
import ru.cn.tv.stb.informing.InformingFragment;
import ru.cn.tv.stb.parental.PasswordDialog;
import ru.cn.tv.stb.parental.PasswordDialogPresenter;
import ru.cn.tv.stb.parental.pincode.PinCodeDialogFragment;
import ru.cn.tv.stb.schedule.ScheduleFragment;
import ru.cn.tv.stb.settings.SettingFragment;
import ru.cn.utils.Utils;
import ru.cn.view.VolumeControl;
import ru.dorvolio.networkchange.NetworkChangeReceiver;
import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.base.FitMode;
import ru.dorvolio.player.base.TrackInfo;

/**
 * Acts as its own Handler.Callback, so delayed messages land in handleMessage on the main thread.
 * It is also the LoaderCallbacks for every channel lookup it starts.
 */
@SuppressWarnings("deprecation")
public class StbActivity extends FullScreenActivity
        implements Handler.Callback, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "StbActivity";

    /**
     * Message codes for the handler. Each send is preceded by removeMessages of the same code, so
     * at most one of each is pending at a time. DELAY_SWITCH_CHANNEL's value 3 is also passed as a
     * loader id in switchChannel and playNextChannel, where it selects the channel-by-number case
     * of onCreateLoader.
     */
    private static final int DELAY_HIDE_CATEGORIES = 1;
    private static final int DELAY_HIDE_VOLUME = 2;
    private static final int DELAY_SWITCH_CHANNEL = 3;
    private static final int DELAY_HIDE_TRACK_WIDGET = 4;
    private static final int DELAY_RESET_CHANNEL_PREFIX = 5;

    private static final String FAVOURITE_ARG = "favourite";

    /**
     * Android's KEYCODE_0 to KEYCODE_9 are consecutive, so the digit keys are matched in
     * dispatchKeyEvent as offsets 0 to 9 from this base.
     */
    private static final int NUM_KEY_MIN = KeyEvent.KEYCODE_0;

    /**
     * These four addresses are registered with the billing fragment as handled URLs. When the
     * billing page navigates to one, handleUrl closes the billing panel. Every one except
     * PAY_NEEDED_URL also starts the matching PIN step: create, disable or renew.
     */
    private static final String PAY_NEEDED_URL = "http://close/";
    private static final String DISABLE_PIN_URL = "http://closedisableenterpin/";
    private static final String RENEW_PIN_FROM_SETTING_URL = "http://closerenewpinfromsetting/";
    private static final String CREATE_PIN_URL = "http://closepinfrombilling/";

    /**
     * Preferences key that disablePin and pinAuthorizedForDisable flip rather than set: each
     * successful pass turns false into true or true back into false.
     */
    private static final String PIN_DISABLED = "pin_disabled";

    /**
     * PIN_AUTHORIZATION marks that the billing page is showing a PIN authorization on top of
     * settings, so requestCategoryFocus sends focus to billing instead of the settings list. Back
     * presses and completed PIN steps return it to MAIN.
     */
    private static final int SETTING_SUBCATEGORY_PIN_AUTHORIZATION = 1;
    private static final int SETTING_SUBCATEGORY_MAIN = 2;

    /**
     * Values handed to channelsFragment.setViewMode; viewModeByCategory picks one from the current
     * category.
     */
    private static final int VIEW_MODE_ALL = 0;
    private static final int VIEW_MODE_FAVOURITE = 1;
    private static final int VIEW_MODE_PORNO = 2;
    private static final int VIEW_MODE_CUSTOM = 3;
    private static final int VIEW_MODE_INTERSECTIONS = 4;

    /**
     * Public and static, so every instance and any other class share them. needToChangeViewMode is
     * raised whenever setCategory actually changes the category. dontShowPlayerController is
     * cleared on every key-down and raised while channel up/down zapping is handled.
     */
    public static boolean needToChangeViewMode = false;
    public static boolean dontShowPlayerController = false;

    int currentPornoSubcategory = 0;

    private int currentSettingSubcategory = SETTING_SUBCATEGORY_MAIN;

    /**
     * Created in onCreate with this activity as its callback. It drives the hide timers for
     * categories, volume and track list, the debounced channel switch and the clearing of the
     * channel number.
     */
    Handler handler;

    private SimplePlayerFragment simplePlayerFragment;
    private CategoryFragment categoryFragment;
    private BillingFragment billingFragment;
    private BottomSheetBehavior bottomSheetBehavior;
    private ScheduleFragment scheduleFragment;

    private View notificationView;
    private StbPlayerController playerController;
    private StbNextTelecastView nextTelecastView;
    private VolumeControl volumeControl;
    private View billingFragmentWrapper;
    private ChannelsFragment channelsFragment;
    private View channelsFragmentWrapper;
    /**
     * Set by the channel list's touch listener. It lets onChannelSelected tell a tap apart from a
     * remote-control selection: a tap on an allowed channel that has a schedule opens the schedule
     * instead of playing.
     */
    private boolean channelsListTouched;
    private CalendarFragment calendarFragment;
    private View calendarFragmentWrapper;
    private InformingFragment informingFragment;
    /**
     * Shared PIN state from the view model. switchChannel and zapping change its status, and
     * onPause resets it.
     */
    PinCode pinCode;
    /**
     * Stores the last and previous channel ids. Kids mode gets its own storage because kidsMode is
     * passed to the constructor.
     */
    private LastChannel lastChannelPrefs;

    /**
     * Mirrors the player's playing callback. F2/F3 only work while it is true, and the info-loaded
     * callbacks hide the controller while it is false.
     */
    private boolean isPlaying = false;
    private boolean kidsMode;
    private TextView channelNumber;
    private View scheduleFragmentWrapper;

    private PlayerRemoteController remoteController;
    private PlayContentController remoteContentController;

    private StbViewModel stbViewModel;

    private View categoryFragmentWrapper;
    private ListView categoryFragmentList;
    private View settingsFragmentWrapper;
    private SettingFragment settingFragment;
    private View collectionFragmentWrapper;
    private CollectionsFragment collectionsFragment;

    /**
     * The track list is one ListView shared by audio and subtitles. Which adapter is currently set
     * tells the click handler which provider to drive. Both adapters are rebuilt each time
     * playback starts.
     */
    private View trackListViewWrapper;
    private ListView trackListView;
    private TracksAdapter audioTrackInfoAdapter;
    private ITrackSelector audioTrackInfoProvider;
    private ITrackSelector subtitlesTrackProvider;
    private TracksAdapter subtitleTrackInfoAdapter;

    /**
     * The category whose panel is open or was last opened. showCurrentCategory,
     * hideCurrentCategory, setViewMode and requestCategoryFocus all switch on it, so it must be
     * changed only after the old panel is hidden.
     */
    CurrentCategory.Type currentCategory = CurrentCategory.Type.all;
    /**
     * True between adStarted and adStopped. While set, zapping, media keys, digits, the
     * previous-channel key and the player controller are all suppressed.
     */
    private boolean playingAdvertisement = false;

    /**
     * The category the playing channel was started from. Zapping copies it back into
     * currentCategory so next/previous walks the same list. switchChannel turns it into the
     * loader's selection string.
     */
    private CurrentCategory.Type loadChannelFrom;

    private ListView channelsFragmentList;
    private ListView calendarFragmentList;
    private ListView scheduleFragmentList;
    private ListView settingFragmentList;

    /**
     * Plays an item picked from the player's related panel, or explains why it can't. The cursor
     * must be a CursorWrapper around a TelecastItemCursor, or the cast below throws
     * ClassCastException.
     */
    private StbPlayerRelatedPanel.Listener relatedPanelListener = new StbPlayerRelatedPanel.Listener() {
        @Override
        public void onItemSelected(long id, Cursor cursor) {
            TelecastItemCursor item = (TelecastItemCursor) ((CursorWrapper) cursor).getWrappedCursor();

            // Paid items only get the paid dialog and nothing starts. Free ones hide the
            // controller first so the new telecast is not covered.
            if (item.isPaid()) {
                showPaidDialog(item.getTitle());
            } else {
                playerController.hide();
                simplePlayerFragment.playTelecast(item.getTelecastId(), true);
            }
        }
    };

    /**
     * Receives the buttons of the player's settings panel. Zoom and fit mode go straight to the
     * player, volume swaps the controller for the volume bar, and the two track buttons toggle the
     * shared track list.
     */
    private StbPlayerSettingsPanel.Listener settingsPanelListener = new StbPlayerSettingsPanel.Listener() {
        @Override
        public void volume() {
            playerController.hide();
            showVolumeControl();
        }

        @Override
        public void zoomIn() {
            simplePlayerFragment.zoomIn();
        }

        @Override
        public void zoomOut() {
            simplePlayerFragment.zoomOut();
        }

        @Override
        public void fitModeChanged(FitMode mode) {
            simplePlayerFragment.setFitMode(mode);
        }

        @Override
        public void audioTracks() {
            // Toggles the list: it opens only when it is currently GONE and the provider reports
            // tracks, otherwise a second press closes it. With no provider or no tracks the button
            // does nothing. The F3 key runs the same steps.
            if (trackListViewWrapper.getVisibility() == View.GONE) {
                if (audioTrackInfoProvider != null && audioTrackInfoProvider.containsTracks()) {
                    // The adapter was built in playing(true). The current track index is used both
                    // to mark the active row and to scroll to it.
                    audioTrackInfoAdapter.setSelectedPosition(audioTrackInfoProvider.getCurrentTrackIndex());
                    trackListView.setAdapter(audioTrackInfoAdapter);
                    trackListView.setSelection(audioTrackInfoProvider.getCurrentTrackIndex());
                    trackListViewWrapper.requestFocus();
                    showTrackWidget();
                }
            } else {
                hideTrackWidget();
            }
        }

        @Override
        public void subtitle() {
            if (trackListViewWrapper.getVisibility() == View.GONE) {
                if (subtitlesTrackProvider != null && subtitlesTrackProvider.containsTracks()) {
                    // subtitleRow adds one when a "disabled" row was inserted at the top. For
                    // example, with current track index 2 on a deactivatable provider, row 3 is
                    // marked and selected.
                    subtitleTrackInfoAdapter.setSelectedPosition(subtitleRow());
                    trackListView.setAdapter(subtitleTrackInfoAdapter);
                    trackListView.setSelection(subtitleRow());
                    trackListViewWrapper.requestFocus();
                    showTrackWidget();
                }
            } else {
                hideTrackWidget();
            }
        }
    };

    /**
     * Reacts to player events by keeping the controller, channel list, channel number and track
     * lists in step with what is playing.
     */
    private SimplePlayerFragment.SimplePlayerFragmentListener simplePlayerFragmentListener = new SimplePlayerFragment.SimplePlayerFragmentListener() {
        // Channel id from the previous onChannelInfoLoaded call; -1 until the first one. It is
        // used to show the big channel number only when the channel really changes.
        long prevChannelId = -1;

        @Override
        public void videoSizeChanged(int width, int height) {
        }

        // Hides the controller, moves the list highlight to the new channel, clears any blocked
        // overlay left from the old channel and copies the player's current fit mode into the
        // controller.
        @Override
        public void channelChanged(long channelId) {
            playerController.hide();
            channelsFragment.setCurrentChannel(channelId);

            playerController.setChannel(channelId);
            playerController.showChannelBlocked(false);
            playerController.setFitMode(simplePlayerFragment.getFitMode());
        }

        // Passes the channel and telecast ids to the remote content controller when one exists,
        // then tells the view model about the new telecast.
        @Override
        public void telecastChanged(long id) {
            playerController.hide();

            if (remoteContentController != null) {
                long channelId = simplePlayerFragment.getChannelId();
                remoteContentController.onContentChanged(StbActivity.this, channelId, id);
            }

            stbViewModel.setTelecast(id);
        }

        @Override
        public void playing(boolean playing) {
            // On each start of playback the track adapters are rebuilt from the player's current
            // providers, because a new stream can carry a different set of tracks. Stopping
            // changes only the flag.
            isPlaying = playing;
            if (isPlaying) {
                showPlayerController();

                if (isPlaying) {
                    audioTrackInfoProvider = simplePlayerFragment.getAudioTrackInfoProvider();
                    if (audioTrackInfoProvider != null && audioTrackInfoProvider.containsTracks()) {
                        playerController.showAudioTracks(true);
                        // Names come from getAudioTrackNameGenerator. A fresh generator is created
                        // on every call, so numbering restarts at 1 for each new list.
                        audioTrackInfoAdapter = new TracksAdapter(
                                StbActivity.this,
                                R.layout.stb_audio_track_list_item,
                                audioTrackInfoProvider.getTracksName(getAudioTrackNameGenerator()));
                    } else {
                        playerController.showAudioTracks(false);
                    }

                    subtitlesTrackProvider = simplePlayerFragment.getSubtitlesTrackProvider();

                    if (subtitlesTrackProvider != null && subtitlesTrackProvider.containsTracks()) {
                        playerController.showSubtitles(true);
                        List<String> subtitlesList = subtitlesTrackProvider.getTracksName(getSubtitlesTrackNameGenerator());
                        // For subtitles that can be switched off, a "disabled" label is put at
                        // index 0, shifting real tracks down by one. The click handler and
                        // subtitleRow undo that shift.
                        if (subtitlesTrackProvider.deactivatable()) {
                            subtitlesList.add(0, getString(R.string.player_options_disabled_track));
                        }
                        subtitleTrackInfoAdapter = new TracksAdapter(
                                StbActivity.this,
                                R.layout.stb_audio_track_list_item,
                                subtitlesList);
                    } else {
                        playerController.showSubtitles(false);
                    }
                }
            }
        }

        @Override
        public void minimize() {

        }

        @Override
        public void onTelecastInfoLoaded(String name, String logo) {
            // Keeps the controller off screen while the player is not yet playing.
            if (!isPlaying)
                playerController.hide();
        }

        @Override
        public void onChannelInfoLoaded(long cnId, String name, boolean playDenied, int channelNr, boolean isAddToFav) {
            if (!isPlaying)
                playerController.hide();

            // Porno and intersection channels are never stored as the last channel, so the startup
            // resume in onCreate can't land on them.
            if (!simplePlayerFragment.isPornoChannelPlayed() && !simplePlayerFragment.isIntersectionChannelPlayed()) {
                lastChannelPrefs.saveLastChannel(cnId);
            }
            Log.d(TAG, "Channel info loaded for cn id " + String.valueOf(cnId));

            // Only on a real change of channel: it cancels a pending debounced switch, ends digit
            // entry, shows the new number and clears it 1500 ms later. Cancelling the switch stops
            // a digit sequence typed earlier from firing after the channel has already arrived.
            if (prevChannelId == -1 || prevChannelId != cnId) {
                if (handler.hasMessages(DELAY_SWITCH_CHANNEL))
                    handler.removeMessages(DELAY_SWITCH_CHANNEL);
                startDigitInput = false;
                channelNumber.setText(String.valueOf(channelNr));
                channelNumber.setVisibility(View.VISIBLE);

                if (handler.hasMessages(DELAY_RESET_CHANNEL_PREFIX))
                    handler.removeMessages(DELAY_RESET_CHANNEL_PREFIX);
                handler.sendEmptyMessageDelayed(DELAY_RESET_CHANNEL_PREFIX, 1500);
            }

            prevChannelId = cnId;

            // When the loaded channel reports this flag, playback jumps on to the next channel. In
            // the fav category the next channel is looked up among favourites, through the
            // FAVOURITE_ARG selection.
            if (isAddToFav) {
                playNextChannel(currentCategory == CurrentCategory.Type.fav);
            }
        }

        // Clears overlays before the ad plays. The flag it sets blocks the controller and zapping
        // until adStopped.
        @Override
        public void adStarted() {
            playerController.hide();
            hideCategories();
            playingAdvertisement = true;
        }

        @Override
        public void adStopped() {
            playingAdvertisement = false;
        }

        @Override
        public void hasSchedule(boolean hasSchedule) {
        }

        @Override
        public void contractorChanged(long contractorId) {
        }
    };

    /**
     * Key handling on the category list. Right folds the list and moves focus into the current
     * category's panel. Left expands a folded list, or hides everything when it is already
     * expanded.
     */
    private View.OnKeyListener categoryKeyListener = new ListKeyListener() {
        @Override
        protected boolean keyRight() {
            // The selection is reset to currentCategory first, so folding shows the category that
            // is actually open rather than the row the cursor was on.
            categoryFragment.setSelection(currentCategory);
            foldCategories();
            requestCategoryFocus();
            return true;
        }

        @Override
        protected boolean keyLeft() {
            if (categoryFragment.isFolded())
                categoryFragment.expand();
            else
                hideCategories();
            return true;
        }
    };

    /**
     * A click on a folded category list expands it; on an expanded list clicks do nothing here.
     */
    private CategoryFragment.CategoryFragmentListener categoryFragmentListener = new CategoryFragment.CategoryFragmentListener() {
        @Override
        public void itemClicked() {
            if (categoryFragment.isFolded())
                expandCategories();
        }
    };

    /**
     * Key handling on the channel list. Moving up or down first closes an open billing page and
     * unchecks its row, so payment info never stays next to a channel it doesn't belong to.
     */
    private View.OnKeyListener channelsKeyListener = new ListKeyListener() {
        @Override
        protected boolean keyDown() {
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
                channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            }

            channelsFragment.selectNext();
            return true;
        }

        @Override
        protected boolean keyUp() {
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
                channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            }

            channelsFragment.selectPrev();
            return true;
        }

        @Override
        protected boolean keyLeft() {
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
                channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            }

            // Left steps back one level: to the categories when no schedule or calendar is open,
            // otherwise it only closes the schedule and calendar.
            if (!scheduleFragmentWrapper.isShown() && !calendarFragmentWrapper.isShown())
                expandCategories();
            else
                hideCalendar();

            return true;
        }

        @Override
        protected boolean keyRight() {
            // Right opens the schedule of the highlighted channel. openScheduleForChannel returns
            // early when nothing is selected.
            ChannelCursor channelCursor = (ChannelCursor) channelsFragmentList.getSelectedItem();
            openScheduleForChannel(channelCursor);
            return true;
        }
    };

    /**
     * Decides what a chosen channel does. Allowed channels play. Denied channels hide the panel
     * when they are already playing, show a dialog in kids mode, or open purchase options when
     * they can be bought.
     */
    private ChannelsFragment.ChannelsFragmentListener channelsFragmentListener = new ChannelsFragment.ChannelsFragmentListener() {
        @Override
        public void onChannelSelected(long channelId, boolean isDenied, long contractorId, boolean paidOptions) {
            // For taps only: restarts the hide timer, folds the categories and, for an allowed
            // channel with a schedule, opens that schedule and returns. The touch flag is cleared
            // only on that path.
            if (channelsListTouched) {
                delayHidingCategories();
                if (!categoryFragment.isFolded())
                    foldCategories();
                if (!isDenied) {
                    ChannelCursor channelCursor = (ChannelCursor) channelsFragmentList.getItemAtPosition(channelsFragment.getClickedPosition());
                    if (channelCursor.getHasSchedule() == 1) {
                        openScheduleForChannel(channelCursor);
                        channelsListTouched = false;
                        return;
                    }
                }
            }

            if (isDenied) {
                // A denied channel that is already playing must have been unlocked earlier, so the
                // panels are simply closed.
                if (channelId == simplePlayerFragment.getChannelId() && isPlaying) {
                    hideCategories();
                } else if (kidsMode) {
                    Log.d(TAG, "onChannelSelected in kids mode cnId: " + channelId + " is denied");
                    // In kids mode purchases are refused with a dialog; closing it reopens the
                    // categories and channel list so the user can pick again.
                    new AlertDialog.Builder(StbActivity.this).setMessage(R.string.purchases_needs_normal_mode)
                            .setCancelable(true)
                            .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showCategories(true);
                            showChannels();
                        }
                    }).show();

                    playerController.hide();
                } else {
                    // Only positive ids with purchasable options open billing. The row is checked
                    // so it stays marked while focus moves into the billing page.
                    if (channelId > 0) {
                        Log.d(TAG, "onChannelSelected. cnId: " + channelId + " is denied");

                        if (paidOptions) {
                            channelsFragment.setCurrentChannel(channelId);
                            channelsFragmentList.setItemChecked(channelsFragmentList.getSelectedItemPosition(), true);

                            showBilling(contractorId, channelId);
                            billingFragment.requestFocus();
                        }
                    }
                }
            } else {
                Log.d(TAG, "onChannelSelected. cnId: " + channelId);
                // Remembers which category the channel came from, so later zapping stays within
                // that list.
                loadChannelFrom = currentCategory;
                simplePlayerFragment.playChannel(channelId, true);
                showPlayerController();
            }
        }
    };

    // Switches back to the previously watched channel, if there is one.
    private boolean playPrevChannel() {
        // Returns true only when storage holds a positive previous id. The F4 handler uses the
        // result to decide whether to close panels and show the controller.
        long lastId = lastChannelPrefs.getPrevChannel();
        boolean switched = false;

        if (lastId > 0) {
            simplePlayerFragment.playChannel(lastId, true);
            switched = true;
        }

        return switched;
    }

    /**
     * Key handling on the calendar list. Up and down move between dates. Left marks the
     * highlighted date as checked and returns focus to the schedule list.
     */
    private View.OnKeyListener calendarKeyListener = new ListKeyListener() {
        @Override
        protected boolean keyDown() {
            calendarFragment.selectNext();
            return true;
        }

        @Override
        protected boolean keyUp() {
            calendarFragment.selectPrev();
            return true;
        }

        @Override
        protected boolean keyLeft() {
            Cursor calendarCursor = (Cursor) calendarFragmentList.getSelectedItem();
            if (calendarCursor != null) {
                calendarFragmentList.setItemChecked(calendarCursor.getPosition(), true);
                scheduleFragmentList.requestFocus();
            }
            return true;
        }
    };

    /**
     * Moving the highlight across dates reloads the schedule straight away and restarts the 40 s
     * hide timer.
     */
    private AdapterView.OnItemSelectedListener calendarItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
            delayHidingCategories();

            Calendar date = calendarFragment.getDate(position);
            scheduleFragment.setDate(date);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Key handling on the schedule list. It moves to the neighbouring date when the user presses
     * past either end of the day.
     */
    private View.OnKeyListener scheduleKeyListener = new ListKeyListener() {
        // Arms a date change: the first press that lands on the last (or first) row only sets it,
        // and the next such press switches the date. Any press that ends elsewhere clears it.
        private boolean moveNextPrev;

        @Override
        protected boolean keyDown() {
            scheduleFragment.selectNext();

            // Example: a day with 20 rows and row 19 reached. One more down press sets the flag,
            // and the following one loads the next date and focuses its first part.
            if (scheduleFragmentList.getSelectedItemPosition() == scheduleFragmentList.getCount() - 1) {
                int checkedDate = calendarFragmentList.getCheckedItemPosition();
                // A checked position of -1 means no date is checked, and the last date has no next
                // one, so both cases are skipped.
                if (checkedDate < calendarFragmentList.getCount() - 1 && checkedDate >= 0) {
                    if (!moveNextPrev) {
                        moveNextPrev = true;
                    } else {
                        switchToDate(checkedDate + 1);
                        scheduleFragment.requestFocus(1);
                    }
                }
            } else {
                moveNextPrev = false;
            }

            return true;
        }

        // Left closes schedule and calendar, unchecks the channel row and returns focus to the
        // channel list.
        @Override
        protected boolean keyLeft() {
            hideCalendar();
            channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            channelsFragmentList.requestFocus();

            return true;
        }

        @Override
        protected boolean keyUp() {
            scheduleFragment.selectPrev();

            if (scheduleFragmentList.getSelectedItemPosition() == 0) {
                int checkedDate = calendarFragmentList.getCheckedItemPosition();
                if (checkedDate > 0) {
                    if (!moveNextPrev) {
                        moveNextPrev = true;
                    } else {
                        switchToDate(checkedDate - 1);
                        scheduleFragment.requestFocus(-1);
                    }
                }
            } else {
                moveNextPrev = false;
            }

            return true;
        }

        // Right marks the highlighted schedule row, then unchecks the date and moves focus to the
        // calendar, placed on that same date.
        @Override
        protected boolean keyRight() {
            scheduleFragment.selectPosition(scheduleFragmentList.getSelectedItemPosition());

            int checkedPosition = calendarFragmentList.getCheckedItemPosition();

            calendarFragmentList.setItemChecked(checkedPosition, false);
            calendarFragmentList.setSelection(checkedPosition);
            calendarFragmentList.requestFocus();

            return true;
        }

        // Keeps the calendar in step with a date change made from the schedule: it sets the
        // schedule's date, then selects, checks and scrolls to the same row in the calendar.
        private void switchToDate(int position) {
            Calendar date = calendarFragment.getDate(position);
            scheduleFragment.setDate(date);

            calendarFragment.getListView().setSelection(position);
            calendarFragment.getListView().setItemChecked(position, true);
            calendarFragment.getListView().smoothScrollToPosition(position);
        }
    };

    /**
     * Handles clicks in a schedule by the time of the item: future items, items on air now, and
     * past items with or without recordings.
     */
    private ScheduleFragment.ScheduleItemClickListener scheduleItemClickListener = new ScheduleFragment.ScheduleItemClickListener() {
        @Override
        public void onOnAirClicked(long channelId) {
            playContent(0, channelId);
        }

        @Override
        public void onScheduleItemClicked(long id, ScheduleItemCursor scheduleItemCursor) {
            long now = System.currentTimeMillis();
            // Seconds since the item started: milliseconds are divided by 1000 because getTime is
            // compared in seconds. Example: start 1000 s, now 1600 s, duration 3600 s gives 600,
            // which is inside the item.
            long elapsedTime = now / 1000 - scheduleItemCursor.getTime();

            // A finished item with no recording can't be played, so the click is ignored.
            if (elapsedTime > scheduleItemCursor.getDuration() && !scheduleItemCursor.hasRecords())
                return;

            // A negative value means the item hasn't started. It only schedules a notification,
            // and only with the launcher installed and outside kids mode.
            if (elapsedTime < 0) {
                if (Utils.isLauncherInstalled() && !kidsMode) {
                    NotificationIdsStorage.scheduleNotification(StbActivity.this, scheduleItemCursor);
                }
                return;
            }

            // On-air items play live on the channel. A past item that is denied shows the paid
            // dialog, and one that is allowed plays its recording if it has one.
            if (scheduleItemCursor.isOnTime(now)) {
                playContent(0, scheduleItemCursor.getChannelId());
            } else {
                if (scheduleItemCursor.isDenied()) {
                    showPaidDialog(scheduleItemCursor.getTitle());
                } else {
                    if (scheduleItemCursor.hasRecords()) {
                        playContent(scheduleItemCursor.getTelecastId(), scheduleItemCursor.getChannelId());
                    }
                }
            }

        }

        // A positive telecast id plays the recording. Otherwise the channel plays live, and the
        // category is remembered as its source for zapping.
        private void playContent(long telecastId, long channelId) {
            if (telecastId > 0) {
                simplePlayerFragment.playTelecast(telecastId, true);
            } else {
                simplePlayerFragment.playChannel(channelId, true);
                loadChannelFrom = currentCategory;
            }

            hideCategories();
            showPlayerController();
        }
    };

    private View.OnKeyListener settingOnKeyListener = new ListKeyListener() {
        @Override
        protected boolean keyLeft() {
            expandCategories();
            return true;
        }
    };

    /**
     * Handles settings actions. Disabling the porno category reloads the category list while
     * settings stays selected and the list folded.
     */
    private SettingFragment.SettingFragmentListener settingFragmentListener = new SettingFragment.SettingFragmentListener() {
        @Override
        public void changePinClicked() {
            changePin();
        }

        @Override
        public void disablePornoCat() {
            categoryFragment.categoryReload(CurrentCategory.Type.setting);
            categoryFragment.fold();
            categoryFragment.setSelection(CurrentCategory.Type.setting);
        }

        @Override
        public void disablePinClicked() {
            disablePin();
        }

        @Override
        public void renewPinClicked() {
            renewPin();
        }
    };

    private StbNextTelecastView.Listener nextTelecastListener = new StbNextTelecastView.Listener() {
        @Override
        public void playNextTelecast(long nextTelecastId, boolean addToHistory) {
            simplePlayerFragment.selectMedia(nextTelecastId, addToHistory);
        }
    };

    /**
     * True while a digit sequence is being typed. The first digit clears whatever number is on
     * screen. The flag is reset when the debounced switch fires or when a new channel's info
     * arrives.
     */
    private boolean startDigitInput = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is picked before super.onCreate and setContentView, since a theme set after
        // inflation would not apply to the views.
        kidsMode = KidsObject.isKidsMode(this);
        if (kidsMode) {
            Log.d(TAG, "kids theme");
            setTheme(R.style.AppThemeKids);
        } else {
            Log.d(TAG, "normal stb theme");
            setTheme(R.style.AppThemeStb);
        }

        // Creates the view model with a Routable binding whose goBack runs this activity's back
        // handling. The lambda's return value is null.
        stbViewModel = ViewModels.get(this, StbViewModel.class, app -> {
            app.bind(Routable.class).toInstance(new Routable() {
                @Override
                public void goBack() {
                    onBackPressed();
                }
            });
            return null;
        });

        super.onCreate(savedInstanceState);
        setContentView(R.layout.stb_main_activity);

        DorvolioAds.preload(getApplicationContext());

        ApplicationRegistrar.registerIfNeeded(getApplicationContext());

        // The handler and last-channel storage are created before any fragment or loader callback
        // can use them.
        handler = new Handler(this);
        lastChannelPrefs = new LastChannel(this, kidsMode);

        // The view model publishes a rubric paired with its cursor. Each update refills the
        // controller's related panel.
        stbViewModel.relatedRubric().observe(this, relatedRubricPair -> {
            setRelatedRubric(relatedRubricPair.first, relatedRubricPair.second);
        });

        // Category changes from the view model go through setCategory, which ignores a category
        // that is already current.
        stbViewModel.category().observe(this, this::setCategory);

        pinCode = stbViewModel.pinCode();

        nextTelecastView = findViewById(R.id.stb_next_telecast);
        nextTelecastView.setListener(nextTelecastListener);

        playerController = findViewById(R.id.stb_player_controller);
        playerController.setSettingsListener(settingsPanelListener);
        playerController.setRelatedListener(relatedPanelListener);
        playerController.setBlockedContentListener(blockedContentListener);

        // When a telecast ends, the controller is hidden. If there is a next telecast, the
        // next-telecast prompt is offered. Otherwise session parameters are set (viewFrom, or 0 if
        // absent, and 1) and the same channel is restarted live.
        playerController.setCompletionBehaviour(new PlayerController.CompletionBehaviour() {
            @Override
            public void onCompleted(Telecast next) {
                playerController.hide();
                if (next != null) {
                    nextTelecastView.show(next);
                } else {
                    Integer viewFrom = DorvolioTracker.getViewFrom();
                    DorvolioTracker.setSessionParams(viewFrom != null ? viewFrom : 0, 1);
                    simplePlayerFragment.playChannel(simplePlayerFragment.getChannelId(), true);
                }
            }
        });

        // Every fragment here is declared in the layout, so it exists once setContentView has run.
        // Listeners are attached before handleIntent below can start playback.
        simplePlayerFragment = (SimplePlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_player_fragment);

        simplePlayerFragment.setListener(simplePlayerFragmentListener);
        simplePlayerFragment.setMediaController(playerController);
        playerController.setFitMode(simplePlayerFragment.getFitMode());

        categoryFragmentWrapper = findViewById(R.id.stb_category_wrapper);
        categoryFragmentWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryFragment.isFolded()) {
                    expandCategories();
                }
            }
        });

        categoryFragment = (CategoryFragment) getSupportFragmentManager().findFragmentById(R.id.stb_categories_fragment);
        categoryFragment.setListener(categoryFragmentListener);

        categoryFragmentList = categoryFragment.getListView();
        categoryFragmentList.setOnKeyListener(categoryKeyListener);
        // Focus reaching the category list while collections are on screen expands the list so the
        // categories are readable again.
        categoryFragmentList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && collectionFragmentWrapper.isShown()) {
                    expandCategories();
                }
            }
        });

        channelsFragmentWrapper = findViewById(R.id.stb_channels_wrapper);

        channelsFragment = (ChannelsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_channels_fragment);
        channelsFragment.setListener(channelsFragmentListener);

        channelsFragmentList = channelsFragment.getListView();
        channelsFragmentList.setOnKeyListener(channelsKeyListener);
        // Returns false so the list still handles the touch normally; the listener only records
        // that the selection came from a tap.
        channelsFragmentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                channelsListTouched = true;
                return false;
            }
        });

        calendarFragmentWrapper = findViewById(R.id.stb_calendar_wrapper);

        calendarFragment = (CalendarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_calendar_fragment);

        calendarFragmentList = calendarFragment.getListView();
        calendarFragmentList.setOnItemSelectedListener(calendarItemSelectedListener);
        calendarFragmentList.setOnKeyListener(calendarKeyListener);
        // A click on a date does the same as moving the highlight onto it.
        calendarFragmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                delayHidingCategories();

                Calendar date = calendarFragment.getDate(position);
                scheduleFragment.setDate(date);
            }
        });

        scheduleFragmentWrapper = findViewById(R.id.stb_schedule_wrapper);

        scheduleFragment = (ScheduleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_schedule_fragment);
        scheduleFragment.setListener(scheduleItemClickListener);
        scheduleFragmentList = scheduleFragment.getListView();
        scheduleFragmentList.setOnKeyListener(scheduleKeyListener);

        collectionFragmentWrapper = findViewById(R.id.stb_collection_wrapper);
        collectionsFragment = (CollectionsFragment) getSupportFragmentManager().findFragmentById(R.id.stb_collection_fragment);
        // Collection items follow the same paid/free rule as the related panel. Scrolling keeps
        // the collections panel open and restarts its hide timer.
        collectionsFragment.setCollectionListener(new CollectionsFragment.CollectionListener() {
            @Override
            public void onClick(long id, Cursor cursor) {
                TelecastItemCursor item = (TelecastItemCursor) ((CursorWrapper) cursor).getWrappedCursor();

                if (item.isPaid()) {
                    showPaidDialog(item.getTitle());
                } else {
                    hideCategories();
                    simplePlayerFragment.playTelecast(item.getTelecastId(), true);
                }
            }

            @Override
            public void onScroll() {
                showCollections();
            }
        });

        billingFragmentWrapper = findViewById(R.id.stb_billing_wrapper);

        billingFragment = (BillingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_billing_fragment);

        billingFragment.addHandledUrl(PAY_NEEDED_URL);
        billingFragment.addHandledUrl(DISABLE_PIN_URL);
        billingFragment.addHandledUrl(RENEW_PIN_FROM_SETTING_URL);
        billingFragment.addHandledUrl(CREATE_PIN_URL);
        billingFragment.setListener(new WebviewFragment.WebviewFragmentListener() {
            @Override
            public void handleUrl(String url) {
                // Each URL is checked on its own. PAY_NEEDED only closes the page, and each of the
                // other three closes it and starts its PIN step.
                if (url.equals(PAY_NEEDED_URL)) {
                    hideBilling();
                }
                if (url.equals(CREATE_PIN_URL)) {
                    hideBilling();
                    pinAuthorizedForCreate();
                }
                if (url.equals(DISABLE_PIN_URL)) {
                    hideBilling();
                    pinAuthorizedForDisable();
                }
                if (url.equals(RENEW_PIN_FROM_SETTING_URL)) {
                    hideBilling();
                    pinAuthorizedForRenew();
                }
            }

            @Override
            public void onReceivedTitle(String title) {
            }

            @Override
            public void onPageFinishLoading(WebView webView) {
            }

            @Override
            public void onError(int errorCode, String description) {

            }
        });
        // Losing focus on the payment page's back button means the user left the billing page. The
        // page is closed, and focus returns to the channel list if it is open, or to the
        // categories otherwise.
        billingFragment.getView().findViewById(R.id.cms_payment_back).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (channelsFragmentWrapper.getVisibility() == View.VISIBLE) {
                        channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
                        hideBilling();

                        // Focus is requested on a later pass of the main looper, after the current
                        // focus change has finished, and only if the channel list is still visible
                        // then.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (channelsFragmentWrapper.getVisibility() == View.VISIBLE) {
                                    channelsFragmentList.requestFocus();
                                }
                            }
                        });
                    } else {
                        expandCategories();
                    }

                    // After leaving billing, an update is sent to the channels URI with null
                    // values, selection "contractor" and the current contractor id as the only
                    // argument. What that does is up to the content provider.
                    long contractorId = categoryFragment.getContractorId();
                    Uri channelsUri = TvContentProviderContract.channels();
                    getContentResolver().update(channelsUri, null, "contractor", new String[]{String.valueOf(contractorId)});

                }
            }
        });

        informingFragment = (InformingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_informing_fragment);
        // The informing fragment starts hidden; showInforming shows it only for denied channels.
        hideFragment(informingFragment);

        settingFragment = (SettingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.stb_settings_fragment);
        settingsFragmentWrapper = findViewById(R.id.stb_settings_wrapper);

        settingFragmentList = settingFragment.getListView();
        settingFragmentList.setOnKeyListener(settingOnKeyListener);
        settingFragment.setSettingFragmentListener(settingFragmentListener);

        volumeControl = findViewById(R.id.stb_volume_control);
        // Each volume change restarts the 4 s hide timer through showVolumeControl.
        volumeControl.setListener(new VolumeControl.VolumeControlListener() {
            @Override
            public void change() {
                showVolumeControl();
            }
        });

        channelNumber = findViewById(R.id.stb_big_channel_nr);


        trackListViewWrapper = findViewById(R.id.stb_settings_tracks_parent);
        trackListView = findViewById(R.id.stb_settings_tracks);

        // The adapter set on the list tells whether this click is for audio or subtitles. Audio
        // rows map to tracks one to one. For deactivatable subtitles, row 0 switches them off and
        // row n selects track n-1, so row 2 selects track 1.
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().equals(audioTrackInfoAdapter)) {
                    audioTrackInfoProvider.selectItem(position);
                    audioTrackInfoAdapter.setSelectedPosition(position);
                } else if (parent.getAdapter().equals(subtitleTrackInfoAdapter)) {
                    if (subtitlesTrackProvider.deactivatable()) {
                        if (position == 0)
                            subtitlesTrackProvider.disable();
                        else
                            subtitlesTrackProvider.selectItem(position - 1);
                    } else {
                        subtitlesTrackProvider.selectItem(position);
                    }
                    subtitleTrackInfoAdapter.setSelectedPosition(position);
                }
                hideTrackWidget();
            }
        });

        // Moving the highlight in the track list restarts its 10 s hide timer through
        // showTrackWidget.
        trackListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showTrackWidget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Remote controllers are created and attached only when RemoteCommandReceiver reports its
        // companion installed. A remote stop halts playback and closes the activity, and remote
        // previous/next are ignored during ads.
        if (RemoteCommandReceiver.isPeersayInstalled(this)) {
            remoteController = new PlayerRemoteController();
            simplePlayerFragment.setRemoteController(remoteController);

            remoteContentController = new PlayContentController();
            remoteContentController.setListener(new PlayContentController.Listener() {
                @Override
                public void onStop() {
                    simplePlayerFragment.stop();
                    finish();
                }

                @Override
                public void onPrevious() {
                    if (!playingAdvertisement)
                        playerController.prevMedia();
                }

                @Override
                public void onNext() {
                    if (!playingAdvertisement)
                        playerController.nextMedia();
                }
            });

            RemoteCommandReceiver.attachController(remoteController);
            RemoteCommandReceiver.attachController(remoteContentController);
            RemoteCommandReceiver.attachController(DialogsRemoteController.sharedInstance());
        }

        // An intent carrying a channel or telecast takes priority. Otherwise, only on a fresh
        // start without saved state, the last channel is resumed. If there is none, or the kids
        // age setting changed, the next-channel loader is started instead.
        if (!handleIntent(getIntent())) {
            if (savedInstanceState == null) { // first open app
                long lastChannelId = 0;
                if (!KidsObject.isAgeChanged())
                    lastChannelId = lastChannelPrefs.getLastChannel();
                if (lastChannelId == 0)
                    playNextChannel(currentCategory == CurrentCategory.Type.fav);
                else
                    playLastChannel();
            }
        }

        // Applies full-screen mode through the FullScreenActivity base once every view is wired.
        toggleFullScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later intent can also start a channel or telecast; when it carries neither, nothing
        // changes.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // Expanding first resets the category list and its focus, then every panel wrapper is set
        // to GONE, so the activity always comes back showing the player alone.
        expandCategories();
        NetworkChangeReceiver.INSTANCE.register(this);

        categoryFragmentWrapper.setVisibility(View.GONE);
        billingFragmentWrapper.setVisibility(View.GONE);
        channelsFragmentWrapper.setVisibility(View.GONE);
        scheduleFragmentWrapper.setVisibility(View.GONE);
        settingsFragmentWrapper.setVisibility(View.GONE);

        simplePlayerFragment.resetPositionIfNeeded();
        simplePlayerFragment.play();

        super.onResume();

        // After a kids age change, playback jumps to channel number 1 through the by-number
        // loader, and the stored previous channel is forgotten so F4 can't reach a channel from
        // the old age setting.
        if (kidsMode && KidsObject.isAgeChanged()) {
            switchChannel(1);
            lastChannelPrefs.clearPrevChannel();
            KidsObject.setAgeChanged(false);
        }

        // When the kids-mode time limit ends, the activity finishes.
        KidsObject.setKidsModeListener(new KidsObject.KidsModeListener() {
            @Override
            public void onTimeLimitEnd() {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        NetworkChangeReceiver.INSTANCE.unregister(this);
        // Resets the PIN state and cancels any pending channel switch, so nothing fires against a
        // paused screen.
        pinCode.resetState();

        if (handler.hasMessages(DELAY_SWITCH_CHANNEL))
            handler.removeMessages(DELAY_SWITCH_CHANNEL);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nextTelecastView.hide();
        detachPeerSayControllers();
    }

    /**
     * Detaches the remote controllers and drops their listener, player and references. The shared
     * dialogs controller is detached whether or not it was attached.
     */
    private void detachPeerSayControllers() {
        if (remoteContentController != null) {
            RemoteCommandReceiver.detachController(remoteContentController);
            remoteContentController.setListener(null);
            remoteContentController = null;
        }

        if (remoteController != null) {
            RemoteCommandReceiver.detachController(remoteController);
            remoteController.setPlayer(null);
            remoteController = null;
        }

        RemoteCommandReceiver.detachController(DialogsRemoteController.sharedInstance());
    }

    /**
     * Opens calendar and schedule for a channel that has a schedule and is not denied. A denied
     * channel goes through the normal selection path so billing or the kids dialog appears. Null,
     * empty or non-positive channels are ignored.
     */
    private void openScheduleForChannel(ChannelCursor channelCursor) {
        if (channelCursor == null || channelCursor.getCount() == 0)
            return;

        long channelId = channelCursor.getChannelId();
        boolean hasSchedule = channelCursor.getHasSchedule() == 1;
        boolean isDenied = channelCursor.getIsDenied();
        long contractorId = channelCursor.getContractorId();
        boolean paidOptions = channelCursor.allowPurchase();

        if (channelId > 0) {
            if (hasSchedule && !isDenied) {
                channelsFragmentList.setItemChecked(channelCursor.getPosition(), true);

                Calendar date = null;
                long telecastId = 0;
                // If the channel is the one playing, the schedule opens on the current telecast's
                // date and marks that telecast. Otherwise it opens on today with no telecast
                // marked.
                if (channelId == simplePlayerFragment.getChannelId()) {
                    telecastId = simplePlayerFragment.getCurrentTelecastId();
                    date = simplePlayerFragment.getCurrentTelecastDate();
                }
                if (date == null)
                    date = Utils.getCalendar();
                long territoryId = channelCursor.getTerritoryId();
                calendarFragment.setChannelId(channelId);
                calendarFragment.selectDate(date);
                calendarFragmentWrapper.setVisibility(View.VISIBLE);

                scheduleFragment.setChannelId(channelId, territoryId);
                scheduleFragment.setDate(date);
                scheduleFragment.setCurrentTelecast(telecastId);
                scheduleFragmentWrapper.setVisibility(View.VISIBLE);

                scheduleFragment.requestFocus(0);

            } else if (isDenied) {
                channelsFragmentListener.onChannelSelected(channelId, isDenied, contractorId, paidOptions);
            }
        }
    }

    /**
     * A null rubric still reaches the controller, with id 0 and a null name.
     */
    private void setRelatedRubric(Rubric rubric, Cursor cursor) {
        String name = null;
        long id = 0;
        if (rubric != null) {
            name = rubric.title;
            id = rubric.id;
        }
        playerController.setRelatedItems(id, name, cursor);
    }

    /**
     * The button's activated state shows that the playing channel is blocked, so a press unblocks
     * it; otherwise a press blocks it.
     */
    private View.OnClickListener blockedContentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.isActivated()) {
                unblockChannel(simplePlayerFragment.getChannelId());

            } else {
                blockChannel(simplePlayerFragment.getChannelId());
            }

        }
    };

    /**
     * Blocking needs the parental password, and so does unblocking below.
     */
    private void blockChannel(final long id) {
        // The block is stored only after the password is accepted. The overlay updates only if
        // that channel is still the one playing when the dialog closes.
        new PasswordDialog(StbActivity.this, new PasswordDialogPresenter.PasswordDialogListener() {
            @Override
            public void onPasswordAccepted() {
                stbViewModel.setBlocked(id, true);
                if (simplePlayerFragment.getChannelId() == id) {
                    playerController.showChannelBlocked(true);
                }
            }

            @Override
            public void onForgotPassword() {
                ErrorDialog.create(StbActivity.this, getResources().getText(R.string.no_correct_password_title),
                        getResources().getText(R.string.parental_password_is_incorrect)).show();
            }
        }).show();
    }

    /**
     * Same as blockChannel in reverse: an accepted password clears the block and removes the
     * overlay if the channel is still playing.
     */
    private void unblockChannel(final long id) {
        new PasswordDialog(StbActivity.this, new PasswordDialogPresenter.PasswordDialogListener() {
            @Override
            public void onPasswordAccepted() {
                stbViewModel.setBlocked(id, false);
                if (simplePlayerFragment.getChannelId() == id) {
                    playerController.showChannelBlocked(false);
                }
            }

            @Override
            public void onForgotPassword() {
                ErrorDialog.create(StbActivity.this, getResources().getText(R.string.no_correct_password_title),
                        getResources().getText(R.string.parental_password_is_incorrect)).show();
            }
        }).show();
    }

    /**
     * Ignores repeats. The old category's panel is hidden before currentCategory changes, because
     * hideCurrentCategory decides what to hide from that field.
     */
    private void setCategory(CurrentCategory.Type category) {
        if (category == currentCategory)
            return;

        needToChangeViewMode = true;
        hideCurrentCategory();
        currentCategory = category;
        showCurrentCategory();
    }

    /**
     * Marks settings as waiting for PIN authorization and opens the billing page with the renew
     * address. Settings are hidden only if that page could be opened.
     */
    private void renewPin() {
        currentSettingSubcategory = SETTING_SUBCATEGORY_PIN_AUTHORIZATION;
        Log.i(TAG, "Pin code not exists");
        if (checkPinAuthorization(RENEW_PIN_FROM_SETTING_URL))
            hideSetting();
    }

    /**
     * With a PIN set, the user enters it: OK flips PIN_DISABLED and reloads settings, and "no"
     * starts the renew flow. Without a PIN, billing authorization is needed first and continues in
     * pinAuthorizedForDisable.
     */
    private void disablePin() {
        pinCode.getPinCode(new PinCode.PinCodeCheckCallbacks() {
            @Override
            public void userPinCodeExist() {
                showPinCodeDialog(PinCodeDialogFragment.DialogType.enterPin,
                        new PinCodeDialogFragment.PinCodeDialogCallbacks() {
                            @Override
                            public void noButtonClick() {
                                renewPin();
                            }

                            @Override
                            public void okButtonClickWithValidData() {
                                boolean state = Preferences.getBoolean(StbActivity.this, PIN_DISABLED);
                                Preferences.setBoolean(StbActivity.this, PIN_DISABLED, !state);

                                settingFragment.reloadData();
                            }
                        });
            }

            @Override
            public void userPinCodeNotExists() {
                currentSettingSubcategory = SETTING_SUBCATEGORY_PIN_AUTHORIZATION;
                Log.e(TAG, "Pin code not exists");
                if (checkPinAuthorization(DISABLE_PIN_URL))
                    hideSetting();
            }
        });
    }

    /**
     * Offers the change dialog only when a PIN exists; without one nothing happens.
     */
    private void changePin() {
        pinCode.getPinCode(new PinCode.PinCodeCheckCallbacks() {
            @Override
            public void userPinCodeExist() {
                showPinCodeDialog(PinCodeDialogFragment.DialogType.changePin, null);
            }

            @Override
            public void userPinCodeNotExists() {
            }
        });
    }

    /**
     * Runs after billing authorized PIN creation. A new PIN is shown to the user, who may then
     * change it. Every path through both dialogs ends with the porno channel list opening.
     */
    private void pinAuthorizedForCreate() {
        currentPornoSubcategory = 0;
        pinCode.createPin(new PinCode.PinOperationCallbacks() {
            @Override
            public void onSuccess() {
                showPinCodeDialog(PinCodeDialogFragment.DialogType.showPin,
                        new PinCodeDialogFragment.PinCodeDialogCallbacks() {
                            @Override
                            public void noButtonClick() {
                                showPinCodeDialog(PinCodeDialogFragment.DialogType.changePin,
                                        new PinCodeDialogFragment.PinCodeDialogCallbacks() {
                                            @Override
                                            public void noButtonClick() {
                                                showPornoChannels();
                                            }

                                            @Override
                                            public void okButtonClickWithValidData() {
                                                showPornoChannels();
                                            }
                                        });
                            }

                            @Override
                            public void okButtonClickWithValidData() {
                                showPornoChannels();
                            }
                        });
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Returns to the main settings, then asks to disable the PIN. On success it flips PIN_DISABLED
     * and reloads settings; errors change nothing.
     */
    private void pinAuthorizedForDisable() {
        currentSettingSubcategory = SETTING_SUBCATEGORY_MAIN;

        showSettings();

        pinCode.disablePin(new PinCode.PinOperationCallbacks() {
            @Override
            public void onSuccess() {
                boolean state = Preferences.getBoolean(StbActivity.this, PIN_DISABLED);
                Preferences.setBoolean(StbActivity.this, PIN_DISABLED, !state);

                settingFragment.reloadData();
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Returns to main settings and creates a new PIN. The user sees it and may change it; either
     * way focus goes back to the settings list.
     */
    private void pinAuthorizedForRenew() {
        currentSettingSubcategory = SETTING_SUBCATEGORY_MAIN;

        showSettings();

        pinCode.createPin(new PinCode.PinOperationCallbacks() {
            @Override
            public void onSuccess() {
                showPinCodeDialog(PinCodeDialogFragment.DialogType.showPin,
                        new PinCodeDialogFragment.PinCodeDialogCallbacks() {
                            @Override
                            public void noButtonClick() {
                                changePin();
                                settingFragmentList.requestFocus();
                            }

                            @Override
                            public void okButtonClickWithValidData() {
                                settingFragmentList.requestFocus();
                            }
                        });
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Reads "telecastId" and "channelId", falling back to "cnId" when "channelId" is absent. A
     * positive telecast id wins over the channel. Returns true when either value is non-zero, so
     * onCreate skips its own startup playback.
     */
    private boolean handleIntent(Intent intent) {
        long telecastId = intent.getLongExtra("telecastId", 0);
        long channelId = intent.getLongExtra("channelId", intent.getLongExtra("cnId", 0));

        if ((channelId != 0 || telecastId != 0)) {
            if (telecastId > 0) {
                simplePlayerFragment.playTelecast(telecastId, true);
            } else if (channelId != 0) {
                simplePlayerFragment.playChannel(channelId, true);
            }

            return true;
        }
        return false;
    }

    /**
     * Opening PIN pages needs a private office for the current contractor. Without one a
     * non-cancelable notice is shown. The result tells callers whether the billing page opened, so
     * they know whether to hide settings.
     */
    final boolean checkPinAuthorization(String nextUrl) {
        if (categoryFragment.hasPrivateOffice()) {
            showBillingForPin(categoryFragment.getContractorId(), nextUrl);
            billingFragment.requestFocus();

            return true;
        } else {
            new AlertDialog.Builder(StbActivity.this).setMessage(R.string.parent_control_missing_private_office)
                    .setCancelable(false)
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();

            return false;
        }
    }

    private void showPornoChannels() {
        showPornoChannelsPanel();
    }

    /**
     * Switches the channel list to VIEW_MODE_PORNO, shows it and focuses it.
     */
    final void showPornoChannelsPanel() {
        channelsFragment.setViewMode(VIEW_MODE_PORNO);
        showChannels();
        channelsFragmentList.requestFocus();
    }

    /**
     * Back closes the topmost thing first, in this order: volume bar, billing page, track list,
     * next-telecast prompt, player controller, collections, categories. Only when none is open
     * does the activity's default back handling run.
     */
    @Override
    public void onBackPressed() {
        if (volumeControl.isShown()) {
            hideVolumeControl();
        } else if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
            // A focused billing page first gets to navigate back inside itself. Only when it can't
            // is billing closed: the whole panel in the billing category, or just the page
            // elsewhere, with the current category shown again.
            if (!billingFragment.isFocused() || !billingFragment.goBack()) {
                if (currentCategory == CurrentCategory.Type.billing) {
                    hideCategories();
                } else {
                    currentSettingSubcategory = SETTING_SUBCATEGORY_MAIN;
                    hideBilling();
                    showCurrentCategory();
                }
            }
        } else {
            if (currentCategory == CurrentCategory.Type.setting)
                currentSettingSubcategory = SETTING_SUBCATEGORY_MAIN;

            if (trackListViewWrapper.getVisibility() == View.VISIBLE) {
                hideTrackWidget();
            } else if (nextTelecastView.getVisibility() == View.VISIBLE) {
                nextTelecastView.hide();
            } else if (playerController.isShown()) {
                playerController.hide();
            } else if (collectionFragmentWrapper.getVisibility() == View.VISIBLE && !categoryFragmentList.isFocused()) {
                showCategories(true);
                expandCategories();
            } else if (categoryFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideCategories();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Categories without a channel list (collection, billing, setting) reach the default and get
     * VIEW_MODE_ALL.
     */
    private int viewModeByCategory(CurrentCategory.Type category) {
        switch (category) {
            case all:
                return VIEW_MODE_ALL;
            case fav:
                return VIEW_MODE_FAVOURITE;
            case intersections:
                return VIEW_MODE_INTERSECTIONS;
            case porno:
                return VIEW_MODE_PORNO;
            case hd:
            case efir:
            case inform:
            case razvlek:
            case poznav:
            case detskie:
            case sport:
            case filmo:
            case music:
            case region:
            case drugie:
                return VIEW_MODE_CUSTOM;
            default:
                return VIEW_MODE_ALL;
        }
    }

    private void setViewMode() {
        if (currentCategory == null)
            currentCategory = CurrentCategory.Type.all;

        int viewMode = viewModeByCategory(currentCategory);
        channelsFragment.setViewMode(viewMode);
    }

    /**
     * Loader 4 looks up the last channel. restartLoader makes it query again even if it ran
     * before.
     */
    private void playLastChannel() {
        getSupportLoaderManager().restartLoader(4, null, this);
    }

    /**
     * Stops playback, drops the other channel loaders so their results can't arrive late and start
     * a different channel, then restarts loader 1 (next channel). Favourites are searched when
     * isAfterFav is true.
     */
    private void playNextChannel(boolean isAfterFav) {
        if (simplePlayerFragment.isPlaying())
            simplePlayerFragment.stop();

        LoaderManager loaderManager = getSupportLoaderManager();
        loaderManager.destroyLoader(DELAY_SWITCH_CHANNEL);
        loaderManager.destroyLoader(2);
        loaderManager.destroyLoader(4);

        Bundle args = new Bundle();
        args.putBoolean(FAVOURITE_ARG, isAfterFav);
        loaderManager.restartLoader(1, args, this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key restarts the 40 s category hide timer, so panels close only after 40 s without
        // input.
        delayHidingCategories();

        int keyCode = event.getKeyCode();
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
        boolean firstPress = keyDown && event.getRepeatCount() == 0;
        if (keyDown) {
            dontShowPlayerController = false;
        }

        // Channel and D-pad up/down zap through channels when no panel is open. During ads they
        // are swallowed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (playingAdvertisement)
                    return true;

                if (keyDown) {

                    if (!categoryFragmentWrapper.isShown()) {
                        // Restores the category the playing channel came from, so zapping walks
                        // that same list.
                        if (currentCategory != loadChannelFrom) {
                            currentCategory = loadChannelFrom;
                            setViewMode();
                        }

                        long currentChannel = channelsFragment.getCurrentChannel();

                        int number;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_CHANNEL_UP:
                                number = channelsFragment.switchToNextChannel(currentChannel);
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // Here the category panel is already known to be hidden, so in
                                // practice the controller decides: with it showing, the D-pad keys
                                // move focus inside it instead of zapping.
                                if (categoryFragmentWrapper.isShown()
                                        || playerController.isShown()
                                )
                                    return super.dispatchKeyEvent(event);
                                number = channelsFragment.switchToNextChannel(currentChannel);
                                break;
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                number = channelsFragment.switchToPrevChannel(currentChannel);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (categoryFragmentWrapper.isShown()
                                        || playerController.isShown()
                                )
                                    return super.dispatchKeyEvent(event);
                                number = channelsFragment.switchToPrevChannel(currentChannel);
                                break;
                            default:
                                number = -1;
                        }

                        dontShowPlayerController = true;
                        // A number of -1 means no neighbouring channel was found. Otherwise the
                        // number is shown, the switch is scheduled 650 ms after the last key-down,
                        // and the number is cleared after 1500 ms. Repeats from a held key keep
                        // pushing the switch back, so channels are not loaded one by one.
                        if (number > -1) {
                            hideCategories();
                            playerController.hide();
                            channelNumber.setText(String.valueOf(number));
                            channelNumber.setVisibility(View.VISIBLE);

                            if (handler.hasMessages(DELAY_SWITCH_CHANNEL))
                                handler.removeMessages(DELAY_SWITCH_CHANNEL);
                            handler.sendEmptyMessageDelayed(DELAY_SWITCH_CHANNEL, 650);

                            if (handler.hasMessages(DELAY_RESET_CHANNEL_PREFIX))
                                handler.removeMessages(DELAY_RESET_CHANNEL_PREFIX);
                            handler.sendEmptyMessageDelayed(DELAY_RESET_CHANNEL_PREFIX, 1500);
                        } else {
                            // With nothing to switch to, later zaps start from the full list and
                            // the PIN is required again.
                            loadChannelFrom = CurrentCategory.Type.all;
                            pinCode.setStatus(PinCode.Status.require);
                        }
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                } else if (keyUp) {
                    // Releasing the key brings the switch forward to 300 ms after key-up. A single
                    // short press therefore loads the channel about 300 ms after release.
                    if (handler.hasMessages(DELAY_SWITCH_CHANNEL))
                        handler.removeMessages(DELAY_SWITCH_CHANNEL);
                    handler.sendEmptyMessageDelayed(DELAY_SWITCH_CHANNEL, 300);
                }

                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Media keys go to the controller only on key-down, and only outside ads; the
                // key-up continues to the base class.
                if (keyDown) {
                    if (!playingAdvertisement) {
                        playerController.dispatchKeyEvent(event);
                        showPlayerController();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                // Left/right first dismiss the next-telecast prompt. Returning false without
                // calling super keeps that press from reaching the views.
                if (nextTelecastView.getVisibility() == View.VISIBLE) {
                    nextTelecastView.hide();
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                return playerController.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys are handed to the volume control and its result is returned as this
                // method's result.
                return volumeControl.dispatchKeyEvent(event);
            case NUM_KEY_MIN:
            case NUM_KEY_MIN + 1:
            case NUM_KEY_MIN + 2:
            case NUM_KEY_MIN + 3:
            case NUM_KEY_MIN + 4:
            case NUM_KEY_MIN + 5:
            case NUM_KEY_MIN + 6:
            case NUM_KEY_MIN + 7:
            case NUM_KEY_MIN + 8:
            case NUM_KEY_MIN + 9:
                // Digits are taken only while billing is hidden; with billing open they fall
                // through to the page. Only the first key-down outside ads counts, but the key is
                // consumed either way.
                if (billingFragmentWrapper.getVisibility() != View.VISIBLE) {
                    if (keyDown && event.getRepeatCount() == 0 && !playingAdvertisement) {
                        dispatchDigitKeyEvent(event);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_F3:
                // audio tracks
                if (keyDown && isPlaying) {
                    if (trackListViewWrapper.getVisibility() == View.GONE) {
                        if (audioTrackInfoProvider != null && audioTrackInfoProvider.containsTracks()) {
                            audioTrackInfoAdapter.setSelectedPosition(audioTrackInfoProvider.getCurrentTrackIndex());
                            trackListView.setAdapter(audioTrackInfoAdapter);
                            trackListView.setSelection(audioTrackInfoProvider.getCurrentTrackIndex());
                            trackListViewWrapper.requestFocus();
                            showTrackWidget();
                        }
                    } else {
                        hideTrackWidget();
                    }
                }
                break;
            case KeyEvent.KEYCODE_F2:
                // subtitles
                if (keyDown && isPlaying) {
                    if (trackListViewWrapper.getVisibility() == View.GONE) {
                        if (subtitlesTrackProvider != null && subtitlesTrackProvider.containsTracks()) {
                            subtitleTrackInfoAdapter.setSelectedPosition(subtitleRow());
                            trackListView.setAdapter(subtitleTrackInfoAdapter);
                            trackListView.setSelection(subtitleRow());
                            trackListViewWrapper.requestFocus();
                            showTrackWidget();
                        }
                    } else {
                        hideTrackWidget();
                    }
                }
                break;
            case KeyEvent.KEYCODE_F4:
                // previous channel
                if (keyDown && !playingAdvertisement && playPrevChannel()) {
                    // Reached only when playPrevChannel found a previous channel to play.
                    hideCategories();
                    showPlayerController();
                }
                break;
            case KeyEvent.KEYCODE_INFO:
                // INFO toggles the controller, reacting only to the first press so holding the key
                // doesn't make it flicker.
                if (firstPress) {
                    if (playerController.isShown())
                        playerController.hide();
                    else
                        showPlayerController();
                }
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                // The blue key presses the favourite star, but not on porno or intersection
                // channels.
                if (firstPress && !simplePlayerFragment.isPornoChannelPlayed()
                        && !simplePlayerFragment.isIntersectionChannelPlayed()) {
                    showPlayerController();
                    playerController.performFavStarClick();
                }
                break;
        }

        // Keys not consumed above go to the normal dispatch, which reaches the focused view and
        // then onKeyDown.
        return super.dispatchKeyEvent(event);
    }


    /**
     * Builds a channel number from digits, switching to the full list first. Each digit pushes the
     * switch back to 2 s. A number larger than the channel count starts over from the last digit:
     * with 150 channels, "12" then "5" gives 125, and a further "7" gives "7" rather than 1257.
     */
    private void dispatchDigitKeyEvent(KeyEvent event) {
        // The first digit clears the display so it isn't appended to a number shown earlier by
        // zapping or channel info.
        if (!startDigitInput) {
            channelNumber.setText("");
            startDigitInput = true;
        }

        loadChannelFrom = currentCategory = CurrentCategory.Type.all;
        setViewMode();
        playerController.hide();
        hideCategories();
        String sequence = (String) channelNumber.getText() + event.getNumber();
        int channelCount = channelsFragmentList.getCount();
        int newNumber = Integer.parseInt(sequence);
        if (newNumber > channelCount) {
            sequence = String.valueOf(event.getNumber());
            newNumber = Integer.parseInt(sequence);
        }
        channelNumber.setText(sequence);
        channelNumber.setVisibility(View.VISIBLE);
        if (handler.hasMessages(DELAY_SWITCH_CHANNEL))
            handler.removeMessages(DELAY_SWITCH_CHANNEL);
        // Both the switch and the reset of the display are due after 2000 ms. The switch is queued
        // first with a due time no later than the reset's, so it reads the digits before they are
        // cleared.
        handler.sendEmptyMessageDelayed(DELAY_SWITCH_CHANNEL, 2000);

        if (newNumber == Integer.parseInt(channelNumber.getText().toString())) {
            if (handler.hasMessages(DELAY_RESET_CHANNEL_PREFIX))
                handler.removeMessages(DELAY_RESET_CHANNEL_PREFIX);
            handler.sendEmptyMessageDelayed(DELAY_RESET_CHANNEL_PREFIX, 2000);
        }
    }

    /**
     * Closing the categories also closes the current category's panel and cancels the hide timer,
     * since nothing is left for it to hide.
     */
    private void hideCategories() {
        hideCurrentCategory();
        categoryFragmentWrapper.setVisibility(View.GONE);

        if (handler.hasMessages(DELAY_HIDE_CATEGORIES))
            handler.removeMessages(DELAY_HIDE_CATEGORIES);
    }

    /**
     * Opening the categories hides the volume bar. updateSelection moves the list's highlight to
     * the current category.
     */
    private void showCategories(boolean updateSelection) {
        hideVolumeControl();

        if (updateSelection)
            categoryFragment.setSelection(currentCategory);

        categoryFragmentWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the list for the current category before folding it to the narrow form.
     */
    private void foldCategories() {
        categoryFragment.categoryReload(currentCategory);
        categoryFragment.fold();
    }

    /**
     * Closes any open schedule, then reloads, expands and reselects the category list before
     * focusing it. With collections on screen the categories stay visible, and the collection row
     * is selected on a later pass of the main looper, after the reselection above.
     */
    private void expandCategories() {
        if (scheduleFragmentWrapper.isShown())
            hideCalendar();

        categoryFragment.categoryReload(currentCategory);
        categoryFragment.expand();
        categoryFragment.setSelection(currentCategory);

        if (collectionFragmentWrapper.getVisibility() == View.VISIBLE) {
            showCategories(false);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    categoryFragment.setSelection(CurrentCategory.Type.collection);
                }
            });
        }
        categoryFragmentList.requestFocus();
    }

    /**
     * The controller is never shown during an ad. It replaces the category panels, which are
     * closed first.
     */
    private void showPlayerController() {
        if (playingAdvertisement)
            return;

        hideCategories();
        playerController.show();
    }

    /**
     * Shows the volume bar for 4 s; each call restarts that timer.
     */
    private void showVolumeControl() {
        hideCategories();
        volumeControl.setVisibility(View.VISIBLE);

        if (handler.hasMessages(DELAY_HIDE_VOLUME))
            handler.removeMessages(DELAY_HIDE_VOLUME);
        handler.sendEmptyMessageDelayed(DELAY_HIDE_VOLUME, 4000);
    }

    private void hideVolumeControl() {
        volumeControl.setVisibility(View.GONE);
        if (handler.hasMessages(DELAY_HIDE_VOLUME))
            handler.removeMessages(DELAY_HIDE_VOLUME);
    }

    /**
     * Shows the track list in place of the controller and categories and focuses it. It hides
     * after 10 s unless a selection change calls this again.
     */
    private void showTrackWidget() {
        playerController.hide();
        hideCategories();
        trackListViewWrapper.setVisibility(View.VISIBLE);
        trackListView.requestFocus();

        if (handler.hasMessages(DELAY_HIDE_TRACK_WIDGET))
            handler.removeMessages(DELAY_HIDE_TRACK_WIDGET);
        handler.sendEmptyMessageDelayed(DELAY_HIDE_TRACK_WIDGET, 10000);
    }

    private void hideTrackWidget() {
        if (handler.hasMessages(DELAY_HIDE_TRACK_WIDGET))
            handler.removeMessages(DELAY_HIDE_TRACK_WIDGET);

        trackListViewWrapper.setVisibility(View.GONE);
    }

    /**
     * Restarts the 40 s timer that closes categories and their panels. Calling it often keeps
     * panels open while the user is active.
     */
    private void delayHidingCategories() {
        if (handler.hasMessages(DELAY_HIDE_CATEGORIES))
            handler.removeMessages(DELAY_HIDE_CATEGORIES);
        handler.sendEmptyMessageDelayed(DELAY_HIDE_CATEGORIES, 40000);
    }

    /**
     * commitAllowingStateLoss lets the show or hide go through even after state has been saved,
     * instead of throwing; such a change may be lost if the activity is restored.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
    }

    private void hideFragment(Fragment fragment) {
        FragmentManager fragmentManager
                = getSupportFragmentManager();

        FragmentTransaction transaction
                = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Acts on the delayed messages sent above. Unknown codes return false so the message is left
     * to other handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case DELAY_HIDE_CATEGORIES:
                hideCategories();
                return true;
            case DELAY_HIDE_VOLUME:
                hideVolumeControl();
                return true;
            case DELAY_SWITCH_CHANNEL:
                // Both zapping and digit entry leave the target number in the on-screen text, so
                // one path serves both. An empty text, already cleared, switches nothing.
                CharSequence channelSequence = channelNumber.getText();
                if (!channelSequence.equals(""))
                    switchChannel(Integer.parseInt(String.valueOf(channelSequence)));
                startDigitInput = false;
                return true;
            case DELAY_HIDE_TRACK_WIDGET:
                hideTrackWidget();
                return true;
            // Clears and hides the big channel number. A later digit press then starts a fresh
            // sequence.
            case DELAY_RESET_CHANNEL_PREFIX:
                channelNumber.setText("");
                channelNumber.setVisibility(View.GONE);
                return true;
        }

        return false;
    }

    /** The active subtitle track's row: one further down under the "disabled" row, which is row 0. */
    private int subtitleRow() {
        return subtitlesTrackProvider.getCurrentTrackIndex() + (subtitlesTrackProvider.deactivatable() ? 1 : 0);
    }

    /**
     * Names audio tracks in call order: the track string, a running counter from 1, and the
     * language in brackets unless it is empty or "und". For example, the second track in "eng"
     * gets counter 2 and "(eng)". A null track still uses up a number.
     */
    private ITrackSelector.TrackNameGenerator getAudioTrackNameGenerator() {
        return new ITrackSelector.TrackNameGenerator() {
            int count = 1;

            @Override
            public String getName(TrackInfo track) {
                String name;
                name = getString(R.string.track) + " " + count;
                count++;

                if (track == null) {
                    return name;
                }

                String language = track.language;
                if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
                    name += " (" + language + ")";
                }
                return name;
            }
        };
    }

    /**
     * Same naming as audio, except every occurrence of "und" is removed from the language, rather
     * than the whole value being compared with it. So "und" adds no brackets, while "eng" adds
     * "(eng)".
     */
    private ITrackSelector.TrackNameGenerator getSubtitlesTrackNameGenerator() {
        return new ITrackSelector.TrackNameGenerator() {
            int count = 1;

            @Override
            public String getName(TrackInfo track) {
                String name;
                name = getString(R.string.track) + " " + count;
                count++;

                if (track == null) {
                    return name;
                }

                String language = track.language != null ? track.language.replace("und", "") : "";
                if (!language.isEmpty()) {
                    name += " (" + language + ")";
                }
                return name;

            }
        };
    }

    /**
     * Switching channels while in the porno category brings back a PIN that was only temporarily
     * off. The selection follows the list the channel came from. The loader id equals
     * DELAY_SWITCH_CHANNEL (3), so onCreateLoader treats it as a lookup by number.
     */
    private void switchChannel(int number) {
        if (currentCategory == CurrentCategory.Type.porno) {
            if (pinCode.getStatus() == PinCode.Status.temporarilyDisable) {
                pinCode.setStatus(PinCode.Status.require);
            }
        }

        String selection;
        if (loadChannelFrom == CurrentCategory.Type.intersections) {
            selection = "intersections";
        } else if (loadChannelFrom == CurrentCategory.Type.porno) {
            selection = "porno";
        } else {
            selection = "all";
        }

        Bundle args = new Bundle();
        args.putInt("number", number);
        args.putString("selection", selection);

        getSupportLoaderManager().restartLoader(DELAY_SWITCH_CHANNEL, args, this);
    }

    /**
     * Maps loader ids to provider URIs: 1 is the next channel, 2 the previous one, 3 the channel
     * by number and 4 the last channel, each with the kids age filter when needed. An unknown id
     * throws IllegalArgumentException.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;

        // A true FAVOURITE_ARG becomes the selection "favourite". For id 3 the selection is
        // replaced below by the one from args.
        if (args != null) {
            if (args.getBoolean(FAVOURITE_ARG))
                selection = FAVOURITE_ARG;
        }

        Uri uri = null;
        switch (id) {
            case 1:
                uri = TvContentProviderContract.nextChannelUri(simplePlayerFragment.getChannelId(), KidsObject.getAgeFilterIsNeed(this));
                break;
            case 2:
                uri = TvContentProviderContract.prevChannelUri(simplePlayerFragment.getChannelId(), KidsObject.getAgeFilterIsNeed(this));
                break;
            case 3:
                int number = 0;
                if (args != null) {
                    number = args.getInt("number");
                    selection = args.getString("selection");
                }

                uri = TvContentProviderContract.channelByNumberUri(number, KidsObject.getAgeFilterIsNeed(this));
                break;
            case 4:
                uri = TvContentProviderContract.lastChannelUri(KidsObject.getAgeFilterIsNeed(this));
                break;
        }

        if (uri == null)
            throw new IllegalArgumentException("No uri for loader " + id);

        return new CursorLoader(this, uri, null, selection, null, null);
    }

    /**
     * Plays whatever channel a loader found. For ids 1 and 2 the first row of the wrapped
     * ChannelCursor is used, and an empty result does nothing.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
            case 2:
                if (cursor.getCount() > 0) {
                    ChannelCursor channelCursor = (ChannelCursor) ((CursorWrapper) cursor).getWrappedCursor();
                    channelCursor.moveToFirst();
                    long channelId = channelCursor.getChannelId();
                    simplePlayerFragment.playChannel(channelId, true);
                    cursor.close();
                }
                break;
            case 3:
                // A by-number match with a non-zero id plays, hiding the controller if the channel
                // is denied. No match shows a toast and puts the category back to the list the
                // last channel came from.
                if (cursor != null && cursor.getCount() > 0) {
                    ChannelCursor channelCursor = (ChannelCursor) ((CursorWrapper) cursor).getWrappedCursor();
                    channelCursor.moveToFirst();
                    long channelId = channelCursor.getChannelId();
                    boolean denied = channelCursor.getIsDenied();
                    if (channelId != 0) {
                        simplePlayerFragment.playChannel(channelId, true);
                        if (denied)
                            playerController.hide();
                    }

                    cursor.close();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.channel_not_found, Toast.LENGTH_SHORT).show();
                    currentCategory = loadChannelFrom;
                    setViewMode();
                }

                break;
            case 4:
                // The last-channel result is read by its "cn_id" column instead of through a
                // ChannelCursor.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long channelId = cursor.getLong(cursor.getColumnIndex("cn_id"));
                    simplePlayerFragment.playChannel(channelId, true);
                    cursor.close();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Shows information for the highlighted channel only when it is denied, passing its
     * contractor. Allowed channels hide it, and no highlight leaves it unchanged.
     */
    private void showInforming() {
        ChannelCursor channelCursor = (ChannelCursor) channelsFragmentList.getSelectedItem();
        if (channelCursor == null) {
            return;
        }
        if (!channelCursor.getIsDenied()) {
            hideFragment(informingFragment);
            return;
        }
        showFragment(informingFragment);
        informingFragment.setContractor(channelCursor.getContractorId());
    }

    /**
     * Marks the playing channel in the list, shows the list together with the kids blocking hint,
     * and restarts the hide timer.
     */
    private void showChannels() {
        channelsFragment.setCurrentChannel(simplePlayerFragment.getChannelId());
        channelsFragmentWrapper.setVisibility(View.VISIBLE);
        showBlockingHint();
        delayHidingCategories();
    }

    final void hideChannels() {
        hideCalendar();

        // In the billing category, billing is that category's own panel and hideCurrentCategory
        // closes it. Everywhere else an open billing page belongs to the channel list and closes
        // with it.
        if (currentCategory != CurrentCategory.Type.billing) {
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
            }
        }

        channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
        channelsFragmentWrapper.setVisibility(View.GONE);
        hideFragment(informingFragment);
        hideBlockingHint();
    }

    /**
     * Refreshes collections only when the fragment decides it is needed, then shows them and
     * restarts the hide timer.
     */
    private void showCollections() {
        delayHidingCategories();
        collectionsFragment.updateIfNeeded();

        collectionFragmentWrapper.setVisibility(View.VISIBLE);
    }

    private void hideCalendar() {
        calendarFragmentWrapper.setVisibility(View.GONE);
        scheduleFragmentWrapper.setVisibility(View.GONE);
    }

    /**
     * Opens the panel of the current category. Categories with their own panel (porno, collection,
     * billing, setting) return straight after showing it. Thematic categories first refill the
     * shared static hdChannelsList from their own list, then every channel category sets its view
     * mode and shows the channel list.
     */
    private void showCurrentCategory() {
        switch (currentCategory) {
            case fav:
            case intersections:
            case all:
                break;
            case hd: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.backupChannelsList);
                break;
            }
            case porno:
                showPornoChannels();
                return;
            case collection:
                showCollections();
                return;
            case billing:
                showBilling(categoryFragment.getContractorId());
                return;
            case setting:
                showSettings();
                return;
            case efir: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.efirChannelsList);
                break;
            }
            case inform: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.informChannelsList);
                break;
            }
            case razvlek: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.razvlekChannelsList);
                break;
            }
            case poznav: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.poznavChannelsList);
                break;
            }
            case detskie: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.detskieChannelsList);
                break;
            }
            case sport: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.sportChannelsList);
                break;
            }
            case filmo: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.filmoChannelsList);
                break;
            }
            case music: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.musicChannelsList);
                break;
            }
            case region: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.regionChannelsList);
                break;
            }
            case drugie: {
                TvContentProviderData.hdChannelsList.clear();
                TvContentProviderData.hdChannelsList.addAll(TvContentProviderData.drugieChannelsList);
                break;
            }
            default:
                return;
        }

        setViewMode();
        showChannels();
    }

    /**
     * Every category that shows the channel list closes it through hideChannels. Collections also
     * go back to their start position so they reopen at the top.
     */
    private void hideCurrentCategory() {
        switch (currentCategory) {
            case fav:
            case intersections:
            case all:
            case hd:
            case porno:
            case efir:
            case inform:
            case razvlek:
            case poznav:
            case detskie:
            case sport:
            case filmo:
            case music:
            case region:
            case drugie:
                hideChannels();
                break;
            case collection:
                collectionsFragment.scrollToStartPosition();
                collectionFragmentWrapper.setVisibility(View.GONE);
                break;
            case billing:
                hideBilling();
                break;
            case setting:
                hideSetting();
                break;
        }
    }

    /**
     * Mouse or pointer motion reaches the volume control first when it is visible. A pointer at x
     * below 20 px opens channels or collections when nothing else is on screen and no ad is
     * playing. For example, x = 5 with only the player visible opens them.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = super.onGenericMotionEvent(event);

        if (!handled && volumeControl.isShown()) {
            handled = volumeControl.onGenericMotionEvent(event);
        }

        float margin = event.getAxisValue(MotionEvent.AXIS_X);
        if (!handled && (margin < 20) && !categoryFragmentWrapper.isShown() && !playerController.isShown() && !playingAdvertisement) {
            if (currentCategory == CurrentCategory.Type.collection)  {
                showCollections();
            } else {
                // Billing and settings have no channel list, so the edge gesture falls back to the
                // all-channels category.
                if (currentCategory == CurrentCategory.Type.billing ||
                        currentCategory == CurrentCategory.Type.setting) {
                    // switch to the all channels category
                    currentCategory = CurrentCategory.Type.all;
                    setViewMode();
                }
                showChannels();
            }

            foldCategories();
            showCategories(true);
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each tap closes one layer, in this order: controller, track list, volume bar. When none
        // of them is showing, the tap opens the controller.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (playerController.isShowing()) {
                playerController.hide();
            } else if (trackListView.isShown()) {
                hideTrackWidget();
            } else if (volumeControl.isShown()) {
                hideVolumeControl();
            } else {
                showPlayerController();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * The blocking hint appears only in kids mode on the all-channels list. Its bottom-sheet
     * behavior is looked up on first use and reused afterwards.
     */
    private void showBlockingHint() {
        if (kidsMode && currentCategory == CurrentCategory.Type.all) {
            if (bottomSheetBehavior == null) {
                bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.hint));
            }
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Opens the billing page for PIN authorization. After it, the page goes to url, which
     * handleUrl picks up.
     */
    private void showBillingForPin(long contractorId, String url) {
        billingFragment.pinAuthorize(contractorId, url);
        showBilling();
    }

    private void showBilling(long contractorId, long channelId) {
        billingFragment.purchaseOptions(contractorId, channelId, 0);
        showBilling();
    }

    /**
     * Purchase options for the contractor alone, passing 0 for both the channel and the last
     * argument.
     */
    private void showBilling(long contractorId) {
        billingFragment.purchaseOptions(contractorId, 0, 0);
        showBilling();
    }

    /**
     * Showing billing cancels the category hide timer so it can't close the page on its own. Any
     * later key press starts the timer again through dispatchKeyEvent.
     */
    private void showBilling() {
        billingFragmentWrapper.setVisibility(View.VISIBLE);
        billingFragment.stopLoading();

        if (handler.hasMessages(DELAY_HIDE_CATEGORIES))
            handler.removeMessages(DELAY_HIDE_CATEGORIES);
    }

    /**
     * Loads a blank page before hiding, so the next opening doesn't show the previous page. An
     * already hidden panel is left as it is.
     */
    private void hideBilling() {
        if (billingFragmentWrapper.getVisibility() == View.GONE)
            return;

        billingFragment.stopLoading();
        billingFragment.load("about:blank", true);
        billingFragmentWrapper.setVisibility(View.GONE);
    }

    private void hideBlockingHint() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Reached only for keys that dispatchKeyEvent and the focused views did not consume. The base
     * class still gets the first chance.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (super.onKeyDown(keyCode, event))
            return true;

        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean firstPress = keyDown && event.getRepeatCount() == 0;
        if (firstPress && !playingAdvertisement) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // With nothing on screen, Enter, center and right open the controller.
                    if (!categoryFragmentWrapper.isShown() && !playerController.isShown()) {
                        showPlayerController();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_RED:
                    // The red key blocks the highlighted channel only while the kids blocking hint
                    // is expanded. With no channel highlighted, a dialog says so.
                    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        if (channelsFragment.getSelectedItemPosition() > -1) {
                            blockChannel(channelsFragment.getSelectedItemId());
                            return true;
                        }

                        ErrorDialog.create(this, getResources().getText(R.string.parental_no_content_selection_title),
                                getResources().getText(R.string.parental_no_content_selection_message)).show();
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    // Menu opens the categories folded, shows the current category's panel and
                    // moves focus into it.
                    playerController.hide();
                    showCategories(true);
                    showCurrentCategory();
                    if (!categoryFragment.isFolded())
                        foldCategories();
                    requestCategoryFocus();
                    return true;
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left, or the ctrl keys, open the categories when nothing is on screen. A
                    // folded list sends focus to the panel, and an expanded one keeps focus on the
                    // categories.
                    if (!categoryFragmentWrapper.isShown() && !playerController.isShown()) {
                        showCategories(true);
                        showCurrentCategory();
                        if (categoryFragment.isFolded()) {
                            requestCategoryFocus();
                        } else {
                            expandCategories();
                        }
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Focuses the panel that belongs to the current category. For settings this is the billing
     * page while a PIN authorization is pending.
     */
    private void requestCategoryFocus() {
        switch (currentCategory) {
            case fav:
            case intersections:
            case all:
            case hd:
            case porno:
            case efir:
            case inform:
            case razvlek:
            case poznav:
            case detskie:
            case sport:
            case filmo:
            case music:
            case region:
            case drugie:
                channelsFragmentList.requestFocus();
                break;
            case collection:
                collectionsFragment.requestFocus();
                break;
            case billing:
                billingFragment.requestFocus();
                break;
            case setting:
                if (currentSettingSubcategory == SETTING_SUBCATEGORY_PIN_AUTHORIZATION) {
                    billingFragment.requestFocus();

                } else {
                    settingFragmentList.requestFocus();
                }
                break;
        }
    }

    private void showSettings() {
        settingsFragmentWrapper.setVisibility(View.VISIBLE);
        delayHidingCategories();
    }

    private void hideSetting() {
        settingsFragmentWrapper.setVisibility(View.GONE);
    }

    private void showPaidDialog(String name) {
        new AlertDialog.Builder(this).setTitle(R.string.purchases_paid_channel)
                .setMessage(getString(R.string.purchases_telecast_description, name))
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * The dialog type's name is used as its fragment tag, so only one dialog of each type can be
     * open. A second request while one is open is dropped, and its callbacks never run. Null
     * callbacks make the buttons simply close the dialog.
     */
    final void showPinCodeDialog(final PinCodeDialogFragment.DialogType currentDialogType, final PinCodeDialogFragment.PinCodeDialogCallbacks callbacks) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingDialogFragment = fragmentManager.findFragmentByTag(currentDialogType.toString());
        if (existingDialogFragment != null) {
            return;
        }

        PinCodeDialogFragment pinCodeDialog = new PinCodeDialogFragment();
        pinCodeDialog.setPinCodeDialogListener(new PinCodeDialogFragment.PinCodeDialogListener() {
            @Override
            public void noButtonClick() {
                if (callbacks != null) {
                    callbacks.noButtonClick();
                }
            }

            @Override
            public void okButtonClickDataValid() {
                if (callbacks != null) {
                    callbacks.okButtonClickWithValidData();
                }
            }
        });
        pinCodeDialog.setDialogType(currentDialogType);
        pinCodeDialog.show(fragmentManager, currentDialogType.toString());
    }

}
