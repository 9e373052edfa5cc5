package com.belnevo.musix.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place. A drag starts only from a touch inside the
 * restricted area of a row (the drag handle: setRestrictX/setRestrictY, in row coordinates; -1
 * leaves a side open) once the finger has moved past the touch slop, so a plain tap on the handle
 * still clicks the row. On release the DropListener gets the adapter positions (header rows not
 * counted) the row came from and was dropped at.
 */
public class DragSortListView extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int restrictLeft = -1;
	private int restrictRight = -1;
	private int restrictTop = -1;
	private int restrictBottom = -1;
	private final int touchSlop;
	// The row under the finger at ACTION_DOWN, or INVALID_POSITION.
	private int candidatePosition = INVALID_POSITION;
	private int downY;
	private boolean dragging;
	private View dragView;

	public DragSortListView(Context context)
	{
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener)
	{
		dropListener = listener;
	}

	public void setRestrictX(int left, int right)
	{
		restrictLeft = left;
		restrictRight = right;
	}

	public void setRestrictY(int top, int bottom)
	{
		restrictTop = top;
		restrictBottom = bottom;
	}

	/**
	 * A list position that holds an adapter row, not a header or footer.
	 */
	private boolean isDataRow(int position)
	{
		return position != INVALID_POSITION && position >= getHeaderViewsCount()
				&& position < getCount() - getFooterViewsCount();
	}

	private boolean inHandle(int x, int y, int position)
	{
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null)
		{
			return false;
		}
		int rowY = y - row.getTop();
		return (restrictLeft < 0 || x >= restrictLeft) && (restrictRight < 0 || x <= restrictRight)
				&& (restrictTop < 0 || rowY >= restrictTop) && (restrictBottom < 0 || rowY <= restrictBottom);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (dropListener != null && getAdapter() != null)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			switch (ev.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				int position = pointToPosition(x, y);
				candidatePosition = isDataRow(position) && inHandle(x, y, position) ? position : INVALID_POSITION;
				downY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startsDrag(y))
				{
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				candidatePosition = INVALID_POSITION;
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Starts the drag once a touch that began on a handle has moved past the touch slop.
	 */
	private boolean startsDrag(int y)
	{
		if (candidatePosition == INVALID_POSITION || Math.abs(y - downY) <= touchSlop)
		{
			return false;
		}
		startDrag();
		return true;
	}

	private void startDrag()
	{
		dragging = true;
		dragView = getChildAt(candidatePosition - getFirstVisiblePosition());
		if (dragView != null)
		{
			dragView.setAlpha(0.6f);
		}
		getParent().requestDisallowInterceptTouchEvent(true);
		// The list forgets the press it saw, so no click or long press fires under a drag.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int y = (int) ev.getY();
		// When no row takes the touch, the list gets the moves here without being asked to
		// intercept them.
		if (!dragging && !(ev.getActionMasked() == MotionEvent.ACTION_MOVE && dropListener != null && startsDrag(y)))
		{
			if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
			{
				candidatePosition = INVALID_POSITION;
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			if (dragView != null)
			{
				dragView.setTranslationY(y - downY);
			}
			// Near the top or bottom edge the list scrolls, so a row can be carried past the
			// visible part.
			int edge = getHeight() / 8;
			if (y < edge)
			{
				smoothScrollBy(-edge / 2, 50);
			}
			else if (y > getHeight() - edge)
			{
				smoothScrollBy(edge / 2, 50);
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = candidatePosition - getHeaderViewsCount();
			// The carried row is put back first, so it does not hide the row under the finger.
			stopDrag();
			int target = targetPosition(y);
			if (target != INVALID_POSITION)
			{
				dropListener.drop(from, target - getHeaderViewsCount());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * The data row under y. Above the first data row it is the first, below the last it is the
	 * last.
	 */
	private int targetPosition(int y)
	{
		int position = pointToPosition(getWidth() / 2, y);
		int first = getHeaderViewsCount();
		int last = getCount() - getFooterViewsCount() - 1;
		if (last < first)
		{
			return INVALID_POSITION;
		}
		if (position == INVALID_POSITION)
		{
			View top = getChildAt(0);
			position = top != null && y < top.getTop() ? first : last;
		}
		return Math.max(first, Math.min(last, position));
	}

	private void stopDrag()
	{
		if (dragView != null)
		{
			dragView.setAlpha(1f);
			dragView.setTranslationY(0);
		}
		dragView = null;
		dragging = false;
		candidatePosition = INVALID_POSITION;
	}
}
