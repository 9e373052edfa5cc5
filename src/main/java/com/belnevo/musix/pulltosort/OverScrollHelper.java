/*
 * One static method picks the axis from the container's scroll direction and then acts only when
 * over-scroll is enabled and the container isn't refreshing. It moves the header by the
 * container's current scroll plus the over-scroll. It sets the pull state to OVERSCROLLING when
 * starting from rest, and to RESET when the new value is exactly zero or when a touch arrives
 * mid-overscroll.
 */
package com.belnevo.musix.pulltosort;

/**
 * Turns the refreshable view's over-scroll (a fling that runs past the list's edge, not a touch)
 * into a pull of the container, so the sort header shows briefly and springs back.
 */
public final class OverScrollHelper {

    /**
     * A scale of 1 moves the header pixel for pixel with the over-scroll.
     */
    static final float DEFAULT_OVERSCROLL_SCALE = 1f;

    private OverScrollHelper() {
    }

    public static void handleOverScroll(final PullToSortBase<?> view, final int deltaX, final int scrollX,
                                        final int deltaY, final int scrollY, final boolean isTouchEvent) {
        final int deltaValue, currentScrollValue, scrollValue;
        if (view.getPullToSortScrollDirection() == PullToSortBase.ScrollDirection.HORIZONTAL) {
            deltaValue = deltaX;
            scrollValue = scrollX;
            currentScrollValue = view.getScrollX();
        } else {
            deltaValue = deltaY;
            scrollValue = scrollY;
            currentScrollValue = view.getScrollY();
        }

        if (view.isPullToSortOverScrollEnabled() && !view.isRefreshing()) {
            final PullToSortBase.PullMode mode = view.getMode();
            if (mode.permitsPullToSort() && !isTouchEvent && deltaValue != 0) {
                // For example, deltaY -30 with scrollY 0 gives -30; from rest (current scroll 0)
                // that sets OVERSCROLLING and setHeaderScroll(-30).
                final int newScrollValue = deltaValue + scrollValue;
                if (newScrollValue < 0) {
                    if (mode.permitsPullFromStart()) {
                        if (currentScrollValue == 0) {
                            view.setState(PullToSortBase.PullState.OVERSCROLLING);
                        }
                        view.setHeaderScroll((int) (DEFAULT_OVERSCROLL_SCALE * (currentScrollValue + newScrollValue)));
                    }
                } else if (newScrollValue > 0) {
                    if (mode.permitsPullFromEnd()) {
                        if (currentScrollValue == 0) {
                            view.setState(PullToSortBase.PullState.OVERSCROLLING);
                        }
                        view.setHeaderScroll((int) (DEFAULT_OVERSCROLL_SCALE * (currentScrollValue + newScrollValue)));
                    }
                } else {
                    // A new value of exactly zero ends the over-scroll.
                    view.setState(PullToSortBase.PullState.RESET);
                }
            } else if (isTouchEvent && PullToSortBase.PullState.OVERSCROLLING == view.getState()) {
                view.setState(PullToSortBase.PullState.RESET);
            }
        }
    }
}
