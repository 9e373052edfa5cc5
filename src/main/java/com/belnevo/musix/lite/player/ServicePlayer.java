/*
 * Lite music service. It turns the floating standout window, the lock screen features and similar
 * extras into empty methods. It shows its notification through LiteDualWidget and routes hardware
 * media buttons to RemoteMediaControlReceiver. It also names the lite widget classes and fixes the
 * expiry time at the largest long value.
 */
package com.belnevo.musix.lite.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.belnevo.musix.lite.RemoteMediaControlReceiver;
import com.belnevo.musix.lite.widgets.LiteDualWidget;
import com.belnevo.musix.player.MusicPlayerService;

public class ServicePlayer extends MusicPlayerService {

	@Override
	protected void refreshStandout() {
	}

	@Override
	protected void refreshStandoutDelayed(int milliSeconds) {
	}

	@Override
	protected void toggleStandout() {
	}

	@Override
	protected void hideStandout() {
	}

	@Override
	protected void launchLockScreen(Context context) {
	}

	@Override
	protected void showLockIfNeeded(Context context) {
	}
	
	@Override
	protected void showNotification() {
			// A new notification object is built on each call, and then the widgets are refreshed.
			notification = new LiteDualWidget(getApplicationContext());
	        updateWidgets();
	}
	
	@Override
	protected void initialize(Runnable braceHandler) {
		super.initialize(braceHandler);	
	}
	
	@Override
	protected void unregisterMediaButton() {
		// Unregisters the same receiver class that registerMediaButton registers, using the
		// inherited audioManager field.
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this,RemoteMediaControlReceiver.class));
	}
	
	@Override
	protected ComponentName getMediaButtonComponent(){
		ComponentName mediaButtonComponent = new ComponentName(getPackageName(), RemoteMediaControlReceiver.class.getName());
		return mediaButtonComponent;
	}
	
	@Override
	protected void registerMediaButton() {
	        // Fetches its own AudioManager from the system instead of using the inherited field.
	        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, RemoteMediaControlReceiver.class));    
	}
	@Override
	protected void createMediaButtonReceiver() {
		mediaButtonReceiver = new RemoteMediaControlReceiver();
	}

	@Override
	protected PendingIntent createMediaButtonIntent(Intent intent) {
		// With request code 0 and flags 0, a later call with an equal intent returns the existing
		// PendingIntent and keeps its old extras.
		return PendingIntent.getBroadcast(this, 0,
				intent, 0);
	}

	@Override
	protected void setExpiryFromBase64(String base64) {
		// The argument is ignored, so expiry becomes Long.MAX_VALUE whatever string is passed,
		// including null.
		expiryTime = Long.MAX_VALUE;
	}

	@Override
	protected String getSmallWidgetClassName() {
		// These are fully qualified class names, so they must match the package the widget classes
		// live in.
		return "com.belnevo.musix.lite.widgets.SmallWidget";
	}

	@Override
	protected String getMediumWidgetClassName() {
		return "com.belnevo.musix.lite.widgets.MediumWidget";
	}
}
