/*
 * Turns a drag at the edge of a scrollable child into a scroll of this container, which uncovers a
 * header or footer kept outside the padding. onInterceptTouchEvent decides when a drag becomes a
 * pull. onTouchEvent passes each later move to pullEvent, which scrolls through setHeaderScroll
 * and moves the state from PULL_TO_SORT to RELEASE_TO_SORT once the scroll passes the loading
 * view's size. A release past that size enters REFRESHING, scrolls the whole header into view,
 * then calls the RefreshListener. refreshList returns to RESET and scrolls back to 0, and only one
 * SmoothScrollRunnable runs at a time.
 */
package com.belnevo.musix.pulltosort;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A vertical LinearLayout holding a scrollable view (the refreshable view, inside a FrameLayout
 * wrapper) and a loading header/footer. Pulling the list past its start (or end) scrolls this
 * container and reveals the header, which shows the current sort order. Releasing past the header
 * size calls the RefreshListener (the screens open the sort popup there); refreshList() then
 * scrolls the header away again.
 */
public abstract class PullToSortBase<T extends View> extends LinearLayout {

    /**
     * A pull scrolls the container by the finger distance divided by this, and the farthest pull
     * is the container's size divided by it; with 2, a 300 px drag scrolls 150 px.
     */
    static final float FRICTION = 2.0f;
    /**
     * Length of each animated scroll: back to 0 on reset, or to the header or footer size after a
     * release.
     */
    public static final int SMOOTH_SCROLL_DURATION_MS = 200;

    /** Which edges may be pulled. */
    public enum PullMode {
        DISABLED(0x0), PULL_FROM_START(0x1), PULL_FROM_END(0x2), BOTH(0x3), MANUAL_REFRESH_ONLY(0x4);

        private final int intValue;

        PullMode(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Any value matching no constant's intValue, such as a combination of bits, yields
         * PULL_FROM_START.
         */
        static PullMode mapIntToValue(final int modeInt) {
            for (PullMode value : PullMode.values()) {
                if (modeInt == value.intValue) {
                    return value;
                }
            }
            return getDefault();
        }

        static PullMode getDefault() {
            return PULL_FROM_START;
        }

        /**
         * False only for DISABLED and MANUAL_REFRESH_ONLY; both touch handlers return false at
         * once when this is false.
         */
        boolean permitsPullToSort() {
            return !(this == DISABLED || this == MANUAL_REFRESH_ONLY);
        }

        public boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        /**
         * MANUAL_REFRESH_ONLY counts as an end edge here, so it gets a footer and footer padding
         * even though touches never pull it.
         */
        public boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH || this == MANUAL_REFRESH_ONLY;
        }
    }

    /** States reported to the PullEventListener. */
    public enum PullState {
        RESET, PULL_TO_SORT, RELEASE_TO_SORT, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
    }

    /** Look of the loading header's animation. */
    public enum AnimationStyle {
        ROTATE, FLIP;

        static AnimationStyle getDefault() {
            return ROTATE;
        }
    }

    public enum ScrollDirection {
        VERTICAL, HORIZONTAL
    }

    /** Called when the user releases a pull past the header size. */
    public interface RefreshListener {
        void onRefresh(PullToSortBase refreshView);
    }

    /** Called on each change of the pull state. */
    public interface PullEventListener {
        void onPullEvent(PullToSortBase refreshView, PullState state, PullMode direction);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * Distance a move must exceed along the pull axis, from ViewConfiguration, before a drag
     * counts as a pull.
     */
    private int touchSlop;
    /**
     * Last accepted touch position; it stays at the ACTION_DOWN point until a pull starts, so the
     * slop test measures the whole distance from the down.
     */
    private float lastMotionX, lastMotionY;
    /**
     * Touch-down position; pullEvent measures the pull from here, so the slop distance is already
     * part of the first scroll.
     */
    private float initialMotionX, initialMotionY;
    private boolean isBeingDragged = false;
    private PullState state = PullState.RESET;
    private PullMode mode = PullMode.getDefault();
    /**
     * Edge being pulled now; equal to mode except for BOTH, where onInterceptTouchEvent sets it on
     * each pull and updateUIForMode starts it at PULL_FROM_START.
     */
    private PullMode currentMode;
    protected T refreshableView;
    private FrameLayout refreshableViewWrapper;
    private boolean overScrollEnabled = true;
    /**
     * While true, setHeaderScroll shows or hides the loading views by the sign of the scroll;
     * onReset turns it back on.
     */
    private boolean layoutVisibilityChangesEnabled = true;
    private final Interpolator scrollInterpolator = new DecelerateInterpolator();
    private AnimationStyle animationStyle = AnimationStyle.getDefault();
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;
    private RefreshListener refreshListener;
    private PullEventListener pullEventListener;
    private SmoothScrollRunnable currentSmoothScroll;
    private int topDiff = 0;

    public PullToSortBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToSortBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullToSortBase(Context context, PullMode mode) {
        super(context);
        this.mode = mode;
        init(context, null);
    }

    public PullToSortBase(Context context, PullMode mode, AnimationStyle animStyle) {
        super(context);
        this.mode = mode;
        this.animationStyle = animStyle;
        init(context, null);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public abstract ScrollDirection getPullToSortScrollDirection();

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return refreshableViewWrapper;
    }

    public final PullMode getMode() {
        return mode;
    }

    public final PullMode getCurrentMode() {
        return currentMode;
    }

    public final PullState getState() {
        return state;
    }

    /**
     * Rebuilds the loading views only on a real change, since updateUIForMode removes and re-adds
     * them.
     */
    public final void setMode(PullMode newMode) {
        if (newMode != mode) {
            mode = newMode;
            updateUIForMode();
        }
    }

    /** Lays the loading views out again for the current mode. */
    public void refreshMode() {
        updateUIForMode();
    }

    public final boolean isPullToSortEnabled() {
        return mode.permitsPullToSort();
    }

    public final boolean isPullToSortOverScrollEnabled() {
        // Both this flag and the refreshable view's own over-scroll mode must allow over-scroll.
        return overScrollEnabled && refreshableView.getOverScrollMode() != View.OVER_SCROLL_NEVER;
    }

    public final void setPullToSortOverScrollEnabled(boolean enabled) {
        overScrollEnabled = enabled;
    }

    public final boolean isRefreshing() {
        return state == PullState.REFRESHING || state == PullState.MANUAL_REFRESHING;
    }

    public final void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public final void setOnPullEventListener(PullEventListener listener) {
        pullEventListener = listener;
    }

    /** Ends a sort pull: the header scrolls away and the state returns to RESET. */
    public final void refreshList() {
        // Does nothing unless a refresh is running, so a call before any release leaves the state
        // alone.
        if (isRefreshing()) {
            setState(PullState.RESET);
        }
    }

    /**
     * Holds only the layouts the mode allows, so with PULL_FROM_END the start flag adds nothing
     * and text set through the proxy is shown nowhere.
     */
    public final LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart && mode.permitsPullFromStart()) {
            proxy.layouts.add(headerLayout);
        }
        if (includeEnd && mode.permitsPullFromEnd()) {
            proxy.layouts.add(footerLayout);
        }
        return proxy;
    }

    public float getTopDiff() {
        return topDiff;
    }

    public void setTopDiff(int topDiff) {
        this.topDiff = topDiff;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children given to this container from XML or code go into the refreshable view; this
        // class adds its own children with super.addView to bypass this.
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves every touch to the child while pulling is off.
        if (!isPullToSortEnabled()) {
            return false;
        }
        final int action = event.getAction();
        // A finished gesture always ends any drag and is left to the child.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        // Once a pull has started, every later move is taken from the child.
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // During a refresh all moves are taken, so the list cannot scroll under the shown
                // header.
                if (isRefreshing()) {
                    return true;
                }
                if (isReadyForPull()) {
                    final float y = event.getY(), x = event.getX();
                    final float diff, oppositeDiff;
                    if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
                        diff = x - lastMotionX;
                        oppositeDiff = y - lastMotionY;
                    } else {
                        diff = y - lastMotionY;
                        oppositeDiff = x - lastMotionX;
                    }
                    final float absDiff = Math.abs(diff);
                    // A pull starts only when the move passes the slop and runs more along the
                    // pull axis than across it; diff is measured from the down point, since
                    // lastMotion is not updated before this.
                    if (absDiff > touchSlop && absDiff > Math.abs(oppositeDiff)) {
                        // A positive diff (down or right) pulls the start edge and a negative one
                        // the end edge, each only if the child reports it is at that edge.
                        if (mode.permitsPullFromStart() && diff >= 1f && isReadyForPullStart()) {
                            // Only lastMotion moves here; initialMotion keeps the down point, so
                            // the first pullEvent already scrolls by the slop distance.
                            lastMotionY = y;
                            lastMotionX = x;
                            isBeingDragged = true;
                            if (mode == PullMode.BOTH) {
                                currentMode = PullMode.PULL_FROM_START;
                            }
                        } else if (mode.permitsPullFromEnd() && diff <= -1f && isReadyForPullEnd()) {
                            lastMotionY = y;
                            lastMotionX = x;
                            isBeingDragged = true;
                            if (mode == PullMode.BOTH) {
                                currentMode = PullMode.PULL_FROM_END;
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Records the start point only when the child is at an allowed edge.
                if (isReadyForPull()) {
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = initialMotionX = event.getX();
                    isBeingDragged = false;
                }
                break;
            }
        }
        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isPullToSortEnabled()) {
            return false;
        }
        // During a refresh every touch is swallowed, so no new pull begins until refreshList.
        if (isRefreshing()) {
            return true;
        }
        // A down that touches a screen edge is refused.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves while dragging update the position and rescroll; other moves fall through
                // to return false.
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    lastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Returning true keeps the rest of the gesture coming to this view.
                if (isReadyForPull()) {
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = initialMotionX = event.getX();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isBeingDragged) {
                    isBeingDragged = false;
                    // Released past the size with a listener set: REFRESHING with doScroll true,
                    // which scrolls the header fully into view and then calls the listener.
                    // Without a listener the pull only resets.
                    if (state == PullState.RELEASE_TO_SORT && null != refreshListener) {
                        setState(PullState.REFRESHING, true);
                        return true;
                    }
                    if (isRefreshing()) {
                        smoothScrollTo(0);
                        return true;
                    }
                    // A release before RELEASE_TO_SORT scrolls back to 0.
                    setState(PullState.RESET);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Stores the state first, so the hooks and the listener see the new value. params[0], when
     * given, is the doScroll flag of the refreshing states; a missing flag means false. The
     * listener receives currentMode as the direction.
     */
    final void setState(PullState newState, final boolean... params) {
        state = newState;
        switch (state) {
            case RESET:
                onReset();
                break;
            case PULL_TO_SORT:
                onPullStarted();
                break;
            case RELEASE_TO_SORT:
                onReleaseReady();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                onRefreshing(params.length > 0 && params[0]);
                break;
            case OVERSCROLLING:
                break;
        }
        if (null != pullEventListener) {
            pullEventListener.onPullEvent(this, state, currentMode);
        }
    }

    /**
     * Receives the PullToRefresh styled attributes from init when the app's R class declares them;
     * the base reads none.
     */
    protected void handleStyledAttributes(TypedArray attrs) {
    }

    /**
     * Only the loading view of the edge now pulled changes its look.
     */
    protected void onPullStarted() {
        switch (currentMode) {
            case PULL_FROM_END:
                footerLayout.pullStarted();
                break;
            case PULL_FROM_START:
                headerLayout.pullStarted();
                break;
            default:
                break;
        }
    }

    protected void onReleaseReady() {
        switch (currentMode) {
            case PULL_FROM_END:
                footerLayout.releaseReady();
                break;
            case PULL_FROM_START:
                headerLayout.releaseReady();
                break;
            default:
                break;
        }
    }

    /**
     * Every loading view the mode allows changes its look, whichever edge was pulled. With
     * doScroll the container first scrolls to show the whole footer or header, and the listener
     * runs when that scroll ends; without it the listener runs at once and the scroll is not
     * moved.
     */
    protected void onRefreshing(final boolean doScroll) {
        if (mode.permitsPullFromStart()) {
            headerLayout.refreshing();
        }
        if (mode.permitsPullFromEnd()) {
            footerLayout.refreshing();
        }
        if (doScroll) {
            Runnable callRefresh = new Runnable() {
                @Override
                public void run() {
                    callRefreshListener();
                }
            };
            // Positive scroll uncovers the footer and negative the header; a 144 px header gives a
            // target of -144.
            if (currentMode == PullMode.PULL_FROM_END || currentMode == PullMode.MANUAL_REFRESH_ONLY) {
                smoothScrollTo(getFooterSize(), callRefresh);
            } else {
                smoothScrollTo(-getHeaderSize(), callRefresh);
            }
        } else {
            callRefreshListener();
        }
    }

    /**
     * Clears the drag and scrolls back to 0, where setHeaderScroll hides both loading views.
     */
    protected void onReset() {
        isBeingDragged = false;
        layoutVisibilityChangesEnabled = true;
        headerLayout.reset();
        footerLayout.reset();
        smoothScrollTo(0);
    }

    /** Called on every change of the header scroll. */
    protected void onHeaderScroll() {
    }

    /** How far the container is scrolled out of place by a pull, in pixels. */
    protected final int getHeaderScroll() {
        // The sign is dropped, so a scroll toward the header or toward the footer both give
        // positive values.
        return Math.abs(getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL ? getScrollX() : getScrollY());
    }

    protected final int getHeaderSize() {
        return headerLayout.getContentSize();
    }

    protected final int getFooterSize() {
        return footerLayout.getContentSize();
    }

    /**
     * Clamps to plus or minus the maximum pull scroll: with a height of 1200 px that is 600, so
     * -800 becomes -600. A negative value then shows the header, a positive one the footer and 0
     * hides both, before the container scrolls and onHeaderScroll runs.
     */
    protected final void setHeaderScroll(int value) {
        final int maximumPullScroll = getMaximumPullScroll();
        value = Math.min(maximumPullScroll, Math.max(-maximumPullScroll, value));
        if (layoutVisibilityChangesEnabled) {
            if (value < 0) {
                headerLayout.setVisibility(View.VISIBLE);
            } else if (value > 0) {
                footerLayout.setVisibility(View.VISIBLE);
            } else {
                headerLayout.setVisibility(View.INVISIBLE);
                footerLayout.setVisibility(View.INVISIBLE);
            }
        }
        if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
            scrollTo(value, 0);
        } else {
            scrollTo(0, value);
        }
        onHeaderScroll();
    }

    /**
     * Removes each loading view if present and re-adds it only when the mode permits its edge,
     * header first and footer last. super.addView is used because this class's addView sends
     * children to the refreshable view. currentMode resets to the mode, or to PULL_FROM_START for
     * BOTH.
     */
    protected void updateUIForMode() {
        final LinearLayout.LayoutParams lp = getLoadingLayoutParams();
        if (this == headerLayout.getParent()) {
            removeView(headerLayout);
        }
        if (mode.permitsPullFromStart()) {
            super.addView(headerLayout, 0, lp);
        }
        if (this == footerLayout.getParent()) {
            removeView(footerLayout);
        }
        if (mode.permitsPullFromEnd()) {
            super.addView(footerLayout, -1, lp);
        }
        refreshLoadingViewsSize();
        currentMode = (mode != PullMode.BOTH) ? mode : PullMode.PULL_FROM_START;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshLoadingViewsSize();
        refreshRefreshableViewSize(w, h);
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /** The loading views sit outside the padding, so only a pull scrolls them into sight. */
    protected final void refreshLoadingViewsSize() {
        // Loading views get 1.2 times the maximum pull, so they still fill the uncovered gap at
        // the farthest pull: a 1000 px tall container gives 500 * 1.2 = 600 px of height and -600
        // px top padding. An edge the mode refuses gets 0 padding.
        final int maximumPullScroll = (int) (getMaximumPullScroll() * 1.2f);
        int pLeft = getPaddingLeft();
        int pTop = getPaddingTop();
        int pRight = getPaddingRight();
        int pBottom = getPaddingBottom();
        if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
            if (mode.permitsPullFromStart()) {
                headerLayout.setWidth(maximumPullScroll);
                pLeft = -maximumPullScroll;
            } else {
                pLeft = 0;
            }
            if (mode.permitsPullFromEnd()) {
                footerLayout.setWidth(maximumPullScroll);
                pRight = -maximumPullScroll;
            } else {
                pRight = 0;
            }
        } else {
            if (mode.permitsPullFromStart()) {
                headerLayout.setHeight(maximumPullScroll);
                pTop = -maximumPullScroll;
            } else {
                pTop = 0;
            }
            if (mode.permitsPullFromEnd()) {
                footerLayout.setHeight(maximumPullScroll);
                pBottom = -maximumPullScroll;
            } else {
                pBottom = 0;
            }
        }
        setPadding(pLeft, pTop, pRight, pBottom);
    }

    /**
     * Gives the wrapper exactly the container's size along the pull axis, so the list fills the
     * visible area while the negative padding hides the loading views; layout is requested only
     * when the size changed.
     */
    protected final void refreshRefreshableViewSize(int width, int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshableViewWrapper.getLayoutParams();
        if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
            if (lp.width != width) {
                lp.width = width;
                refreshableViewWrapper.requestLayout();
            }
        } else if (lp.height != height) {
            lp.height = height;
            refreshableViewWrapper.requestLayout();
        }
    }

    protected final void smoothScrollTo(int scrollValue) {
        smoothScrollTo(scrollValue, null);
    }

    /**
     * Stops any running animation first so two never fight over the scroll. When the scroll is
     * already at the target, onFinished runs at once within this call; otherwise it runs from the
     * animation's last frame.
     */
    private void smoothScrollTo(int newScrollValue, Runnable onFinished) {
        if (null != currentSmoothScroll) {
            currentSmoothScroll.stop();
        }
        final int oldScrollValue = getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL ? getScrollX() : getScrollY();
        if (oldScrollValue != newScrollValue) {
            currentSmoothScroll = new SmoothScrollRunnable(oldScrollValue, newScrollValue, SMOOTH_SCROLL_DURATION_MS, onFinished);
            post(currentSmoothScroll);
        } else if (onFinished != null) {
            onFinished.run();
        }
    }

    private void callRefreshListener() {
        if (null != refreshListener) {
            refreshListener.onRefresh(this);
        }
    }

    /**
     * getPullToSortScrollDirection and createRefreshableView are called here, from the base
     * constructor, before a subclass's own fields are set, so their overrides must not rely on
     * such fields.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The refreshable view sits in a FrameLayout wrapper that fills the container; the loading
        // views made below are placed around it by updateUIForMode.
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(refreshableViewWrapper, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        headerLayout = new LoadingLayout(context, PullMode.PULL_FROM_START, animationStyle);
        footerLayout = new LoadingLayout(context, PullMode.PULL_FROM_END, animationStyle);

        // The styled attributes are read only if the app declares PullToRefresh; otherwise
        // handleStyledAttributes is skipped.
        int[] styleable = getStyleableArray(context, "PullToRefresh");
        if (styleable != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, styleable);
            handleStyledAttributes(a);
            a.recycle();
        }
        // Runs last, once both loading views exist, to add them and set the padding.
        updateUIForMode();
    }

    /** The app's declare-styleable array of that name (R.styleable), which getIdentifier does not reach. */
    private static int[] getStyleableArray(Context context, String name) {
        // Any failure, such as no such class or field or a value of another type, returns null.
        try {
            return (int[]) Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For BOTH either edge being ready is enough; onInterceptTouchEvent checks the edge that
     * matches the drag's direction.
     */
    private boolean isReadyForPull() {
        switch (mode) {
            case PULL_FROM_START:
                return isReadyForPullStart();
            case PULL_FROM_END:
                return isReadyForPullEnd();
            case BOTH:
                return isReadyForPullEnd() || isReadyForPullStart();
            default:
                return false;
        }
    }

    /**
     * Turns the distance from the down point into a scroll of one sign only: end pulls give
     * positive values, start pulls negative, and a move back past the down point gives 0.
     */
    private void pullEvent() {
        final int newScrollValue;
        final int itemDimension;
        final float initialMotionValue, lastMotionValue;
        if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
            initialMotionValue = initialMotionX;
            lastMotionValue = lastMotionX;
        } else {
            initialMotionValue = initialMotionY;
            lastMotionValue = lastMotionY;
        }
        if (currentMode == PullMode.PULL_FROM_END) {
            // Example: a finger 300 px above its down point gives max(300, 0) / 2 = 150.
            newScrollValue = Math.round(Math.max(initialMotionValue - lastMotionValue, 0) / FRICTION);
            itemDimension = getFooterSize();
        } else {
            // Example: a finger 300 px below its down point gives min(-300, 0) / 2 = -150.
            newScrollValue = Math.round(Math.min(initialMotionValue - lastMotionValue, 0) / FRICTION);
            itemDimension = getHeaderSize();
        }
        setHeaderScroll(newScrollValue);
        // The state changes only while the scroll is non-zero and no refresh runs. RELEASE_TO_SORT
        // is reached only from PULL_TO_SORT, once the scroll passes the loading view's size; with
        // a 144 px header, -150 moves PULL_TO_SORT to RELEASE_TO_SORT and a later -140 moves it
        // back.
        if (newScrollValue != 0 && !isRefreshing()) {
            if (state != PullState.PULL_TO_SORT && itemDimension >= Math.abs(newScrollValue)) {
                setState(PullState.PULL_TO_SORT);
            } else if (state == PullState.PULL_TO_SORT && itemDimension < Math.abs(newScrollValue)) {
                setState(PullState.RELEASE_TO_SORT);
            }
        }
    }

    /**
     * Loading views fill the cross axis and wrap along the pull axis until refreshLoadingViewsSize
     * sets their length.
     */
    private LinearLayout.LayoutParams getLoadingLayoutParams() {
        if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Half the container's size along the pull axis with FRICTION 2; 0 before the first layout.
     */
    private int getMaximumPullScroll() {
        if (getPullToSortScrollDirection() == ScrollDirection.HORIZONTAL) {
            return Math.round(getWidth() / FRICTION);
        }
        return Math.round(getHeight() / FRICTION);
    }

    /**
     * The loading header: the current sort order ("label : value") in the middle of the space that
     * a pull uncovers.
     */
    static class LoadingLayout extends FrameLayout {
        private final LinearLayout innerLayout;
        private final TextView orderLabel;
        private final TextView orderValue;
        private final AnimationStyle style;

        LoadingLayout(Context context, PullMode mode, AnimationStyle style) {
            super(context);
            this.style = style;
            innerLayout = new LinearLayout(context);
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLayout.setGravity(Gravity.CENTER);
            // A minimum height of 48 dp, which getContentSize returns before layout; at density 3
            // that is 144 px.
            innerLayout.setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
            orderLabel = new TextView(context);
            orderValue = new TextView(context);
            innerLayout.addView(orderLabel);
            innerLayout.addView(orderValue);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The content hugs the edge nearest the list, the bottom of the header or the top of
            // the footer, so it is the first part a pull uncovers.
            lp.gravity = mode == PullMode.PULL_FROM_END ? Gravity.TOP : Gravity.BOTTOM;
            addView(innerLayout, lp);
            reset();
        }

        /**
         * Has no effect until the view has layout params, that is until it has been added to a
         * parent.
         */
        final void setHeight(int height) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                lp.height = height;
                requestLayout();
            }
        }

        final void setWidth(int width) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                lp.width = width;
                requestLayout();
            }
        }

        /**
         * Measured height of the content, or the minimum height while it is unmeasured; pullEvent
         * compares the scroll with this.
         */
        final int getContentSize() {
            int h = innerLayout.getHeight();
            return h > 0 ? h : innerLayout.getMinimumHeight();
        }

        void setOrderLabel(CharSequence label) {
            orderLabel.setText(label);
        }

        void setOrderValue(CharSequence value) {
            orderValue.setText(value);
        }

        /**
         * Alpha is 0.6 while pulling and after reset, and 1 once a release would sort or a refresh
         * runs.
         */
        void pullStarted() {
            innerLayout.setAlpha(0.6f);
        }

        void releaseReady() {
            innerLayout.setAlpha(1f);
        }

        void refreshing() {
            innerLayout.setAlpha(1f);
        }

        void reset() {
            innerLayout.setAlpha(0.6f);
        }
    }

    /** Passes the order texts to the loading layouts it was made for. */
    public static class LoadingLayoutProxy {
        /**
         * Filled only by getLoadingLayoutProxy; each setter writes to every listed layout, and to
         * none when the list is empty.
         */
        final ArrayList<LoadingLayout> layouts = new ArrayList<LoadingLayout>();

        public void setOrderLabel(String label) {
            for (LoadingLayout layout : layouts) {
                layout.setOrderLabel(label);
            }
        }

        public void setOrderValue(String value) {
            for (LoadingLayout layout : layouts) {
                layout.setOrderValue(value);
            }
        }
    }

    /**
     * Animates the scroll from scrollFromY to scrollToY over the duration with the shared
     * DecelerateInterpolator, reposting itself every 16 ms; the values are positions along
     * whichever axis setHeaderScroll uses.
     */
    final class SmoothScrollRunnable implements Runnable {
        private final int scrollToY;
        private final int scrollFromY;
        private final long duration;
        private final Runnable onFinished;
        private boolean continueRunning = true;
        private long startTime = -1;
        private int currentY = -1;

        SmoothScrollRunnable(int fromY, int toY, long duration, Runnable onFinished) {
            this.scrollFromY = fromY;
            this.scrollToY = toY;
            this.duration = duration;
            this.onFinished = onFinished;
        }

        @Override
        public void run() {
            // The first run only records the start time and reposts; scrolling begins on the
            // second run.
            if (startTime == -1) {
                startTime = SystemClock.uptimeMillis();
            } else {
                // Elapsed time as thousandths of the duration, clamped to 0..1000. From -150 to 0
                // over 200 ms: at 100 ms this is 500, the interpolator gives 0.75, deltaY =
                // round(-112.5) = -112 and the scroll goes to -38.
                long normalizedTime = (1000 * (SystemClock.uptimeMillis() - startTime)) / duration;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
                final int deltaY = Math.round((scrollFromY - scrollToY) * scrollInterpolator.getInterpolation(normalizedTime / 1000f));
                currentY = scrollFromY - deltaY;
                setHeaderScroll(currentY);
            }
            // Reposts until the target is reached, then runs onFinished if one was given.
            if (continueRunning && scrollToY != currentY) {
                postDelayed(this, 16);
            } else if (null != onFinished) {
                onFinished.run();
            }
        }

        /**
         * Drops the pending frame; smoothScrollTo calls this before it starts a new animation.
         */
        void stop() {
            continueRunning = false;
            removeCallbacks(this);
        }
    }
}
