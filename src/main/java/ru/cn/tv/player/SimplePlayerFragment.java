/*
 * Plays a live channel (on air or timeshifted) or an archived telecast in a SimplePlayer view,
 * with ads, Cast and a remote controller around it. playChannel and playTelecast stop the current
 * playback, reset the ids and ask PlaybackViewModel for data. The LiveData observers registered in
 * onCreate feed the results back into setChannelInfo, setChannelLocations, setTelecastInfo,
 * setTelecastLocations and setCurrentTelecast. Those pick a source with setSource and start it
 * through playSource, which normally runs the ad pre-roll first; content then starts in
 * onAdBreakEnded. Several pieces of state are shared across these paths: onAirOrTimeshift,
 * timeShiftOffset, stoppedPosition, the telecast start and end, and the channel location index.
 * Handler messages re-query the schedule when a telecast should end, and the fragment arguments
 * carry source and position across onStop.
 */
package ru.cn.tv.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.annimon.stream.Stream;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.cn.ad.AdPlayController;
import ru.cn.ad.ContentProgress;
import ru.cn.ad.MiddleRollBanner;
import ru.cn.ad.MiddleRollVideo;
import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.domain.FeedbackBuilder;
import ru.cn.domain.Preferences;
import ru.cn.domain.UDPProxySettings;
import ru.cn.domain.ads.AdPlaces;
import ru.cn.domain.statistics.dorvolio.TimeMeasure;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.peersay.controllers.DialogsRemoteController;
import ru.cn.peersay.controllers.PlayerRemoteController;
import ru.cn.player.SimplePlayer;
import ru.cn.player.timeshift.StreamTimeshifter;
import ru.cn.tv.R;
import ru.cn.tv.player.controller.PlayerController;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.dorvolio.mediascope.MediaScopeTracker;
import ru.dorvolio.player.ITrackSelector;
import ru.dorvolio.player.base.FitMode;
import ru.dorvolio.player.base.MediaPlayer;
import ru.dorvolio.player.metadata.MetadataItem;

public class SimplePlayerFragment extends Fragment implements PlayerController.MediaPlayerControl, Handler.Callback, PlayerRemoteController.IRemotePlayer, AdPlayController.Listener, ContentProgress, StreamTimeshifter.Callback {
    private static final String LOG_TAG = SimplePlayerFragment.class.getSimpleName();
    /**
     * Smallest non-zero timeshift offset in seconds that seekTo will use: 60 on TV, 15 elsewhere.
     */
    private final int MINIMUM_TIME_SHIFT_OFFSET = Utils.isTV() ? 60 : 15;
    protected AdPlayController adController;
    protected PlaybackViewModel viewModel;
    protected SimplePlayer playerView;
    /**
     * Set by onAdStart and cleared by onAdBreakEnded; onStop copies it into the arguments so the
     * next start does not reset the pre-roll.
     */
    protected boolean playingAd = false;
    /**
     * Start of the current telecast, the origin of every live and timeshift position in ms; set
     * only by setTelecastInfo for the matching telecast, cleared by _setTelecastId.
     */
    protected Calendar currentTelecastDate;
    protected String currentChannelTitle;
    /**
     * Aspect ratio and crop are held by setSource until _playContent applies them to the player.
     */
    private float aspectRatio;
    private int cropX;
    private int cropY;
    /**
     * Set when an ad break begins (onAdBreak) or an ad starts while resumed; onAdBreakEnded uses
     * it to restart content, stop() uses it to tear the ad down first.
     */
    private boolean continuePlaybackAfterAd = false;
    /**
     * True for channel playback, live or timeshifted, false for archive telecasts; it selects how
     * position, duration and seeking are computed.
     */
    private boolean onAirOrTimeshift = false;
    private MediaScopeTracker mediaScopeTracker;
    private TimeMeasure timeMeasure;
    private ProgressBar progressBar;
    private PlayerController playerController;
    private PlayerRemoteController remoteController;
    /**
     * Changed only through setContractorId, which notifies the listener.
     */
    private long contractorId;
    /**
     * -1 means no telecast; _playChannel sets -1 before the channel schedule supplies the current
     * telecast id.
     */
    private long currentTelecastId = -1;
    private boolean isPorno;
    /**
     * Raw schedule flag from the channel cursor; only the value 1 counts as having a schedule.
     */
    private int hasSchedule = 0;
    /**
     * Seconds behind live; 0 means on air, any other value means timeshift (see getPlaybackMode).
     */
    private int timeShiftOffset = 0;
    /**
     * Set when telecast locations arrive empty before the telecast dates are known, so
     * setTelecastInfo decides later between live playback and the not-found dialog.
     */
    private boolean waitingTelecastInfoWithoutLocations;
    private boolean isIntersections;
    private long currentChannelId;
    /**
     * Milliseconds subtracted from clock-based positions after a start-over seek; taken in
     * onSeekCompleted and reset whenever a channel restarts.
     */
    private long startOverCorrection = 0;
    protected SimplePlayerFragmentListener listener;
    /**
     * Exists only when _playCurrentChannel found a timeshift-capable location; its presence is
     * what makes live playback seekable.
     */
    private StreamTimeshifter timeshifter;
    /**
     * Source last stored by setSource and played by _playContent; the Cast callbacks do nothing
     * while it is null.
     */
    private String currentSource;
    //for change channel in ON AIR
    private List<MediaLocation> channelLocations;
    /**
     * Index into channelLocations; onError advances it to try the next location, and goToAir, new
     * locations and Cast disconnect reset it to 0.
     */
    private int channelLocationsCurrentItem = 0;
    /**
     * In live mode a frozen position in ms that overrides the clock-based one while it is above 0;
     * seekTo clears it and _playContent seeks to it after starting.
     */
    private int stoppedPosition;
    /**
     * End of the current telecast, computed together with currentTelecastDate.
     */
    private Calendar currentTelecastEnd;
    //region Cast
    private CastSession castSession;
    //end region
    private boolean isInPlayingState;
    /**
     * Application context taken in onAttach, used for preferences and the ad controller.
     */
    private Context context;
    /**
     * Content player callbacks; attached in onViewCreated and by the play methods, removed by
     * onAdBreak so ad playback does not drive the content UI, and re-attached by onAdBreakEnded or
     * stop.
     */
    private SimplePlayer.Listener playerCallbacks = new SimplePlayer.Listener() {
        @Override
        public void videoSizeChanged(int width, int height) {
            if(listener != null) {
                listener.videoSizeChanged(width, height);
            }
        }

        @Override
        public void startBuffering() {
            // Message 2 shows the spinner only after 500 ms of buffering; endBuffering removes it,
            // so short stalls never show the spinner.
            mHandler.sendEmptyMessageDelayed(2, 500);
            if (playerView.getState() == MediaPlayer.PlayerState.PLAYING) {
            }
        }

        @Override
        public void endBuffering() {
            progressBar.setVisibility(View.GONE);
            mHandler.removeMessages(2);
            if (playerView.getState() == MediaPlayer.PlayerState.PLAYING) {
            }
        }

        @Override
        public void qualityChanged(int qualityBitrate) {
        }

        // Dispatches to the private state handlers below, then refreshes the controller and the
        // remote controller for every state.
        @Override
        public void stateChanged(MediaPlayer.PlayerState state) {
            switch (state) {
                case STOPPED:
                    playerStopped();
                    break;
                case PAUSED:
                    playerPaused();
                    break;
                case LOADING:
                    playerLoading();
                    break;
                case LOADED:
                    playerLoaded();
                    break;
                case PLAYING:
                    playerPlaying();
                    break;
            }
            if (playerController != null) {
                playerController.updateControls();
            }
            if (remoteController != null) {
                remoteController.onStateChanged(context, state);
            }
        }

        @Override
        public void onComplete() {
            if ((getDuration() - getCurrentPosition()) > 30000) {
            }
            // Lets the controller react to the end of content, for example by an automatic
            // transition.
            if (playerController != null) {
                playerController.contentCompleted();
            }
        }

        // Before the current source has ever played, tries fallbacks instead of failing. Error
        // type 5 switches the player to type 0 and replays the same source. Live playback moves on
        // to the next non-denied channel location. Otherwise, or once the source had started, it
        // stops and shows the error dialog.
        @Override
        public void onError(final int errorType, final int errorCode) {
            playing(false);
            progressBar.setVisibility(View.GONE);
            boolean isStarted = isInPlayingState;

            if (!isStarted) {
                if (errorType == 5) {
                    playerView.setPlayerType(0);
                    playSource();
                    return;
                } else if (errorType == 0) {
                    playerView.setPlayerType(-1);
                }

                if (onAirOrTimeshift) {
                    // Without locations, _playCurrentChannel requests them again from the view
                    // model, and setChannelLocations restarts playback.
                    if (channelLocations == null) {
                        _playCurrentChannel();
                        return;
                    }

                    // Example with three locations at index 0: successive errors move to 1, then
                    // 2; at index 2 the check fails and the dialog is shown. A denied next
                    // location also falls through to the dialog, with the index left advanced.
                    if (channelLocationsCurrentItem < (channelLocations.size() - 1)) {
                        channelLocationsCurrentItem++;
                        if (channelLocations.get(channelLocationsCurrentItem).access != MediaLocation.Access.denied) {
                            _playCurrentChannel();
                            return;
                        }
                    }
                }
            }

            stop();

            showErrorDialog(errorCode, errorType);

            // Ends the startup time measurement so a failed start is still recorded.
            if (timeMeasure != null) {
                timeMeasure.measureEnd();
                timeMeasure = null;
            }
            // Resets the player type so the next playback starts from -1, as the play methods
            // expect.
            playerView.setPlayerType(-1);
        }

        @Override
        public void onMetadata(List<MetadataItem> metadataItems) {
            // Stream metadata is forwarded to the ad controller, which can use it to place ads.
            adController.setMetadata(metadataItems);
        }

        // Shows the spinner while a source loads; playerLoaded and endBuffering hide it.
        private void playerLoading() {
            progressBar.setVisibility(View.VISIBLE);
        }

        private void playerLoaded() {
            playerController.setAlwaysShow(false);
            progressBar.setVisibility(View.GONE);
        }

        // Binds this fragment as the ad controller's content progress, closes the startup
        // measurement and marks the source as started, so later errors no longer retry fallbacks.
        private void playerPlaying() {
            playerController.setAlwaysShow(false);
            adController.setContentProgress(SimplePlayerFragment.this);
            if (hasSchedule == 1) {
                playerView.getPlayerType();
            } else {
                playerView.getPlayerType();
            }

            if (timeMeasure != null) {
                timeMeasure.measureEnd();
                timeMeasure = null;
            }

            if (mediaScopeTracker != null) {
                mediaScopeTracker.onStartPlaying();
            }

            isInPlayingState = true;
            playing(true);

            // Type 105 is the type onCastConnectionSuccess sets; controls stay pinned while it
            // plays.
            if (playerView.getPlayerType() == 105) {
                playerController.setAlwaysShow(true);
                showPlayerControlIfMaximize();
            }
        }

        // Pins the controls on pause so the user can resume.
        private void playerPaused() {
            playerController.setAlwaysShow(true);
            playerController.show();
            if (mediaScopeTracker != null) {
                mediaScopeTracker.onStopPlaying();
            }
            playing(false);
        }

        // Detaches content progress from the ad controller and cancels a pending delayed spinner
        // before pinning the controls.
        private void playerStopped() {
            mHandler.removeMessages(2);
            adController.setContentProgress(null);
            playerController.setAlwaysShow(true);
            showPlayerControlIfMaximize();

            if (mediaScopeTracker != null) {
                mediaScopeTracker.onStopPlaying();
            }
            playing(false);
        }
    };
    private Handler mHandler;
    /**
     * Shows the Play services error dialog for a non-zero disconnect status, but only while the
     * fragment is attached; 2 is the request code passed to getErrorDialog.
     */
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            if (statusCode != 0) {
                if (isAdded()) {
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), statusCode, 2).show();
                }
            }
        }
    };

    /**
     * Freezes the current position into stoppedPosition before stopping, so _playContent can seek
     * back to it once the Cast device takes over.
     */
    protected void onCastConnectionInProgress() {
        stoppedPosition = getCurrentPosition();
        stop();
        progressBar.setVisibility(View.GONE);
        playerController.hide();
    }

    /**
     * Switches the player to type 105 and replays the current source; with a Cast session,
     * playSource skips the pre-roll.
     */
    protected void onCastConnectionSuccess(final String deviceName) {
        if (currentSource == null) {
            return;
        }

        playerView.setPlayerType(105);

        if (isVisible()) {
            playSource();
        }
    }

    /**
     * Returns playback to the local player from the first channel location, at the position
     * captured here.
     */
    protected void onCastDisconnect() {
        if (currentSource == null) {
            return;
        }
        channelLocationsCurrentItem = 0;
        stoppedPosition = getCurrentPosition();

        playerView.setPlayerType(-1);

        if (isVisible()) {
            playSource();
        }
    }

    /**
     * Headset-unplug handling is off while an ad plays; playback only continues after the ad if
     * the ad started while the fragment was resumed.
     */
    @Override
    public void onAdStart() {
        playingAd = true;
        playerView.setNeedHeadsetUnpluggedHandle(false);

        if (listener != null) {
            listener.adStarted();
        }

        if (isResumed()) {
            continuePlaybackAfterAd = true;
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAdCompanion(View banner) {
    }

    /**
     * Detaches content callbacks and the remote player for the whole break; onAdBreakEnded
     * restores the callbacks.
     */
    @Override
    public void onAdBreak() {
        playerView.removeListener(playerCallbacks);

        if (remoteController != null)
            remoteController.setPlayer(null);

        continuePlaybackAfterAd = true;
    }

    /**
     * After an ad, content restarts here only for breaks that began while resumed and did not
     * update the content (pre-rolls). With no ad played, content starts for timeshift-capable live
     * playback or when no position is saved.
     */
    @Override
    public void onAdBreakEnded(boolean contentUpdated) {
        if (playingAd) {
            playingAd = false;
            MiddleRollVideo.setAdPlayingState(false);
            MiddleRollBanner.setAdPlayingState(false);
            playerView.setNeedHeadsetUnpluggedHandle(true);

            if (listener != null) {
                listener.adStopped();
            }

            if (isResumed() && continuePlaybackAfterAd) {
                continuePlaybackAfterAd = false;
                if (!contentUpdated) {
                    _playContent();
                }
            }
        } else if ((timeshifter != null && onAirOrTimeshift) || getSavedPosition() <= 0) {
            _playContent();
        }
        // Every branch ends by re-attaching the content callbacks that onAdBreak removed.
        playerView.addListener(playerCallbacks);
    }

    /**
     * Gives a newly attached controller this fragment and the current telecast, and on TV also the
     * current channel.
     */
    public void setMediaController(PlayerController controller) {
        playerController = controller;

        if (playerController != null) {
            playerController.setMediaPlayer(this);

            playerController.setTelecast(currentTelecastId);

            if (Utils.isTV()) {
                playerController.setChannel(currentChannelId);
            }
        }
    }

    /**
     * Moves castListener from the old session to the new one. Clearing the session while the
     * player is type 105 stops playback and reverts the type to -1.
     */
    public final void setCastSession(CastSession session) {
        if (castSession != null) {
            castSession.removeCastListener(castListener);
        }

        if (session != null) {
            session.addCastListener(castListener);
        } else if (playerView.getPlayerType() == 105) {
            playerView.setPlayerType(-1);
            playerView.stop();
        }

        castSession = session;

        playerView.setCastSession(castSession);
    }

    public void setRemoteController(PlayerRemoteController controller) {
        remoteController = controller;
    }

    /**
     * Maps the stored scaling level: 1 gives FIT_TO_WIDTH, 2 gives FIT_TO_SIZE, and every other
     * value gives FIT_TO_HEIGHT.
     */
    protected FitMode getDefaultFitMode(Context context) {
        int fitMode = Preferences.getInt(context, "scaling_level");
        switch (fitMode) {
            case 0:
                return FitMode.FIT_TO_HEIGHT;
            case 1:
                return FitMode.FIT_TO_WIDTH;
            case 2:
                return FitMode.FIT_TO_SIZE;
            default:
                return FitMode.FIT_TO_HEIGHT;
        }
    }

    /**
     * Resuming paused timeshift first seeks to the frozen position. Example: after 120 s paused at
     * the live edge, seekTo computes offset 120, at least the minimum, so the timeshifter resumes
     * 120 s behind air. A stopped player instead re-requests the channel or the telecast.
     */
    @Override
    public void play() {
        MediaPlayer.PlayerState state = playerView.getState();
        if (state == MediaPlayer.PlayerState.PAUSED) {
            if (timeshifter != null && onAirOrTimeshift) {
                seekTo(getCurrentPosition());
            }
            playerView.resume();
        } else if (state != MediaPlayer.PlayerState.PLAYING) {
            if (onAirOrTimeshift && currentChannelId != 0) {
                _playCurrentChannel();
            } else if (!onAirOrTimeshift && (currentTelecastId > 0)) {
                _playCurrentTelecast();
            }
        }
    }

    public void setVolume(float volume) {
        playerView.setVolume(volume);
    }

    /**
     * During timeshift the paused position is frozen, so play() can compute how far behind live to
     * resume.
     */
    @Override
    public void pause() {
        playerView.pause();

        if (timeshifter != null && onAirOrTimeshift) {
            stoppedPosition = getCurrentPosition();
        }
    }

    @Override
    public boolean isPlaying() {
        return playerView.isPlaying();
    }

    @Override
    public MediaPlayer.PlayerState getState() {
        return playerView.getState();
    }

    /**
     * Zoom only applies in FIT_TO_USER mode and is saved per channel.
     */
    public void zoomIn() {
        if (playerView.getFitMode() == FitMode.FIT_TO_USER) {
            playerView.zoomIn();
            _saveFitMode();
        }
    }

    public void zoomOut() {
        if (playerView.getFitMode() == FitMode.FIT_TO_USER) {
            playerView.zoomOut();
            _saveFitMode();
        }
    }

    public FitMode getFitMode() {
        return playerView.getFitMode();
    }

    /**
     * @param newmode FitMode
     * @return Was fit mode changed
     */
    public boolean setFitMode(FitMode newmode) {
        // Returns false when the mode is unchanged, so nothing is saved twice.
        FitMode current = playerView.getFitMode();
        if (current == newmode) {
            return false;
        }

        playerView.setFitMode(newmode);
        _saveFitMode();
        return true;
    }

    public final long getChannelId() {
        return currentChannelId;
    }

    public final long getCurrentTelecastId() {
        return currentTelecastId;
    }

    /**
     * Returns an empty string when the player has no source; onStop relies on this to skip saving.
     */
    public String getCurrentSource() {
        Uri uri = playerView.getCurrentSource();
        if (uri != null) {
            return uri.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns a copy, so callers cannot shift the fragment's telecast start.
     */
    public final Calendar getCurrentTelecastDate() {
        return currentTelecastDate != null ? (Calendar) currentTelecastDate.clone() : null;
    }

    @Override
    public long getDateTime() {
        return playerView.getDateTime();
    }

    /**
     * Live duration is the scheduled telecast length, e.g. 19:00 to 20:00 gives 3,600,000 ms; it
     * is 0 until both dates load, which makes isSeekable false.
     */
    @Override
    public int getDuration() {
        if (onAirOrTimeshift) {
            return (currentTelecastDate != null && currentTelecastEnd != null) ?
                    (int) (currentTelecastEnd.getTimeInMillis() - currentTelecastDate.getTimeInMillis())
                    : 0;
        } else {
            return playerView.getDuration();
        }
    }

    /**
     * Milliseconds from telecast start to now, minus the start-over correction; -1 in archive mode
     * or before the start is known.
     */
    @Override
    public int getLivePosition() {
        return onAirOrTimeshift && currentTelecastDate != null ? (int) (System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - startOverCorrection) : -1;
    }

    /**
     * Live position is the frozen stoppedPosition when set; otherwise it is now minus start minus
     * offset minus correction. Example: telecast began 600 s ago, offset 120 s, no correction:
     * 480,000 ms. The result can be negative, and archive mode asks the player.
     */
    @Override
    public int getCurrentPosition() {
        int currentPosition;
        if (onAirOrTimeshift) {
            currentPosition = stoppedPosition;
            if (currentPosition <= 0) {
                currentPosition = (currentTelecastDate != null) ? (int) (System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - (timeShiftOffset * 1000) - startOverCorrection) : 0;
            }
        } else {
            currentPosition = playerView.getCurrentPosition();
        }

        return currentPosition;
    }

    /**
     * Return real position
     *
     * @return current player position in ms.
     */
    public int getCurrentPositionReal() {
        int currentPosition;
        if (onAirOrTimeshift) {
            currentPosition = stoppedPosition;
            if (currentPosition <= 0) {
                currentPosition = (currentTelecastDate != null) ? (int) (System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - (timeShiftOffset * 1000) - startOverCorrection) : 0;
            }
        } else {
            currentPosition = playerView.getCurrentPositionReal();
        }

        // Clamps to 0, e.g. when the timeshift offset reaches before the telecast start.
        return (currentPosition < 0) ? 0 : currentPosition;
    }

    @Override
    public long getBufferPosition() {
        return playerView.getBufferPosition();
    }

    /**
     * Archive is seekable once the duration is known; live is seekable only with a timeshifter and
     * known telecast dates.
     */
    @Override
    public boolean isSeekable() {
        return (!onAirOrTimeshift || timeshifter != null) && getDuration() > 0;
    }

    /**
     * Live seeking turns a target position into a timeshift offset in seconds and hands it to the
     * timeshifter, or returns to air for offset 0; archive seeks the player directly.
     */
    @Override
    public void seekTo(int position) {
        stoppedPosition = 0;//reset to current
        if ((timeshifter != null) && onAirOrTimeshift) {

            if (currentTelecastDate == null) {
                return;
            }

            // Example: telecast began 3,600 s ago and the target is 3,000,000 ms, so offset =
            // (3,600,000 - 3,000,000) / 1000 = 600 s.
            int offset = (int) ((System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - position) / 1000);
            // With a 15 s minimum and current offset 0: an offset of 8 (diff 8) returns to air,
            // while 12 (diff 12) becomes 15.
            if (offset < MINIMUM_TIME_SHIFT_OFFSET) {
                int diff = offset - timeShiftOffset;
                // Near the live edge: small moves return to air, larger ones keep the minimal offset
                if (diff <= 10) {
                    offset = 0;
                } else {
                    offset = MINIMUM_TIME_SHIFT_OFFSET;
                }
            }

            // Offsets over 24 hours (86,400 s) fall back to air.
            if (offset > (24 * 3_600)) {
                offset = 0;
            }

            // A seek that lands on the current offset does nothing, which avoids a timeshifter
            // request.
            if (timeShiftOffset == offset) {
                return;
            }

            timeShiftOffset = offset;

            if (timeShiftOffset == 0) {
                goToAir();
            } else if (timeshifter != null) {
                // Position 0 is the telecast start, so the timeshifter's start-over path is used
                // instead of an offset seek.
                boolean startOver = (position == 0);
                if (startOver) {
                    timeshifter.startOver();
                } else {
                    timeshifter.seekTo(offset);
                }
            }

        } else {
            playerView.seekTo(position);
        }
    }

    /**
     * Always replaces the current playback with the chosen telecast; the option argument is not
     * used.
     */
    @Override
    public void selectMedia(long telecastId, boolean option) {
        playTelecast(telecastId, true);
    }

    public ITrackSelector getAudioTrackInfoProvider() {
        return playerView.getAudioTrackProvider();
    }

    public ITrackSelector getSubtitlesTrackProvider() {
        return playerView.getSubtitlesTrackProvider();
    }

    public ITrackSelector getVideoTrackInfoProvider() {
        return playerView.getVideoTracksProvider();
    }

    /**
     * ON_AIR and TIMESHIFT differ only by timeShiftOffset being 0.
     */
    PlaybackMode getPlaybackMode() {
        if (onAirOrTimeshift) {
            return timeShiftOffset == 0 ? PlaybackMode.ON_AIR : PlaybackMode.TIMESHIFT;
        } else {
            return PlaybackMode.ARCHIVE;
        }
    }

    /**
     * With stopCurrent, the saved source and position in the arguments are cleared so _playChannel
     * does not resume the previous stream.
     */
    public void playChannel(long channelId, boolean stopCurrent) {
        if (stopCurrent) {
            saveSource("");
            savePosition(0);
        }
        playerView.addListener(playerCallbacks);
        _playChannel(channelId);
    }

    public void playTelecast(long telecastId, boolean stopCurrent) {
        if (stopCurrent) {
            saveSource("");
            savePosition(0);
        }
        playerView.addListener(playerCallbacks);
        _playTelecast(telecastId);
    }

    /**
     * Only on air: drops a frozen position so positions follow the clock again.
     */
    public void resetPositionIfNeeded() {
        if (getPlaybackMode() == PlaybackMode.ON_AIR)
            if (stoppedPosition > 0) {
                stoppedPosition = 0;
            }
    }

    /**
     * Blocking is allowed only for archive playback.
     */
    @Override
    public boolean allowBlocking() {
        return getPlaybackMode() == PlaybackMode.ARCHIVE;
    }

    @Override
    public void onPurchaseNoAds() {
        viewModel.purchaseNoAds();
    }

    public void setListener(SimplePlayerFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Tears down an ad in progress, stops the player, resets the controller, detaches the remote
     * player and cancels pending timeshift requests.
     */
    public final void stop() {
        progressBar.setVisibility(View.GONE);

        // continuePlaybackAfterAd is cleared before onAdBreakEnded, so its ad branch resets the ad
        // flags and re-attaches callbacks without restarting content. With no ad playing, only the
        // callbacks are re-attached: the no-ad branch would start content.
        if (continuePlaybackAfterAd) {
            continuePlaybackAfterAd = false;
            adController.stop();
            if (playingAd) {
                onAdBreakEnded(false);
            } else {
                playerView.addListener(playerCallbacks);
            }

            playerController.setAlwaysShow(true);
            showPlayerControlIfMaximize();
        }

        playerView.stop();

        if (playerController != null) {
            playerController.reset();
        }

        if (remoteController != null) {
            remoteController.setPlayer(null);
        }

        if (timeshifter != null) {
            timeshifter.cancelRequests();
        }
    }

    /**
     * Switches to archive mode; clearing the channel id for a different telecast makes the later
     * _setChannelId from setTelecastInfo count as a change.
     */
    protected void setTelecast(long telecastId) {
        setContractorId(0);
        onAirOrTimeshift = false;

        if (telecastId != currentTelecastId) {
            currentChannelId = 0;
        }

        _setTelecastId(telecastId);
    }

    protected void showPlayerControlIfMaximize() {
    }

    protected void onFeedbackIntent(FeedbackBuilder builder) {
        builder.setPlaybackMode(getPlaybackMode());
        builder.setContractorId(contractorId);
        builder.setChanelId(getChannelId());
        builder.setChannelTitle(currentChannelTitle);
        builder.setTelecastId(currentTelecastId);
    }

    /**
     * Returns from timeshift to live from the first location; without locations _playChannel
     * reloads the channel.
     */
    private void goToAir() {
        stop();
        channelLocationsCurrentItem = 0;
        if (channelLocations == null) {
            _playChannel(currentChannelId);
        } else {
            _playCurrentChannel();
        }
    }

    /**
     * Requests locations for the current archive telecast; setTelecastLocations receives them. The
     * pending timeshift schedule check (message 1) is cancelled.
     */
    private void _playCurrentTelecast() {
        if (getActivity() == null) {
            return;
        }

        if (!onAirOrTimeshift && currentTelecastId != -1) {
            viewModel.loadTelecastLocations(currentTelecastId);
        }

        mHandler.removeMessages(1);
    }

    /**
     * Starts live playback from the location at channelLocationsCurrentItem. Without locations, or
     * while not resumed, it only requests them, and setChannelLocations calls back here. An index
     * past the end does nothing. Otherwise timeshift state is reset and a new timeshifter is built
     * if any location supports timeshift.
     */
    private void _playCurrentChannel() {
        if (getActivity() == null) {
            return;
        }

        if (channelLocations == null || !isResumed()) {
            viewModel.loadChannelLocations(currentChannelId);
            return;
        }

        if (channelLocationsCurrentItem > (channelLocations.size() - 1)) {
            return;
        }

        onAirOrTimeshift = true;

        if (timeshifter != null) {
            timeshifter.cancelRequests();
            timeshifter = null;
        }

        timeShiftOffset = 0;
        startOverCorrection = 0;

        MediaLocation location = channelLocations.get(channelLocationsCurrentItem);
        setContractorId(location.contractorId);

        MediaLocation timeshift = timeshiftLocation(location, channelLocations);
        if (timeshift != null) {
            timeshifter = new StreamTimeshifter(timeshift, this);
        }

        String source = location.location;

        if (location.type == MediaLocation.Type.mcastudp) {
            UDPProxySettings proxySettings = new UDPProxySettings(getActivity());

            if (proxySettings.isEnabled()) {
                Uri u = Uri.parse(source);
                String scheme = proxySettings.getAddress().startsWith("http://") ? "%s:%d/udp/%s:%d" : "http://%s:%d/udp/%s:%d";
                source = String.format(Locale.getDefault(), scheme,
                        proxySettings.getAddress(), proxySettings.getPort(), u.getHost(), u.getPort());
            }
        }

        adController.setMetaTags(location.adTags);

        setSource(source, location.getAspectRatio(), location.cropX, location.cropY);

        playSource();

        // Back on air, the timeshift schedule check (message 1) is no longer needed.
        mHandler.removeMessages(1);
    }

    // Picks the location itself if it supports timeshift, otherwise one with timeshift
    // from the same territory or the same timezone
    private static MediaLocation timeshiftLocation(MediaLocation location, List<MediaLocation> locations) {
        if (location.hasTimeshift) {
            return location;
        }

        // Candidates are checked in list order and the first match wins, whether it matches by
        // territory or by timezone.
        for (MediaLocation candidate : locations) {
            if (!candidate.hasTimeshift) {
                continue;
            }
            if (candidate.territoryId == location.territoryId) {
                return candidate;
            }
            if (candidate.timezoneOffset != null && candidate.timezoneOffset.equals(location.timezoneOffset)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Acts only on a real change: it drops the title and locations, loads channel info unless a
     * telecast is selected, and applies the channel's saved fit mode.
     */
    private void _setChannelId(long channelId) {
        if (currentChannelId != channelId) {
            currentChannelId = channelId;
            currentChannelTitle = null;
            channelLocations = null;

            if (currentTelecastId <= 0) {
                viewModel.loadChannel(channelId);
            }

            _loadFitMode();

            if (listener != null) {
                listener.channelChanged(channelId);
            }
        }
    }

    /**
     * Reads the channel's fit mode from private preferences keyed by channel id. An unknown stored
     * name keeps the default, except "NONE", which maps to FIT_TO_USER; zoom defaults to 1.
     */
    private void _loadFitMode() {
        if (currentChannelId == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("SimplePlayerFragment_fitMode", Context.MODE_PRIVATE);

        FitMode defaultFitMode = getDefaultFitMode(context);
        String strMode = prefs.getString(String.valueOf(currentChannelId), null);

        if (strMode != null) {
            try {
                defaultFitMode = FitMode.valueOf(strMode);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Unsupported fit-mode", ex);
                if ("NONE".equals(strMode)) {
                    defaultFitMode = FitMode.FIT_TO_USER;
                }
            }
        }

        float zoom = prefs.getFloat(currentChannelId + "_zoom", 1.f);

        playerView.setFitMode(defaultFitMode);
        playerView.setZoom(zoom);
    }

    /**
     * Saves the mode per channel id; zoom is stored only for FIT_TO_USER. Channel 0 saves nothing.
     */
    private void _saveFitMode() {
        if (currentChannelId == 0) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("SimplePlayerFragment_fitMode", Context.MODE_PRIVATE).edit();
        FitMode fitMode = playerView.getFitMode();
        editor.putString(String.valueOf(currentChannelId), fitMode.toString());

        if (fitMode == FitMode.FIT_TO_USER) {
            float zoom = playerView.getUserZoom();
            editor.putFloat(currentChannelId + "_zoom", zoom);
        }
        editor.apply();
    }

    /**
     * On a real change it clears both telecast dates before requesting the telecast, so live
     * positions read 0 and duration reads 0 until setTelecastInfo answers.
     */
    private void _setTelecastId(long telecastId) {
        if (currentTelecastId == telecastId) {
            return;
        }

        if (currentTelecastId > 0 && telecastId > 0 && playerView.isPlaying() && onAirOrTimeshift) {
            playerView.getPlayerType();
        }
        currentTelecastId = telecastId;
        currentTelecastDate = null;
        currentTelecastEnd = null;

        viewModel.loadTelecast(telecastId, currentChannelId != 0);
        if (listener != null) {
            listener.telecastChanged(telecastId);
        }
        if (playerController != null) {
            playerController.setTelecast(telecastId);
        }
    }

    /**
     * The arguments bundle created in onCreate stores the source and position saved in onStop, so
     * the next play call can resume them.
     */
    private int getSavedPosition() {
        return getArguments().getInt("player_curent_position_key", 0);
    }

    private String getSavedSource() {
        return getArguments().getString("player_curent_source_key", "");
    }

    private void saveSource(String source) {
        getArguments().putString("player_curent_source_key", source);
    }

    private void savePosition(int position) {
        getArguments().putInt("player_curent_position_key", position);
    }

    /**
     * Starts a live channel. If this channel is already playing live it returns at once. Switching
     * from archive or to another channel resets live state and ids. A source saved by onStop is
     * replayed directly; otherwise a pre-roll is prepared and the channel's locations are played,
     * or the denied path runs.
     */
    private void _playChannel(long channelId) {
        adController.setAdsEnabled(true);
        adController.setMiddrollBannerEnabled(true);
        adController.setMiddrollVideoEnabled(false);

        if (onAirOrTimeshift && channelId == currentChannelId && playerView.isPlaying()) {
            return;
        }
        setContractorId(0);
        timeMeasure = null;
        progressBar.setVisibility(View.VISIBLE);

        if (!onAirOrTimeshift || channelId != currentChannelId) {
            stoppedPosition = 0;
            stop();
            // Clearing the id when coming from archive or timeshift makes _setChannelId treat even
            // the same channel as new, so its locations are dropped and reloaded.
            if (!onAirOrTimeshift || timeShiftOffset > 0) {
                currentChannelId = 0;
            }
            onAirOrTimeshift = true;
            timeShiftOffset = 0;
            startOverCorrection = 0;
            waitingTelecastInfoWithoutLocations = false;
            _setTelecastId(-1);
            _setChannelId(channelId);
        }

        // Resumes the stream saved in onStop at its frozen position, then clears the saved values
        // so they are used once.
        final String curSource = getSavedSource();
        if (curSource != "") {
            playerView.setPlayerType(-1);
            int curPosition = getSavedPosition();
            if (curPosition > 0) {
                stoppedPosition = curPosition;
            }
            playerView.play(curSource);
            saveSource("");
            savePosition(0);

            getArguments().putBoolean("player_ad_playing_on_stop_key", false);
        } else {
            if (castSession == null) {
                playerController.setAlwaysShow(false);
                playerController.hide();
                // The pre-roll is reset only when no ad was playing at onStop; otherwise the flag
                // is just cleared.
                if (!getArguments().getBoolean("player_ad_playing_on_stop_key", false)) {
                    adController.resetPreRoll(AdPlaces.getPreRollPlaceId(context, true));
                } else {
                    getArguments().putBoolean("player_ad_playing_on_stop_key", false);
                }
            }

            // A first location marked denied sends the user to the denied handler instead of
            // playback.
            if ((channelLocations == null) || channelLocations.isEmpty() || (channelLocations.get(0).access != MediaLocation.Access.denied)) {
                playerView.setPlayerType(-1);
                _playCurrentChannel();
            } else {
                setContractorId(channelLocations.get(0).contractorId);
                loadDeniedLocation(currentChannelId, contractorId);
            }
        }
    }

    /**
     * Starts an archive telecast. If the ad controller reports a saved player position, it
     * restores that and nothing else runs. If the same telecast is already playing, nothing is
     * done.
     */
    private void _playTelecast(long telecastId) {
        adController.setAdsEnabled(true);
        adController.setMiddrollBannerEnabled(true);
        adController.setMiddrollVideoEnabled(true);

        if (adController.currentPlayerPositionIsSaved()) {
            adController.restoreSavedPlayerPosition();
            return;
        }

        if (!onAirOrTimeshift && isPlaying() && telecastId == currentTelecastId) {
            return;
        }

        stoppedPosition = 0;

        stop();
        waitingTelecastInfoWithoutLocations = false;
        setTelecast(telecastId);
        playerView.setPlayerType(-1);

        progressBar.setVisibility(View.VISIBLE);

        String curSource = getSavedSource();
        int curPosition = getSavedPosition();

        // A source saved by onStop is replayed at its position, skipping the pre-roll; locations
        // are still requested afterwards.
        boolean isRestorePosition = (curSource != "") && (curPosition >= 0);

        if (isRestorePosition) {
            playerView.play(curSource, curPosition);
            getArguments().putBoolean("player_ad_playing_on_stop_key", false);
        } else if (castSession == null) {
            playerController.setAlwaysShow(false);
            playerController.hide();
            if (!getArguments().getBoolean("player_ad_playing_on_stop_key", false)) {
                adController.resetPreRoll(AdPlaces.getPreRollPlaceId(context, false));
            } else {
                getArguments().putBoolean("player_ad_playing_on_stop_key", false);
            }
        }
        _playCurrentTelecast();
    }

    /**
     * With player type 105 on air, magnet locations are skipped by moving to the next one.
     * Playback starts only while resumed and visible. Without a Cast session the pre-roll runs
     * first and content follows from onAdBreakEnded; with a session, content plays directly.
     */
    private void playSource() {
        if (playerView.getPlayerType() == 105) {
            if ((getPlaybackMode() == PlaybackMode.ON_AIR) && channelLocations.get(channelLocationsCurrentItem).type == MediaLocation.Type.magnet) {
                channelLocationsCurrentItem++;
                _playCurrentChannel();
                return;
            }
        }

        if (!isResumed() || !isVisible()) {
            return;
        }

        if (castSession == null) {
            adController.startPreRoll();
        } else {
            _playContent();
        }
    }

    /**
     * Starts or continues the startup time measurement, hands this player to the remote
     * controller, applies the source's aspect and crop, and seeks to a frozen live position if one
     * is set.
     */
    private void _playContent() {
        Logger.i(LOG_TAG, "Try play " + currentSource);
        if (timeMeasure == null) {
            timeMeasure = new TimeMeasure();
            timeMeasure.measureStart(currentSource);
        } else {
            timeMeasure.measureContinue(currentSource);
        }

        if (remoteController != null) {
            remoteController.setPlayer(this);
        }
        playerView.setAspectRatio(aspectRatio);
        playerView.setAutoCrop(cropX, cropY);
        playerView.play(currentSource);
        if (stoppedPosition > 0) {
            seekTo(stoppedPosition);
        }
    }

    protected void playing(boolean playing) {
        if (listener != null) {
            listener.playing(playing);
        }
    }

    /**
     * Notifies the listener only when the id actually changes.
     */
    private void setContractorId(long contractorId) {
        if (this.contractorId == contractorId) {
            return;
        }

        this.contractorId = contractorId;

        if (listener != null) {
            listener.contractorChanged(contractorId);
        }
    }

    public final boolean isIntersectionChannelPlayed() {
        return isIntersections;
    }

    public final boolean isPornoChannelPlayed() {
        return isPorno;
    }

    /**
     * Reads the first row of the wrapped ChannelCursor. On air with a schedule, it adopts the
     * channel's current telecast; if that id is unchanged, it schedules the next check at the
     * telecast's end instead.
     */
    private void setChannelInfo(Cursor data) {
        Log.d(LOG_TAG, "load channel info");
        if (data.getCount() > 0) {
            ChannelCursor cursor = (ChannelCursor) ((CursorWrapper) data).getWrappedCursor();
            cursor.moveToFirst();
            long id = cursor.getChannelId();
            boolean favourite = cursor.getFavourite() == 1;
            currentChannelTitle = cursor.getTitle();
            isPorno = cursor.getIsPorno() == 1;
            hasSchedule = cursor.getHasSchedule();
            isIntersections = cursor.getIsIntersections() == 1;
            boolean denied = cursor.getIsDenied();
            int number = cursor.getNumber();
            channelInfoLoaded(id, currentChannelTitle, favourite, number, denied, isIntersections);
            _setChannelId(id);
            if (listener != null) {
                listener.hasSchedule(hasSchedule == 1);
            }
            if ((hasSchedule == 1) && (getPlaybackMode() == PlaybackMode.ON_AIR)) {
                long newTelecastId = cursor.getCurrentTelecastId();
                if (newTelecastId == currentTelecastId) {
                    waitForTelecastChange();
                }
                _setTelecastId(newTelecastId);
            }
        }
    }

    /**
     * Hook for subclasses; by default forwards the channel info to the listener.
     */
    protected void channelInfoLoaded(long id, String title, boolean favourite, int number, boolean denied, boolean isIntersection) {
        if (listener != null) {
            listener.onChannelInfoLoaded(id, title, favourite, number, denied);
        }
    }

    /**
     * An empty list is ignored. Playback starts from the first location only when nothing is
     * playing; purchased no-ads partner locations turn ads off, and a denied first location goes
     * to the denied handler.
     */
    private void setChannelLocations(List<MediaLocation> locations) {
        Log.d(LOG_TAG, "load channel location");
        if (locations.size() > 0) {
            channelLocations = locations;
            channelLocationsCurrentItem = 0;
            MediaLocation location = channelLocations.get(0);
            if ((channelLocations == null) || channelLocations.isEmpty() || (location.access != MediaLocation.Access.denied)) {
                if (!isPlaying()) {
                    if (location.access == MediaLocation.Access.purchased && location.noAdsPartner) {
                        adController.setAdsEnabled(false);
                    }
                    _playCurrentChannel();
                }
            } else {
                loadDeniedLocation(currentChannelId, channelLocations.get(0).contractorId);
            }
        }
    }

    /**
     * Hides the spinner before handing over to the subclass hook.
     */
    private void loadDeniedLocation(long currentChannelId, long contractorId) {
        progressBar.setVisibility(View.GONE);
        onLoadDeniedLocation(currentChannelId, contractorId);
    }

    protected void onLoadDeniedLocation(long currentChannelId, long contractorId) {
    }

    /**
     * Result of the timeshift schedule check (message 1): a new telecast replaces the current one,
     * and the same telecast schedules another check.
     */
    private void setCurrentTelecast(Cursor cursor) {
        Log.d(LOG_TAG, "load telecast info by time");
        if ((cursor != null) && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Telecast telecast = Telecast.fromJson(cursor.getString(cursor.getColumnIndex("data")));
            if (telecast.id != currentTelecastId) {
                adController.setMetaTags(telecast.adTags);
                _setTelecastId(telecast.id);
            } else {
                waitForTelecastChange();
            }
        }
    }

    /**
     * Dates are taken only when the loaded telecast is the current one; end = start + duration s ×
     * 1000, e.g. 1,800 s adds 1,800,000 ms. A pending empty-locations case is then resolved: live
     * playback if now lies inside the telecast, otherwise the not-found dialog.
     */
    private void setTelecastInfo(Cursor data) {
        Log.i(LOG_TAG, "load telecast info");
        if (data.getCount() > 0) {
            data.moveToFirst();
            Telecast telecast = Telecast.fromJson(data.getString(data.getColumnIndex("data")));
            playerController.automaticTransition = telecast.isHighlight();
            if (telecast.isHighlight()) {
                adController.setAdsEnabled(false);
            }
            long telecastChannelId = telecast.channel.channelId;
            _setChannelId(telecastChannelId);
            currentChannelTitle = data.getString(data.getColumnIndex("channel"));
            if (telecast.id == currentTelecastId) {
                currentTelecastDate = telecast.date.toCalendar();
                long endTimeStampMs = currentTelecastDate.getTimeInMillis() + 1_000L * telecast.duration;
                currentTelecastEnd = Utils.getCalendar(new Date(endTimeStampMs));
            }
            adController.setMetaTags(telecast.adTags);
            telecastInfoLoaded(telecast);

            if (waitingTelecastInfoWithoutLocations) {
                waitingTelecastInfoWithoutLocations = false;
                Calendar currentTime = Calendar.getInstance();
                if (currentTime.after(currentTelecastDate) && currentTime.before(currentTelecastEnd)) {
                    _playChannel(currentChannelId);
                } else {
                    loadTelecastWithoutLocation(currentChannelId, contractorId);
                }
            }

            // Live playback of this channel re-arms the end-of-telecast check with the new dates.
            if ((currentChannelId == telecastChannelId) && onAirOrTimeshift) {
                waitForTelecastChange();
            }

        }
    }

    /**
     * Hook for subclasses; by default passes title and description to the listener.
     */
    protected void telecastInfoLoaded(Telecast telecast) {
        if (listener != null) {
            listener.onTelecastInfoLoaded(telecast.title, telecast.description);
        }
    }

    /**
     * The ad_tags column holds comma-separated ids, e.g. "3,7" gives [3, 7]; an empty string gives
     * an empty list.
     */
    private List<Long> parseAdTags(Cursor data) {
        String tags = data.getString(data.getColumnIndex("ad_tags"));
        if (tags.isEmpty()) {
            return new ArrayList<>();
        }
        return Stream.of(tags.split(",")).map(Long::valueOf).toList();
    }

    /**
     * Known dates decide the path. Now inside the telecast plays the channel as live or timeshift.
     * After the end with rows, the first row plays. Any other case shows the not-found dialog.
     * Unknown dates play the first row if any, or else wait for setTelecastInfo; the cursor is
     * closed in every case.
     */
    private void setTelecastLocations(Cursor data) {
        Log.d(LOG_TAG, "load telecast location");
        int colLocation = data.getColumnIndex("location");
        int colContractor = data.getColumnIndex("contractor_id");
        int colStatus = data.getColumnIndex("status");
        int colNoAdsPartner = data.getColumnIndex("no_ads_partner");
        boolean shouldRestartPlayback = false;
        boolean runTimeshift = false;
        boolean loadWithoutLocation = false;
        boolean waitForInfoWithoutLocation = false;
        Calendar currentTime = Calendar.getInstance();

        if ((currentTelecastDate != null) && (currentTelecastEnd != null)) {
            if (currentTime.after(currentTelecastDate) && currentTime.before(currentTelecastEnd)) {
                runTimeshift = true;
            } else if (currentTime.after(currentTelecastEnd) && data.getCount() > 0) {
                shouldRestartPlayback = true;
            } else {
                loadWithoutLocation = true;
            }
        } else {
            if (data.getCount() > 0) {
                shouldRestartPlayback = true;
            } else {
                waitForInfoWithoutLocation = true;
            }
        }

        if (runTimeshift) {
            _playChannel(currentChannelId);
        } else if (shouldRestartPlayback) {
            data.moveToFirst();
            String source = data.getString(colLocation);
            String statusRep = data.getString(colStatus);
            long currentContractorId = data.getLong(colContractor);
            boolean hasNoAdsPartner = data.getInt(colNoAdsPartner) == 1;
            setContractorId(currentContractorId);

            Rip.RipStatus status = Rip.RipStatus.valueOf(statusRep);

            if (status == Rip.RipStatus.ACCESS_PURCHASED && hasNoAdsPartner) {
                adController.setAdsEnabled(false);
            }

            if (status == Rip.RipStatus.ACCESS_DENIED) {
                Log.d(LOG_TAG, "denied telecast");
                loadDeniedLocation(currentChannelId, currentContractorId);
            } else {
                timeMeasure = null;
                adController.setMetaTags(parseAdTags(data));
                setSource(source);
                playSource();
            }
        } else if (loadWithoutLocation) {
            loadTelecastWithoutLocation(currentChannelId, contractorId);
        } else if (waitForInfoWithoutLocation) {
            waitingTelecastInfoWithoutLocations = true;
        }
        data.close();
    }

    /**
     * Archive sources get ratio 0 and crop 100 by 100.
     */
    private void setSource(String source) {
        setSource(source, 0, 100, 100);
    }

    /**
     * Clearing isInPlayingState lets onError retry fallbacks for this new source.
     */
    private void setSource(String src, float ratio, int x, int y) {
        isInPlayingState = false;
        currentSource = src;
        aspectRatio = ratio;
        cropX = x;
        cropY = y;
    }

    /**
     * Skipped while the player view is not attached to a window. The dialog is registered with the
     * remote dialog controller, so a remote button dismisses it too.
     */
    private void showErrorDialog(int errorCode, int errorType) {
        if (playerView.getWindowToken() == null) {
            return;
        }
        String message = PlaybackErrors.errorMessage(getContext(), errorCode, errorType);
        String title = getString(android.R.string.VideoView_error_text_unknown);
        String alertText = title + message;

        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).setMessage(alertText)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> DialogsRemoteController.sharedInstance().onDialogDismiss(getActivity(), "player_error"))
                .setCancelable(false).show();
        DialogsRemoteController.sharedInstance().registerDialog(getActivity(), "player_error", "", alertText, Arrays.asList(getString(R.string.button_ok)), dialogButton -> dlg.dismiss());
    }

    /**
     * Message choice: with no channel, "not found"; with a channel, "not in archive", or "not yet
     * in air" when the telecast starts in the future.
     */
    protected void loadTelecastWithoutLocation(long currentChannelId, long contractorId) {
        if (playerView.getWindowToken() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        playerController.show();

        int messageId = R.string.telecast_not_found;
        if (currentChannelId > 0) {
            messageId = R.string.telecast_not_in_archive;
            Calendar now = Calendar.getInstance();
            if (currentTelecastDate != null && now.before(currentTelecastDate)) {
                messageId = R.string.telecast_not_yet_in_air;
            }
        }

        String alertText = getString(messageId);

        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).setMessage(alertText)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> DialogsRemoteController.sharedInstance().onDialogDismiss(getActivity(), "content_error"))
                .setCancelable(false).show();
        DialogsRemoteController.sharedInstance().registerDialog(getActivity(), "content_error", "", alertText, Arrays.asList(getString(R.string.button_ok)), dialogButton -> dlg.dismiss());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_simple_player_fragment, null);
    }

    /**
     * Creates the ad controller around the player view and, after recreation, restores ids and
     * timeshift state before resuming. The telecast id is restored before the channel id, so
     * _setChannelId skips loading channel info when a telecast is present.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playerView = view.findViewById(R.id.player);
        playerView.addListener(playerCallbacks);
        progressBar = view.findViewById(R.id.loading);
        ViewGroup adContainer = view.findViewById(R.id.ads);
        adController = new AdPlayController(context, playerView, adContainer, this);

        if (savedInstanceState != null) {
            stoppedPosition = savedInstanceState.getInt("stoppedPosition");
            _setTelecastId(savedInstanceState.getLong("currentTelecastId"));
            _setChannelId(savedInstanceState.getLong("currentChannelId"));
            timeShiftOffset = savedInstanceState.getInt("timeShiftOffset");
            startOverCorrection = savedInstanceState.getLong("startOverCorrection");
            onAirOrTimeshift = savedInstanceState.getBoolean("onAir");
            if (!onAirOrTimeshift) {
                if (currentTelecastId > 0) {
                    _playCurrentTelecast();
                }
            } else if (currentChannelId > 0) {
                _playCurrentChannel();
            }
        }
    }

    /**
     * Message 0 reloads channel info to pick up the next telecast on air; message 1 asks for the
     * telecast shown at the timeshifted moment; message 2 is the delayed spinner.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                if (getActivity() != null) {
                    Bundle data = message.peekData();

                    if (data != null) {
                        long channelId = data.getLong("cnId");
                        if (channelId != 0) {
                            viewModel.loadChannel(channelId);
                        }
                    }
                }
                return true;
            case 1:
                if (getActivity() != null) {
                    Bundle bundle = message.peekData();
                    if (bundle != null) {
                        long channelId = bundle.getLong("cnId");
                        if (channelId != 0 && getPlaybackMode() == PlaybackMode.TIMESHIFT) { // timeshift mode
                            // Example: now is 1,000,000 s and the offset is 300 s, so the telecast
                            // at 999,700 s is requested.
                            long actualOffset = Utils.getCalendar().getTimeInMillis() / 1_000 - timeShiftOffset;
                            viewModel.loadCurrentTelecast(channelId, actualOffset);
                        } else {
                            Log.e(LOG_TAG, "Something goes wrong with timeshift timer id=" + channelId + " air=" + onAirOrTimeshift + " offset=" + timeShiftOffset);
                        }
                    }
                }
                return true;
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                return true;
        }
        return false;
    }

    /**
     * The handler and view model must exist before the view is created; each observer routes one
     * kind of loaded data into its setter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler(this);

        viewModel = ViewModels.get(this, PlaybackViewModel.class);

        viewModel.channel().observe(this, this::setChannelInfo);
        viewModel.channelLocations().observe(this, this::setChannelLocations);
        viewModel.currentTelecast().observe(this, this::setCurrentTelecast);
        viewModel.telecast().observe(this, this::setTelecastInfo);
        viewModel.telecastLocations().observe(this, this::setTelecastLocations);

        setArguments(new Bundle());
    }

    /**
     * Keeps the application context so preferences and ads do not hold the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Saves source and real position only when no ad is playing. Unless the player is type 105,
     * locations are dropped so the next play reloads them, and playback stops.
     */
    @Override
    public void onStop() {
        getArguments().putBoolean("player_ad_playing_on_stop_key", playingAd);
        if (!playingAd) {
            if (getCurrentSource() != "") {
                saveSource(getCurrentSource());
                savePosition(getCurrentPositionReal());
            }
        }

        if (playerView.getPlayerType() != 105) {
            channelLocations = null;
            stop();
        }
        super.onStop();
    }

    /**
     * The ad controller is told about the resume before the fragment itself resumes.
     */
    @Override
    public void onResume() {
        adController.onActivityResume();

        super.onResume();
    }

    /**
     * Saves exactly the fields that onViewCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("stoppedPosition", stoppedPosition);
        outState.putLong("currentTelecastId", currentTelecastId);
        outState.putLong("currentChannelId", currentChannelId);
        outState.putInt("timeShiftOffset", timeShiftOffset);
        outState.putLong("startOverCorrection", startOverCorrection);
        outState.putBoolean("onAir", onAirOrTimeshift);
    }

    /**
     * Unless the player is type 105, it pauses and freezes the position for the next resume. The
     * schedule timers are always cancelled.
     */
    @Override
    public void onPause() {
        if (playerView.getPlayerType() != 105) {
            playerView.pause();
            stoppedPosition = getCurrentPosition();

            if (timeshifter != null) {
                timeshifter.cancelRequests();
            }
        }
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        super.onPause();
    }

    /**
     * Offset 0 means back to air. Otherwise the new offset is stored, the start-over correction is
     * optionally taken from the current position, the schedule check is re-armed, and the
     * timeshifted stream plays.
     */
    @Override
    public void onSeekCompleted(String uri, int offset, boolean handlePosition) {
        if (offset == 0) {
            _playCurrentChannel();
            return;
        }

        MediaLocation location = timeshifter.location;
        timeShiftOffset = offset;
        if (handlePosition) {
            startOverCorrection = getCurrentPosition();
        }
        setContractorId(location.contractorId);

        timeMeasure = null;

        waitForTelecastChange();

        setSource(uri, location.getAspectRatio(), location.cropX, location.cropY);

        playSource();
    }

    /**
     * A failed timeshift seek falls back to live playback of the current location.
     */
    @Override
    public void onSeekFailed() {
        _playCurrentChannel();
    }

    /**
     * Schedules a schedule check for when the shown telecast should end: end - (now - offset ×
     * 1000). Example: end in 10 min with offset 300 s gives 15 min. On air adds 1 to 5 s at random
     * and uses message 0; timeshift uses message 1. An unknown end uses 60 s, and a negative delay
     * becomes 60 s.
     */
    private void waitForTelecastChange() {
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);

        long delay = 60_000;
        if (currentTelecastEnd != null) {
            delay = currentTelecastEnd.getTimeInMillis() - (System.currentTimeMillis() - timeShiftOffset * 1000);
        }

        Message msg;
        int time = 0;
        if (timeShiftOffset == 0) {
            time = new Random().nextInt(5) + 1;
            delay += time * 1000;
            msg = Message.obtain(mHandler, 0);
        } else {
            msg = Message.obtain(mHandler, 1);
        }

        Bundle data = new Bundle();
        data.putLong("cnId", currentChannelId);
        msg.setData(data);
        if (delay < 0) {
            delay = 60_000;
        }
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Callbacks the host receives for channel, telecast, contractor, playback and ad changes.
     */
    public interface SimplePlayerFragmentListener {

        void channelChanged(long channelId);

        void telecastChanged(long telecastId);

        void contractorChanged(long contractorId);

        void playing(boolean isPlaying);

        void onChannelInfoLoaded(long id, String title, boolean favourite, int number, boolean denied);

        void onTelecastInfoLoaded(String title, String description);

        void adStarted();

        void adStopped();

        void videoSizeChanged(int width, int height);

        void minimize();

        void hasSchedule(boolean hasSchedule);
    }

    /**
     * Derived by getPlaybackMode from onAirOrTimeshift and timeShiftOffset.
     */
    public enum PlaybackMode {ON_AIR, TIMESHIFT, ARCHIVE}
}
