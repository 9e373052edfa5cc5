/*
 * Shows and edits the transformation settings: effect choice, speed, background choice and two
 * checkboxes. onCreateView inflates and themes the layout, wires the listeners and leaves every
 * radio button unchecked; onResume then fills the controls from the transformationsPrefsName
 * SharedPreferences, and onPause writes them back and sets CPager.prefsPending. Each radio group
 * is kept single-choice by its own listener. Radio choices are saved as view ids, so a stored
 * value only matches the buttons of this layout. Touching the top bar shows a glow, and clicking
 * it goes back.
 */
package com.belnevo.musix.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.i.TopBarStyler;

import java.util.ArrayList;

public class TransformationsSettingsFragment extends Fragment
{
	/**
	 * It holds the activity of the most recently created fragment, until that fragment is
	 * destroyed.
	 */
	private static Activity activity;
	
	private FontTextView speedText;
	private CheckBox reflectionsCheck;
	private CheckBox reduceRefreshCheck;
	private SeekBar speedBar;
	private RadioButton bgGrayButton;
	private RadioButton cubeEffectButton;
	private ArrayList<RadioButton> effectButtons;
	private ArrayList<RadioButton> backgroundButtons;
	
	/**
	 * Takes no arguments; every control gets its state from SharedPreferences in onResume.
	 */
	public static TransformationsSettingsFragment newInstance()
	{
		TransformationsSettingsFragment settingsFragment = new TransformationsSettingsFragment();
		
		return settingsFragment;
	}
	
	public static void resetTransitionFlags() {
		MainActivity.inEditMode = false;
		MainActivity.inResetMode = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cleared only while it still holds this fragment's activity, so destroying an older
		// fragment keeps the value set by a newer one.
		if (activity == getActivity())
			activity = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(ResourceHelper.getLayoutId("transformations_settings_layout"), container, false);
		
		FontTextView headerTxt = (FontTextView) view.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
		headerTxt.setText(getResources().getString(ResourceHelper.getStringId("preference_title_transformations")));
		
		TopBarStyler.styleDividers(getActivity(), (ViewGroup)view, "settings_divider");
		
		View rl = view.findViewById(ResourceHelper.getViewId("rlBackground"));
		ThemeBinder.bindBackgroundDrawable(rl, "background");
		
		// Three preview images, each themed by drawable name through ThemeBinder.
		ImageView iv1 = (ImageView) view.findViewById(ResourceHelper.getViewId("ivSwipe1"));
		ThemeBinder.bindImageDrawable(iv1, "settings_swipe_effect_off");
		
		ImageView iv2 = (ImageView) view.findViewById(ResourceHelper.getViewId("ivSwipe2"));
		ThemeBinder.bindImageDrawable(iv2, "settings_swipe_effect_cube_outside");
		
		ImageView iv3 = (ImageView) view.findViewById(ResourceHelper.getViewId("ivSwipe3"));
		ThemeBinder.bindImageDrawable(iv3, "settings_swipe_effect_cube_inside");

		// All ten section headers share one text style and both subtitles another, each applied in
		// one bindFontTextViews call.
		FontTextView[] hds = new FontTextView[10];
		hds[0] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead1"));
		hds[1] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead2"));
		hds[2] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead3"));
		hds[3] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead4"));
		hds[4] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead5"));
		hds[5] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead6"));
		hds[6] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead7"));
		hds[7] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead8"));
		hds[8] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead9"));
		hds[9] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvHead10"));
		ThemeBinder.bindFontTextViews(hds, "TransformationSettingsHeaderText", view);

		FontTextView[] eds = new FontTextView[2];
		eds[0] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvSub1"));
		eds[1] = (FontTextView)view.findViewById(ResourceHelper.getViewId("tvSub2"));
		ThemeBinder.bindFontTextViews(eds, "TransformationSettingsSubText", view);
		
		// topbar glow
		ViewGroup tb = (ViewGroup)view.findViewById(ResourceHelper.getViewId("topbar_layout"));
		// The touch listener only animates this glow and returns false, so the click listener
		// still gets the tap and calls onBackPressed.
		ImageView glow = (ImageView)view.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
		// touch feedback
		tb.setOnTouchListener(new TopBarTouchFeedback(glow));
		// on clicking the top bar - go back
		tb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		ViewGroup topbarLayout = (ViewGroup) view.findViewById(ResourceHelper.getViewId("topbar"));
		TopBarStyler.styleTopBar(topbarLayout, "top_bar_settings");
		
		speedText = (FontTextView)view.findViewById(ResourceHelper.getViewId("speed_tv"));
		ThemeBinder.bindFontTextView(speedText, "TransformationSettingsValueText");		
		speedBar = (SeekBar)view.findViewById(ResourceHelper.getViewId("transformations_speed_sb"));
		ThemeBinder.bindSeekBarTheme(getActivity(), speedBar, "SeekBarStyle");
		// speedListener rewrites the label whenever the progress changes; loadSettings also writes
		// it itself after setting the progress.
		speedBar.setOnSeekBarChangeListener(speedListener);
		
		reflectionsCheck = (CheckBox)view.findViewById(ResourceHelper.getViewId("transform_reflections_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(reflectionsCheck, "checkbox_selector");
		reduceRefreshCheck = (CheckBox)view.findViewById(ResourceHelper.getViewId("transform_reduce_refreshing_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(reduceRefreshCheck, "checkbox_selector");
		

		RadioButton noEffectButton = (RadioButton)view.findViewById(ResourceHelper.getViewId("no_effect_rb"));
		ThemeBinder.bindRadioButtonTheme(getActivity(), noEffectButton, "RadioButtonStyle");
		
		cubeEffectButton = (RadioButton)view.findViewById(ResourceHelper.getViewId("cube_effect_rb"));
		ThemeBinder.bindRadioButtonTheme(getActivity(), cubeEffectButton, "RadioButtonStyle");

		RadioButton insideEffectButton = (RadioButton)view.findViewById(ResourceHelper.getViewId("inside_effect_rb"));
		ThemeBinder.bindRadioButtonTheme(getActivity(), insideEffectButton, "RadioButtonStyle");
		
		// findCheckedId walks this list in order, so the order decides which id is saved if more
		// than one button were checked.
		effectButtons = new ArrayList<RadioButton>();
		effectButtons.add(cubeEffectButton);
		effectButtons.add(insideEffectButton);
		effectButtons.add(noEffectButton);
		
		cubeEffectButton.setOnCheckedChangeListener(effectListener);
		insideEffectButton.setOnCheckedChangeListener(effectListener);
		noEffectButton.setOnCheckedChangeListener(effectListener);
		
		// Leaves the group empty until loadSettings checks the saved button in onResume.
		uncheckAll(effectButtons);
		
		RadioButton bgBlackButton = (RadioButton)view.findViewById(ResourceHelper.getViewId("bg_black_rb"));
		ThemeBinder.bindRadioButtonTheme(getActivity(), bgBlackButton, "RadioButtonStyle");
		
		bgGrayButton = (RadioButton)view.findViewById(ResourceHelper.getViewId("bg_gray_rb"));
		ThemeBinder.bindRadioButtonTheme(getActivity(), bgGrayButton, "RadioButtonStyle");
		
		backgroundButtons = new ArrayList<RadioButton>();
		backgroundButtons.add(bgBlackButton);
		backgroundButtons.add(bgGrayButton);
		
		bgBlackButton.setOnCheckedChangeListener(backgroundListener);
		bgGrayButton.setOnCheckedChangeListener(backgroundListener);
		
		uncheckAll(backgroundButtons);
		
		return view;
	}
	
	/**
	 * Clears the whole group and then puts isChecked back on the changed button, so at most that
	 * one background button stays checked.
	 */
	CompoundButton.OnCheckedChangeListener backgroundListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			uncheckAll(backgroundButtons);
			buttonView.setChecked(isChecked);
		}
	};
	
	/**
	 * Same single-choice rule for the three effect buttons.
	 */
	CompoundButton.OnCheckedChangeListener effectListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			uncheckAll(effectButtons);
			buttonView.setChecked(isChecked);
		}
	};
	
	SeekBar.OnSeekBarChangeListener speedListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Label value is progress * 100 + 100 followed by the unit string, so progress 0 shows
			// 100 and progress 2 shows 300.
			speedText.setText("" + (progress * 100 + 100) + " " + getString(ResourceHelper.getStringId("transformations_time_unit")));
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};
	
	/**
	 * Defaults for missing keys: cube effect, speed progress 2, gray background, both checkboxes
	 * on; the file is opened with MODE_MULTI_PROCESS, as in saveSettings.
	 */
	private void loadSettings()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.transformationsPrefsName, Context.MODE_MULTI_PROCESS);
		// When the stored id matches no button, nothing is checked and the group stays empty.
		checkById(effectButtons, prefs.getInt(AppConstants.effectPrefsName, cubeEffectButton.getId()));
		speedBar.setProgress(prefs.getInt(AppConstants.speedPrefsName, 2));
		speedText.setText("" + (speedBar.getProgress() * 100 + 100) + " " + getString(ResourceHelper.getStringId("transformations_time_unit")));
		checkById(backgroundButtons, prefs.getInt(AppConstants.bgPrefsName, bgGrayButton.getId()));
		reflectionsCheck.setChecked(prefs.getBoolean(AppConstants.reflectionsPrefsName, true));	
		reduceRefreshCheck.setChecked(prefs.getBoolean(AppConstants.reducePrefsName, true));
	}
	
	/**
	 * Runs from onPause, so changes are saved whenever the screen leaves the foreground; apply
	 * writes in the background.
	 */
	private void saveSettings()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.transformationsPrefsName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(AppConstants.effectPrefsName, findCheckedId(effectButtons));
		edit.putInt(AppConstants.speedPrefsName, speedBar.getProgress());
		// findCheckedId saves -1 when no button in the group is checked.
		edit.putInt(AppConstants.bgPrefsName, findCheckedId(backgroundButtons));
		edit.putBoolean(AppConstants.reflectionsPrefsName, reflectionsCheck.isChecked());
		edit.putBoolean(AppConstants.reducePrefsName, reduceRefreshCheck.isChecked());
		edit.apply();
		// Set on every pause, whether or not any value changed.
		CPager.prefsPending = true;
	}
	
	private void uncheckAll(ArrayList<RadioButton> buttons)
	{
		for(RadioButton b : buttons)
			b.setChecked(false);
	}
	
	/**
	 * Returns the id of the first checked button in list order, or -1 if none is checked.
	 */
	private int findCheckedId(ArrayList<RadioButton> buttons)
	{
		for(RadioButton b : buttons)
			if(b.isChecked())
				return b.getId();
		
		return -1;
	}
	
	/**
	 * Checks each button whose id matches and leaves the rest as they are; the group listener then
	 * clears the other buttons.
	 */
	private void checkById(ArrayList<RadioButton> buttons, int id)
	{
		for(RadioButton b : buttons)
			if(b.getId() == id)
				b.setChecked(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Loading here also refreshes the controls each time the screen returns to the foreground.
		loadSettings();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		saveSettings();	
	}
	
	/**
	 * Static so it keeps no reference to the fragment. It uses the touched view's Context.
	 */
	private static class TopBarTouchFeedback implements View.OnTouchListener {
		private final ImageView glowView;
		
		public TopBarTouchFeedback(ImageView glowView) {
			this.glowView = glowView;
		}
		
		/**
		 * Fades the glow in on press, and out on release or cancel; returns false so the view's
		 * own click handling still runs.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Animation ani;
			
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ani = AnimationUtils.loadAnimation(v.getContext(), ResourceHelper.getAnimId("fast_fade_in"));
				glowView.setVisibility(View.VISIBLE);
				glowView.startAnimation(ani);
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				ani = AnimationUtils.loadAnimation(v.getContext(), ResourceHelper.getAnimId("fast_fade_out"));
				glowView.startAnimation(ani);
				// Hides the glow after the fade-out's duration hint, so it vanishes only once the
				// fade has finished; new Handler() posts to the current thread's looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						glowView.setVisibility(View.INVISIBLE);
					}
				}, ani.computeDurationHint());
				break;
			}
			return false;
		}
	}
}
