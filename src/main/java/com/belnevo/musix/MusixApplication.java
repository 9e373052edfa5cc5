package com.belnevo.musix;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

/**
 * Base of the app's Application: keeps the device locale from before the app applies its own
 * language, starts analytics and prepares name lookups of the app's resources.
 */
public class MusixApplication extends Application {

	/** The device locale as language_country (e.g. "en_US"), the language setting's default. */
	public static String locale;

	public static String flurryApiKey = "YOUR_FLURRY_API_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		locale = Locale.getDefault().toString();
		initFlurry();
	}

	protected void initFlurry() {
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, flurryApiKey);
	}

	/** Makes the app's resources reachable by name before any screen or service starts. */
	public void prepareContext(Context context) {
		ResourceHelper.init(context);
	}
}
