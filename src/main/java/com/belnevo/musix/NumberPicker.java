package com.belnevo.musix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A wheel of numbers (the sleep timer's hours and minutes): a list showing three rows whose
 * middle row (first visible + 1) is the chosen value. When a scroll ends the list settles on
 * whole rows.
 */
public class NumberPicker extends ListView {

	/** Scroll events, passed on to the listener set with setMyScrollListener. */
	public interface ScrollListener {
		void onScrollStateChanged(AbsListView view, int scrollState);

		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** True while the list moves; the middle row's value is not settled then. */
	public boolean isScrolling = false;

	private ScrollListener scrollListener;

	public NumberPicker(Context context) {
		super(context);
		init();
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				isScrolling = scrollState != SCROLL_STATE_IDLE;
				if (!isScrolling) {
					settle();
				}
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void setMyScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}

	/** Puts the item at position into the middle row. */
	public void setCurrentNum(int position) {
		setSelectionFromTop(position - 1, 0);
	}

	/** Aligns the rows after a scroll: the top row that is more than half hidden goes up. */
	private void settle() {
		View top = getChildAt(0);
		if (top == null) {
			return;
		}
		int first = getFirstVisiblePosition();
		if (-top.getTop() > top.getHeight() / 2) {
			first++;
		}
		setSelectionFromTop(first, 0);
	}
}
