/*
 * Preference category header with theme-bound styling. onCreateView gives the title view a bound
 * background and text style once per created view. onBindView runs on each bind and sets the
 * title's left drawable from the resource named by titleKey. The title view is cached in the row's
 * tag through TitleHolder, so later binds of the same view skip the lookup.
 */
package com.belnevo.musix.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class StyleablePreferenceCategory extends PreferenceCategory {

	private FontTextView titleView;
	
	private class TitleHolder {
		FontTextView titleView;
	}
	
	public StyleablePreferenceCategory(Context context) {
		super(context);
	}

	public StyleablePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyleablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public StyleablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Resource names resolved through ThemeBinder and ResourceHelper; backgroundKey has no setter,
	 * and titleKey can be changed through setTitleKey.
	 */
	private String backgroundKey = "preference_categroy_background";
	private String titleKey = "settings_title_general";
	
	/**
	 * Affects only binds after the call; a row already shown keeps its drawable until it is bound
	 * again.
	 */
	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View result = super.onCreateView(parent);
		Log.d("StyleablePreferenceCat", "onCreateView");
		titleView = (FontTextView) result.findViewById(android.R.id.title);
		ThemeBinder.bindBackgroundDrawable(titleView, backgroundKey);
		ThemeBinder.bindFontTextView(titleView, "SettingsCategoryText");
		return result;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Log.d("StyleablePreferenceCat", "onBindView");
		TitleHolder titleHolder;
		// A tag of any other type is replaced by a new holder.
		if (null == view.getTag() || !(view.getTag() instanceof TitleHolder)) {
			titleHolder = new TitleHolder();
			titleHolder.titleView = (FontTextView) view.findViewById(android.R.id.title);
			view.setTag(titleHolder);
		} else {
			titleHolder = (TitleHolder) view.getTag();
		}
		// Sets the left drawable with its intrinsic bounds and clears the top, right and bottom
		// ones.
		titleHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawable2(titleKey), null, null, null);
	}
	
}
