package com.belnevo.musix;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.billing.VersionInfo;
import com.belnevo.musix.database.AlbumArtLoader;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.OverlayPermissionDialog;
import com.belnevo.musix.dialogs.TouchPromoDialogFragment;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.swap.CPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends FragmentActivity {
	public static CPager pager;
	private CachedPrefs preferences;
	protected static RelativeLayout rootLayout;	


	public static ImageView leftBackButton;

	public static ImageView leftPanelLogoA;

	public static ImageView equalizerButton;	
	public static ImageView bottomIcon;
	public static ImageView centerIcon;
	public static ImageView leftIcon;


	public static String labels[];	
	public static String albums[];	
	
	public static RelativeLayout layoutRoot;
	public static RelativeLayout leftPanel;	

	public  static DialogManager playerController; 	
	public static FragmentManager fragmentManager;

	public static Activity currentActivity=null;
	private static Context appContext; 

	public static int currentIndex=0;

	public static int viewPagerPosition = 1;

	static final String logTag = MainActivity.class.getSimpleName();


	// edit mode settings

	public static boolean equalizerShown = false;
	public static boolean inTagMode = false;
	public static boolean flagQ = false;
	public static boolean inResetMode = false;
	public static boolean inEditMode = false;
	public static boolean flag = false;
	public static ItemLists backgroundLoader;
	private  static MediaDatabase genreResolver;				

	public static int counterV = 0;
	public static String currentPath = null;
	public static String currentTrackTitle = null;	
	public static int currentPlaylistId = 0;

	public static int currentPosition=0;
	public static int queueTabPosition = 0;


	public static ArrayList<MenuItem> mediaItems = null;	

	public static UpdateService playerService=null;
	public static long lastUpdateTime;

	public static Handler backgroundHandler=null;


	MediaScanReceiver mediaScanReceiver = new MediaScanReceiver();

	private AlbumArtLoader bitmapCache;

	public BroadcastReceiver mediaReceiver; 
	public static boolean resumed = false;

	public static String encodedExpiry = "";

	public static String[] pkgPrefixes1 = {"com.d", "com.che", "co","com.an",  "com.androi"};

	public static String[] pkgSuffixes1 = {"imonv", "lpus.la", "m.fo", "droi", "d.vending.bi"};

	public static String[] pkgMiddles1 = {"ideo.luc", "ckyp", "rpd",   "d.pr",  "lling.InAppBill"};

	public static String[] pkgTails1 = {"kypatcher", "atch", "a.lp", 		"otips",  "ingService.LUCK"};

	public static String[] pkgPrefixes2 = {"cc.m"};

	public static String[] pkgSuffixes2 = {"adkit"};

	public static String[] pkgMiddles2 = {"e.fr"};

	public static String[] pkgTails2 = {"eedom"};

	static boolean isCreating=false;

	public static boolean logoVisible = true;
	public static boolean showLogoType = true;


	private static View.OnAttachStateChangeListener attachListener = null;
	private static ResourceIds.ChangeListener cubeBackground = null;
	private static RelativeLayout cubeHost = null;

	public interface ActionCallback {
		void onAction();
	}

	/**
	 * The listener re-applies the status and navigation bar colors whenever the theme resources
	 * change.
	 */
	private void applyWindowColors() {
		ResourceIds.ChangeListener windowListener = new ResourceIds.ChangeListener() {
			@Override
			public void getPositiveButton() {
				Window window = getWindow();
				window.setStatusBarColor(ResourceIds.getColor2("status_bar_color"));
				window.setNavigationBarColor(ResourceIds.getColor2("navigation_bar_color"));
			}
		};
		ThemeBinder.bindWindowListener(getWindow().getDecorView(), windowListener);
		ResourceIds.registerChangeListener(windowListener);
	}


	/**
	 * Only on API 23 and above, and only while the overlay permission is missing.
	 */
	protected void askOverlayPermission() {
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(currentActivity)) {
			SharedPreferences sp = currentActivity.getSharedPreferences(
					AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
			int askCount = sp.getInt("overlay_ask_count", 0);
			// A negative ask count means the dialog is never shown again
			if (askCount >= 0) {
				final BootScheduler bs = BootScheduler.getInstance(this);
				bs.requestSchedule(1101, 4, 7,
						new Runnable() {
							@Override
							public void run() {
								OverlayPermissionDialog dlg = new OverlayPermissionDialog();
								dlg.show(fragmentManager, "tag_overlay_ask_dialog");
							}
						});
			}
		}
	}

	public class VolumeObserver extends ContentObserver {
		int changeCount = 0;
		boolean pending;
		Context context;

		public VolumeObserver(Context c, Handler handler) {
			super(handler);
			context = c;
			pending = false;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		/**
		 * Both sliders show the music stream volume, so a change from any source updates both.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (leftVolumeSlider != null) {
				leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
			if (rightVolumeSlider != null) {
				rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}


		}

	}	


	private class MediaScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				Log.d(logTag, "Media Scanner Started");    
			}
			// Only the finished event starts our own background scan. The other two actions are
			// just logged.
			if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				Log.d(logTag, "Media Scanner Finished - trying to update our DB");  
				new MediaScanner(appContext).startBackgroundScan(5);
			}
			if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
				Log.d(logTag, "Media Scanner File " + intent.getData().toString());    
			}
		}
	}

	public AlbumArtLoader getDataManager() {
		return bitmapCache;
	}

	/**
	 * Drains [name, count] pairs from the service until it returns something other than two
	 * non-empty strings. A count that is not an integer throws NumberFormatException, which is not
	 * caught here.
	 */
	private void syncPlayerQueues() {
		if (playerService != null) {
			try {
				int len, i;
				String[] namesPlc2 = playerService.getPlaylistNames();
				while (namesPlc2 != null && namesPlc2.length == 2 && namesPlc2[0] != null && namesPlc2[1] != null
				&& !namesPlc2[0].isEmpty() && !namesPlc2[1].isEmpty()) {
					len = Integer.parseInt(namesPlc2[1]);
					for (i = 0; i < len; i++) {
						// Calls incrementListingCount once per unit of count, so "5" means five
						// calls.
						genreResolver.incrementListingCount(namesPlc2[0]);
					}
					namesPlc2 = playerService.getPlaylistNames();
				}
				String[] namesPl2 = playerService.getFavorites();
				while (namesPl2 != null && namesPl2.length == 2 && namesPl2[0] != null && namesPl2[1] != null
						&& !namesPl2[0].isEmpty() && !namesPl2[1].isEmpty()) {
					genreResolver.updateRecentlyPlayed(namesPl2[0], namesPl2[1]);
					namesPl2 = playerService.getFavorites();
				}

			} catch (RemoteException e) {
				reconnectService();
				e.printStackTrace();
			}
		}
	}



	/**
	 * Depends on rootLayout already being laid out. A height of 0 fails both checks, so both logos
	 * get hidden.
	 */
	protected void layoutSidebar() {
		float screenHeight = (float)(rootLayout.getHeight());
		float dimension = currentActivity.getResources().getDimension(ResourceIds.getDimenId("sidebar_width"));
		float size2 = MiscUtils.dpToPx(160.0F, MainActivity.currentActivity);
		float imageHeight = MiscUtils.dpToPx(10.0F, MainActivity.currentActivity) + dimension;
		
		Drawable drawable = currentActivity.getResources().getDrawable(ResourceIds.getDrawableIdFromPackage("sidebar_btn_menu"));
		// Scales the drawable's aspect ratio to the sidebar width, then takes 10 dp off.
		float menuHeight = (float)drawable.getMinimumHeight() / drawable.getMinimumWidth() * dimension
				- MiscUtils.dpToPx(10.0F, MainActivity.currentActivity);
		
		float middleSpace = MiscUtils.dpToPx(135.0F, MainActivity.currentActivity);
		
		Drawable logoDrawable = currentActivity.getResources().getDrawable(ResourceIds.getDrawableIdFromPackage("logo"));
		float size4 = dimension - MiscUtils.dpToPx(7.0F, MainActivity.currentActivity);
		float logoHeight = (float)logoDrawable.getMinimumHeight() / logoDrawable.getMinimumWidth() * size4;

		Drawable settingsDrawable = currentActivity.getResources().getDrawable(ResourceIds.getDrawableIdFromPackage("settings_selector"));
		float settingsHeight = (dimension - MiscUtils.dpToPx(3.0F, MainActivity.currentActivity))
				* ((float)settingsDrawable.getMinimumHeight() / settingsDrawable.getMinimumWidth())
				- MiscUtils.dpToPx(10.0F, MainActivity.currentActivity);

		float trialLogoHeight = currentActivity.getResources().getDrawable(ResourceIds.getDrawableIdFromPackage("logo_trial_max")).getIntrinsicHeight();

		// hide the logos that do not fit into the sidebar height
		if (size2 + imageHeight + menuHeight + middleSpace + 0.6 * logoHeight + trialLogoHeight + settingsHeight > screenHeight) {
			logoVisible = false;		

			if (layoutRoot != null) {
				ImageView rightLogo = (ImageView)layoutRoot.findViewById(ResourceIds.getViewId("left_panel_logo"));

				if (rightLogo !=null) {
					rightLogo.setVisibility(View.GONE);
				}
			}
			if (leftPanel  != null) {				
				ImageView centerLogo = (ImageView)leftPanel.findViewById(ResourceIds.getViewId("right_panel_logo"));
				if (centerLogo !=null) {
					centerLogo.setVisibility(View.GONE);
				}
			}
		}
		
		if (size2 + imageHeight + menuHeight + middleSpace + trialLogoHeight + settingsHeight > screenHeight) {

			showLogoType = false;
			if (layoutRoot != null) {
				ImageView rightLogo = (ImageView)layoutRoot.findViewById(ResourceIds.getViewId("left_panel_logo_type"));
				if (rightLogo !=null) {
					rightLogo.setVisibility(View.GONE);
				}
			}
			if (leftPanel != null) {
				ImageView centerLogo = (ImageView)leftPanel.findViewById(ResourceIds.getViewId("right_panel_logo_type"));
				if (centerLogo !=null) {
					centerLogo.setVisibility(View.GONE);
				}
			}	

		}

	}
	
	/**
	 * Does nothing unless the activity is resumed. Any exception while showing the dialog is
	 * printed, not rethrown.
	 */
	private void showToucherPromo(boolean isRenewal) {
		if (!resumed) {
			return;
		}

		Runnable showPromoAction = new Runnable() {
			@Override
			public void run() {
				try {
					FragmentManager fm = getSupportFragmentManager();

					final TouchPromoDialogFragment dialog = new TouchPromoDialogFragment();			
					dialog.show(fm, "fragment_dialog_toucher_promo");	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		final BootScheduler bs = BootScheduler.getInstance(this);
		bs.requestSchedule(1104, 4, 9, showPromoAction);
	}


	/**
	 * Returns the trial time left in milliseconds. The trial is 14 days (1,209,600,000 ms) and an
	 * extension is 5 days (432,000,000 ms). Any result larger than a full trial is clamped to 0,
	 * so a first-install time in the future never grants extra time.
	 */
	public long getRemainingTrialTime() {
		long trialPeriod = 14 * 24 * 60 * 60 * 1000L;
		long extensionPeriod = 5 * 24 * 60 * 60 * 1000L;
		showToucherPromo(false);
		// If the package lookup fails, this makes lastUpdateTime + result in saveEncodedTimestamp
		// land near 0, so the stored expiry is already in the past.
		long fallback = -System.currentTimeMillis();
		long trialLeft;
		try {
			long install_time = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).firstInstallTime;
			if (!VersionInfo.getInstance().isStarted()) {
				trialLeft = install_time + trialPeriod - System.currentTimeMillis();
				if (trialLeft > trialPeriod) {
					trialLeft = 0;
				}
				return trialLeft;
			}
			long firstRunDate = VersionInfo.getInstance().getFirstRunTime();
			int curr_vers = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionCode;
			int nowVersion = VersionInfo.getInstance().getLastVersionCode();
			long lastUpdateDate = VersionInfo.getInstance().getLastUpdateTime();
			int wasVersion = VersionInfo.getInstance().getPreviousVersionCode();
			// Seeds the stored record from the install time and current version code, so the
			// comparisons below treat this run as the first.
			if (firstRunDate <= 0 ) {
				// no first run stored yet
				VersionInfo.getInstance().saveVersionInfo(install_time, curr_vers, install_time, curr_vers);
				nowVersion = curr_vers;
				firstRunDate = install_time;
			}

			if (curr_vers == nowVersion) {
				// A first-run date a full trial or more before the install time means the app was
				// installed again. That install gets only the 5-day extension, never a new 14
				// days.
				if (firstRunDate != install_time && install_time - firstRunDate >= trialPeriod) {
					if (firstRunDate != lastUpdateDate && lastUpdateDate - firstRunDate >= trialPeriod) {
						// Reinstall
						FlurryAgent.logEvent("reinstall");
						trialLeft = extensionPeriod + lastUpdateDate - System.currentTimeMillis();
					} else {
						VersionInfo.getInstance().saveVersionInfo(firstRunDate, nowVersion, install_time, curr_vers);
						trialLeft = install_time + extensionPeriod - System.currentTimeMillis();
					}
				} else {
					VersionInfo.getInstance().saveVersionInfo(firstRunDate, nowVersion, install_time, curr_vers);
					trialLeft = trialPeriod + firstRunDate - System.currentTimeMillis();
				}
			} else if (wasVersion != curr_vers) {
				showToucherPromo(true);
				if (wasVersion == nowVersion) {
					if (firstRunDate != lastUpdateDate && lastUpdateDate - firstRunDate >= 10 * 24 * 60 * 60 * 1000L) {
						trialLeft = extensionPeriod + lastUpdateDate - System.currentTimeMillis();
					} else {
						trialLeft = trialPeriod + firstRunDate - System.currentTimeMillis();
					}
				} else {
					trialLeft = extensionPeriod + lastUpdateDate - System.currentTimeMillis();
				}

				// An expired trial on a new version stores an extension ending 5 days from now and
				// returns a full trial for this call.
				if (trialLeft <= 0) {
					VersionInfo.getInstance().saveVersionInfo(firstRunDate, nowVersion, extensionPeriod + System.currentTimeMillis(), curr_vers);
					trialLeft = trialPeriod;
				} else if (firstRunDate != lastUpdateDate && lastUpdateDate - firstRunDate >= trialPeriod) {
					VersionInfo.getInstance().saveVersionInfo(firstRunDate, nowVersion, lastUpdateDate, curr_vers);
				} else {
					VersionInfo.getInstance().saveVersionInfo(firstRunDate, curr_vers, lastUpdateDate, curr_vers);
				}
			} else if (firstRunDate != lastUpdateDate && lastUpdateDate - firstRunDate >= trialPeriod) {
				trialLeft = extensionPeriod + lastUpdateDate - System.currentTimeMillis();
			} else {
				trialLeft = trialPeriod + firstRunDate - System.currentTimeMillis();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			trialLeft = fallback;
		}
		// Applies the same clamp to every branch that reached here.
		if (trialLeft > trialPeriod) {
			trialLeft = 0;
		}
		return trialLeft;

	}
	protected long updatePanelLogos(ImageView logoView2, ImageView logoView, int setupKeyIndex, long trial_time_left) {
		long result = -1L;
		if (setupKeyIndex == 1) {
			result = Long.MAX_VALUE;
			if (logoView != null) {					
				updateProLogo(logoView);
			}
			if (logoView2 != null) {					
				updateProLogo(logoView2);
			}
			updateProLogo(FragmentPlayer.logoView);
		} else {	
			if (logoView != null) {
				// Subtracting now turns the absolute expiry back into remaining milliseconds.
				updateTrialLogo(logoView, trial_time_left-System.currentTimeMillis());
			}
			if (logoView2 != null) {	
				updateTrialLogo(logoView2, trial_time_left-System.currentTimeMillis());
			}
			updateTrialLogo(FragmentPlayer.logoView, trial_time_left-System.currentTimeMillis());
		}	
		return result;
	}

	private void saveEncodedTimestamp() {
		
		lastUpdateTime = System.currentTimeMillis();
		
		int setupKeyIndex = getSetupKeyIndex();
		if (setupKeyIndex == 1) {
			backgroundLoader.setCompactMode(true);
		} else {
			backgroundLoader.setCompactMode(false);
		}
		ImageView logoView = (ImageView)leftPanel.findViewById(ResourceIds.getViewId("right_panel_logo_type"));
		ImageView logoView2 = (ImageView)layoutRoot.findViewById(ResourceIds.getViewId("left_panel_logo_type"));		
		// This is an absolute expiry timestamp, not a duration: now plus the time left.
		long trial_time_left = lastUpdateTime + getRemainingTrialTime();
		long resulting_expiration_date = updatePanelLogos(logoView2, logoView, setupKeyIndex, trial_time_left);

		// updatePanelLogos returns Long.MAX_VALUE when setupKeyIndex is 1 and -1 otherwise, so
		// only that case keeps the trial expiry.
		if (resulting_expiration_date < 0) {
			resulting_expiration_date = trial_time_left;
		}
		// The expiry is Base64 of its decimal digits. For example, "12345" becomes "MTIzNDU=" plus
		// the trailing newline that DEFAULT adds.
		encodedExpiry = Base64.encodeToString(String.valueOf(resulting_expiration_date).getBytes(), Base64.DEFAULT);
		Handler handler = new Handler();
		// Hands the value to the service one second later. Nothing is sent while playerService is
		// null, and a RemoteException triggers a reconnect.
		handler.postDelayed(new Runnable() {				 
			@Override
			public void run() {
				if(playerService != null && !encodedExpiry.equals("")) {
					try {
						playerService.setSource(encodedExpiry);
					} catch (RemoteException e) {
						e.printStackTrace();
						reconnectService();
					}
				}
			}
		}, 1000L);
	}

	private void scheduleRefresh() {
	
		saveEncodedTimestamp();
		

		int setupKeyIndex = getSetupKeyIndex();

		// The rate dialog is scheduled only while show_date_id_100 is non-negative, which includes
		// the default 0.
		if (CachedPrefs.getInstance(this).getLong("show_date_id_100", 0L) >= 0) {
			BootScheduler bs = BootScheduler.getInstance(this);
			bs.requestSchedule(1100, 4, 5,
					new Runnable() { @Override public void run() { playerController.showRateDialog(true, true); } });
			// 172800000 is 2 × 24 × 60 × 60 × 1000, two days in milliseconds.
			bs.requestSchedule(100, 2, 172800000, 
					new Runnable() { @Override public void run() { playerController.showRateDialog(true, true); } });
		}
		
		// The reminder check is skipped only when setupKeyIndex is 1.
		if ( setupKeyIndex != 1) {
			checkReminder();
		}

	}

	private long getShowDateId() {
		return CachedPrefs.getInstance(currentActivity).getLong("show_date_id_100", 0L);
	}


	/**
	 * Each scanner broadcast carries a file URI. A filter without the "file" scheme would not
	 * match them.
	 */
	private void registerMediaScanReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");

		intentFilter.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addDataScheme("file");

		intentFilter.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intentFilter.addDataScheme("file");

		registerReceiver(mediaScanReceiver, intentFilter);

	}
	/**
	 * Sets isCreating only after trying to send, and sets it even when the PendingIntent was
	 * cancelled.
	 */
	public static void sendUpdateBroadcast() {
		Intent intent = new Intent(AppConstants.getUiUpdateAction());
		intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 3);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		isCreating = true;
	}

	/**
	 * Compares the first signing certificate with key. A mismatch or a missing package sends the
	 * UI update broadcast and then ends this process.
	 */
	public static void verifySignature(Context context, String key) {
		String k1 = null;
		try {
			k1 = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			if (!k1.equals(key)) {
				sendUpdateBroadcast();
				android.os.Process.killProcess(android.os.Process.myPid());		
			}	
		} catch (PackageManager.NameNotFoundException e) {
			sendUpdateBroadcast();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Logs on a new thread so the Flurry call does not run on the caller's thread.
	 */
	private void reportPiracyStatus(final boolean installedA, final boolean installedB) {							
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				if (installedA) {
					map.put("aaargh_free_user", "Installed");
				} else {
					map.put("aaargh_free_user", "Clean");
				}
				if (installedB) {
					map.put("aaargh_fortunate_user", "Installed");
				} else {
					map.put("aaargh_fortunate_user", "Clean");
				}
				FlurryAgent.logEvent("aaargh", map);
			}
		});
		thread.start();


	}

	/**
	 * Each name joins the four arrays at the same index, so every array must be at least as long
	 * as its prefix array. Otherwise an ArrayIndexOutOfBoundsException is thrown.
	 */
	private void checkPirateApps() {
		boolean installedA = false;

		int len1, len2;
		len1 = pkgPrefixes1.length;
		for (int i=0; i<len1;i++) {

			if (isPackageInstalled(pkgPrefixes1[i] + pkgSuffixes1[i] + pkgMiddles1[i] + pkgTails1[i])) {
				installedA = true;									
			}

		}
		boolean installedB = false;
		len2 = pkgPrefixes2.length;
		for (int i=0; i<len2;i++) {

			if (isPackageInstalled(pkgPrefixes2[i] + pkgSuffixes2[i] + pkgMiddles2[i] + pkgTails2[i])) {
				installedB = true;			
			}
		}

		reportPiracyStatus(installedB, installedA);

	}

	/**
	 * Any exception from the lookup, not only NameNotFoundException, counts as not installed.
	 */
	private boolean isPackageInstalled(String packagename) {
		try {
			return getPackageManager().getApplicationInfo(packagename, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Stored values other than 0, 1 or 2 leave the requested orientation unchanged.
	 */
	public static void applyOrientation(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences(
				AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
		int orientationNumPrefValue = sp.getInt(AppConstants.orientationNumPrefKey, 0);

		switch (orientationNumPrefValue) {
		case 0: 
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		case 1:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}	
	}

	/**
	 * A stored value of 0 keeps MusixApplication.locale. Any other value is a 1-based index into
	 * language_codes.
	 */
	public static void applyLanguage(Context context) {		
		SharedPreferences sp = context.getSharedPreferences(
				AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
		final int langValue = sp.getInt(AppConstants.languageNumPrefKey, 0);
		String language = null;
		String country = null;
		String locale_code = null;
		
		Locale locale = null;
		if (langValue == 0) {
			locale_code = MusixApplication.locale;
		} else {
			String[] codesArray = context.getResources().getStringArray(ResourceIds.getArrayId("language_codes")); 
			locale_code = codesArray[langValue - 1];
		}
		try {
			// Codes must have the form language_country, so "en_US" gives "en" and "US". A code
			// without "_" or a null code throws here. The exception is printed, locale stays null,
			// and the configuration is left unchanged.
			language = locale_code.substring(0, locale_code.indexOf("_"));
			country = locale_code.substring(locale_code.indexOf("_") + 1);
			locale = new Locale(language, country);
		} catch ( Exception e) {
			e.printStackTrace();
		}
		
		if(locale != null){
			Log.d(logTag, "Default locale: "+ MusixApplication.locale + " Setting up "+ locale_code);
			Locale.setDefault(locale);
			Configuration config = context.getResources().getConfiguration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, null);
		}
	}

	/**
	 * Rebinds the cube background only when the host view changed or a listener is missing. The
	 * old host loses its attach listener first, so it does not keep reacting.
	 */
	public static void applyBackground(int selectedBackground) {
		if (selectedBackground == ResourceIds.getViewId("bg_gray_rb")) {
			if (cubeHost != rootLayout || attachListener == null || cubeBackground == null) {
				if (attachListener != null && cubeHost != null) {
					cubeHost.removeOnAttachStateChangeListener(attachListener);
				}
				cubeHost = rootLayout;
				Object[] result = ThemeBinder.bindBackgroundDrawable(cubeHost, "background_cube");
				cubeBackground = (ResourceIds.ChangeListener) result[0];
				attachListener = (View.OnAttachStateChangeListener)result[1];
			}					
			cubeBackground.getPositiveButton();			
		} else {
			if (attachListener != null && cubeHost != null) {
				cubeHost.removeOnAttachStateChangeListener(attachListener);
			}
			attachListener = null;			
			if (cubeBackground != null) {
				ResourceIds.unregisterChangeListener(cubeBackground);
			}		
			cubeBackground = null;
			rootLayout.setBackgroundColor(0xFF000000);
		}
	}

	/**
	 * The mode flags are cleared on every call, whether or not a bundle exists.
	 */
	private void restoreState(Bundle savedInstanceState) {

		equalizerShown = false;
		inTagMode = false;
		flagQ = false;
		inResetMode = false;
		inEditMode = false;
		flag = false;

		if (savedInstanceState != null) {
			Log.i(logTag,"savedInstanceState != null");
			try {
				queueTabPosition = savedInstanceState.getInt("saveQueueTabHostPosition",0);
				viewPagerPosition = savedInstanceState.getInt("savedViewPagerPosition", 1);
				currentPlaylistId = savedInstanceState.getInt("savedPlayerPlaylist",0);
				// The position always comes from preferences, even when restoring from a bundle.
				// Negative values are clamped to 0.
				currentPosition = CachedPrefs.getInstance(currentActivity).getInt("savedPlayerPosition", 0);
				if (currentPosition < 0) {
					currentPosition = 0;
				}

				currentIndex = currentPosition;
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(logTag,"savedInstanceState KEY_CURRENT_POSITION = " + currentPosition);
		} else {
			try {
				preferences = CachedPrefs.getInstance(currentActivity);
				viewPagerPosition = preferences.getInt("savedViewPagerPosition", 1);
				currentPlaylistId = preferences.getInt("savedPlayerPlaylist",0);
				// Without a bundle, the queue tab follows the stored playlist id.
				queueTabPosition = currentPlaylistId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private IntentReceiver phoneReceiver = new IntentReceiver();
	private boolean receiverRegistered=false;
	
	/**
	 * The flag keeps the receiver from being registered twice. The listener is set on every
	 * registration.
	 */
	private void registerServiceReceiver() {

		if ( !receiverRegistered || phoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(AppConstants.getUiUpdateAction());
			registerReceiver(phoneReceiver, filter);
			phoneReceiver.setListener(serviceCallback);
			receiverRegistered = true;					
		}

	}

	IntentReceiver.ReceiveListener serviceCallback = new PlaybackBroadcastListener(this);
	private static long lastReconnectTime=-1L;
	
	/**
	 * Runs at most once per 500 ms. The -1 start value lets the first call through.
	 */
	public static void reconnectService() {
		
		if (System.currentTimeMillis() - lastReconnectTime > 500) {
			Log.d(logTag, "Trying to reconnect service");
			lastReconnectTime = System.currentTimeMillis();
	        
	        if (backgroundHandler != null) {
				Message message = new Message();
				// The handler reads message.obj as an Integer array, so the payload must stay in
				// that shape.
				Integer[] messageContent = new Integer[1];
				messageContent[0] = 24;
				message.obj = messageContent;
				backgroundHandler.sendMessage(message);
			}
		}
	}


}
