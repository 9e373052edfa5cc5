package com.belnevo.musix.preference;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class PromoPreference extends Preference {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public PromoPreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public PromoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PromoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PromoPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The superclass view is built and discarded; the returned row is promoView alone.
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		// Passing the parent with attachToRoot false gives the banner the parent's layout params
		// while leaving the preference list to attach it.
		View promoView = inflater.inflate(ResourceHelper.getLayoutId("banner_try_toucher"), parent, false);
		FontTextView tvLauncher = (FontTextView) promoView.findViewById(ResourceHelper.getViewId("tvLauncher"));
		FontTextView tvToucher = (FontTextView) promoView.findViewById(ResourceHelper.getViewId("tvToucher"));
		// Both name texts share one text style key and the heading uses another. The tvLauncher
		// and tvToucher ids must exist in the banner layout, since click listeners are set on them
		// below without a null check.
		ThemeBinder.bindFontTextViews(new FontTextView[] {tvLauncher, tvToucher}, "SettingsTryOtherNameText", promoView);
		ThemeBinder.bindFontTextView((FontTextView) promoView.findViewById(ResourceHelper.getViewId("tvHead")),
				"SettingsTryOtherHeadText");
		tvLauncher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ActivityNotFoundException is thrown when no installed app handles the market
					// scheme, which sends control to the web fallback.
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.launcher")));
				} catch (ActivityNotFoundException e) {
					try {
						getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse("https://play.google.com/store/apps/details?id=com.belnevo.launcher")));
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		tvToucher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.toucher")));
				} catch (ActivityNotFoundException e) {
					try {
						getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse("https://play.google.com/store/apps/details?id=com.belnevo.toucher")));
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		return promoView;
	}

	/**
	 * Adds nothing to the superclass binding; all banner setup happens in onCreateView.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

}
