/*
 * Wraps an AbsListView in the pull-to-sort container and supplies the list-specific logic. Every
 * constructor registers this class as the list's scroll listener, and each scroll event is passed
 * on to an optional outside listener. Pull readiness is derived from whether the first or the last
 * rows sit at the list's edge. Optional header and footer indicator views live in the refreshable
 * view's FrameLayout wrapper: addIndicators and removeIndicators create and drop them, while
 * onScroll and the pull lifecycle callbacks switch what they show. While a header indicator is
 * present, updateHeaderPosition offsets the list by a negative top margin (topDiff) before each
 * draw, and removeIndicators clears that offset.
 */
package com.belnevo.musix.pulltosort;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.belnevo.musix.ResourceHelper;

public abstract class PullToSortAdapterViewBase<T extends AbsListView> extends PullToSortBase<T> implements AbsListView.OnScrollListener {

    private boolean lastItemVisible;
    private AbsListView.OnScrollListener scrollListener;
    private OnLastItemVisibleListener lastItemVisibleListener;
    private View emptyView;

    private IndicatorLayout headerIndicator;
    private IndicatorLayout footerIndicator;
    private boolean showIndicator;
    private boolean scrollEmptyView = true;
    private int headerIndicatorId = -1;
    
    	/**
    	 * Converts any layout params into FrameLayout params so a view taken from another parent
    	 * can be added to the wrapper. It keeps a LinearLayout gravity and centers anything else.
    	 * Null input gives null, which setEmptyView handles by adding the view with default
    	 * params.
    	 */
    	private static FrameLayout.LayoutParams toFrameLayoutParams(ViewGroup.LayoutParams lp) {
		FrameLayout.LayoutParams flp = null;
		if (lp != null) {
			flp = new FrameLayout.LayoutParams(lp);
			if (lp instanceof LinearLayout.LayoutParams) {
				flp.gravity = ((LinearLayout.LayoutParams)lp).gravity;
			} else {
				flp.gravity = Gravity.CENTER;
			}
		}
		return flp;
	}

    public PullToSortAdapterViewBase(Context context) {
        super(context);
        // Outside listeners set through setOnScrollListener are chained from onScroll, so they
        // never replace this registration.
        refreshableView.setOnScrollListener(this);
    }

    public PullToSortAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView.setOnScrollListener(this);
    }

    public PullToSortAdapterViewBase(Context context, PullMode b_) {
        super(context, b_);
        refreshableView.setOnScrollListener(this);
    }

    public PullToSortAdapterViewBase(Context context, PullMode b_, AnimationStyle a_) {
        super(context, b_, a_);
        refreshableView.setOnScrollListener(this);
    }

    public boolean getShowIndicator() {
        return showIndicator;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.lastItemVisibleListener != null) {
            // Example: totalItemCount 20, firstVisibleItem 15 and visibleItemCount 4 give 19 >=
            // 19, so the flag is already true while item 19 is still off screen. The flag is only
            // recomputed while a last-item listener is set.
            this.lastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
        }

        if (getShowIndicatorInternal() && getMode() != PullMode.DISABLED) {
            updateIndicatorStates();
        }

        if (this.scrollListener != null) {
            this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Uses the flag stored by the latest onScroll, so the callback fires on each transition to
        // idle for as long as the flag stays true.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && this.lastItemVisibleListener != null && this.lastItemVisible) {
            this.lastItemVisibleListener.onLastItemVisible();
        }

        if (this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    protected void onHeaderScroll() {
        super.onHeaderScroll();

        // The fraction of the header that has been pulled, e.g. 60 of a 120 px header gives 0.5,
        // is what toPullOffset receives.
        final float currentMaxScroll = getHeaderScroll();
        final float headerHeight = getHeaderSize();

        if (null != headerIndicator) {
            headerIndicator.setPullOffset(headerIndicator.toPullOffset(currentMaxScroll / headerHeight));
        }
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }


	/**
	 * Moves the view out of its current parent into the wrapper, then registers it with the list.
	 * Passing null skips the wrapper step and only clears the list's empty view.
	 */
	public final void setEmptyView(View newEmptyView) {
		FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();

		if (null != newEmptyView) {
			newEmptyView.setClickable(true);

			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}
			FrameLayout.LayoutParams lp = toFrameLayoutParams(newEmptyView.getLayoutParams());
			if (null != lp) {
				refreshableViewWrapper.addView(newEmptyView, lp);
			} else {
				refreshableViewWrapper.addView(newEmptyView);
			}
		}
		
		// Lists implementing EmptyViewSupport receive the view through setEmptyViewInternal,
		// because their own setEmptyView may route back into this method.
		if (refreshableView instanceof EmptyViewSupport) {
			((EmptyViewSupport) refreshableView).setEmptyViewInternal(newEmptyView);
		} else {
			refreshableView.setEmptyView(newEmptyView);
		}
		emptyView = newEmptyView;
	}	

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        this.lastItemVisibleListener = listener;
    }

    public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public final void setScrollEmptyView(boolean doScroll) {
        this.scrollEmptyView = doScroll;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
        // The change applies immediately, but indicators are only added while pull-to-sort is also
        // enabled.
        if (getShowIndicatorInternal()) {
            addIndicators();
        } else {
            removeIndicators();
        }
    }

    @Override
    protected void onPullStarted() {
        super.onPullStarted();

        if (getShowIndicatorInternal()) {
        }
    }

    @Override
    protected void onRefreshing(boolean doScroll) {
        super.onRefreshing(doScroll);

        if (getShowIndicatorInternal()) {
            updateIndicatorStates();
        }
    }

    @Override
    protected void onReleaseReady() {
        super.onReleaseReady();

        if (getShowIndicatorInternal()) {
            // Only the indicator for the direction of the current pull switches to its release
            // state.
            switch (getCurrentMode()) {
                case PULL_FROM_END:
                    footerIndicator.showReleaseState();
                    break;
                case PULL_FROM_START:
                    headerIndicator.showReleaseState();
                    break;
            }
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        if (getShowIndicatorInternal()) {
            // Visibility is recomputed first, then the indicator for the active direction returns
            // to its pull state.
            updateIndicatorStates();

            switch (getCurrentMode()) {
                case PULL_FROM_END:
                    footerIndicator.showPullState();
                    break;
                case PULL_FROM_START:
                    headerIndicator.showPullState();
                    break;
            }
        }
    }

    @Override
    protected void handleStyledAttributes(TypedArray attrs) {
        // If the attribute is absent, indicators default to shown only when pull-to-sort
        // overscroll is disabled.
        showIndicator = attrs.getBoolean(ResourceHelper.getStyleableId("PullToRefresh_ptrShowIndicator"), !isPullToSortOverScrollEnabled());
    }

    @Override
    protected boolean isReadyForPullStart() {
        return isAtTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isAtBottom();
    }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (null != emptyView && !scrollEmptyView) {
			// Keep the empty view in place while the container scrolls
			emptyView.scrollTo(-l, -t);
		}
	}

	@Override
	public void updateUIForMode() {
		super.updateUIForMode();

		if (getShowIndicatorInternal()) {
			addIndicators();
		} else {
			removeIndicators();
		}
	}

	public void addIndicators() {
		final PullMode mode = getMode();
		FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();

		if (mode.permitsPullFromStart()) {
			// Any existing header triggers removeIndicators, which drops the header and the footer
			// and clears topDiff. Each call therefore builds a fresh header, and the footer is
			// rebuilt below because its field is now null.
			if (headerIndicatorId > 0 && headerIndicator == null) {
				headerIndicator = (IndicatorLayout) findViewById(headerIndicatorId);
			}
			if (headerIndicator != null) {
				removeIndicators();
			}
			headerIndicator = new IndicatorLayout(getContext(), PullMode.PULL_FROM_START);
			headerIndicatorId = headerIndicator.indicatorId;
				ImageView tv = (ImageView)headerIndicator.findViewById(headerIndicator.arrowViewId);
				int dw = ResourceHelper.getDrawable2("list_pulltosort_tag_arrow").getIntrinsicWidth();
				int dh = ResourceHelper.getDrawable2("list_pulltosort_tag").getIntrinsicHeight();
				// The header height is 1.1 times the arrow drawable's intrinsic width, e.g. 40 px
				// gives 44 px.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (dw * 1.1));
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			refreshableViewWrapper.addView(headerIndicator, lp);
			// The header starts invisible; updateIndicatorStates shows it once the list is at the
			// top.
			headerIndicator.setVisibility(View.INVISIBLE);
		} else if (!mode.permitsPullFromStart() && null != headerIndicator) {
			refreshableViewWrapper.removeView(headerIndicator);
			headerIndicator = null;
		}

		// Unlike the header, the footer is created once and kept across calls for as long as the
		// mode permits pulling from the end.
		if (mode.permitsPullFromEnd() && null == footerIndicator) {
			footerIndicator = new IndicatorLayout(getContext(), PullMode.PULL_FROM_END);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.rightMargin = getResources().getDimensionPixelSize(ResourceHelper.getDimenId("indicator_right_padding"));
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			refreshableViewWrapper.addView(footerIndicator, params);
		} else if (!mode.permitsPullFromEnd() && null != footerIndicator) {
			refreshableViewWrapper.removeView(footerIndicator);
			footerIndicator = null;
		}
	}

	public int getRefViewInitialHeight() {
		return refViewInitialHeight;
	}
	
	public void setRefViewInitialHeight(int refViewInitialHeight) {
		this.refViewInitialHeight = refViewInitialHeight;
	}

	private int refViewInitialHeight = 0;
	int refViewRealHeight = 0;

	/**
	 * Shrinks the list by a spacer, measured against the remembered original height. Example: at
	 * height 800 with spacer 100 the first call stores initial 800 and sets the real height to
	 * 700. A later spacer of 50 gives 800 - 50 = 750. A spacer of 0 restores 800.
	 */
	public void setViewBottomSpacer(int spacer){
		
		int chHeight = 0;
		
		if(spacer != 0){
			if(getRefViewRealHeight() == 0){
				setRefViewInitialHeight(getRefreshableView().getHeight());	
				setRefViewRealHeight(getRefreshableView().getHeight() - spacer);	
			}	
			else if(getRefViewInitialHeight() > getRefViewRealHeight()){
				setRefViewRealHeight(getRefViewInitialHeight() - spacer);	
			}
			else{
				// When the real height is not below the initial one, the real height becomes the
				// new baseline before the spacer is subtracted.
				setRefViewInitialHeight(getRefViewRealHeight());
				setRefViewRealHeight(getRefViewRealHeight() - spacer);	
			}
			chHeight = getRefViewRealHeight();
		}
		else{
			
			if(getRefViewRealHeight() == 0){
				setRefViewInitialHeight(getRefreshableView().getHeight());	
			}
			chHeight = getRefViewInitialHeight();
			Log.d("PullToRefresh", "SINBP:new height = " + chHeight);
			setRefViewRealHeight(getRefViewInitialHeight());	
		}

		// Only positive heights are applied, so a list that has not been laid out yet (height 0)
		// keeps its params.
		if(chHeight > 0){
			// The cast relies on the list being a direct child of the FrameLayout wrapper.
			FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) getRefreshableView().getLayoutParams();		
			params.height = chHeight;
			getRefreshableView().setLayoutParams(params);		
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The header offset is recomputed before every draw so it follows any change made since
		// the last frame.
		updateHeaderPosition();
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		updateHeaderPosition();
		// A NullPointerException raised while drawing children is printed and not rethrown.
		try{
			super.dispatchDraw(canvas);
		}catch(java.lang.NullPointerException e){
			e.printStackTrace();
		}			
	}	
	
	public int getRefViewRealHeight() {
		return refViewRealHeight;
	}
	
	public void setRefViewRealHeight(int refViewRealHeight) {
		this.refViewRealHeight = refViewRealHeight;
	}
	
	protected void updateHeaderPosition() {
		FrameLayout wrapper = getRefreshableViewWrapper();
		// Runs only while the header is the wrapper's last-added child, i.e. drawn above the list.
		if (headerIndicator != null && wrapper.getChildAt(wrapper.getChildCount() - 1) == headerIndicator) {

			if (refViewRealHeight == 0) {
				// The list height is captured once, so the height written into the params below is
				// non-zero.
				refViewRealHeight = getRefreshableView().getHeight();
			}

			int top = (int) super.getTopDiff();

			if (top == 0) {
				// Example: an indicator background of 60 px in a 44 px view gives an offset of 16.
				// The list gets topMargin -16 and topDiff becomes 16. If the result is 0, it is
				// recomputed on every draw.
				top = (int) (headerIndicator.getBgHeight() - headerIndicator.getHeight());

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getRefreshableView()
						.getLayoutParams();

				params.topMargin = -top;
				params.height = refViewRealHeight;
				getRefreshableView().setLayoutParams(params);

				setTopDiff(top);
			}
			
			if (getRefreshableView().getTop() == -top)
				wrapper.setTop(top);

		}
	}
	
    private boolean getShowIndicatorInternal() {
        return showIndicator && isPullToSortEnabled();
    }

    /**
     * A null or empty adapter counts as being at the top, so a pull can start on an empty list.
     */
    private boolean isAtTop() {
        boolean result = true;
        Adapter absListAdapter = refreshableView.getAdapter();

        if (null != absListAdapter && !absListAdapter.isEmpty()) {
            result = false;
            // Only the first two rows are checked
            if (refreshableView.getFirstVisiblePosition() <= 1) {
                View firstVisibleChild = refreshableView.getChildAt(0);
                if (firstVisibleChild != null) {
                    // The first row must start at or below the list top plus topDiff, e.g. at 16
                    // px or lower when the header offset is 16.
                    result = (firstVisibleChild.getTop() >= (refreshableView.getTop() + getTopDiff()));
                }
            }
        }

        return result;
    }

    private boolean isAtBottom() {
        boolean result = true;
        Adapter absListAdapter = refreshableView.getAdapter();

        if (null != absListAdapter && !absListAdapter.isEmpty()) {
            result = false;
            // Example: 20 items give count 19, so the last visible position must be 18 or more
            // before the child's bottom edge is checked.
            int count = refreshableView.getCount() - 1;
            int lastVisiblePosition = refreshableView.getLastVisiblePosition();

            // The second-to-last item being visible also counts
            if (lastVisiblePosition >= count - 1) {
                // Child indexes are relative to the first visible position, so this selects the
                // last child on screen.
                final int childIndex = lastVisiblePosition - refreshableView.getFirstVisiblePosition();
                final View lastVisibleChild = refreshableView.getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    result = lastVisibleChild.getBottom() <= refreshableView.getBottom();
                }
            }
        }

        return result;
    }

    public void removeIndicators() {
		if (null != headerIndicator) {
			headerIndicator.setVisibility(View.GONE);
			getRefreshableViewWrapper().removeView(headerIndicator);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getRefreshableView()
					.getLayoutParams();
			// Removing the header also undoes its offset: margin, top and topDiff return to 0, so
			// updateHeaderPosition recalculates the offset the next time a header exists.
			params.topMargin = 0;
			getRefreshableView().setLayoutParams(params);
			getRefreshableView().setTop(0);
			setTopDiff(0);

			headerIndicator = null;
		}

        if (null != footerIndicator) {
            footerIndicator.setVisibility(View.GONE);
            getRefreshableViewWrapper().removeView(footerIndicator);
            footerIndicator = null;
        }
    }

    private void updateIndicatorStates() {
        if (null != headerIndicator) {
            // The header is hidden while refreshing, away from the top, or when no adapter is set.
            // show and hide are called only on a real change of visibility.
            if (isRefreshing() || !isReadyForPullStart() || getRefreshableView().getAdapter() == null) {
                if (headerIndicator.isVisible()) {
                    headerIndicator.hide();
                }
            } else {
                if (!headerIndicator.isVisible()) {
                    headerIndicator.show();
                }
            }
        }

        if (null != footerIndicator) {
            if (isRefreshing() || !isReadyForPullEnd()) {
                if (footerIndicator.isVisible()) {
                    footerIndicator.hide();
                }
            } else {
                if (!footerIndicator.isVisible()) {
                    footerIndicator.show();
                }
            }
        }
    }    
}
