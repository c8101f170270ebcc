/*
 * Hosts a channel list and the schedule for the chosen channel in a one-or-two-pane layout, and
 * tracks the current pane in page. Opening a schedule the user didn't pick may first show an
 * interstitial banner. In that case the schedule opens when the banner is dismissed, through a
 * ScheduleOpenEvent posted on the default EventBus and received by scheduleOpenEventListener. That
 * listener is registered from onAttach to onDetach, so events posted while the fragment is
 * detached are not handled here. Back handling returns from the schedule to the channel list and
 * notifies the host listener.
 */
package ru.cn.tv.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.cn.ad.DorvolioAds;
import ru.cn.ad.interstitial.InterstitialBanner;
import ru.cn.events.ScheduleOpenEvent;
import ru.cn.tv.R;
import ru.cn.tv.mobile.calendar.CalendarScheduleFragment;
import ru.cn.tv.mobile.channels.rubrics.ChannelGroupsFragment;
import ru.cn.utils.Utils;
import ru.cn.view.OneTwoFragmentLayout;

public class ChannelsScheduleFragment extends Fragment {

    private ChannelGroupsFragment channelsFragment;
    private CalendarScheduleFragment scheduleFragment;
    private OneTwoFragmentLayout layout12;
    /**
     * 0 while the channel list is current and 1 while the schedule is. The value survives view
     * recreation and is reapplied in onViewCreated.
     */
    private int page;
    private ChannelsScheduleFragmentListener listener;

    /**
     * Receives each ScheduleOpenEvent, including the one posted after an ad is dismissed, and
     * opens that channel's schedule.
     */
    private Object scheduleOpenEventListener = new Object() {
        @Subscribe
        public void onScheduleOpen(ScheduleOpenEvent event) {
            openScheduleImpl(event.getChannelId());
        }
    };

    public interface ChannelsScheduleFragmentListener {
        void onListOpened();
    }

    private boolean isHorizontal() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void openChannels() {
        page = 0;
        layout12.setCurrentPage(0);
        layout12.showSecondFragment(false);
        // Clears the highlighted channel in the list, since no schedule is shown.
        channelsFragment.checkCurrentChannel(false);

        if (listener != null) {
            listener.onListOpened();
        }
    }

    /**
     * Highlights the channel in the list, points the schedule at it, then switches to the second
     * pane and shows it.
     */
    private void openScheduleImpl(long channelId) {
        channelsFragment.setCurrentChannel(channelId);
        channelsFragment.checkCurrentChannel(true);

        scheduleFragment.setChannelId(channelId);
        page = 1;
        layout12.setCurrentPage(1);
        layout12.showSecondFragment(true);
    }

    private boolean showAdvBanner(final long cnId) {
        // Tablets get no banner placement, so they never show the ad here.
        String ppi = Utils.isTablet(getContext()) ? null : "QDhB8u";

        if (ppi != null && DorvolioAds.hasOpportunity(ppi)) {
            DorvolioAds.consumeOpportunity(ppi);

            InterstitialBanner banner = new InterstitialBanner(getContext(), ppi);

            // Returns true only when a banner is actually shown. The caller then leaves opening
            // the schedule to onAdDismissed.
            if (banner.isReady()) {
                banner.setListener(new InterstitialBanner.Listener() {
                    @Override
                    public void onAdPurchaseNoAds() {
                    }

                    @Override
                    public void onAdShown() {
                    }

                    @Override
                    public void onAdDismissed() {
                        EventBus.getDefault().post(new ScheduleOpenEvent(cnId));
                    }
                });

                banner.show();
                return true;
            }
        }

        return false;
    }

    /**
     * Consumes back only on the schedule page, returning to channels. On the channel page the host
     * handles it.
     */
    public boolean backPressed() {
        if (page == 1) {
            openChannels();
            return true;
        }

        return false;
    }

    public boolean canGoBack() {
        return page != 0;
    }

    public String getChannelTitle() {
        return channelsFragment.getTitle();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(scheduleOpenEventListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateViewOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Child fragments are created once per fragment instance and are added to the layout again
        // each time the view is created.
        channelsFragment = new ChannelGroupsFragment();
        scheduleFragment = new CalendarScheduleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touch_channels_schedule_fragment, null);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(scheduleOpenEventListener);
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout12 = view.findViewById(R.id.layout_1_2);
        layout12.setFragmentManager(getChildFragmentManager());
        layout12.addFirstFragment(channelsFragment);
        layout12.addSecondFragment(scheduleFragment);
        layout12.setCurrentPage(page);

        updateViewOrientation();
    }

    public void openSchedule(long channelId, boolean selectedByUser) {
        // User selections skip the ad. Otherwise the schedule opens immediately only when no
        // banner was shown.
        boolean advShown = !selectedByUser && showAdvBanner(channelId);

        if (!advShown) {
            openScheduleImpl(channelId);
        }
    }

    public void setListener(ChannelsScheduleFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Returns early when not attached to an activity. Extra-large screens always get two panes,
     * large screens only in landscape, and all others one pane. For example, a large tablet
     * rotated to portrait switches to one pane.
     */
    public void updateViewOrientation() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (Utils.isXLarge(activity) || (Utils.isLarge(activity) && isHorizontal())) {
            layout12.setMode(OneTwoFragmentLayout.Mode.MODE_2);
        } else {
            layout12.setMode(OneTwoFragmentLayout.Mode.MODE_1);
        }
    }
}
