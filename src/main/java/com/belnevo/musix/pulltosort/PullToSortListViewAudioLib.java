/*
 * Supplies a vertical ListView to the pull-to-sort container: an inner EdgeEffectListView that
 * sends empty-view calls to the container and reports its over-scroll to OverScrollHelper, with an
 * unclickable header row at position 0. The remaining methods pass list calls to the refreshable
 * view or write the sort order into the header.
 */
package com.belnevo.musix.pulltosort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belnevo.musix.overscroll.EdgeEffectListView;

/**
 * Pull-to-sort container of the library lists (tracks, artists, genres, folders, playlists and a
 * category's tracks); the refreshable view is a themed EdgeEffectListView.
 */
public class PullToSortListViewAudioLib extends PullToSortAdapterViewBase<ListView> {

    /**
     * List that routes empty-view handling through the outer container and feeds over-scroll into
     * the pull handling.
     */
    class InnerListView extends EdgeEffectListView implements EmptyViewSupport {
        public InnerListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Sent to the container so it handles the empty view; setEmptyViewInternal is how the
            // list's own version is still reached.
            PullToSortListViewAudioLib.this.setEmptyView(emptyView);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // The list's own over-scroll runs first and its result is returned unchanged; the
            // deltas and scroll positions then go to OverScrollHelper together with this
            // container.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            OverScrollHelper.handleOverScroll(PullToSortListViewAudioLib.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
            return returnValue;
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }

    public PullToSortListViewAudioLib(Context context) {
        super(context);
    }

    public PullToSortListViewAudioLib(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToSortListViewAudioLib(Context context, PullMode mode) {
        super(context, mode);
    }

    public PullToSortListViewAudioLib(Context context, PullMode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final ScrollDirection getPullToSortScrollDirection() {
        // Fixed as vertical, so pulls follow the Y axis and the loading views are sized by height.
        return ScrollDirection.VERTICAL;
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        final ListView lv = new InnerListView(context, attrs);
        lv.setId(android.R.id.list);
        // The lists' click handlers count a header row at position 0, as a pull-to-sort list has.
        lv.addHeaderView(new FrameLayout(context), null, false);
        return lv;
    }

    /**
     * Writes to the header only, through a proxy that is empty when the mode does not allow
     * pulling from the start; the label gets a colon appended, so a label Sort and a value Title
     * read Sort : Title.
     */
    public void setOrder(int orderRes, int orderResTwo) {
        // A negative resource id leaves that part of the header unchanged.
        if (orderRes >= 0)
            getLoadingLayoutProxy(true, false).setOrderLabel(getResources().getString(orderRes) + " : ");
        if (orderResTwo >= 0)
            getLoadingLayoutProxy(true, false).setOrderValue(getResources().getString(orderResTwo));
    }

    /**
     * This and the methods below pass straight through to the inner list.
     */
    public void setFastScrollEnabled(boolean enabled) {
        getRefreshableView().setFastScrollEnabled(enabled);
    }

    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }

    public int getFirstVisiblePosition() {
        return getRefreshableView().getFirstVisiblePosition();
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }
}
