/*
 * Abstract base that owns a DraggableView with a first area, filled by addFirstFragment, and a
 * second area, filled by setSecondFragment. It exposes the panel's closed, maximized and minimized
 * states to subclasses. The DraggableView is found in onViewCreated, given the child fragment
 * manager and closed, so every method using it needs the view to exist first.
 * updateDraggableViewOrientation picks the layout by orientation and runs on view creation,
 * configuration changes and full-screen switches. Subclasses supply playback control through
 * stopPlayer and canPlayerMinimize.
 */
package ru.cn.tv.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.draggableview.DraggableView;
import ru.cn.tv.R;
import ru.cn.tv.mobile.vod.MovieInfoFragment;
import ru.cn.tv.mobile.vod.SeriesInfoFragment;
import ru.cn.tv.mobile.vod.VodContentProvider;
import ru.cn.tv.mobile.vod.VodType;
import ru.cn.utils.Utils;

public abstract class FloatingPlayerFragmentBase extends Fragment {
    public FloatingPlayerFragmentBase() { }

    /**
     * Casts the current second fragment by type: MOVIES needs a MovieInfoFragment and SERIES a
     * SeriesInfoFragment, otherwise the cast throws. Any other type is ignored.
     */
    protected void setContentProviderName(VodType vodType, VodContentProvider vodContentProvider) {
        switch(vodType) {
            case MOVIES:
                ((MovieInfoFragment)secondFragment).setVodContentProviderName(vodContentProvider.getProviderName());;
                break;
            case SERIES:
                ((SeriesInfoFragment)secondFragment).setVodContentProviderName(vodContentProvider.getProviderName());
                break;
        }
    }

    protected boolean isHorizontal() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected void setFirstViewMinHeight(int minHeight) {
        draggableView.setFirstViewMinHeight(minHeight);
    }

    protected int getFirstViewMinWidth() {
        return draggableView.getFirstViewMinWidth();
    }

    /**
     * The reference is kept so subclasses can check the shown fragment's type through
     * secondFragment().
     */
    protected void setSecondFragment(Fragment fragment) {
        secondFragment = fragment;

        draggableView.addSecondFragment(fragment);
    }

    protected Fragment secondFragment() {
        return secondFragment;
    }

    protected void addFirstFragment(Fragment fragment, int shadowColor) {
        draggableView.addFirstFragment(fragment, shadowColor);
    }

    protected abstract boolean canPlayerMinimize();

    /**
     * Closes only when the panel is not already closed.
     */
    public void close(boolean animated) {
        if(!draggableView.isClosed())
            draggableView.close(animated);
    }

    public void fullScreen(boolean locked) {
        draggableView.lockInMax(locked);
        updateDraggableViewOrientation();
    }

    public boolean isClosed() {
        return draggableView.isClosed();
    }

    public boolean isMaximized() {
        return draggableView.isMaximized();
    }

    public boolean isMinimized() {
        return draggableView.isMinimized();
    }

    public abstract void stopPlayer();

    protected void setDraggableListener(DraggableView.DraggableViewListener listener) {
        draggableView.setListener(listener);
    }

    public void maximize(boolean animated) {
        draggableView.maximize(animated);
    }

    /**
     * Here minimizing means stopping playback, closing at once without animation and hiding the
     * whole fragment view, which needs getView() to be non-null.
     */
    public void minimize(boolean animated) {
        stopPlayer();

        close(false);
        getView().setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDraggableViewOrientation();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Utils.isTablet(getContext())) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touch_floating_player_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        draggableView = view.findViewById(R.id.draggable_container);
        draggableView.setFragmentManager(getChildFragmentManager());
        // The panel starts closed, without animation, until a subclass maximizes it.
        draggableView.close(false);

        updateDraggableViewOrientation();

        // A null shift leaves the bottom margin unchanged.
        if(bottomMarginShift != null)
            draggableView.shiftBottomMargin(bottomMarginShift);
    }

    /**
     * Landscape hides the second area and swaps the layout, while portrait shows the second area.
     * The third area is hidden in both.
     */
    public void updateDraggableViewOrientation() {
        if(isHorizontal()) {
            draggableView.setSecondViewVisible(false);
            draggableView.setThirdViewVisible(false);

            draggableView.Swap(true);
        } else {
            draggableView.setSecondViewVisible(true);
            draggableView.setThirdViewVisible(false);

            draggableView.Swap(false);
        }
    }

    private DraggableView draggableView;

    private Fragment secondFragment;
    private Integer bottomMarginShift;
}
