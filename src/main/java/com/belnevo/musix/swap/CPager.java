/*
 * Runs a horizontal pager of three looping child pages with drag-to-swipe, animated settling and
 * 3D page transitions. Children sit side by side at x = 0, width and twice width, and the layout
 * stays scrolled one width in so the middle page shows; refreshPages re-lays them around
 * currentIndex after each page change. Dragging moves the scroll within [0, 2·width], which sets
 * the shared static positionOffset in [-1, 1]; applyEffect turns that offset into rotations on the
 * current and revealed pages, and drawChild paints a gradient sheen over both. On release, or
 * through scrollToPrevious/scrollToNext, a Scroller starts that computeScroll steps each frame
 * until it picks the new currentIndex, notifies the listener and re-lays the pages.
 */
package com.belnevo.musix.swap;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.belnevo.musix.AnimUtils;
import com.belnevo.musix.AppConstants;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.visualizator.VisualizerViewer;

@SuppressWarnings("deprecation")
public class CPager extends FrameLayout {
	private static final String TAG = CPager.class.getSimpleName();
	private Scroller scroller;
	/**
	 * Duration in milliseconds for settle and programmatic scrolls; loadPreferences replaces it.
	 */
	private int scrollDuration = 200;
	private int effectType = 0;
	private boolean gradientEnabled = false;
	private boolean visualizerEnabled = false;
	/**
	 * Set true only when a swipe begins while the player is stopped; while it stays false,
	 * applyEffect calls setVisualizerActive(true) on every frame.
	 */
	public boolean visualizerActive = false;
	boolean landscape = false;
	/**
	 * Finger travel recorded while a settle animation runs (downX minus current x, positive toward
	 * the next page); computeScroll uses it to chain another page turn.
	 */
	private float dragDistance = 0;
	/**
	 * Set on an accepted touch-down and cleared when a settle finishes; a chained page turn
	 * happens only while it is set.
	 */
	private boolean touched = false;
	private int whiteColor = getResources().getColor(ResourceHelper.getColorId("white_50cent_transparent"));
	/**
	 * Sheen colours for the revealed page (startColors) and the current page (endColors); each
	 * array has eleven entries to match the eleven offsets in startStops and endStops, as
	 * LinearGradient needs equal lengths.
	 */
	private int startColors[] = {whiteColor, 0x00000000, whiteColor, 0x00000000, 0x00000000, 0xffffffff, 0x00000000, whiteColor, 0x00000000, whiteColor, 0x00000000};
	private int endColors[] = {0x00000000, whiteColor, 0x00000000, whiteColor, 0x00000000, 0xffffffff, 0x00000000, 0x00000000, whiteColor, 0x00000000, whiteColor};
	private float startStops[] = {0f, .22f, 0.27f, 0.34f, 0.41f, 0.52f, 0.53f, 0.74f, 0.8f, 0.9f, 1f};
	private float endStops[] = {0f, 0.1f, 0.2f, 0.26f, 0.47f, 0.48f, 0.59f, 0.66f, 0.73f, 0.78f, 1f};
	float density;
	LinearGradient gradientShader;
	Path clipPath = new Path();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX;
	private float downX;
	private boolean dragging;
	private boolean scrolling;
	private int currentIndex = 0;
	private boolean locked = false;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Scroll progress shared by all instances: 0 with the middle page fully shown, -1 at the
	 * previous page and 1 at the next.
	 */
	public static float positionOffset;
	/**
	 * While true, the next drag move reloads preferences; loadPreferences clears it.
	 */
	public static boolean prefsPending = true;
	/**
	 * targetIndex for which currentView and nextView were last fetched; the initial -1 forces the
	 * first applyEffect to fetch them.
	 */
	private int pendingTarget = -1;
	private int targetIndex = 0;
	/**
	 * The two children being transformed and sheened; while either is null, drawChild falls back
	 * to plain drawing.
	 */
	private View nextView;
	private View currentView;
	float rotationAngle = 0f;

	private void init() {
		// Orientation is read once; landscape selects longer camera distances and a different
		// sheen geometry.
		landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Preferences load through post, so they run later from the message queue rather than
		// during construction.
		post(new Runnable() {
			@Override
			public void run() {
				loadPreferences();
			}
		});
		// Drives settle and scroll-to-previous animations; scrollToNext uses reverseScroller
		// instead.
		scroller = new Scroller(getContext(), new DecelerateInterpolator(), true);
		density = getContext().getResources().getDisplayMetrics().density;
	}

	private void loadPreferences() {
		SharedPreferences preferences = getContext().getSharedPreferences(AppConstants.transformationsPrefsName, Context.MODE_MULTI_PROCESS);
		effectType = preferences.getInt(AppConstants.effectPrefsName, ResourceHelper.getViewId("cube_effect_rb"));
		// Stored speed index n maps to (n + 1) × 100 ms, so the default 2 gives 300 and 0 gives
		// 100.
		scrollDuration = (preferences.getInt(AppConstants.speedPrefsName, 2) + 1) * 100;
		gradientEnabled = preferences.getBoolean(AppConstants.reflectionsPrefsName, true);
		visualizerEnabled = preferences.getBoolean(AppConstants.reducePrefsName, true);
		// Background selection
		int bgId = preferences.getInt(AppConstants.bgPrefsName, ResourceHelper.getViewId("bg_gray_rb"));
		MainActivity.applyBackground(bgId);
		resetRotations();
		prefsPending = false;
	}

	public CPager(Context context) {
		super(context);
		init();
	}

	public CPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Page positions are multiples of the width, so a size change must re-lay them.
		refreshPages();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public int getCurrentItem() {
		return currentIndex;
	}

	/**
	 * Acts only with exactly three children: clears rotations, places previous, current and next
	 * at 0, width and twice width, then scrolls one width so current fills the view.
	 */
	public void refreshPages() {
		if (getChildCount() == 3) {
			resetRotations();
			getChildAt(getIndexPrev()).setX(0);
			getChildAt(currentIndex).setX(getWidth());
			getChildAt(getIndexNext()).setX(2 * getWidth());
			scrollTo(getWidth(), 0);
		}
	}

	private int getIndexPrev() {
		// Indices wrap: with three children, previous of 0 is 2 and next of 2 is 0.
		return ((currentIndex > 0) ? currentIndex - 1 : getChildCount() - 1);
	}

	private int getIndexNext() {
		return ((currentIndex < getChildCount() - 1) ? currentIndex + 1 : 0);
	}

	protected int computeHorizontalScrollRange() {
		return getChildCount() * getWidth();
	}

	protected int computeVerticalScrollRange() {
		return getHeight();
	}

	/**
	 * Returns true only on a move past the drag threshold, taking the gesture from the children
	 * from then on.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// Ignored while locked, and while MainActivity.viewPagerPosition is 2 for touches
			// within the top tab-height strip, so those reach the children.
			if (locked || (MainActivity.viewPagerPosition == 2 && ev.getY() < getResources().getDimension(ResourceHelper.getDimenId("tab_height"))))
				break;
			touched = true;
			downX = ev.getX();
			lastX = downX;
			// A touch landing while an animation still runs is marked as dragging without waiting
			// for the move threshold.
			if (!scroller.isFinished()) {
				dragging = true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (locked || (MainActivity.viewPagerPosition == 2 && ev.getY() < getResources().getDimension(ResourceHelper.getDimenId("tab_height"))))
				break;
			if (prefsPending) {
				loadPreferences();
			}
			// Pixel travel is converted to dp before comparing, so the threshold is
			// density-independent.
			if (MiscUtils.pxToDp(Math.abs(ev.getX() - downX), getContext()) > AppConstants.seekbarDefault) {
				lastX = ev.getX();
				dragging = true;
				intercept = true;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if (locked || (MainActivity.viewPagerPosition == 2 && ev.getY() < getResources().getDimension(ResourceHelper.getDimenId("tab_height")))) {
				break;
			}
			dragging = false;
			break;
		}
		}
		return intercept;
	}

	/**
	 * Moves the pages with the finger and starts settling on release; returns false on every path.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (MainActivity.viewPagerPosition == 2 && ev.getY() < getResources().getDimension(ResourceHelper.getDimenId("tab_height")))
			return false;
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE: {
			// During an animation the finger only records its travel for computeScroll; the pages
			// do not follow it.
			if (scrolling) {
				dragDistance = downX - ev.getX();
			}
			if (!dragging || scrolling) {
				return false;
			}
			final float scrollX = getScrollX();
			// Moves by the change since the last event, not since touch-down, so scroll and finger
			// stay in step.
			final float deltaX = lastX - ev.getX();
			float newScrollX = scrollX + deltaX;
			lastX = ev.getX();
			// Clamped to the previous and next page positions: width 1000, scroll 1100 dragged by
			// 1200 stops at 2000.
			if (newScrollX > 2 * getWidth()) {
				newScrollX = 2 * getWidth();
			}
			if (newScrollX < 0) {
				newScrollX = 0;
			}
			scrollTo((int) newScrollX, 0);
			// Example: width 1000 and scroll 1400 give offset 0.4, so targetIndex becomes the next
			// page.
			CPager.positionOffset = (float) ((float) getScrollX() - (float) getWidth()) / (float) getWidth();
			if (CPager.positionOffset < -1f) {
				CPager.positionOffset = -1f;
			}
			if (CPager.positionOffset > 1f) {
				CPager.positionOffset = 1f;
			}
			pageChangeListener.onPageScrolled(currentIndex, CPager.positionOffset, 0);
			if (CPager.positionOffset < 0) {
				targetIndex = getIndexPrev();
			} else {
				targetIndex = getIndexNext();
			}

			applyEffect();
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP: {
			// Settling follows only a real drag, not an animation already under way.
			if (dragging && !scrolling) {
				settleScroll();
			}
		}
		}
		return false;
	}

	/**
	 * Once both transition views are set, only those two children are drawn, so the third stays
	 * hidden; each may get a sheen whose strength follows the offset.
	 */
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
		HelpFragment.invalidate();
		if (canvas == null || child == null) {
			return false;
		}
		if (currentView == null || nextView == null) {
			try {
				return super.drawChild(canvas, child, drawingTime);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		boolean drawn = false;
		int backIndex = 0;
		// Children are matched by view id, so the three pages need distinct ids.
		if (child.getId() == currentView.getId()) {
			backIndex = 0;
		} else if (child.getId() == nextView.getId()) {
			backIndex = 1;
		} else {
			return false;
		}
		if (canvas == null || child == null) {
			return drawn;
		}
		if (!gradientEnabled) {
			drawn = super.drawChild(canvas, child, drawingTime);
		} else {
			try {
				// The child is drawn first so the sheen paints over it.
				super.drawChild(canvas, child, drawingTime);
			} catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			}
			if (CPager.positionOffset != 0) {
				if (this.getWidth() > 0 && this.getHeight() > 0) {
					// The sheen shifts by one eighth of the height per unit of offset: height 800
					// at offset 0.5 moves it 50 px.
					final float offsetHeight = CPager.positionOffset * (float) getHeight() / 8f;
					if (landscape) {
						if (backIndex != 0) {
							LinearGradient gX3;
							if (CPager.positionOffset < 0) {
								// Landscape gradients run diagonally across the middle half of the
								// visible width; on a swipe to the previous page the revealed
								// page's band starts higher.
								gX3 = new LinearGradient(offsetHeight + getScrollX() + getWidth() / 4, offsetHeight - getHeight() * 0.3f, offsetHeight + getScrollX() + getWidth() * 3 / 4, offsetHeight + getHeight() * 1.7f, startColors, startStops, Shader.TileMode.CLAMP);
							} else {
								gX3 = new LinearGradient(offsetHeight + getScrollX() + getWidth() / 4, offsetHeight, offsetHeight + getScrollX() + getWidth() * 3 / 4, offsetHeight + getHeight() * 1.5f, startColors, startStops, Shader.TileMode.CLAMP);
							}
							gradientShader = gX3;
						} else {
							LinearGradient gX3 = new LinearGradient(offsetHeight + getScrollX() + getWidth() / 4, offsetHeight - getHeight() * 0.3f, offsetHeight + getScrollX() + getWidth() * 3 / 4, offsetHeight + getHeight() * 1.3f, endColors, endStops, Shader.TileMode.CLAMP);
							gradientShader = gX3;
						}
					} else {
						if (backIndex != 0) {
							LinearGradient gXB2;
							if (CPager.positionOffset < 0) {
								// Portrait gradients span two widths from the scroll position,
								// starting a fifth of the height higher on a swipe to the previous
								// page.
								gXB2 = new LinearGradient(getScrollX(), offsetHeight - getHeight() / 5, 2 * getWidth() + getScrollX(), offsetHeight + getHeight() * 4 / 5, startColors, startStops, Shader.TileMode.CLAMP);
							} else {
								gXB2 = new LinearGradient(getScrollX(), offsetHeight, 2 * getWidth() + getScrollX(), offsetHeight + getHeight(), startColors, startStops, Shader.TileMode.CLAMP);
							}
							gradientShader = gXB2;
						} else {
							LinearGradient gXB = new LinearGradient(getScrollX(), offsetHeight - getHeight() / 3, 2 * getWidth() + getScrollX(), offsetHeight + getHeight() - getHeight() / 3, endColors, endStops, Shader.TileMode.CLAMP);
							gradientShader = gXB;
						}
					}
					paint.reset();
					paint.setShader(gradientShader);
					// The current page's sheen grows as it leaves while the revealed page's fades:
					// offset 0.25 gives alpha 50 and 150.
					final float alpha = Math.abs(CPager.positionOffset);
					if (child.getId() == currentView.getId()) {
						paint.setAlpha((int) (alpha * 200f));
					} else {
						paint.setAlpha((int) ((1f - alpha) * 200f));
					}
					clipPath.reset();
					clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
					clipPath.close();
					// The rectangle is mapped through the child's own matrix so the sheen follows
					// its rotation and scale.
					clipPath.transform(child.getMatrix());
					canvas.drawPath(clipPath, paint);
				}
			}
		}
		return drawn;
	}

	private void resetRotations() {
		if (effectType != ResourceHelper.getViewId("no_effect_rb")) {
			for (int i = 0; i < getChildCount(); i++) {
				final View view = getChildAt(i);
				if (view != null)
					view.setRotationY(0f);
			}
		}
	}

	/**
	 * Used only by scrollToNext; computeScroll reads it while reverseScroll is set.
	 */
	Scroller reverseScroller = new Scroller(getContext(), new DecelerateInterpolator(), true);

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void noOpHoneycomb() {
	}

	/**
	 * Help content is cleared on true and restarted on false on every call; the rest runs only
	 * when the reduce preference is on.
	 */
	private void setVisualizerActive(boolean active) {
		if (active) {
			HelpFragment.clear();
		} else {
			HelpFragment.restart();
		}
		if (!visualizerEnabled) {
			return;
		}
		if (active) {
			// The useSlowRefresh check makes repeat calls with the same state do nothing, which
			// matters because applyEffect may call this every frame.
			if (!VisualizerViewer.useSlowRefresh) {
				VisualizerViewer.useSlowRefresh = true;
				if (FragmentPlayer.visualizerHandler != null) {
					FragmentPlayer.visualizerHandler.sendEmptyMessage(5);
				}
				if (MainActivity.playerService != null) {
					try {
						// The play button is hidden, and visualizerActive set, only when playback
						// is stopped.
						if (!MainActivity.playerService.isPlaying() && FragmentPlayer.playButton != null){
							visualizerActive = true;
							if (FragmentPlayer.playButton != null) {
								FragmentPlayer.playButton.post(new Runnable() {
									@Override
									public void run() {
										AnimUtils.animateOut(FragmentPlayer.playButton);
									}
								});
							}
						}
					} catch (RemoteException e1) {
						// A failed remote call triggers a reconnect to the player service.
						e1.printStackTrace();
						MainActivity.reconnectService();
					}

				}
			}
		} else {
			if (VisualizerViewer.useSlowRefresh) {
				VisualizerViewer.useSlowRefresh = false;
				if (FragmentPlayer.visualizerHandler != null) {
					FragmentPlayer.visualizerHandler.sendEmptyMessage(6);
				}
				if (MainActivity.playerService != null) {
					try {
						if (!MainActivity.playerService.isPlaying() && FragmentPlayer.playButton != null){
							visualizerActive = false;
							// The button is not animated back while animateFirstPlay is set.
							if (!FragmentPlayer.animateFirstPlay && FragmentPlayer.playButton != null){
								FragmentPlayer.playButton.post(new Runnable() {
									@Override
									public void run() {
										AnimUtils.animateIn(getContext(), FragmentPlayer.playButton);
									}
								});
							}
						}
					} catch (RemoteException e1) {
						e1.printStackTrace();
						MainActivity.reconnectService();
					}

				}
			}
		}
	}
	
	/**
	 * Runs each frame of a drag or animation: refetches the view pair only when targetIndex
	 * changes, then applies the chosen effect for the current positionOffset.
	 */
	private void applyEffect() {
		if (!visualizerActive) {
			setVisualizerActive(true);
		}
		if (targetIndex != pendingTarget) {
			pendingTarget = targetIndex;
			currentView = getChildAt(currentIndex);
			nextView = getChildAt(targetIndex);
			// Hardware layers are set only when an effect will transform the views, so each frame
			// redraws from a cached layer.
			if (effectType != ResourceHelper.getViewId("no_effect_rb")) {
				if (currentView != null) {
					currentView.setLayerType(LAYER_TYPE_HARDWARE, null);
				}
				if (nextView != null) {
					nextView.setLayerType(LAYER_TYPE_HARDWARE, null);
				}
			}
		}
		if (effectType != ResourceHelper.getViewId("no_effect_rb")) {
			if (effectType == ResourceHelper.getViewId("cube_effect_rb")) {
				applyCubeEffect(currentView, nextView);
			} else if (effectType == ResourceHelper.getViewId("inside_effect_rb")) {
				applyInsideEffect(currentView, nextView);
			}
		}
	}

	/**
	 * Each page hinges on its shared edge: offset 0.5 turns current -45° about its right edge and
	 * next 45° about its left; offset -0.25 turns current 22.5° about its left edge and previous
	 * -67.5° about its right.
	 */
	private void applyCubeEffect(final View currentView, final View nextView) {
		float tmpOffset = CPager.positionOffset;
		if (currentView != null) {
			if (tmpOffset < 0) {
				rotationAngle = -90.0f * tmpOffset;
				currentView.setPivotX(0);
			} else {
				rotationAngle = -90.0f * tmpOffset;
				currentView.setPivotX(getWidth());
			}
			currentView.setPivotY(getHeight() / 2);
			if (landscape) {
				// Camera distance scales with height and density, doubled in landscape, keeping
				// the perspective moderate.
				currentView.setCameraDistance(getHeight() * density * 2);
			} else {
				currentView.setCameraDistance(getHeight() * density);
			}
			currentView.setRotationY(rotationAngle);
		}
		if (nextView != null) {
			if (tmpOffset < 0) {
				nextView.setPivotX(getWidth());
				rotationAngle = -90f * (tmpOffset + 1);
			} else {
				nextView.setPivotX(0);
				rotationAngle = 90.0f * Math.abs(1 - tmpOffset);
			}
			nextView.setPivotY(getHeight() / 2);
			if (landscape) {
				nextView.setCameraDistance(getHeight() * density * 2);
			} else {
				nextView.setCameraDistance(getHeight() * density);
			}
			nextView.setRotationY(rotationAngle);
		}
	}

	/**
	 * Pages shrink toward mid-swipe and tilt up to 30°: scale is 1 at offsets 0 and ±1 and about
	 * 0.83 at ±0.5; offset 0.3 gives scale 0.9, current 9° and next -21°.
	 */
	private void applyInsideEffect(final View currentView, final View nextView) {
		float tmpOffset = CPager.positionOffset;
		float scale = 0f;
		if (Math.abs(CPager.positionOffset) < 0.5) {
			scale = 1f - Math.abs(CPager.positionOffset) / 3f;
		} else {
			scale = 1f - (1f - Math.abs(CPager.positionOffset)) / 3f;
		}
		if (tmpOffset != 0) {
			if (currentView != null) {
				if (tmpOffset < 0) {
					rotationAngle = 30.0f * tmpOffset;
					currentView.setPivotX(0);
				} else {
					rotationAngle = 30.0f * tmpOffset;
					currentView.setPivotX(getWidth());
				}
				currentView.setPivotY(getHeight() / 2);
				currentView.setScaleY(scale);
				currentView.setScaleX(scale);
				if (landscape) {
					currentView.setCameraDistance(getHeight() * density * 2);
				}
				currentView.setRotationY(rotationAngle);
			}
			if (nextView != null) {
				if (tmpOffset < 0) {
					nextView.setPivotX(getWidth());
					rotationAngle = 30f * (tmpOffset + 1);
				} else {
					nextView.setPivotX(0);
					rotationAngle = -30f * Math.abs(1 - tmpOffset);
				}
				nextView.setPivotY(getHeight() / 2);
				nextView.setScaleY(scale);
				nextView.setScaleX(scale);
				if (landscape) {
					nextView.setCameraDistance(getHeight() * density * 2);
				}
				nextView.setRotationY(rotationAngle);
			}
		}
	}

	/**
	 * Advances whichever scroller is active until both finish, then completes the page change.
	 */
	public void computeScroll() {
		if (scrolling) {
			// reverseScroller is stepped only after scroller reports finished.
			if (!scroller.computeScrollOffset() && !reverseScroller.computeScrollOffset()) {
				// The page changes only if the scroll ends at least width / pageSize from the
				// middle; a settle back to width leaves currentIndex unchanged.
				if (Math.abs(getWidth() - getScrollX()) >= getWidth() / AppConstants.pageSize) {
					if (getScrollX() < getWidth())
						currentIndex = getIndexPrev();
					else
						currentIndex = getIndexNext();
				}
				// Clearing the flag lets later settles and scrollToPrevious read scroller again.
				reverseScroll = false;
				refreshPages();
				noOpHoneycomb();
				positionOffset = 0;
				pageChangeListener.onPageSelected(currentIndex);
				scrolling = false;
				dragging = false;
				// A fling made while settling continues to the neighbouring page
				if (touched && MiscUtils.pxToDp(Math.abs(dragDistance), getContext()) > AppConstants.seekbarDefault) {
					// A negative value means the finger moved right, toward the previous page.
					if (dragDistance < 0) {
						scrollToPrevious(scrollDuration);
					} else {
						scrollToNext(scrollDuration);
					}
				}
				touched = false;
				// Later moves measure from the last drag position.
				downX = lastX;
				setVisualizerActive(false);
				dragDistance = 0;
			} else {
				int x;
				if (!reverseScroll) {
					x = scroller.getCurrX();
				} else {
					x = reverseScroller.getCurrX();
				}
				Log.d("PageSwap", "x=" + x);
				scrollTo(x, 0);
				if (pageChangeListener != null) {
					// Same mapping as in onTouchEvent, left unclamped because every scroll started
					// here ends between 0 and two widths.
					CPager.positionOffset = (float) ((float) x - (float) getWidth()) / (float) getWidth();
					pageChangeListener.onPageScrolled(currentIndex, CPager.positionOffset, 0);
				}
				applyEffect();
				// Requesting another draw keeps computeScroll running each frame until the
				// animation ends.
				invalidate();
			}
		}
	}

	private boolean reverseScroll = false;

	/**
	 * Picks the rest position after a drag: the middle if within width / pageSize in portrait or
	 * width / listItemSize in landscape, else 0 or 2·width. Width 1000, released at 1400 beyond
	 * the threshold, scrolls 600 px to 2000.
	 */
	private void settleScroll() {
		// Already centred: returns without setting scrolling, so computeScroll does nothing.
		if (getScrollX() == getWidth()) {
			return;
		}
		scrolling = true;
		int fixed = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && Math.abs(getWidth() - getScrollX()) < getWidth() / AppConstants.pageSize)
				|| (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Math.abs(getWidth() - getScrollX()) < getWidth() / AppConstants.listItemSize) ? getWidth() : ((getScrollX() < getWidth()) ? 0 : getWidth() * 2);
		scroller.startScroll(getScrollX(), 0, fixed - getScrollX(), 0, scrollDuration);
		postInvalidate();
	}

	public boolean isLocked() {
		return locked;
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	/**
	 * Jumps without animation; % 3 maps 4 to 1, matching the three-page layout.
	 */
	public void setCurrentItem(int index) {
		index = index % 3;// ensure a range
		currentIndex = index;
		refreshPages();
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(currentIndex);
		}
	}

	public void scrollToPrevious(int duration) {
		scrolling = true;
		targetIndex = getIndexPrev();
		// Animates to scroll 0, where the previous page sits, through scroller; this relies on
		// computeScroll having cleared reverseScroll at the last completion.
		scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, duration);
		invalidate();
	}

	public void scrollToNext(int duration) {
		// Makes computeScroll read reverseScroller for this animation.
		reverseScroll = true;
		scrolling = true;
		targetIndex = getIndexNext();
		reverseScroller.startScroll(getScrollX(), 0, 2 * getWidth() - getScrollX(), 0, duration);
		invalidate();
	}

	public void scrollToPreviousDefault() {
		// Uses the duration set from preferences.
		scrollToPrevious(scrollDuration);
	}

}
