package com.belnevo.musix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;
import com.belnevo.musix.database.AlbumArtLoader;
import com.belnevo.musix.database.FolderWatchManager;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.folderstree.FolderPickerActivity;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.smoothie.SmoothieManager;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.skins.SkinSelectorDialog;
import com.belnevo.musix.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity {

	protected static RelativeLayout rootLayout;
	private RelativeLayout backgroundLayout;
	public static FrameLayout mainContainer;
	public static RelativeLayout helpLayout;

	private static Context appContext;

	private HashMap<Integer, ActionCallback> actionsById = new HashMap<>();
	private HashMap<Integer, View> viewsById = new HashMap<>();
	private HashMap<Integer, EdgeEffectListView> listViewsById = new HashMap<>();
	private boolean overscrollReady = false;

	public static int viewPagerPosition = 1;
	public static int backStackDepth = 0;
	public static int pageCounter = 0;
	public static int currentPlaylistId = 0;
	public static int currentPosition = 0;
	public static int statusBarHeight;

	static final String logTag = MainActivity.class.getSimpleName();
	public static String currentPath = null, currentTag = null;
	public static String currentTrackTitle = null;
	public static MainActivity instance;
	public static ArrayList<Track> mediaEntries;
	public static ArrayList<Item> libraryItems, playlistItems;
	public static HashMap<Integer, ArrayList<Item>> itemsByPage;

	public static boolean pendingRestore = false;
	public static boolean shuffleFlag = false;
	public static boolean requestedFlag = false;
	public static CPager pager;
	public static ImageView leftIcon, leftPlayIcon, leftMenuIcon, leftBackButton, bottomIcon, equalizerButton, equalizerButtonAlt, centerIcon;
	public static UnderlinePageIndicator pageIndicator;
	public static Bitmap coverBitmap;

	public static DialogManager playerController;

	public static Activity currentActivity;

	public static FragmentManager fragmentManager;

	public static UpdateService playerService = null;
	public static boolean isLoaded = false;
	public static boolean isMediaReady = false;
	public static Handler playerHandler3 = null;
	public static Handler listHandler = null;
	public static Handler deleteHandler = null;
	public static Handler backgroundHandler = null;
	public static boolean isScanPending = false;
	public static boolean resumed = false;

	public static boolean isFirstLaunchDone = false;
	public static boolean isActivityVisible = false;

	public static FolderWatchManager mediaScanner = null;
	public static String loadedData = "", loadedToken;
	public static byte[] loadedBytes = new byte[] {};

	public BroadcastReceiver mediaReceiver;
	public ServiceConnection serviceConnection;

	private CachedPrefs preferences;
	public static ItemLists backgroundLoader;
	private AudioManager audioManager;
	private static VerticalSeekBarForVolume leftVolumeSlider, rightVolumeSlider;
	private AlbumArtLoader bitmapCache;
	public static SmoothieManager smoothieManager;
	public static RelativeLayout leftPanel;

	public static String[] artists, albums, paths, labels;
	public static long lastTrackId = -1;

	public static boolean isLeftHanded = false;
	private SensorManager sensorManager;
	public static boolean isSensorMode = true;
	private boolean needsReconnect = false;
	private boolean isSensorRegistered = false;
	private float lastX;
	private float gravityX;
	private float gravityY;
	private VolumeObserver volumeObserver;
	public static int sensorThreshold = 30;
	protected String backgroundName = "background_load";

	private int retryCount = 0;

	private boolean isReconnecting = false;

	private static MediaDatabase genreResolver;

	static boolean isCreating = false;
	private static boolean fragmentsRestorePending = false;
	public static boolean isStarting = false;
	public static String skinPackage = "";

	private boolean hasNewFiles;

	public interface OnCompleteListener {
		void onComplete();
	}

	/**
	 * Keeps both volume sliders at the current music stream volume. It is registered on all of
	 * Settings.System with descendants, so it also fires for unrelated setting changes; reading
	 * the volume each time makes repeats harmless.
	 */
	public class VolumeObserver extends ContentObserver {
		int changeCount = 0;
		Context context;
		boolean notified;

		public VolumeObserver(Context context, Handler handler) {
			super(handler);
			this.context = context;
			notified = false;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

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

	public interface ActionCallback {
		void onAction();
	}

	private class MediaScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				Log.d(logTag, "Media Scanner Started");
			}
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				Log.d(logTag, "Media Scanner Finished - trying to update our DB");
				// Each finished system media scan starts a background scan of the app's own
				// database.
				new MediaScanner(appContext).startBackgroundScan(5);
			}
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
				Log.d(logTag, "Media Scanner File " + intent.getData().toString());
			}
		}

	}

	Handler.Callback mHandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Only messages with what == 1 act, and only while a scan is pending. isScanPending is
			// cleared in onFinished, after the sort, even when the service call fails.
			if (isScanPending && message.what == 1) {
				if (CachedPrefs.getInstance(currentActivity).getBoolean("musix_first_launch", true)) {
					onFirstLaunch();
				}
				// The sort works on the list returned by copyItemList, not on libraryItems itself.
				ArrayList<Item> items = copyItemList(libraryItems);
				if (FragmentTurn.findTurnIndex(0) < 0) {
					FragmentTurn.turns.add(0, new FragmentTurn.PlInfo(6, 17, 0, currentActivity));
				}
				// List.add(1, ...) needs at least one element already present; the insert above
				// supplies it when turn 0 was missing.
				if (FragmentTurn.findTurnIndex(1) < 0) {
					FragmentTurn.turns.add(1, new FragmentTurn.PlInfo(1, 16, 1, currentActivity));
				}
				PlaylistSortTask sortTask = new PlaylistSortTask(-1, currentActivity, 0, 6, 17, false);
				sortTask.setOnFinishedListener(new PlaylistSortTask.OnFinishedListener() {
					@Override
					public void onFinished() {
						updatePlaylists(true);
						FragmentTurn.turns.get(0).setMode(6);
						FragmentTurn.turns.get(0).setOrder(17);
						if (playerService != null) {
							try {
								playerService.refreshPlaylist();
								playerService.release2();
							} catch (RemoteException e) {
								e.printStackTrace();
								reconnectService();
							}
						}
						isScanPending = false;
					}
				});
				sortTask.execute(new ArrayList[] { items });
			}
			// Every message is reported as handled, including ignored ones.
			return true;
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			Log.d(logTag, "Volume seekbar changed, volume = " + progress);
			// When left-handed, changes coming from the left slider are ignored; otherwise those
			// from the right slider are ignored.
			if (isLeftHanded && bar == leftVolumeSlider || !isLeftHanded && bar == rightVolumeSlider) {
				Log.d(logTag, "Something messed with hands - tapped on other hands seekbar");
			} else {
				try {
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != progress) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						Log.d(logTag, "Changed volume from seekbar tap");
					}
					// Updating one slider fires onProgressChanged again for that slider; the
					// equality checks make that second pass write nothing, which ends the loop.
					if (leftVolumeSlider.getProgress() != progress) {
						leftVolumeSlider.setProgressAndThumb(progress, false);
					}
					if (rightVolumeSlider.getProgress() != progress) {
						rightVolumeSlider.setProgressAndThumb(progress, false);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, MusixApplication.flurryApiKey);

		checkPirateApps();
	}

	protected void openFolders() {
		Intent intent = new Intent(currentActivity, FolderPickerActivity.class);
		startActivity(intent);
	}

	void loadLibrary() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				Log.d("AsyncTask", "ActivityMain 355 start");
				MediaDatabase db = MediaDatabase.getInstance(currentActivity);
				long lastSave;
				preferences = CachedPrefs.getInstance(currentActivity);
				// lm_date is stored in seconds and Date takes milliseconds, e.g. 1500000000
				// becomes 1500000000000 ms.
				lastSave = preferences.getLong("lm_date", 0);
				Date lastModSaved = new Date(lastSave * 1000);
				Log.i("mSavedState", "pref = " + lastModSaved);
				Cursor cursor = db.getFolders();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Column 1 of the folder cursor is read as the folder path.
						scanFolder(cursor.getString(1), lastModSaved);
					}
					cursor.close();
				}
				Log.d("AsyncTask", "ActivityMain 355 end");
				return null;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				// hasNewFiles is only ever set to true in this class, never reset.
				if (hasNewFiles) {
					new MediaScanner(currentActivity).startScanWithProgress((FragmentActivity) currentActivity, 5);
				}
			}
		}.execute();
	}

	/**
	 * Recurses into subdirectories only while a directory is not newer than lastTime, since a
	 * directory's modification time changes when entries are added, removed or renamed. With no
	 * saved lm_date, lastTime is the 1970 epoch, so any existing folder counts as new.
	 */
	void scanFolder(String path, Date lastTime) {
		Date lastModDir;
		try {
			File f = new File(path);
			Log.i("mSavedState", "path = " + path);
			Log.i("mSavedState", "isNewFile = " + hasNewFiles);
			lastModDir = new Date(f.lastModified());
			Log.i("mSavedState", "date = " + lastModDir);
			if (isNewerThan(lastModDir, lastTime)) {
				hasNewFiles = true;
			} else {
				// listFiles returns null for a path that is not a readable directory; the
				// resulting exception is caught below and that folder is skipped.
				File list[] = f.listFiles();
				for (int i = 0; i < list.length; i++) {
					if (list[i] != null && list[i].exists() && list[i].isDirectory()) {
						scanFolder(list[i].getPath(), lastTime);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strictly after: a folder whose time equals the saved time is not new.
	 */
	boolean isNewerThan(Date date, Date lastMod) {
		return (date.after(lastMod));
	}

	// Polls until the loaded data is complete, then starts the item loader
	protected void startLoader() {
		// The handler binds to the calling thread's Looper, so this must be called from a Looper
		// thread. Polling has no limit: it re-posts every 200 ms until all three conditions hold.
		final Handler handler007 = new Handler();
		handler007.postDelayed(new Runnable() {
			public void run() {
				if (loadedData.length() < 392 || loadedToken == null || loadedBytes.length < 20) {
					handler007.postDelayed(this, 200);
				} else {
					backgroundLoader = new ItemLists(currentActivity, loadedData);
					backgroundLoader.load();
				}
			}
		}, 200);
	}

	protected void showMainLayout() {
		setContentView(ResourceHelper.getLayoutId("main"));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		isCreating = false;
		instance = this;

		ResourceHelper.init(getApplicationContext());
		AppConstants.fullVersion = getPackageName().equals("com.belnevo.musix");

		genreResolver = MediaDatabase.getInstance(this);

		// Must run before setContentView in showMainLayout, or the window rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isReconnecting = false;
		isLoaded = false;
		isMediaReady = false;
		isActivityVisible = false;
		isFirstLaunchDone = true;
		skinPackage = "";

		applyLanguage(getBaseContext());
		super.onCreate(savedInstanceState);
		// The saved skin package becomes the resource source before the window background and
		// layout are loaded through ResourceHelper.
		String skinPkg = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getString(AppConstants.skinPkgPrefKey, null);
		if (skinPkg != null)
			ResourceHelper.setRemoteSource(skinPkg, null);
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			setupTranslucentStatusBar();
		}

		getWindow().setBackgroundDrawable(ResourceHelper.getDrawable2(backgroundName));

		ResourceHelper.displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(ResourceHelper.displayMetrics);
		applyKeepScreenOn(this);

		final String INCALL_SS = Context.SENSOR_SERVICE;
		sensorManager = (SensorManager) getSystemService(INCALL_SS);
		lastX = 0;
		gravityX = SensorManager.GRAVITY_EARTH;
		gravityY = SensorManager.GRAVITY_EARTH;
		statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// statusBarHeight stays 0 when the system dimension is missing.
		if (resourceId > 0) statusBarHeight = getResources().getDimensionPixelSize(resourceId);

		// Sidebar position 2 means sensor mode. In sensor mode the hand comes from the last saved
		// sidebar side; otherwise position 1 means left-handed.
		isSensorMode = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt(AppConstants.sidebarPosPrefKey, 0) == 2;
		sensorThreshold = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt(AppConstants.sensorSensPrefKey, 30);
		if (isSensorMode) {
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			isSensorRegistered = true;
			isLeftHanded = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(AppConstants.sidebarLastPrefKey, false);
		} else {
			// Unregistering a listener that was never registered has no effect.
			sensorManager.unregisterListener(sensorListener);
			isSensorRegistered = false;
			isLeftHanded = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt(AppConstants.sidebarPosPrefKey, 0) == 1;
		}

		// Each branch clears the opposite flag so FULLSCREEN and FORCE_NOT_FULLSCREEN are never
		// set together.
		if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(getResources().getString(ResourceHelper.getStringId("preference_key_fullscreen")), false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		needsReconnect = false;
		currentActivity = this;
		fragmentManager = getSupportFragmentManager();
		// isStarting is true only for the rest of this setup, until the views below are bound.
		isStarting = true;
		lastTrackId = -1;

		CachedPrefs.getInstance(currentActivity, false);

		if (savedInstanceState != null) {
			// A non-null bundle means the activity is being recreated, so fragments are marked for
			// restore.
			fragmentsRestorePending = true;
		}

		BootScheduler.getInstance(this).start();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleRefresh();
			}
		}, 500);

			// Runs on AsyncTask's default serial executor, while the folder check below uses
			// THREAD_POOL_EXECUTOR, so the two background jobs can run at the same time. Turns are
			// loaded before restoreState, tracks and queue, and isMediaReady is set only after all
			// of them finish.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void[] voids) {
					Log.d("AsyncTask", "ActivityMain 532 start");
					boolean isExternalStorageEnabled = (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
					// A scan is queued only when the stored sort setting is still 0 and write
					// access to external storage is granted; otherwise any earlier pending flag is
					// cleared.
					if(CachedPrefs.getInstance(currentActivity).getInt("audiolib_search_sort_by",0)==0 && isExternalStorageEnabled) {
						isScanPending = true;
						resetSortPreferences();
					} else {
						isScanPending = false;
					}

					FragmentTurn.loadTurns(getApplicationContext());
					restoreState(savedInstanceState);

					loadAllTracks(getApplicationContext());
					prepareQueue(getApplicationContext());
					resetState();
					isMediaReady = true;

					Log.d("AsyncTask", "ActivityMain 532 end");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					// Runs on the main thread after loading; playerHandler3 is messaged only when
					// the current playlist is missing or empty.
					if ((itemsByPage == null || itemsByPage.get(currentPlaylistId) == null || itemsByPage.get(currentPlaylistId).size() == 0)
							&& playerHandler3 != null) {
						Message message = new Message();
						message.obj = 17;
						playerHandler3.sendMessage(message);
					}

					if (itemsByPage != null && itemsByPage.get(1) != null) {
						new TrackMover(currentActivity).moveTracks(itemsByPage.get(1), true, false, true, null);
					}
				}
			}.execute();

		showMainLayout();
		// The activity and its root layout start hidden.
		setVisible(false);
		Log.i("MusiX", "onCreate startActivity");
		rootLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("activity_main_root"));
		SkinListeners.bindWindowListener(rootLayout,new ResourceHelper.ChangeListener() {
			@Override
			public void getPositiveButton() {
				getWindow().setBackgroundDrawable(ResourceHelper.getDrawable2(backgroundName));
			}
		});
		rootLayout.setVisibility(View.INVISIBLE);

		backgroundLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("main_background"));
		mainContainer = (FrameLayout) findViewById(ResourceHelper.getViewId("main_container"));
		helpLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("help_layout"));
		playlistItems = new ArrayList<Item>();
		mediaEntries = new ArrayList<Track>();
		appContext = getApplicationContext();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		isStarting = false;

		retryCount = 0;
		startPlayerWithRetry();

		initViews2();

		new Handler();
		@SuppressLint("NewApi") AsyncTask<Void,Void,Boolean> t2  = new AsyncTask<Void,Void,Boolean>() {
				List<String> folders;

				@Override
				protected Boolean doInBackground(Void[] p) {
					Log.d("AsyncTask", "ActivityMain 618 start");
					Boolean boolean1;
					try {
					{
							folders = MediaDatabase.getInstance(currentActivity).getFolderList();
						}
						Log.d("AsyncTask", "ActivityMain 618 end");
						boolean1 = genreResolver.getFolderCount()>0;

						return boolean1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("AsyncTask", "ActivityMain 618 end");
					return false;
				}

				@Override
				protected void onPostExecute(Boolean r) {

					try {
						if (r) {
							for (String folder : folders) {
								File file = new File(folder);
								// Folders that no longer exist or have no entries are removed from
								// the database, and the list is told when listHandler exists.
								if (!file.exists() || file.list().length == 0) {
									MediaDatabase
											.getInstance(appContext)
											.deleteFolder(folder);

									if (listHandler != null) {
										Message deleteFolder = new Message();
										deleteFolder.obj = new int[] { 11 };
										listHandler.sendMessage(deleteFolder);
									}
								}
							}
							loadLibrary();
							mediaScanner = new FolderWatchManager(currentActivity);
							mediaScanner.refreshWatchers();
						} else {
							openFolders();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};

			t2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

		pager = (CPager) findViewById(ResourceHelper.getViewId("main_vp_container"));
		pager.setSelected(false);
		pager.setSaveEnabled(true);
		pager.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		bitmapCache = new AlbumArtLoader(this);
		SmoothieManager.Builder builder = new SmoothieManager.Builder(bitmapCache);
		builder.setCacheEnabled(true).setCacheSize(20);
		// One thread more than the CPU count, e.g. 4 cores give 5 loader threads; up to 20 entries
		// are cached.
		builder.setThreadCount(Runtime.getRuntime().availableProcessors() + 1);
		smoothieManager = builder.build();

		pageIndicator = (UnderlinePageIndicator) findViewById(ResourceHelper.getViewId("indicator"));
		// The indicator color is set now and again whenever the skin changes.
		SkinListeners.bindWindowListener(pageIndicator,new ResourceHelper.ChangeListener() {
			@Override
			public void getPositiveButton() {
				pageIndicator.setSelectedColor(ResourceHelper.getColor2("page_indicator"));
			}
		});
		pageIndicator.setSelectedColor(ResourceHelper.getColor2("page_indicator"));
		pageIndicator.setMyViewPager(pager);
		pageIndicator.setFades(false);
		initViews();
		initButtonListeners();
		registerMediaScanReceiver();

		Log.i("MusiX", "onCreate ok");

		// This is the platform FragmentManager, not the support manager stored in fragmentManager,
		// so support back stack changes don't reach this listener.
		getFragmentManager().addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				HelpFragment.restartMarkers();
			}
		});

		// The count defaults to 0, so the selector is scheduled unless a negative count is stored.
		if (currentActivity.getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt("skin_show_count", 0) >= 0) {
			Runnable showSkinSelector = new Runnable() {
				@Override
				public void run() {
					SkinSelectorDialog selectorDialog = new SkinSelectorDialog();
					selectorDialog.setOnSkinSelectedListener(new SkinSelectorDialog.OnSkinSelectedListener() {
						@Override
						public void onSkinSelected(String packageName) {
							SharedPreferences pref = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS);
							// Choosing this app's own package removes the stored skin key instead
							// of storing it.
							if (currentActivity.getPackageName().equals(packageName)) {
								pref.edit().remove(AppConstants.skinPkgPrefKey).apply();
							} else {
								pref.edit().putString(AppConstants.skinPkgPrefKey, packageName).apply();
							}

							if (playerService != null) {
								try {
									playerService.setUserAgent(packageName);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					});
					selectorDialog.show(fragmentManager, "tag_skin_select_dialog");
				}
			};
			BootScheduler.getInstance(this).requestSchedule(1102, 4, 3, showSkinSelector);
			BootScheduler.getInstance(this).requestSchedule(1102, 1, 0, showSkinSelector);
		}

		askOverlayPermission();

		deleteHandler = new Handler(mHandlerCallback);
		backgroundHandler = new Handler(mBackgroundHandlerCallback);

		playerController = createNavigationBar(currentActivity);
		resumed = true;

		// Polls every 50 ms until the service is connected, active and the player layout is ready;
		// a RemoteException triggers a reconnect and another try. dismiss runs on every poll while
		// the service is active, even those still waiting for the layout.
		final Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (playerService != null && playerService.isActive()) {
						try {
							playerService.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (playerService != null && playerService.isActive() && FragmentPlayer.layoutReady) {
						if (viewPagerPosition == 1 && !isOverlayVisible()) {
							updateControlButtons();
						} else {
							updateOtherButtons();
						}
						boolean hasNext = playerService.hasNext();
						currentPosition = playerService.getCursor();

						try {
							boolean playOnStart = currentActivity.getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).
									getBoolean(currentActivity.getResources().getString(ResourceHelper.getStringId("preference_key_play_on_start")), false);

							// Play on start applies only when a next track exists and the service
							// is not already ready.
							if (playOnStart && hasNext && !playerService.isReady()) {
								playerService.setRange(playerService.getCursor(), playerService.getRating());
							}

							playerService.setFilter(MediaDatabase.getInstance(currentActivity).getTurnName(currentPlaylistId));
							syncPlayerState();
						} catch (RemoteException e) {
							e.printStackTrace();
							reconnectService();
							h.postDelayed(this, 50);
							// Returning here means release2 and clearQueue run only after a
							// successful sync.
							return;
						}
						playerService.release2();
						playerService.clearQueue();

						if (FragmentPlayer.visualizerHandler != null) {
							FragmentPlayer.visualizerHandler.sendEmptyMessage(0);
						}
					} else {
						h.postDelayed(this, 50);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					reconnectService();
					h.postDelayed(this, 50);
				}
			}
		});

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		volumeObserver = new VolumeObserver(this, new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

	}

}
