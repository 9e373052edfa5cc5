/*
 * Extends BaseDialog.Builder so one dialog can stack several controls vertically: single-choice
 * lists, a seek bar and check boxes. Each add method appends its view to a lazily created
 * LinearLayout, and addContainer must run after the adds to hand that layout to setCustomView.
 * List clicks go to the stored OnItemClickListener and then dismiss the builder's dialog field
 * unless setDismissOnClick2(false) was called. setListHeight only affects lists added after it.
 */
package com.belnevo.musix.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.BaseDialog.Builder;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.preference.AppListAdapter;
import com.belnevo.musix.preference.SettingsFragment;

public class ListDialogBuilder extends Builder {	
	/**
	 * Only one listener is kept, so adding a second list also redirects the first list's clicks to
	 * the new listener.
	 */
	private OnItemClickListener itemClickListener;
	private LinearLayout container = null;
	private SeekBar seekBar = null;
	/**
	 * Kept by this class for seek-bar theming; view creation uses the inherited context field.
	 */
	private Context context2;
	private boolean dismissOnClick2 = true;
	/**
	 * Pixel height for lists; -1 equals LayoutParams.MATCH_PARENT until setListHeight sets it from
	 * a positive dp value.
	 */
	int listHeight = -1;
	EdgeEffectListView listView;
	
	public ListDialogBuilder(Context context) {
		super(context);
		this.context2 = context;
	}
	
	public ListDialogBuilder addPreferenceList(AppListAdapter listAdapter, int checkedItem, OnItemClickListener listener) {
		this.itemClickListener = listener;
		listView = new EdgeEffectListView(context);
		listView.setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
		listView.setSelector(ResourceHelper.getDrawable2("dialog_item_selector"));
		listView.setAdapter(listAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(checkedItem, true);
		listAdapter.setListener(new AppListAdapter.OnAppSelectedListener() {			
			@Override
			public void onItemSelected(int position) {
				// AppListAdapter reports a selection by position only, so null parent and view and
				// an id of 0 are passed on.
				itemClickListener.onItemClick(null, null, position, 0);
				if (dismissOnClick2) dialog.dismiss();
			}
		});
		android.widget.LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
		addToContainer(listView, prms);
		return this;
	}
	
	public ListDialogBuilder addAdapterList(ArrayAdapter<?> listAdapter, int checkedItem, OnItemClickListener listener) {
		this.itemClickListener = listener;
		listView = new EdgeEffectListView(context);
		listView.setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
		listView.setSelector(ResourceHelper.getDrawable2("dialog_item_selector"));
		// A null adapter still creates listView but adds nothing to the container.
		if (listAdapter != null) {
			listView.setAdapter(listAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(checkedItem, true);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					itemClickListener.onItemClick(parent, view, position, id);
					if (dismissOnClick2) dialog.dismiss();
				}
			});
			android.widget.LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
			addToContainer(listView, prms);
		}
		return this;
	}
	
	private void addToContainer(View view, ViewGroup.LayoutParams prms) {
		// Created on first use, so addContainer leaves the custom view untouched when nothing was
		// added.
		if (container == null) {
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
		}
		container.addView(view, prms);
	}
	
	public ListDialogBuilder addSeekBar(int max, int progress, boolean enabled, SeekBar seekBar2, SeekBar.OnSeekBarChangeListener listener) {
		if (seekBar2 == null) {
			this.seekBar = new SeekBar(context);
			ThemeBinder.bindSeekBarTheme(context2, seekBar, "SeekBarStyle");
			SettingsFragment.sidebarSeekBar = seekBar;
		} else {
			// Reuse an existing seek bar: detach it from its previous parent first
			this.seekBar = seekBar2;
			// The reused bar must currently sit in a LinearLayout; it is removed there because a
			// view can have only one parent and addToContainer below adds it again.
			LinearLayout parent = (LinearLayout)seekBar.getParent();
			parent.removeView(seekBar);
		}
		this.seekBar.setMax(max);
		this.seekBar.setProgress(progress);
		this.seekBar.setOnSeekBarChangeListener(listener);
		// Disabling comes after max, progress and listener are set, so the values stay while user
		// dragging is blocked.
		if (!enabled) disableSeekBar();
		addToContainer(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}
	
	public ListDialogBuilder addCheckBox(String str, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		LayoutInflater li = LayoutInflater.from(context);
		View v = (View)li.inflate(ResourceHelper.getLayoutId("dialog_chb_item"),null,false);
		CheckBox chb = (CheckBox)v.findViewById(ResourceHelper.getViewId("chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(chb, "checkbox_selector");
		chb.setOnCheckedChangeListener(listener);
		// The listener is attached before setChecked, so it fires for the initial state when
		// checked is true.
		chb.setChecked(checked);
		TextView tv = (TextView)v.findViewById(ResourceHelper.getViewId("tv"));
		tv.setText(str);
		addToContainer(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}
	
	public ListDialogBuilder setDismissOnClick2(boolean dismiss) {
		this.dismissOnClick2 = dismiss;
		return this;
	}
	
	public ListDialogBuilder disableSeekBar() {
		if (this.seekBar != null) {
			this.seekBar.setEnabled(false);
		}
		return this;
	}
	
	public ListDialogBuilder enableSeekBar() {
		if (this.seekBar != null) {
			this.seekBar.setEnabled(true);
		}
		return this;
	}
	
	public ListDialogBuilder addContainer() {
		if (container != null) {
			this.setCustomView(container);
		}

		return this;
	}
	
	public void setListHeight(int dp) {
		// Converts dp to pixels with the display density, e.g. 200 dp at density 2.0 gives 400 px;
		// zero or a negative value keeps the previous height.
		if (dp > 0)
			this.listHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
