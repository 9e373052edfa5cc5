/*
 * Draws a layer of pulsing help markers over the app's pages, and tapping a marker opens a dialog
 * with a title and text chosen by the marker's id. Other code registers markers through add,
 * giving a view's on-screen position, an anchor mode, a dp offset and a page number, and remove
 * drops them; the list is static and lasts beyond any one fragment. show works out the current
 * page from MainActivity state and places an icon for each marker on that page, clear removes
 * every icon, and restart runs both. All state is static, so show and clear return early until
 * onCreateView has set the layouts, and also whenever MainActivity.flag is false. closeHelp clears
 * that flag, removes the fragment and hides MainActivity.helpLayout once the animation time has
 * passed.
 */
package com.belnevo.musix.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class HelpFragment extends Fragment {
	public static HelpFragment newInstance() {
		return new HelpFragment();
	}
	
	/**
	 * The static methods read these fields. onCreate and onCreateView overwrite them, so they
	 * always hold the most recently created fragment's activity and views.
	 */
	private static Activity activity;
	private static RelativeLayout rootLayout;
	private static RelativeLayout markersContainer;
	/**
	 * Icon size in pixels. It is used to centre each icon on its marker point and as the pivot of
	 * the pulse animation.
	 */
	private static int iconWidth;
	private static int iconHeight;	
	/**
	 * Holds markers for every page. clear never empties it, so registered markers survive across
	 * clear and show cycles. add skips ids already present, and remove drops the first match.
	 */
	public static ArrayList<HelpMarker> markers = new ArrayList<HelpMarker>();
	
	/**
	 * show gives each icon its marker's id as the view id, so a tap maps straight to that marker's
	 * help title and text.
	 */
	private static View.OnClickListener markerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showHelpDialog(view.getId());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stored before the dimension reads, because every static helper reaches resources through
		// this field.
		activity = getActivity();
		
		iconHeight = (int)activity.getResources().getDimension(ResourceHelper.getDimenId("help_ic_height"));
		iconWidth = (int)activity.getResources().getDimension(ResourceHelper.getDimenId("help_ic_width"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceHelper.getLayoutId("help_fragment"), container, false);
		
		rootLayout = (RelativeLayout) view.findViewById(ResourceHelper.getViewId("root_help_layout"));
		markersContainer = (RelativeLayout) view.findViewById(ResourceHelper.getViewId("help_markers_container"));
		
		ImageView closeButton = (ImageView) view.findViewById(ResourceHelper.getViewId("close_iv"));
		ThemeBinder.bindImageDrawable(closeButton, "help_close_selector");
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeHelp();
			}
		});
		
		final FontTextView closeText = (FontTextView) view.findViewById(ResourceHelper.getViewId("close_tv"));
		ThemeBinder.bindFontTextView(closeText, "DialogHelpHideText");

		// With false, each child keeps its own interpolator. The text slides in from 250 px to the
		// right over 500 ms, waits until 4000 ms, then slides back out over 500 ms, so the set
		// ends at about 4500 ms.
		AnimationSet animSet = new AnimationSet(false);
		
		// add translation animation, make text come from behind the screen
		TranslateAnimation translationAnimation = new TranslateAnimation(250, 0, 0, 0);
		translationAnimation.setDuration(500);
		translationAnimation.setInterpolator(new DecelerateInterpolator());
				
		// add animation for getting out of the screen
		TranslateAnimation translationAnimation2 = new TranslateAnimation(0, 250, 0, 0);
		translationAnimation2.setDuration(500);
		translationAnimation2.setStartOffset(4000);
		translationAnimation2.setInterpolator(new AccelerateInterpolator());
		
		// set close_tv animation
		animSet.addAnimation(translationAnimation);
		animSet.addAnimation(translationAnimation2);				
		closeText.startAnimation(animSet);
		
		animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the text when the set ends stops it from showing again at its resting
				// place, because the slide-out does not keep its final position.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeText.setVisibility(View.GONE);						
					}
				});
			}
		});
		
		final FontTextView helpText = (FontTextView) view.findViewById(ResourceHelper.getViewId("help_tv"));
		ThemeBinder.bindFontTextView(helpText, "DialogHelpText");
		
		// Posted so it runs after layout, when getWidth and getHeight return real sizes. With the
		// pivot at the bottom-right corner, rotating by 270 turns the help text to run upward
		// along that corner. show then places the markers for the current page.
		view.post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				helpText.setPivotY(helpText.getHeight());
				helpText.setPivotX(helpText.getWidth());
				helpText.setRotation(270);
				show();
			}
		});
		
		// When the fragment is rebuilt from saved state, the markers are cleared and drawn again
		// after 3000 ms so they match the new layout.
		if(savedInstanceState != null) {
			view.postDelayed(new Runnable() {				
				@Override
				public void run() {
					restart();					
				}
			}, 3000);
		}
		
		return view;
	}
	
	/**
	 * Acts only while help is shown and on API 19 or later. postInvalidate may be called from
	 * outside the UI thread.
	 */
	public static void invalidate() {
		if(MainActivity.flag && Build.VERSION.SDK_INT >= 19)
			if(markersContainer != null)
				markersContainer.postInvalidate();
	}
	
	/**
	 * Reads the system status_bar_height dimension. When that resource id is not found (0), it
	 * falls back to 25 dp.
	 */
	public static int getStatusBarHeight() {
		int result = 0;
	    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = activity.getResources().getDimensionPixelSize(resourceId);
	    }
	    else result = (int)MiscUtils.dpToPx(25, activity);
	    return result;
	}
	
	public static void show() {
		if(!MainActivity.flag || rootLayout == null) return;
		int offset;
		// Marker positions are in screen coordinates. Outside fullscreen mode the status bar
		// height is subtracted, so icons line up in a container that then starts below the status
		// bar.
		if(MainActivity.currentActivity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).getBoolean(
				activity.getResources().getString(ResourceHelper.getStringId("preference_key_fullscreen")), false))
			offset = 0;
		else
			offset = getStatusBarHeight();
		int currentPage = getCurrentPage();
		// On -1 nothing is drawn and the container stays as it was.
		if(currentPage < 0) return;
		// The container is hidden while icons are added, then revealed by the fade-and-rise set at
		// the end.
		markersContainer.setVisibility(View.INVISIBLE);
		int sum = 0;
		for(final HelpMarker m : markers) {
			if(m.side != currentPage) continue;
			final ImageView ic = new ImageView(activity);
			ic.setImageDrawable(ResourceHelper.getDrawable2("help_ic_selector"));
			
			// abs folds negative positions from add's side adjustment back to positive values.
			// Subtracting half the icon size centres it: for a 48 px icon and posX 300, the left
			// edge is 276.
			float tempX = Math.abs(m.posX) - iconWidth/2;
			float tempY  = Math.abs(m.posY) - iconHeight/2 - offset;
			ic.setX(tempX);
			ic.setY(tempY);

			ic.setId(m.viewId);
			// sum counts the icons placed so far, so each new one is inserted after the previous
			// ones.
			markersContainer.addView(ic, sum);
			
			ic.setOnClickListener(markerClickListener);
			
			// Pulses from 0.8 to 1.0 scale around the icon centre every 300 ms, reversing forever
			// until clear stops it.
			Animation a = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, iconWidth/2, 
					  iconHeight/2);
			a.setDuration(300);
			a.setRepeatMode(Animation.REVERSE);
			a.setRepeatCount(Animation.INFINITE);
			ic.startAnimation(a);
			sum++;
		}
		
		// The container fades in while rising 50 px, over the animation_time resource.
		AnimationSet animSet = new AnimationSet(false);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		TranslateAnimation translationAnimation = new TranslateAnimation(0, 0, 50, 0);
		animSet.setDuration(activity.getResources().getInteger(ResourceHelper.getIntegerId("animation_time")));
		animSet.addAnimation(alphaAnimation);
		animSet.addAnimation(translationAnimation);
		
		markersContainer.startAnimation(animSet);
		markersContainer.setVisibility(View.VISIBLE);
	}
	
	// returns the page whose markers are shown, or -1 when none
	private static int getCurrentPage() {
		int currentPage = -1;
		// With the overlay shown, the page stays -1 unless the equalizer is shown. At pager
		// position 0, page 0 is chosen for currentPageIndex 0 when search mode is off, and page 3
		// for currentPageIndex 1; any other case there gives -1. Other positions are used as the
		// page number.
		if(!MainActivity.isOverlayVisible()) {
			if(MainActivity.viewPagerPosition == 0) {
				if(MainActivity.currentPageIndex == 0 && !AudioLibFragment.getSearchMode())
					currentPage = 0;
				if(MainActivity.currentPageIndex == 1)
					currentPage = 3;
			} else
				currentPage = MainActivity.viewPagerPosition;
		}
		// The equalizer overrides every other case, including a visible overlay.
		if(MainActivity.equalizerShown)
			currentPage = 4;
		return currentPage;
	}
	
	public static void clear() {
		if(!MainActivity.flag || rootLayout == null) return;
		// The infinite pulses are stopped before the views are detached.
		for(int i = 0; i < markersContainer.getChildCount(); i++)
			markersContainer.getChildAt(i).clearAnimation();
		
		markersContainer.removeAllViews();
		markersContainer.invalidate();
	}
	
	public static void restart() {
		clear();
		show();
	}
	
	/**
	 * id is both the marker id and the help text key. marker is the page number, mode picks the
	 * anchor point, and x and y are an offset in dp.
	 */
	public static void add(int id, View view, int marker, int mode, int x, int y, boolean isAlwaysSameSide) {
		// The first registration of an id wins. Later calls with the same id never update its
		// position.
		if(view == null || hasId(id)) return;
		int[] location = new int[2];
		view.getLocationOnScreen(location); 
		float xOffset = 0;
		float yOffset = 0;
		HelpMarker m = new HelpMarker();
		
		// anchor point of the marker within the view
		switch(mode) {
			case 0: // center
				xOffset = view.getWidth()/2;
				yOffset = view.getHeight()/2;
			break;
			case 1: // left edge, vertical center
				yOffset = view.getHeight()/2;
			break;
			case 2: // right edge, vertical center
				xOffset = view.getWidth();
				yOffset = view.getHeight()/2;
			break;
			case 3: // bottom center
				xOffset = view.getWidth()/2;
				yOffset = view.getHeight();
			break;
			case 4: // top center
				xOffset = view.getWidth()/2;
			break;
			case 5: // top right
				xOffset = view.getWidth();
			break;
		}
		float dpRatio = MainActivity.currentActivity.getResources().getDisplayMetrics().density;
		// For example, a view at (100, 200), 80 px wide, with mode 0, x = 10 and density 2 gives
		// posX = 40 + 100 + 20 = 160.
		m.posX = xOffset + location[0] + x*dpRatio;
		m.posY = yOffset + location[1] + y*dpRatio;
		m.viewId = id;
		m.side = marker;
		// Usable width is the screen width minus the sidebar width.
		float scrWidth = MainActivity.currentActivity.getResources().getDisplayMetrics().widthPixels -
				MainActivity.currentActivity.getResources().getDimension(ResourceHelper.getDimenId("sidebar_width"));
		// Page 3 is shown at pager position 0 (see getCurrentPage), so it is tested as page 0.
		// m.side still keeps 3.
		if(marker == 3)
			marker = 0;
		// A marker registered while its page is a neighbour of the visible one gets its x mapped
		// by screen width. For example, at position 1 with scrWidth 1000, a page-2 marker at 900
		// becomes 100. Markers for the visible page, or with isAlwaysSameSide set, stay unchanged.
		if(!isAlwaysSameSide && marker < 3) {
			if(marker == getRightSide())
				m.posX = scrWidth - m.posX;
			else if(marker == getLeftSide())
				m.posX = scrWidth + m.posX;
		}
		markers.add(m);
	}
	
	/**
	 * Returning right after the removal means the loop never goes on over a changed list. An icon
	 * already on screen stays until the next clear.
	 */
	public static boolean remove(int id) {
		int markerIndex = 0;
		for(HelpMarker m : markers) {
			if(m.viewId == id) {
				markers.remove(markerIndex);
				return true;
			}
			markerIndex++;
		}	
		return false;
	}
	
	private static int getLeftSide() {
		// Wraps around three pager positions: the left of 0 is 2, and the right of 2 is 0.
		int sidePos =  MainActivity.viewPagerPosition > 0 ? MainActivity.viewPagerPosition - 1 : 2;
		return sidePos;
	}
	
	private static int getRightSide() {
		int sidePos = MainActivity.viewPagerPosition < 2 ? MainActivity.viewPagerPosition + 1 : 0;
		return sidePos;
	}
	
	private static boolean hasId(int id) {
		for(HelpMarker m : markers)
			if(m.viewId == id) return true;
		return false;
	}
	
	/**
	 * viewId also becomes the icon's view id. posX and posY are pixel coordinates of the marker
	 * centre, and side is the page number.
	 */
	private static class HelpMarker {
		int viewId;
		float posX;
		float posY;
		int side;
	}
	
	private static void showHelpDialog(int id) {
	    LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With a null root, attachToRoot has no effect and the inflated view is returned.
	    View view = inflater.inflate(ResourceHelper.getLayoutId("help_dialog_view"), null, true);
	    FontTextView header = (FontTextView) view.findViewById(ResourceHelper.getViewId("header_tv"));
	    String headerText = getHelpTitle(id);
	    header.setText(headerText);
	    
	    FontTextView text = (FontTextView) view.findViewById(ResourceHelper.getViewId("help_text_tv"));
	    String textText = getHelpText(id);
	    text.setText(textText);
	    
		ThemeBinder.bindFontTextView(header, "DialogHelpHeadText");
		ThemeBinder.bindFontTextView(text, "DialogNormalText");
		
		BaseDialog dialog = new BaseDialog.Builder(activity)
        .setShowHeader(false)
        .setCustomView(view)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}	
        }).create();
        
        dialog.show();
	}
	
	private static String getHelpTitle(int id) {
		// Ids without a case, such as 13 or anything above 23, keep this fallback title.
		String result = "default title #" + id;
		Resources res = activity.getResources();
		switch(id) {
			case 0:
				result =  res.getString(ResourceHelper.getStringId("help_title_0"));
			break;
			case 1:
				result =  res.getString(ResourceHelper.getStringId("help_title_1"));
			break;
			case 2:
				result =  res.getString(ResourceHelper.getStringId("help_title_2"));
			break;
			case 3:
				result =  res.getString(ResourceHelper.getStringId("help_title_3"));
			break;
			case 4:
				result =  res.getString(ResourceHelper.getStringId("help_title_4"));
			break;
			case 5:
				result =  res.getString(ResourceHelper.getStringId("help_title_5"));
			break;
			case 6:
				result =  res.getString(ResourceHelper.getStringId("help_title_6"));
			break;
			case 7:
				result =  res.getString(ResourceHelper.getStringId("help_title_7"));
			break;
			case 8:
				result =  res.getString(ResourceHelper.getStringId("help_title_8"));
			break;
			case 9:
				result =  res.getString(ResourceHelper.getStringId("help_title_9"));
			break;
			case 10:
				result =  res.getString(ResourceHelper.getStringId("help_title_10"));
			break;
			case 11:
				result =  res.getString(ResourceHelper.getStringId("help_title_11"));
			break;
			case 12:
				result =  res.getString(ResourceHelper.getStringId("help_title_12"));
			break;
			case 14:
				result =  res.getString(ResourceHelper.getStringId("help_title_14"));
			break;
			case 15:
				result =  res.getString(ResourceHelper.getStringId("help_title_15"));
			break;
			case 16:
				result =  res.getString(ResourceHelper.getStringId("help_title_16"));
			break;
			case 17:
				result =  res.getString(ResourceHelper.getStringId("help_title_17"));
			break;
			case 18:
				result =  res.getString(ResourceHelper.getStringId("help_title_18"));
			break;
			case 19:
				result =  res.getString(ResourceHelper.getStringId("help_title_19"));
			break;
			case 20:
				result =  res.getString(ResourceHelper.getStringId("help_title_20"));
			break;
			case 21:
				result =  res.getString(ResourceHelper.getStringId("help_title_21"));
			break;
			case 22:
				result =  res.getString(ResourceHelper.getStringId("help_title_22"));
			break;
			case 23:
				result =  res.getString(ResourceHelper.getStringId("help_title_23"));
			break;
		}
		return result;
	}
	
	private static String getHelpText(int id) {
		// Ids without a case, such as 13 or anything above 23, keep this fallback text.
		String result = "default text #" + id;
		Resources res = activity.getResources();
		switch(id) {
			case 0:
				result =  res.getString(ResourceHelper.getStringId("help_text_0"));
			break;
			case 1:
				result =  res.getString(ResourceHelper.getStringId("help_text_1"));
			break;
			case 2:
				result =  res.getString(ResourceHelper.getStringId("help_text_2"));
			break;
			case 3:
				result =  res.getString(ResourceHelper.getStringId("help_text_3"));
			break;
			case 4:
				result =  res.getString(ResourceHelper.getStringId("help_text_4"));
			break;
			case 5:
				result =  res.getString(ResourceHelper.getStringId("help_text_5"));
			break;
			case 6:
				result =  res.getString(ResourceHelper.getStringId("help_text_6"));
			break;
			case 7:
				result =  res.getString(ResourceHelper.getStringId("help_text_7"));
			break;
			case 8:
				result =  res.getString(ResourceHelper.getStringId("help_text_8"));
			break;
			case 9:
				result =  res.getString(ResourceHelper.getStringId("help_text_9"));
			break;
			case 10:
				result =  res.getString(ResourceHelper.getStringId("help_text_10"));
			break;
			case 11:
				result =  res.getString(ResourceHelper.getStringId("help_text_11"));
			break;
			case 12:
				result =  res.getString(ResourceHelper.getStringId("help_text_12"));
			break;
			case 14:
				result =  res.getString(ResourceHelper.getStringId("help_text_14"));
			break;
			case 15:
				result =  res.getString(ResourceHelper.getStringId("help_text_15"));
			break;
			case 16:
				result =  res.getString(ResourceHelper.getStringId("help_text_16"));
			break;
			case 17:
				result =  res.getString(ResourceHelper.getStringId("help_text_17"));
			break;
			case 18:
				result =  res.getString(ResourceHelper.getStringId("help_text_18"));
			break;
			case 19:
				result =  res.getString(ResourceHelper.getStringId("help_text_19"));
			break;
			case 20:
				result =  res.getString(ResourceHelper.getStringId("help_text_20"));
			break;
			case 21:
				result =  res.getString(ResourceHelper.getStringId("help_text_21"));
			break;
			case 22:
				result =  res.getString(ResourceHelper.getStringId("help_text_22"));
			break;
			case 23:
				result =  res.getString(ResourceHelper.getStringId("help_text_23"));
			break;
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	private void closeHelp() {
		// Clearing the flag first makes show, clear and invalidate do nothing from here on.
		MainActivity.flag = false;

		getActivity().getFragmentManager().beginTransaction().remove(HelpFragment.this).commit();		
		// A worker thread waits for the animation_time resource, then hides helpLayout on the UI
		// thread. finally makes sure it is hidden even if the sleep is interrupted.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					TimeUnit.MILLISECONDS.sleep(activity.getResources().getInteger(ResourceHelper.getIntegerId("animation_time")));
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MainActivity.helpLayout.setVisibility(View.GONE);
							
						}
					});
				}
			}
		}).start();
	}
}
