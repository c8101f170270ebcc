/*
 * Hosts a player inside a draggable panel whose second area shows either telecast info or a
 * rubric's story list. The static play methods store a content id, a mode and a first-start flag
 * in the argument bundle and put the fragment into a container. onStart reads these back and
 * routes to showChannel, showTelecast or showStory, which set the second fragment and start
 * playback. Callbacks from the draggable panel and from the player keep both areas in step: drag
 * offsets change volume and visibility, and video size sets the panel height. Telecast and
 * schedule changes go to the info fragment; the shared isStopped flag keeps later starts from
 * restarting playback after stopPlayer.
 */
package ru.cn.tv.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.draggableview.DraggableView;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.mobile.rubric.RubricFragment;
import ru.cn.tv.mobile.telecast.TelecastInfoFragment;
import ru.cn.tv.mobile.telecasts.TelecastsListFragment;

public class FloatingPlayerFragment extends FloatingPlayerFragmentBase {
    public static FloatingPlayerFragment playChannel(long channelId, FragmentManager fm, int containerViewId) {
        // Channel mode. The rubricId of 0 is never stored, since only RUBRIC mode writes
        // "rubric_id".
        return create(channelId, 0, TELECAST_INFO_CHANNEL, fm, containerViewId);
    }

    public static FloatingPlayerFragment playStory(long recordId, long rubricId, FragmentManager fm, int containerViewId) {
        return create(recordId, rubricId, RUBRIC, fm, containerViewId);
    }

    public static FloatingPlayerFragment playTelecast(long recordId, FragmentManager fm, int containerViewId) {
        return create(recordId, 0, TELECAST_INFO_RECORD, fm, containerViewId);
    }

    /**
     * The fragment replaces whatever is in containerViewId and the transaction is committed before
     * return, so playback begins only when the fragment later reaches onStart. first_start starts
     * as true so the first show resets the position and maximizes the panel.
     */
    private static FloatingPlayerFragment create(long id, long rubricId, int mode, FragmentManager fm, int containerViewId) {
        FloatingPlayerFragment fragment = new FloatingPlayerFragment();

        Bundle arg = new Bundle();
        arg.putBoolean("first_start", true);

        arg.putInt("type_key", mode);
        arg.putLong("content_key", id);

        if(mode == RUBRIC)
            arg.putLong("rubric_id", rubricId);

        fragment.setArguments(arg);
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.replace(containerViewId, fragment);

        transaction.commit();
        return fragment;
    }

    protected boolean canPlayerMinimize() {
        return player.canMinimize();
    }

    /**
     * An existing TelecastInfoFragment is reused, with only its no-schedule text cleared, so
     * channel and telecast switches keep one info panel. A new one opens a selected record's story
     * only when it has a related rubric.
     */
    private void instantiateTelecastInfoFragment() {
        if(secondFragment() != null && secondFragment() instanceof TelecastInfoFragment) {
            ((TelecastInfoFragment) secondFragment()).hideNoScheduleText();
        } else {
            TelecastInfoFragment fragment = new TelecastInfoFragment();

            fragment.setListener(new TelecastsListFragment.OnTelecastSelectedListener() {
                @Override
                public void onRecordSelected(long telecastId, boolean hasArchive, long position, long duration) {
                    // The related rubric is read when a record is picked, not when the listener is
                    // set, so it reflects what the info fragment holds at that moment; without a
                    // rubric the selection is ignored.
                    final Rubric rubric = fragment.getRelatedRubric();

                    if(rubric != null) {
                        final long rubricId = rubric.id;
                        showStory(telecastId, rubricId, true);
                    }
                }
            });

            setSecondFragment(fragment);
        }

    }

    /**
     * Replaces the second area with a RubricFragment for rubricId and plays recordId. Records
     * picked in that list are played with the same resetPosition given here.
     */
    private void showStory(long recordId, final long rubricId, boolean resetPosition) {
        RubricFragment rubricFragment = new RubricFragment();


        rubricFragment.setRubricId(rubricId);
        rubricFragment.setListener(new TelecastsListFragment.OnTelecastSelectedListener() {
            @Override
            public void onRecordSelected(long telecastId, boolean hasArchive, long position, long duration) {
                player.playTelecast(telecastId, resetPosition);
            }
        });

        setSecondFragment(rubricFragment);
        player.playTelecast(recordId, resetPosition);
    }

    private void showTelecast(long recordId, boolean resetPosition) {
        // Reuses the existing info panel when one is shown, then plays the record.
        instantiateTelecastInfoFragment();

        player.playTelecast(recordId, resetPosition);
    }

    private void showChannel(long channelId, boolean resetPosition) {


        instantiateTelecastInfoFragment();

        player.playChannel(channelId, resetPosition);

    }

    /**
     * The player is switched first; the base then locks the panel in its maximized state and
     * reapplies the orientation layout.
     */
    public void fullScreen(boolean locked) {
        player.fullScreen(locked);
        super.fullScreen(locked);
    }

    public void maximize(boolean animated) {
        // offsetChanged hides the player view whenever the horizontal offset is non-zero, so the
        // view is made visible again before maximizing.
        player.getView().setVisibility(View.VISIBLE);
        super.maximize(animated);
    }

    public void minimize(boolean animated) {
        // The base minimize stops playback (setting isStopped), closes the panel at once and hides
        // this fragment's view. Controls are then hidden only if the player reports it can
        // minimize.
        super.minimize(animated);

        if(player.canMinimize()) {
            player.mustHideControls(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // After stopPlayer, a later start does not restart playback; only onViewCreated clears the
        // flag.
        if(isStopped)
            return;

        Bundle arg = getArguments();
        int type = arg.getInt("type_key");

        switch(type) {
            case RUBRIC:
                // first_start is passed as resetPosition, so it is true only on the first start
                // after create.
                showStory(arg.getLong("content_key"), arg.getLong("rubric_id"), arg.getBoolean("first_start"));
                break;
            case TELECAST_INFO_RECORD:
                showTelecast(arg.getLong("content_key"), arg.getBoolean("first_start"));
                break;
            case TELECAST_INFO_CHANNEL:
                showChannel(arg.getLong("content_key"), arg.getBoolean("first_start"));
                break;
        }

        // The flag is cleared in the argument bundle itself, so the panel is maximized only once
        // per fragment instance. An unmatched type starts nothing but still maximizes on the first
        // start.
        if(arg.getBoolean("first_start")) {
            arg.putBoolean("first_start", false);

            maximize(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The player fragment is installed as the first area each time a view is created, and
        // isStopped is reset so the next onStart plays again.
        addFirstFragment(player, Color.BLACK);
        isStopped = false;

        setDraggableListener(new DraggableView.DraggableViewListener() {
            float lastOffsetX = 0;

            @Override
            public void closed() {
                // Playback stops only while the player is attached, and later starts leave it
                // stopped; the info description is collapsed as well.
                if(player.isAdded()) {
                    stopPlayer();
                    player.onMinimize();
                    if(secondFragment() instanceof TelecastInfoFragment) {
                        ((TelecastInfoFragment) secondFragment()).hideDescription(0);
                    }
                }
            }

            @Override
            public boolean dragViewClicked() {
                if(isMinimized())
                    maximize(true);

                return true;
            }

            @Override
            public boolean dragViewDoubleClicked() {
                return false;
            }

            @Override
            public void maximized() {
                player.onMaximize();

                // In landscape, maximizing also puts the activity into full screen. The host must
                // be a FullScreenActivity and an AppCompatActivity with a support action bar, or
                // these casts and calls fail.
                if(isHorizontal()) {
                    FullScreenActivity activity = (FullScreenActivity) getActivity();

                    if(!activity.isFullScreen())
                        activity.fullScreen(true);
                }

                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            }

            @Override
            public void minimized() {
                player.onMinimize();
            }

            @Override
            public void offsetChanged(float offsetX, float offsetY) {
                if(player.getView() == null)
                    return;

                // Any non-zero horizontal offset hides the player view; comparing with the current
                // visibility first avoids resetting it on every move.
                int visibility = (offsetX != 0 ? View.GONE : View.VISIBLE);

                if(visibility != player.getView().getVisibility())
                    player.getView().setVisibility(visibility);

                // A horizontal drag sets the volume to 1 - offsetX (0.3 gives 0.7); back at the
                // centre it is 1 again. Only closing stops the player.
                if(lastOffsetX != offsetX) {
                    player.setVolume(1.0f - offsetX);
                    lastOffsetX = offsetX;
                }

                // Controls are hidden while the panel is dragged downward (offsetY > 0).
                player.mustHideControls(offsetY > 0);
            }
        });

        player.setListener(new SimplePlayerFragment.SimplePlayerFragmentListener() {
            @Override
            public void playing(boolean playing) { }

            @Override
            public void videoSizeChanged(int width, int height) {
                if(width != 0 && height != 0) {
                    // The height keeps the video's aspect ratio at the panel's minimum width: with
                    // a min width of 320 and a 1280x720 video, 320 / 1280 * 720 = 180. The float
                    // cast avoids integer division, which would give 0 here, and zero sizes are
                    // skipped to avoid dividing by zero.
                    int minHeight = (int) ((float) getFirstViewMinWidth() / width * height);

                    setFirstViewMinHeight(minHeight);
                }
            }

            @Override
            public void telecastChanged(long telecastId) {
                // The change goes to whichever second fragment is shown: the info panel loads the
                // telecast, and the rubric list checks it.
                if(secondFragment() instanceof TelecastInfoFragment) {
                    ((TelecastInfoFragment) secondFragment()).setTelecast(telecastId);
                } else if(secondFragment() instanceof RubricFragment) {
                    ((RubricFragment) secondFragment()).checkTelecast(telecastId);
                }
            }

            @Override
            public void adStarted() { }

            @Override
            public void adStopped() { }

            @Override
            public void channelChanged(long channelId) { }

            @Override
            public void onChannelInfoLoaded(long id, String title, boolean favourite, int number, boolean denied) { }

            @Override
            public void onTelecastInfoLoaded(String name, String description) { }

            @Override
            public void hasSchedule(boolean value) {
                // Toggles the no-schedule text on the info panel; while a rubric list is shown,
                // the value is ignored.
                if(secondFragment() instanceof TelecastInfoFragment) {
                    if(!value) {
                        ((TelecastInfoFragment) secondFragment()).showNoScheduleText();
                    } else
                        ((TelecastInfoFragment) secondFragment()).hideNoScheduleText();
                }
            }

            @Override
            public void contractorChanged(long contractorId) {
                if(secondFragment() instanceof TelecastInfoFragment) {
                    ((TelecastInfoFragment) secondFragment()).setContractor(contractorId);
                }
            }

            @Override
            public void minimize() {
                // A player request to minimize is honoured only while the panel is maximized.
                if(isMaximized())
                    FloatingPlayerFragment.this.minimize(true);
            }
        });
    }

    /**
     * isStopped is set before stopping so later onStart calls leave playback stopped.
     */
    public void stopPlayer() {
        isStopped = true;
        player.stop();
    }

    /**
     * Mode values stored under "type_key" and dispatched in onStart.
     */
    private static final int TELECAST_INFO_CHANNEL = 1;
    private static final int TELECAST_INFO_RECORD = 2;
    private static final int RUBRIC = 3;

    /**
     * Created together with this fragment, so the same player instance is re-added as the first
     * area whenever a view is created.
     */
    private SimplePlayerFragmentEx player = new SimplePlayerFragmentEx();

    boolean isStopped;


}
