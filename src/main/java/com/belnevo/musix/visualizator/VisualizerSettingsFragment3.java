/*
 * Shows the visualizer settings screen: three settings pages (spectrum, oscilloscope, multiwave)
 * in a ViewPager with sliding tabs, under a top bar whose press shows a glow and whose click goes
 * back. onCreate builds the tab list, and onViewCreated wires the adapter, then restores the last
 * tab from MainActivity.playerService. onDestroy removes the page fragments from
 * MainActivity.fragmentManager, saves the current tab and signals
 * FragmentPlayer.visualizerHandler. The class depends on static state in MainActivity and
 * FragmentPlayer, so it needs the activity and player service set up first.
 */
package com.belnevo.musix.visualizator;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.player.FragmentPlayer;

import java.util.ArrayList;
import java.util.List;

public class VisualizerSettingsFragment3 extends Fragment{
	
	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;
	/**
	 * The adapter reads this list by position, so list order is tab order, and it must be filled
	 * before onViewCreated attaches the adapter.
	 */
	List<TabInfo> tabs = new ArrayList<VisualizerSettingsFragment3.TabInfo>();
	SettingsPagerAdapter pagerAdapter;
	
	private ImageView topbarGlow;

	/**
	 * On a press, fades the glow image in; on release or cancel, fades it out and hides it
	 * afterwards. It returns false so the event still reaches the click listener that goes back.
	 */
	private class TopBarTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Animation fadeOut;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), ResourceHelper.getAnimId("fast_fade_in"));
				topbarGlow.setVisibility(View.VISIBLE);			
				topbarGlow.startAnimation(fadeIn);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				fadeOut = AnimationUtils.loadAnimation(getActivity(), ResourceHelper.getAnimId("fast_fade_out"));
				topbarGlow.startAnimation(fadeOut);
				// The hide is delayed by the fade-out's duration hint because the animation does
				// not change visibility itself; hiding at once would cut the fade short.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						topbarGlow.setVisibility(View.INVISIBLE);
					}
				},  fadeOut.computeDurationHint());
				break;
			}
			return false; 
		}
	}
	
	/**
	 * Pairs each page fragment, created once in onCreate, with a fixed id and a display title;
	 * toString yields, for example, "vis_settings_spectrum : " followed by the title.
	 */
	class TabInfo {
		String title;
		String id;
		android.support.v4.app.Fragment fragment;
		
		TabInfo(android.support.v4.app.Fragment fragment, String id, String title) {
			this.title = title;
			this.id = id;
			this.fragment = fragment;
		}
		
		public String toString() {
			return id + " : " + title;
		}
	}
	
	public VisualizerSettingsFragment3() {}
	
	public static VisualizerSettingsFragment3 newInstance() {
		return new VisualizerSettingsFragment3();
	}
	
	/**
	 * Serves the prebuilt fragments from tabs instead of creating new ones, so getCount is
	 * tabs.size(), which is 3 here, and getPageTitle supplies the tab labels.
	 */
	class SettingsPagerAdapter extends FragmentPagerAdapter {
		@Override 
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).title;
		}

		public SettingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return tabs.get(position).fragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
	
	/**
	 * Clears MainActivity.flagQ, then calls hideMainContainerDelayed only when
	 * MainActivity.inResetMode is false.
	 */
	public static void resetVisualizer() {
		MainActivity.flagQ = false;
		if (!MainActivity.inResetMode) MainActivity.hideMainContainerDelayed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The list is replaced rather than appended to, so a repeated onCreate cannot add
		// duplicate tabs; indices 0, 1 and 2 are the values the saved tab position refers to.
		tabs = new ArrayList<TabInfo>();
		tabs.add(new TabInfo(VisualizerSettingsFragment2.newInstance(), "vis_settings_spectrum", getString(ResourceHelper.getStringId("visualizer_settings_tab1_title"))));
		tabs.add(new TabInfo(OscilloscopeSettingsFragment.newInstance(), "vis_settings_oscilloscope", getString(ResourceHelper.getStringId("visualizer_settings_tab2_title"))));
		tabs.add(new TabInfo(VisualizerSettingsFragment.newInstance(), "vis_settings_multiwave", getString(ResourceHelper.getStringId("visualizer_settings_tab3_title"))));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View view = inflater.inflate(ResourceHelper.getLayoutId("vis_settings_fragment"), container, false);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		FontTextView titleTextView = (FontTextView) view.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
		
		ViewGroup topbarRoot = (ViewGroup) view.findViewById(ResourceHelper.getViewId("visualizator_topbar"));
		TopBarStyler.styleTopBar(topbarRoot, "top_bar_settings");
		
		ThemeBinder.bindBackgroundDrawable((View) view.findViewById(ResourceHelper.getViewId("visualisator_settings_head")), "top_bar_small");
	
		titleTextView.setText(getResources().getString(ResourceHelper.getStringId("visualizer_settings_topbar_title")));
		RelativeLayout topbarLayout = (RelativeLayout) view.findViewById(ResourceHelper.getViewId("topbar_layout"));
		topbarGlow = (ImageView) view.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
		topbarLayout.setOnTouchListener(new TopBarTouchListener());
		topbarLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();				
			}
		});
		
		viewPager = (ViewPager) view.findViewById(ResourceHelper.getViewId("viewpager"));
		tabLayout = (SlidingTabLayout) view.findViewById(ResourceHelper.getViewId("sliding_tabs"));
		tabLayout.setTextViewStyle("VisTabsText");
		ThemeBinder.bindIndicatorColors(tabLayout, "sliding_tabs_selector");
		tabLayout.setCustomTabView(ResourceHelper.getLayoutId("vis_settings_tab"), ResourceHelper.getViewId("textView"));
		// The adapter uses the activity-wide MainActivity.fragmentManager, so the pages are
		// registered there; this is why onDestroy has to remove them from that manager.
		pagerAdapter = new SettingsPagerAdapter(MainActivity.fragmentManager);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setViewPager(viewPager);
		
		// Stays 0, the first tab, when the service is null or the load call throws.
		int pos = 0;
		
		// stored tab index, with the 0x100 bit cleared
		if (MainActivity.playerService != null)
		try {
			pos = MainActivity.playerService.loadVisualizerTab() & ~0x100;
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		// An out-of-range value keeps the first tab: a stored 0x102 becomes 2 and selects the
		// third tab, while a stored 5 is ignored.
		if (pos < pagerAdapter.getCount()) viewPager.setCurrentItem(pos);
		
		// Only on a fresh creation, so restoring after a configuration change does not reopen the
		// pro-only notice.
		if (savedInstanceState == null && !FragmentPlayer.pendingFlag && MainActivity.playerController != null) {
			MainActivity.playerController.showVisProDialog();
		}	
	}
	
	@Override
	public void onDestroy() {
		// Removes only the three page fragment types, each in its own commit, and only while
		// MainActivity.resumed is true; otherwise they stay in the manager.
		if (MainActivity.resumed) {
			for (android.support.v4.app.Fragment f : MainActivity.fragmentManager.getFragments()) {
				if (f instanceof VisualizerSettingsFragment2 || f instanceof OscilloscopeSettingsFragment 
						|| f instanceof VisualizerSettingsFragment) {
					MainActivity.fragmentManager.beginTransaction().remove(f).commit();
				}
			}
		}
			
		if (MainActivity.playerService != null)
		try {
			// Saves the plain index, 0 to 2, without the 0x100 bit; because loading clears that
			// bit, both forms restore the same tab.
			MainActivity.playerService.saveVisualizerTab(viewPager.getCurrentItem());
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		// Sent only when FragmentPlayer.visualizerHandler exists, after the tab index has been
		// saved.
		if (FragmentPlayer.visualizerHandler != null)
			FragmentPlayer.visualizerHandler.sendEmptyMessage(4);
		
		super.onDestroy();
	}
		
}
