/*
 * Keeps the panel's position in two offsets: offsetX, the signed sideways drag as a fraction of
 * the width, and offsetY, which runs from 0 (maximized) to 1 (minimized). Drags and animations
 * change them only through setOffsets, which applies the view transforms, updates visibility and
 * tells the listener; finish then records the end state and reports it. onMeasure sizes the first
 * view by its aspect and gives the rest of the height to the other two. setFragmentManager must be
 * called before any fragment is added.
 */
package ru.cn.draggableview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.cn.tv.R;

/**
 * A player panel above its info. The first view (the player) sits on top and the second (and an
 * optional third) view fills the rest; each holds a child fragment. Dragging the first view down
 * shrinks it into the bottom-right corner (minimized) and a tap on it restores it (the listener
 * decides); dragging the minimized view sideways past a third of the width closes the panel.
 * Swapped (landscape) and locked (full screen) panels give the whole area to the first view.
 */
public class DraggableView extends ViewGroup {

    /**
     * Only one listener is held. A false from either click callback leaves the tap unhandled.
     */
    public interface DraggableViewListener {
        void closed();

        boolean dragViewClicked();

        boolean dragViewDoubleClicked();

        void maximized();

        void minimized();

        /** offsetX: the sideways drag in widths (0..1); offsetY: 0 maximized .. 1 minimized. */
        void offsetChanged(float offsetX, float offsetY);
    }

    private enum State { MAXIMIZED, MINIMIZED, CLOSED }

    /**
     * A fraction of the width: on a 1080 px wide panel, a sideways release beyond 324 px closes
     * it.
     */
    private static final float CLOSE_OFFSET = 0.3f;
    private static final int ANIMATION_MS = 250;
    private static final int DRAG_NONE = 0, DRAG_VERTICAL = 1, DRAG_SIDEWAYS = 2;

    /**
     * firstView is added last, so it is drawn over the other two containers.
     */
    private final FrameLayout firstView;
    private final FrameLayout secondView;
    private final FrameLayout thirdView;
    /**
     * The gap kept between the minimized view and the panel's right and bottom edges, e.g. 16 px
     * at density 2.
     */
    private final int margin;
    private final int touchSlop;
    private final GestureDetector gestureDetector;

    private FragmentManager fragmentManager;
    private DraggableViewListener listener;
    private State state = State.MAXIMIZED;
    private boolean lockedInMax;
    private boolean swapped;
    private boolean secondVisible = true;
    private boolean thirdVisible;
    private int firstViewMinHeight;
    private int bottomMargin;
    /**
     * Signed: a negative offsetX means the view was dragged to the left.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Non-null only while an animation runs; no touches are taken meanwhile.
     */
    private ValueAnimator animator;

    /**
     * Recorded at ACTION_DOWN; later moves are measured from these values.
     */
    private float downX;
    private float downY;
    private float downOffsetY;
    private boolean downInFirstView;
    private int dragging = DRAG_NONE;

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        secondView = addContainer(R.id.draggable_second_view);
        thirdView = addContainer(R.id.draggable_third_view);
        firstView = addContainer(R.id.draggable_first_view);
        // The info below the player is opaque over the screen behind, in the touch screens' white.
        secondView.setBackgroundColor(Color.WHITE);
        thirdView.setBackgroundColor(Color.WHITE);
        margin = (int) (8 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener != null && listener.dragViewClicked();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener != null && listener.dragViewDoubleClicked();
            }
        });
        // The third view starts hidden, because thirdVisible starts false.
        updateVisibility();
    }

    private FrameLayout addContainer(int id) {
        FrameLayout container = new FrameLayout(getContext());
        container.setId(id);
        addView(container);
        return container;
    }

    /**
     * Must be set before addFirstFragment or addSecondFragment, which use it.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setListener(DraggableViewListener listener) {
        this.listener = listener;
    }

    /** shadowColor fills the first view behind its fragment (e.g. black behind the video). */
    public void addFirstFragment(Fragment fragment, int shadowColor) {
        firstView.setBackgroundColor(shadowColor);
        // Replaces the fragment by the container id that was set in the constructor.
        fragmentManager.beginTransaction().replace(R.id.draggable_first_view, fragment).commit();
    }

    public void addSecondFragment(Fragment fragment) {
        fragmentManager.beginTransaction().replace(R.id.draggable_second_view, fragment).commit();
    }

    /** The height of the minimized first view; the maximized one keeps the same aspect. */
    public void setFirstViewMinHeight(int minHeight) {
        firstViewMinHeight = minHeight;
        requestLayout();
    }

    /**
     * Half the shorter screen side, e.g. 540 px on a 1080x1920 screen.
     */
    public int getFirstViewMinWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
    }

    /** Raises the minimized view by shift pixels (e.g. above a bottom bar). */
    public void shiftBottomMargin(int shift) {
        bottomMargin += shift;
        applyOffsets();
    }

    public void setSecondViewVisible(boolean visible) {
        secondVisible = visible;
        updateVisibility();
    }

    public void setThirdViewVisible(boolean visible) {
        thirdVisible = visible;
        updateVisibility();
    }

    /** true: the first view takes the whole area (landscape). */
    public void Swap(boolean swap) {
        swapped = swap;
        requestLayout();
    }

    /** Locked, the panel is maximized with the first view on the whole area and cannot be dragged. */
    public void lockInMax(boolean lock) {
        lockedInMax = lock;
        // Locking a minimized panel jumps it to maximized without animation.
        if (lock && state == State.MINIMIZED)
            maximize(false);
        requestLayout();
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    public boolean isMaximized() {
        return state == State.MAXIMIZED;
    }

    public boolean isMinimized() {
        return state == State.MINIMIZED;
    }

    /** A closed panel comes back from the corner. */
    public void maximize(boolean animated) {
        // A closed panel starts again from the minimized corner, so it grows from there.
        if (state == State.CLOSED) {
            setVisibility(VISIBLE);
            offsetX = 0;
            offsetY = 1;
        }
        animateTo(0, 0, State.MAXIMIZED, animated);
    }

    private void minimize(boolean animated) {
        animateTo(0, 1, State.MINIMIZED, animated);
    }

    public void close(boolean animated) {
        // Slides out on the side it was dragged towards: a negative offsetX goes to -1, otherwise
        // (0 included) to +1, keeping offsetY.
        animateTo(offsetX < 0 ? -1 : 1, offsetY, State.CLOSED, animated);
    }

    private void animateTo(float toX, float toY, State endState, boolean animated) {
        // The listeners are removed before cancel, because cancel still ends the animation, and
        // its end handler would otherwise run finish with the old target state.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        // Without animation the offsets jump to the target and the listener is still told the end
        // state.
        if (!animated) {
            setOffsets(toX, toY);
            finish(endState);
            return;
        }
        // Offsets move linearly from where they are now: from offsetY 0.4 towards 1, a fraction of
        // 0.5 gives 0.7.
        final float fromX = offsetX;
        final float fromY = offsetY;
        animator = ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            setOffsets(fromX + (toX - fromX) * f, fromY + (toY - fromY) * f);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before finish, so touches are taken again as soon as the end state is
                // reported.
                animator = null;
                finish(endState);
            }
        });
        animator.start();
    }

    private void finish(State endState) {
        state = endState;
        // A closed panel is reset to the corner and hidden, so maximize has a known starting
        // point.
        if (endState == State.CLOSED) {
            offsetX = 0;
            offsetY = 1;
            setVisibility(INVISIBLE);
        }
        if (listener == null)
            return;
        switch (endState) {
            case MAXIMIZED:
                listener.maximized();
                break;
            case MINIMIZED:
                listener.minimized();
                break;
            case CLOSED:
                listener.closed();
                break;
        }
    }

    private void setOffsets(float x, float y) {
        offsetX = x;
        offsetY = y;
        applyOffsets();
        updateVisibility();
        // The listener gets the drag distance without its direction.
        if (listener != null)
            listener.offsetChanged(Math.abs(x), y);
    }

    private boolean fillsArea() {
        return swapped || lockedInMax;
    }

    private int firstViewHeight(int width, int height) {
        if (fillsArea())
            return height;
        // Keeps the minimized view's aspect: a min height of 304 against a min width of 540 at a
        // width of 1080 gives 608. Without a min height it is 16:9, so 1080 gives 607. The result
        // never exceeds the panel height.
        int aspectHeight = firstViewMinHeight > 0
                ? width * firstViewMinHeight / getFirstViewMinWidth()
                : width * 9 / 16;
        return Math.min(height, aspectHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int firstHeight = firstViewHeight(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // When the first view fills the area, the other two get a height of 0.
        int restHeight = MeasureSpec.makeMeasureSpec(height - firstHeight, MeasureSpec.EXACTLY);
        firstView.measure(exactWidth, MeasureSpec.makeMeasureSpec(firstHeight, MeasureSpec.EXACTLY));
        secondView.measure(exactWidth, restHeight);
        thirdView.measure(exactWidth, restHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int firstHeight = firstView.getMeasuredHeight();
        firstView.layout(0, 0, width, firstHeight);
        // The second and third views share one place; their visibility decides which one shows.
        secondView.layout(0, firstHeight, width, b - t);
        thirdView.layout(0, firstHeight, width, b - t);
        // Transforms depend on the laid-out sizes, so they are applied again after each layout.
        applyOffsets();
    }

    /** The first view scales towards its bottom-right corner, which moves to the panel's corner. */
    private void applyOffsets() {
        int width = getWidth();
        int firstHeight = firstView.getHeight();
        if (width == 0)
            return;
        // offsetY 0 gives scale 1 and offsetY 1 gives the min width over the width. At a width of
        // 1080 with a min width of 540, offsetY 0.5 gives 0.75 and offsetY 1 gives 0.5.
        float scale = 1 - offsetY * (1 - (float) getFirstViewMinWidth() / width);
        firstView.setPivotX(width);
        firstView.setPivotY(firstHeight);
        firstView.setScaleX(scale);
        firstView.setScaleY(scale);
        firstView.setTranslationX(offsetX * width - offsetY * margin);
        // At offsetY 1 the view's bottom edge lands at the panel height minus the margin and
        // bottomMargin.
        firstView.setTranslationY(offsetY * (getHeight() - margin - bottomMargin - firstHeight));
        // The views below fade out and slide down by their own height as offsetY grows.
        for (FrameLayout below : new FrameLayout[]{secondView, thirdView}) {
            below.setAlpha(1 - offsetY);
            below.setTranslationY(offsetY * below.getHeight());
        }
    }

    /** Below a minimized view nothing shows, so touches there reach the screen behind the panel. */
    private void updateVisibility() {
        secondView.setVisibility(secondVisible && offsetY < 1 ? VISIBLE : INVISIBLE);
        thirdView.setVisibility(thirdVisible && offsetY < 1 ? VISIBLE : INVISIBLE);
    }

    private boolean inFirstView(float x, float y) {
        float scale = firstView.getScaleX();
        // The on-screen bounds after scaling about the pivot: at a width of 1080, scale 0.5 and
        // translationX -16, the left edge is 524 and the right edge 1064.
        float left = firstView.getPivotX() * (1 - scale) + firstView.getTranslationX();
        float top = firstView.getPivotY() * (1 - scale) + firstView.getTranslationY();
        return x >= left && x <= left + firstView.getWidth() * scale
                && y >= top && y <= top + firstView.getHeight() * scale;
    }

    private float dragRange() {
        // The pixels a vertical drag takes to go from 0 to 1, at least half the panel height.
        return Math.max(getHeight() / 2, getHeight() - margin - bottomMargin - firstView.getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A closed or animating panel leaves every touch to its children.
        if (state == State.CLOSED || animator != null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downOffsetY = offsetY;
                downInFirstView = inFirstView(downX, downY);
                dragging = DRAG_NONE;
                // The minimized view takes every touch itself: taps and drags, none for the player.
                return state == State.MINIMIZED && downInFirstView;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // Takes over only a downward drag that starts on the player, passes the slop and
                // is more vertical than sideways; a locked panel never does.
                if (downInFirstView && !lockedInMax && dy > touchSlop
                        && dy > Math.abs(event.getX() - downX)) {
                    dragging = DRAG_VERTICAL;
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture that began outside the first view is not consumed here.
        if (state == State.CLOSED || !downInFirstView)
            return false;
        if (state == State.MINIMIZED)
            gestureDetector.onTouchEvent(event);

        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging == DRAG_NONE) {
                    // A sideways drag is possible only when minimized and a vertical drag only
                    // when unlocked; the first direction to pass the slop is kept for the whole
                    // gesture.
                    if (state == State.MINIMIZED && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy))
                        dragging = DRAG_SIDEWAYS;
                    else if (!lockedInMax && Math.abs(dy) > touchSlop)
                        dragging = DRAG_VERTICAL;
                }
                if (dragging == DRAG_VERTICAL)
                    setOffsets(0, Math.max(0, Math.min(1, downOffsetY + dy / dragRange())));
                else if (dragging == DRAG_SIDEWAYS)
                    setOffsets(dx / getWidth(), 1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == DRAG_VERTICAL) {
                    // On release the panel snaps to whichever end is nearer. A sideways drag past
                    // CLOSE_OFFSET closes it; a shorter one returns it to the corner.
                    if (offsetY > 0.5f)
                        minimize(true);
                    else
                        maximize(true);
                } else if (dragging == DRAG_SIDEWAYS) {
                    if (Math.abs(offsetX) > CLOSE_OFFSET)
                        close(true);
                    else
                        animateTo(0, 1, State.MINIMIZED, true);
                }
                dragging = DRAG_NONE;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is dropped without its end handler, so the state stays what it was before
        // the animation and the listener is not called.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
