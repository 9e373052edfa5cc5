/*
 * Grid form of the pull-to-sort list: it builds an AsyncGridView subclass whose column width comes
 * from measuring the inflated grid item layout, and forwards item-manager, listener, selection and
 * position calls to that grid. The inner grid routes setEmptyView through the container's wrapper
 * logic and reports every overscroll to OverScrollHelper after capping the grid's own overscroll
 * distance. setOrder writes the sort label and value into the start loading layout, and onReset
 * additionally unlocks the main pager.
 */
package com.belnevo.musix.pulltosort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.smoothie.AsyncGridView;
import com.belnevo.musix.smoothie.SmoothieManager;

public class PullToSortGridView extends PullToSortAdapterViewBase<AbsListView> {

    @Override
    protected AbsListView createRefreshableView(Context context, AttributeSet attrs) {
    	return createGridView(context, attrs);
    }
    
    class InnerGridView extends AsyncGridView implements EmptyViewSupport {
		public InnerGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Outside calls go to the container, which comes back through setEmptyViewInternal to
			// reach the grid's own implementation without recursing.
			PullToSortGridView.this.setEmptyView(emptyView);
		}
		
		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			// The vertical overscroll limit is 0 while the last item is visible and is otherwise
			// capped at 9 px, e.g. 40 becomes 9 and 5 stays 5.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
																		getLastVisiblePosition() == getCount() - 1 ? 0 : maxOverScrollY > 9 ? 9 : maxOverScrollY,
																		isTouchEvent);
			
			OverScrollHelper.handleOverScroll(PullToSortGridView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
													
			return returnValue;
		}
		
		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}    	
    }

	public PullToSortGridView(Context context, PullMode b_, AnimationStyle style) {
		super(context, b_, style);
		initialize();
	}    

	public PullToSortGridView(Context context) {
		super(context);
		initialize();
	}


	public PullToSortGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	

	public PullToSortGridView(Context context, PullMode mode) {
		super(context, mode);
		initialize();
	}	

	
	/**
	 * Inflates one grid item inside a throwaway FrameLayout so it has AbsListView layout params.
	 * It is measured with raw specs of 1000, whose mode bits are zero (UNSPECIFIED), so the result
	 * is the item's natural width. The holder is emptied afterwards.
	 */
	public int measureItemWidth(Context context){
		final LayoutInflater inflater = LayoutInflater.from(context);
		final int resId = ResourceHelper.getLayoutId("fragment_audiolib_grid_item");
		View item = inflater.inflate(resId, null);
		FrameLayout itemHolder = new FrameLayout(context);
		itemHolder.addView(item, new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		item.forceLayout();
		item.measure(1000, 1000);
		
		
		int w = item.getMeasuredWidth();
		
		itemHolder.removeAllViews();
		
		return w;
	}
	
	private void initialize(){
	}
	
	/**
	 * The casts hold because createRefreshableView always returns an InnerGridView.
	 */
	public void setItemManager(SmoothieManager itemManager) {
		((AsyncGridView) getRefreshableView()).setItemManager(itemManager);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
		((AsyncGridView) getRefreshableView()).setOnItemLongClickListener(listener);
	}
	
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		((AsyncGridView) getRefreshableView()).setOnItemClickListener(listener);
	}


	public void setSelection(int itemposition){
		((AsyncGridView) getRefreshableView()).setSelection(itemposition);
	}
	
	public int getFirstVisiblePosition(){
		return ((AsyncGridView) getRefreshableView()).getFirstVisiblePosition();
	}
	

	
	public void setOrder(int orderRes, int orderResTwo){
		// A negative resource id skips that part, so the label and the value can be set
		// independently. The label gets " : " appended.
		if(orderRes >= 0)
			getLoadingLayoutProxy(true,false).setOrderLabel(getResources().getString(orderRes)+" : ");
		if(orderResTwo >= 0)
			getLoadingLayoutProxy(true,false).setOrderValue(getResources().getString(orderResTwo));
	}
	
	@Override
	public final ScrollDirection getPullToSortScrollDirection() {
		return ScrollDirection.VERTICAL;
	}
	
	protected final AsyncGridView createGridView(Context context, AttributeSet attrs) {
		final AsyncGridView gv = new InnerGridView(context, attrs);
		// Column width is measured once, when the grid is created, from the item layout.
		gv.setColumnWidth(measureItemWidth(context));
		gv.setId(ResourceHelper.getViewId("gridview"));
		return gv;
	}
	
	@Override
	protected void onReset() {
		super.onReset();

		// Every pull reset also unlocks the main pager if a pull locked it.
		if (MainActivity.pager.isLocked()) {
			MainActivity.pager.unlock();
		}
	}	
}
