/*
 * The lite application runs the shared startup and then prepares the application context. It
 * starts Flurry analytics with logging turned off, and installs MultiDex as soon as the base
 * context is attached.
 */
package com.belnevo.musix.lite;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.belnevo.musix.MusixApplication;

public class MusixLiteApplication extends MusixApplication {

	public static String flurryApiKey2 = "YOUR_FLURRY_API_KEY";
	public static String appodealAppKey = "YOUR_APPODEAL_APP_KEY";
	
	@Override
	public void onCreate() {
		super.onCreate();
		prepareContext(getApplicationContext());
	}
	
	@Override
	protected void initFlurry() {
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, flurryApiKey2);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed in attachBaseContext so secondary dex classes are available before
		// onCreate runs.
		MultiDex.install(this);
	}
}
