package ru.cn.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.cn.tv.R;

/**
 * Two fragment panes. In MODE_1 one pane shows at a time, the one of the current page (0 the
 * first, 1 the second); in MODE_2 both show side by side, the second twice as wide, and the
 * second only while it is asked to show.
 */
public class OneTwoFragmentLayout extends LinearLayout {

    public enum Mode {
        MODE_1,
        MODE_2
    }

    private final FrameLayout first;
    private final FrameLayout second;
    private FragmentManager fragmentManager;
    private Mode mode = Mode.MODE_1;
    private int page;
    private boolean showSecond;

    public OneTwoFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        first = pane(R.id.one_two_first, 1);
        second = pane(R.id.one_two_second, 2);
        update();
    }

    private FrameLayout pane(int id, float weight) {
        FrameLayout pane = new FrameLayout(getContext());
        pane.setId(id);
        addView(pane, new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
        return pane;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void addFirstFragment(Fragment fragment) {
        add(R.id.one_two_first, fragment);
    }

    public void addSecondFragment(Fragment fragment) {
        add(R.id.one_two_second, fragment);
    }

    /** A fragment that is already added keeps its place and comes back into the new panes. */
    private void add(int paneId, Fragment fragment) {
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().replace(paneId, fragment).commit();
        }
    }

    public void setCurrentPage(int page) {
        this.page = page;
        showSecond = page == 1;
        update();
    }

    public void showSecondFragment(boolean show) {
        showSecond = show;
        update();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        update();
    }

    private void update() {
        boolean both = mode == Mode.MODE_2;
        first.setVisibility(both || page == 0 ? VISIBLE : GONE);
        second.setVisibility(both ? (showSecond ? VISIBLE : INVISIBLE) : (page == 1 ? VISIBLE : GONE));
    }
}
