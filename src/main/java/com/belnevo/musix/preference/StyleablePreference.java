/*
 * Plain preference drawn with the custom "pref_custom" row layout and themed text. Each
 * constructor sets that layout, and onCreateView inflates it directly, filling the widget frame or
 * hiding it when there is no widget layout. On bind, the title and summary get theme text styles,
 * and the optional icon view receives the "lib_icon_back" drawable.
 */
package com.belnevo.musix.preference;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class StyleablePreference extends Preference {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public StyleablePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(ResourceHelper.getLayoutId("pref_custom"));
	}

	public StyleablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayoutResource(ResourceHelper.getLayoutId("pref_custom"));
	}

	public StyleablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(ResourceHelper.getLayoutId("pref_custom"));
	}

	public StyleablePreference(Context context) {
		super(context);
		setLayoutResource(ResourceHelper.getLayoutId("pref_custom"));
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The superclass view is created with no parent and discarded; the returned row is
		// inflated here from the same pref_custom layout.
		super.onCreateView(null);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(ResourceHelper.getLayoutId("pref_custom"), parent, false);
		layout.setBackgroundDrawable(null);
		ViewGroup widgetFrame = (ViewGroup) layout.findViewById(android.R.id.widget_frame);
		if (widgetFrame != null) {
            // A zero widget layout hides the frame with GONE, so it takes no space in the row.
            if (getWidgetLayoutResource() != 0) {
                inflater.inflate(getWidgetLayoutResource(), widgetFrame);
            } else {
            	widgetFrame.setVisibility(View.GONE);
            }
        }
		return layout;
	}
	
	ImageView iconView;
	/**
	 * Resolved once per instance, when the field is initialised during construction.
	 */
	int iconViewId = ResourceHelper.getViewId("ImageView01");
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Title and summary must be FontTextView views in the layout, or the casts throw
		// ClassCastException.
		ThemeBinder.applyFontTextView((FontTextView) view.findViewById(android.R.id.title),
				"SettingsHeaderText");
		ThemeBinder.applyFontTextView((FontTextView)view.findViewById(android.R.id.summary),
				"SettingsSubText");
		iconView = (ImageView) view.findViewById(iconViewId);
		// Rows without an ImageView01 view skip the icon.
		if (null != iconView)
			iconView.setImageDrawable(ResourceHelper.getDrawable2("lib_icon_back"));
	}

}
