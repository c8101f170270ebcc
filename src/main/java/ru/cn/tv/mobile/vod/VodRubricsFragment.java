/*
 * Shows video-on-demand rubrics of one VodType as pages in a ViewPager with scrollable tabs.
 * createVodRubricFragment puts the type into the argument bundle, and onViewCreated reads it back.
 * onViewCreated also wires the views, observes VodRubricsViewModel's rubrics() and asks it to load
 * that type. Each delivered list reaches setTabs, which either shows the error panel or builds a
 * VodPagerAdapter; the retry button repeats the load for the same type.
 */
package ru.cn.tv.mobile.vod;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;

public class VodRubricsFragment extends Fragment {
    /**
     * Use this factory rather than the constructor, because onViewCreated casts the "vod_type"
     * argument back to VodType and needs getArguments() to be non-null.
     */
    public static VodRubricsFragment createVodRubricFragment(VodType vodType) {
        VodRubricsFragment vodRubricsFragment = new VodRubricsFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("vod_type", vodType);
        vodRubricsFragment.setArguments(arg);

        return vodRubricsFragment;
    }

    /**
     * Receives each rubrics value from the view model. Null is treated as a failed load and an
     * empty list as no content, each with its own message. The movie texts are chosen only for
     * MOVIES; every other type gets the series texts.
     */
    private void setTabs(List<VodRubric> rubrics) {
        progressBar.setVisibility(View.GONE);

        if (rubrics == null) {
            errorMessageView.setText(vodType == VodType.MOVIES ?
                    R.string.movies_download_error : R.string.series_download_error);
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        if (rubrics.isEmpty()) {
            errorMessageView.setText(vodType == VodType.MOVIES ?
                    R.string.movies_download_empty : R.string.series_download_empty);
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        errorView.setVisibility(View.GONE);

        // The listener is handed to the adapter only here, so a listener set after this point
        // reaches only adapters built by later deliveries.
        VodPagerAdapter adapter = new VodPagerAdapter(getChildFragmentManager(), rubrics, vodType);
        adapter.setVodListListener(vodListListener);
        pager.setAdapter(adapter);
        // With a single rubric (getCount() of 1) the tab strip is hidden and only that one page
        // shows.
        tabs.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touch_movies_rubrics_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);

        errorView = view.findViewById(R.id.load_error);
        errorMessageView = view.findViewById(R.id.message);

        vodType = (VodType) getArguments().getSerializable("vod_type");

        Button retry = errorView.findViewById(R.id.load_retry);
        // Retry reloads with the same vodType read from the arguments above.
        retry.setOnClickListener(v -> viewModel.load(vodType));

        pager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.tabs);

        tabs.setupWithViewPager(pager);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                tab.getText().toString();
            }
        });

        viewModel = ViewModels.get(this, VodRubricsViewModel.class);

        // The progress bar stays until the first value reaches setTabs, which hides it in every
        // branch.
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // Each rubrics value published by the view model is passed to setTabs, with this fragment
        // as lifecycle owner.
        viewModel.rubrics().observe(this, this::setTabs);
        viewModel.load(vodType);
    }

    /**
     * Set this before the rubrics arrive so the pager pages receive it; see setTabs.
     */
    public void setVodListListener(VodFragment.VodListListener vodListListener) {
        this.vodListListener=vodListListener;
    }

    private ProgressBar progressBar;
    private VodRubricsViewModel viewModel;
    private View errorView;
    private TextView errorMessageView;
    private ViewPager pager;
    private TabLayout tabs;
    private VodType vodType;
    VodFragment.VodListListener vodListListener;

}
