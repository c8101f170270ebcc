/*
 * Shows the schedule of one channel as day tabs over a ViewPager, with one ScheduleFragment page
 * per day. setChannelId records the channel and resets the selected day to now. resetState then
 * hides the pager and asks CalendarViewModel for the channel's dates. The view model's dates
 * LiveData feeds setDates, which fills the adapter and jumps to the tab for the remembered day, or
 * shows the empty view when no dates came back. A watch button hands the current channel to the
 * view model for playback.
 */
package ru.cn.tv.mobile.calendar;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.tv.mobile.schedule.ScheduleFragment;
import ru.cn.utils.Utils;

public class CalendarScheduleFragment extends Fragment {

    private CalendarViewModel viewModel;
    private TabLayout tabs;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private View progress;
    private View noSchedule;
    private long currentChannelId;
    private Calendar currentDate;

    /**
     * Returns the index of the first date matching currentDate by year, month and day, or the list
     * size if none matches. For dates of the 4th, 5th and 6th with currentDate on the 5th, the
     * result is 1.
     */
    private int initialSelection(List<Calendar> list) {
        int result = 0;

        for (Calendar c : list) {
            if (currentDate.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
                    currentDate.get(Calendar.MONTH) == c.get(Calendar.MONTH) &&
                    currentDate.get(Calendar.DATE) == c.get(Calendar.DATE)) {
                break;
            }
            result++;
        }

        return result;
    }

    private void resetState() {
        // Does nothing until the fragment is added. onViewCreated calls it again, so a channel set
        // earlier is still loaded once the view exists.
        if (isAdded()) {
            tabs.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            // A channel id of zero or below shows the empty view without loading anything.
            if (currentChannelId <= 0) {
                noSchedule.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.VISIBLE);
                noSchedule.setVisibility(View.GONE);
                viewModel.setChannelId(currentChannelId);
            }
        }
    }

    private void setDates(List<Calendar> dates) {
        progress.setVisibility(View.GONE);
        // The adapter is updated first, so the pager already has the new page count when
        // setCurrentItem runs.
        adapter.setDates(dates);
        if (dates.isEmpty()) {
            noSchedule.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
        } else {
            noSchedule.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);

            int selection = initialSelection(dates);
            viewPager.setCurrentItem(selection);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModels.get(this, CalendarViewModel.class);
        // The fragment is the lifecycle owner, so updates stop when the fragment is destroyed.
        viewModel.dates().observe(this, this::setDates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touch_calendar_schedule_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.pager);
        progress = view.findViewById(R.id.progress);
        noSchedule = view.findViewById(R.id.emptyView);

        adapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);

        if (Utils.isTablet(getContext())) {
            tabs.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.schedule_tab_bg_tablet));
        }

        view.findViewById(R.id.watchChannel).setOnClickListener(v -> viewModel.playChannel(currentChannelId));
        resetState();
    }

    public void setChannelId(long channelId) {
        // Setting the current channel again keeps the loaded dates and the pager position.
        if (currentChannelId != channelId) {
            currentChannelId = channelId;
            // The day to reselect after loading is today at the moment the channel changes.
            currentDate = Calendar.getInstance();
            resetState();
        }
    }

    private final class PagerAdapter extends FragmentStatePagerAdapterEx {
        private List<Calendar> dates;

        PagerAdapter(FragmentManager fm) {
            super(fm);
            dates = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int index) {
            // Each page keeps the channel id that was current when the page was created.
            return ScheduleFragment.newInstance(currentChannelId, dates.get(index));
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar date = dates.get(position);
            Calendar today = Utils.getCalendar();

            String dayName = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            // For the 5th of March this gives 5.03 followed by a space and the locale's short
            // weekday name. Today's tab gets the dates_today string instead.
            String title = Utils.format(date, "d.MM ") + dayName;

            if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    today.get(Calendar.DATE) == date.get(Calendar.DATE)) {
                title = getString(R.string.dates_today);
            }

            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so pages
            // from the previous channel or date list are not reused.
            return PagerAdapter.POSITION_NONE;
        }

        void setDates(List<Calendar> list) {
            dates = list;
            notifyDataSetChanged();
        }
    }
}
