package com.belnevo.musix.pulltosort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belnevo.musix.dragndrop.DragSortListView;

/**
 * Pull-to-sort container of the play queue; the refreshable view is a DragSortListView, so rows can
 * be dragged to a new place by their handle.
 */
public class PullToSortListViewQueue extends PullToSortAdapterViewBase<ListView> {

    /**
     * List that routes empty-view handling through the outer container and feeds over-scroll into
     * the pull handling.
     */
    class InnerListView extends DragSortListView implements EmptyViewSupport {
        public InnerListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToSortListViewQueue.this.setEmptyView(emptyView);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            OverScrollHelper.handleOverScroll(PullToSortListViewQueue.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
            return returnValue;
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }

    public PullToSortListViewQueue(Context context) {
        super(context);
    }

    public PullToSortListViewQueue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToSortListViewQueue(Context context, PullMode mode) {
        super(context, mode);
    }

    public PullToSortListViewQueue(Context context, PullMode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final ScrollDirection getPullToSortScrollDirection() {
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

    public void setOrder(int orderRes, int orderResTwo) {
        // A negative resource id leaves that part of the header unchanged.
        if (orderRes >= 0)
            getLoadingLayoutProxy(true, false).setOrderLabel(getResources().getString(orderRes) + " : ");
        if (orderResTwo >= 0)
            getLoadingLayoutProxy(true, false).setOrderValue(getResources().getString(orderResTwo));
    }

    public void setDropListener(DragSortListView.DropListener listener) {
        ((DragSortListView) getRefreshableView()).setDropListener(listener);
    }

    /** Drags start only from touches between left and right (the drag handle's bounds). */
    public void setRestrictX(int left, int right) {
        ((DragSortListView) getRefreshableView()).setRestrictX(left, right);
    }

    /** Drags start only from touches between top and bottom. */
    public void setRestrictY(int top, int bottom) {
        ((DragSortListView) getRefreshableView()).setRestrictY(top, bottom);
    }

    public void setSelectionFromTop(int position, int y) {
        getRefreshableView().setSelectionFromTop(position, y);
    }

    public int getFirstVisiblePosition() {
        return getRefreshableView().getFirstVisiblePosition();
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }
}
