/*
 * Checkbox preference whose row uses the custom "pref_custom" layout and whose checkbox follows
 * the app theme. onCreateView builds the row and fills the widget frame. onBindView styles the
 * title and summary, records the bound checkbox, and swaps in a fresh theme listener that sets
 * that checkbox's button drawable. An attach-state listener registers the theme listener while the
 * checkbox is attached to a window and unregisters it once the checkbox is detached; it is moved
 * to each newly bound checkbox.
 */
package com.belnevo.musix.preference;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ResourceHelper.ChangeListener;
import com.belnevo.musix.ThemeBinder;

public class StyleableCheckBoxPreference extends CheckBoxPreference {

	public StyleableCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public StyleableCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public StyleableCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyleableCheckBoxPreference(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// The superclass view is created with no parent and discarded; the row comes from
		// pref_custom.
		super.onCreateView(null);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(ResourceHelper.getLayoutId("pref_custom"), parent, false);
		layout.setBackgroundDrawable(null);
		// onBindView calls methods on the view with android.R.id.checkbox without a null check, so
		// the widget layout inflated here must contain it.
		ViewGroup widgetFrame = (ViewGroup) layout.findViewById(android.R.id.widget_frame);
		if (widgetFrame != null) {
            if (getWidgetLayoutResource() != 0) {
                inflater.inflate(getWidgetLayoutResource(), widgetFrame);
            } else {
            	widgetFrame.setVisibility(View.GONE);
            }
        }
		return layout;
	}

	/**
	 * Holds the last bound checkbox. The theme listener reads this field when it runs, so it acts
	 * on the most recent checkbox.
	 */
	private CheckBox checkBox;
	/**
	 * Holds the listener this preference currently has handed to ResourceHelper; it is replaced on
	 * each bind.
	 */
	private ChangeListener themeListener;
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ThemeBinder.bindFontTextView((FontTextView) view.findViewById(android.R.id.title),
				"SettingsHeaderText");
		ThemeBinder.bindFontTextView((FontTextView)view.findViewById(android.R.id.summary),
				"SettingsSubText");
		CheckBox oldCheckBox = checkBox;
		checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		// The same preference can be bound to a new row view. The old checkbox loses the attach
		// listener so that its later detach cannot unregister the listener made for the new one.
		if (null != oldCheckBox) {
			Log.d("AttachDetachCbPref", "Removing old CB " + oldCheckBox); 
			oldCheckBox.removeOnAttachStateChangeListener(attachListener);
		}
		Log.d("AttachDetachCbPref", "Adding new CB " + checkBox);
		checkBox.addOnAttachStateChangeListener(attachListener);
		// The previous listener is unregistered before it is replaced, so a listener from an
		// earlier bind is not left registered.
		if (null != themeListener)
			ResourceHelper.unregisterListener(themeListener);
		checkBox.setBackgroundDrawable(null);
		themeListener = new ChangeListener() {
			@Override
			public void getPositiveButton() {
				// Sets the button drawable from the current "checkbox_selector" resource each time
				// the callback runs.
				checkBox.setButtonDrawable(ResourceHelper.getDrawable2("checkbox_selector"));
			}
		};
		ResourceHelper.registerListener(themeListener);
	}
	
	/**
	 * Reads themeListener when each event arrives, so it always acts on the listener created by
	 * the latest bind.
	 */
	private OnAttachStateChangeListener attachListener = new OnAttachStateChangeListener() {
		@Override
		public void onViewDetachedFromWindow(View v) {
			Log.d("AttachDetachCbPref", "Detached " + v);
			ResourceHelper.unregisterListener(themeListener);
		}

		@Override
		public void onViewAttachedToWindow(View v) {
			Log.d("AttachDetachCbPref", "Attached " + v);
			ResourceHelper.registerListener(themeListener);
		}
	};

}
