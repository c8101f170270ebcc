package ru.cn.tv.mobile.channels.rubrics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.mobile.channels.ChannelAdapter;
import ru.cn.tv.mobile.channels.ChannelItem;
import ru.cn.tv.mobile.channels.ChannelsViewModel;

/**
 * The channels of the rubric in the arguments ("KEY_RUBRIC_ID", all channels without it), with
 * the current channel marked. A tap opens the channel through the router; the star toggles the
 * favourite.
 */
public class ChannelGroupsFragment extends Fragment {
    private ChannelsViewModel viewModel;
    // Made with the fragment, so the host may mark a channel before the list is created.
    private final ChannelAdapter adapter = new ChannelAdapter(item -> {
        viewModel.openChannel(item.getChannelId(), item.getTitle(), item.isPaid(), item.getContractorId());
        return Unit.INSTANCE;
    }, (channelId, favorite) -> {
        // The adapter hands over the state before the tap.
        viewModel.setFavorite(channelId, !favorite);
        return Unit.INSTANCE;
    });
    private List<ChannelItem> channels = Collections.emptyList();
    private long currentChannelId;
    private boolean checked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModels.get(this, ChannelsViewModel.class);
        viewModel.channels().observe(this, items -> {
            channels = items;
            adapter.setItems(items);
            adapter.setChecked(currentChannelId, checked);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the list and stops refreshing its rows once detached from it.
        ((RecyclerView) getView()).setAdapter(null);
        super.onDestroyView();
    }

    public void setCurrentChannel(long channelId) {
        adapter.setChecked(currentChannelId, false);
        currentChannelId = channelId;
        adapter.setChecked(channelId, checked);
    }

    public void checkCurrentChannel(boolean check) {
        checked = check;
        adapter.setChecked(currentChannelId, check);
    }

    /** The current channel's title, or null while it is not in the list. */
    public String getTitle() {
        for (ChannelItem item : channels) {
            if (item.getChannelId() == currentChannelId) {
                return item.getTitle();
            }
        }
        return null;
    }
}
