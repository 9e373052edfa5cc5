/*
 * Presents a screen where the user picks the folders the music library should scan, shown as a
 * tree built from storage and from the paths of already known tracks. On a fresh start with
 * storage permission, scanStorage loads every track path, derives a few root folders from them,
 * and builds two tree sources. One tree holds only folders containing tracks; the other holds all
 * storage folders. Both feed FolderTreeAdapter instances that share selectedPaths, and a checkbox
 * swaps between them. Pressing OK stores the checked folders with their modification times in
 * MediaDatabase on a background task, refreshes folder watchers and starts a media scan.
 * MainActivity static fields carry shared flags and handlers in both directions.
 */
package com.belnevo.musix.folderstree;

import android.Manifest;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.CustomToast;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.AppConstants;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.database.FolderWatchManager;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * Activity that lets the user pick the music folders from a tree of storage
 * folders. The tree can show only folders containing music or all folders.
 */
public class FolderPickerActivity extends FragmentActivity {
	/**
	 * Application context set in onCreate; used later for resources, animations and scanner
	 * construction so that they do not hold this activity.
	 */
	private static Context appContext;

	/**
	 * Tree type, saved with the instance state.
	 */
	private enum TreeType implements Serializable {
		SIMPLE, FANCY
	};

	/**
	 * Tag string for debug
	 */
	private static final String TAG = FolderPickerActivity.class.getSimpleName();

	/**
	 * TreeViewList which is responsible for displaying TreeView
	 */
	private TreeViewList treeView;

	/**
	 * Adapters used for the tree list
	 */
	private FolderTreeAdapter musicAdapter;
	private FolderTreeAdapter fullAdapter;

	/**
	 * Indicate which Tree View type is used
	 */
	private TreeType treeType;

	/**
	 * Paths of the selected folders
	 */
	private Set<String> selectedPaths = new HashSet<String>();

	/**
	 * Data sources for TreeView
	 */
	private TreeDataSource<String> treeManager = null;
	/**
	 * Source for the all-folders tree, filled from getStorageRoots; treeManager is the music-only
	 * counterpart filled from the derived root folders.
	 */
	private TreeDataSource<String> treeManagerFull = null;

	/**
	 * Whether the TreeView is collapsible
	 */
	private boolean collapsible;

	/**
	 * Bundle passed to onCreate; kept so setupTree can restore both trees when the activity is
	 * recreated.
	 */
	Bundle savedState;

	/**
	 * Reference to this activity, used by messageCallback to finish the screen from a message.
	 */
	FolderPickerActivity hostActivity;

	private MediaDatabase musicDatabase;

	private Button okButton;
	private Button cancelButton;
	private View progressView;
	/**
	 * True while the music-only tree is shown. It decides which tree addChildFolders fills, which
	 * source item clicks read, and which adapter OK reads selections from.
	 */
	private boolean noMusicOnly = true;
	/**
	 * Built in setupListView and re-attached whenever the checkbox swaps adapters, so clicks keep
	 * loading subfolders lazily.
	 */
	AdapterView.OnItemClickListener itemClickListener = null;

	private FrameLayout topBar;

	private ImageView pressedGlow;
	private RelativeLayout topBarLayout;

	/**
	 * Builders that add nodes and parent/child relations to treeManager and treeManagerFull
	 * respectively.
	 */
	FolderTreeBuilder<String> treeHelper;
	FolderTreeBuilder<String> treeHelperFull;

	boolean isCollapsible;
	public static int delayMillis = 1500;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Tells MainActivity that the picker is in front; onDestroy resets the flag.
		MainActivity.folderPickerOpen = true;
		try {
		    // MODE_MULTI_PROCESS lets this read see preference writes made by other processes of
		    // the app.
		    SharedPreferences preferences = getSharedPreferences(AppConstants.getPreferencesName(),
		            Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		    // Seeds a default tag-text encoding only when none is stored yet, and only for a
		    // Russian locale; for any other locale the key stays unset. getISO3Language may throw
		    // MissingResourceException, which is caught below.
		    if (preferences.getString(AppConstants.encodingPrefKey, null) == null) {
		        if (getApplicationContext().getResources().getConfiguration().locale.getISO3Language()
		                .equalsIgnoreCase("rus")) {
		            preferences.edit().putString(AppConstants.encodingPrefKey, "windows-1251").apply();
		        }
		    }
		} catch (MissingResourceException e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Lollipop on, the window paints its own opaque status and navigation bar backgrounds
		// instead of translucent ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		appContext = getApplicationContext();
		setContentView(ResourceHelper.getLayoutId("dialog_tree"));
		View layout = findViewById(ResourceHelper.getViewId("activity_main_root"));
		ThemeBinder.bindBackgroundDrawable(layout, "background");

		okButton = (Button) findViewById(ResourceHelper.getViewId("dialog_btn_ok"));
		ThemeBinder.bindBackgroundDrawable(okButton, "common_btn_selector");
		ThemeBinder.bindBackgroundColor(okButton, "pref_button_selector");
		cancelButton = (Button) findViewById(ResourceHelper.getViewId("dialog_btn_cancel"));
		ThemeBinder.bindBackgroundDrawable(cancelButton, "common_btn_selector");
		ThemeBinder.bindBackgroundColor(cancelButton, "pref_button_selector");
		progressView = this.findViewById(ResourceHelper.getViewId("dilog_pb_preparing_tree"));
		progressView.setVisibility(View.GONE);

		// OK stays disabled on a fresh start until scanStorage has built the trees; a restored
		// activity keeps the button state the framework restores.
		if (savedInstanceState == null) {
			okButton.setEnabled(false);
		}

		FontTextView topText = (FontTextView) findViewById(ResourceHelper.getViewId("topbar_tv_title"));
		topText.setText(getResources().getString(ResourceHelper.getStringId("alert_dialog_select_folders")));
		topBar = (FrameLayout) findViewById(ResourceHelper.getViewId("includeTop"));
		TopBarStyler.styleTopBar(topBar, "lib_icon_folder");
		topBarLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("topbar_layout"));
		pressedGlow = (ImageView) findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));

		// The touch listener only animates a glow and returns false, so the click listener set in
		// setupTree still receives the tap.
		topBarLayout.setOnTouchListener(new TopBarTouchListener());

		savedState = savedInstanceState;

		// Without write access no tree is built here. Permission is requested with code 112, and
		// the outcome is handled in onRequestPermissionsResult.
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			MainActivity.permissionRequested = true;
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
					112);
		} else {
			requestAudioPermission();
			setupTree(savedState);
		}

		hostActivity = this;
		MainActivity.folderPickerOpen = true;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 112: {
			Log.d("RequestPermissions", "TreeViewList" + "");
			// Either outcome finishes the activity and kills the process. On a grant, the player
			// service is also asked to end its process.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				try {
					MainActivity.playerService.killProcess();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// On denial, the user is told why, and a UI-update broadcast is sent before the
				// process ends.
				CustomToast toast = CustomToast.makeCustomToast(this,
						"The app was not allowed to write to your storage. Hence, "
								+ "it cannot function properly. Please consider granting it this permission",
						Toast.LENGTH_LONG);
				toast.show();
				finish();
				sendUpdateBroadcast();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		}
	}

	protected void requestAudioPermission() {
		// Below API 17 nothing is checked or requested. The result for request code 3214 is not
		// matched by the switch in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

		if (!hasPermission) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
					3214);
		}
	}

	private void sendUpdateBroadcast() {
		Intent intent = new Intent(AppConstants.getUiUpdateAction());
		// The broadcast names its receiver class explicitly, and carries the value 3 under the
		// UI-update extra key.
		intent.setComponent(new ComponentName(appContext, AppConstants.getCommandReceiverClass()));
		intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 3);
		// Sends through a PendingIntent at once; if it was cancelled, the exception is only
		// printed.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		try {
			pIntent.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}

	}

	private void setupTree(Bundle savedInstanceState) {
		musicDatabase = MediaDatabase.getInstance(this);
		// With no saved state, the full disk scan runs; otherwise both trees are rebuilt from the
		// serialized sources saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			scanStorage();
		} else {
			// restore the context after screen rotation
			treeManager = (TreeDataSource<String>) savedInstanceState.getSerializable("treeManager");
			// Builders are recreated around the restored sources so later addChildFolders calls
			// can extend them.
			treeHelper = new FolderTreeBuilder<String>(treeManager);
			treeManagerFull = (TreeDataSource<String>) savedInstanceState.getSerializable("treeManagerFull");
			treeHelperFull = new FolderTreeBuilder<String>(treeManagerFull);
			isCollapsible = savedInstanceState.getBoolean("collapsible");
			progressView.setVisibility(View.GONE);
			treeView = (TreeViewList) findViewById(ResourceHelper.getViewId("mainTreeView"));
			// Both adapters wrap the same selectedPaths set; 50 is passed through as the adapters'
			// fourth constructor argument.
			musicAdapter = new FolderTreeAdapter(this, selectedPaths, treeManager, 50);
			fullAdapter = new FolderTreeAdapter(this, selectedPaths, treeManagerFull, 50);
			// The restored screen starts on the music-only adapter; setupListView below attaches
			// the adapter matching noMusicOnly.
			treeView.setAdapter(musicAdapter);
			setCollapsible(isCollapsible);

			loadSelectedPaths();
			setupListView();
		}

		CheckBox cbNoMusic = (CheckBox) findViewById(ResourceHelper.getViewId("cb_tree_no_music"));
		ThemeBinder.bindCheckBoxButtonDrawable(cbNoMusic, "checkbox_selector");
		FontTextView tvHide = (FontTextView) findViewById(ResourceHelper.getViewId("tvHide"));
		ThemeBinder.bindFontTextView(tvHide, "FoldersHideText");
		// Reads the checkbox state only after scanStorage has run, so during that first scan
		// noMusicOnly still holds its field default of true.
		noMusicOnly = cbNoMusic.isChecked();
		cbNoMusic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Before the adapters exist, the toggle is undone. The listener is detached while
				// reverting so the revert does not call back into this method.
				if (treeView == null || musicAdapter == null || fullAdapter == null) {
					buttonView.setOnCheckedChangeListener(null);
					buttonView.setChecked(!isChecked);
					buttonView.setOnCheckedChangeListener(this);
				} else {
					// Checked shows the music-only tree, unchecked shows all folders. The click
					// listener is set again after the adapter swap.
					if (isChecked)
						treeView.setAdapter(musicAdapter);
					else
						treeView.setAdapter(fullAdapter);
					if (treeView != null && itemClickListener != null) {
						treeView.setOnItemClickListener(itemClickListener);
					}
					noMusicOnly = isChecked;
				}
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final ArrayList<String> selected = new ArrayList<String>();
					final ArrayList<Long> timestamps = new ArrayList<Long>();
					// Selections come from whichever adapter is visible; the other tree's checks
					// are ignored.
					Set<String> checkedList = noMusicOnly ? musicAdapter.getSelectedPaths()
							: fullAdapter.getSelectedPaths();
					for (String path : checkedList) {
						Log.i(TAG, "" + path);
						// Drops one trailing slash, so "/sdcard/Music/" is stored as
						// "/sdcard/Music".
						if (path.lastIndexOf("/") == path.length() - 1) {
							path = path.substring(0, path.length() - 1);
						}
						try {

							File folder = new File(path);
							// Before KitKat, empty, missing or unreadable folders are skipped.
							// From KitKat on, every path is kept even if File cannot see it.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
								if (path.length() <= 0 || !folder.exists()
										|| !folder.canRead()) {
									continue;
								}
							}
							selected.add(path);
							// selected and timestamps grow together, so index i of each describes
							// the same folder; a missing folder gives lastModified 0.
							long timestamp = folder.lastModified();
							timestamps.add(timestamp);
						} catch (Exception e) {

						}

					}

					// The folder table is cleared and rewritten off the UI thread, then watchers
					// are rebuilt for the new set. A FolderWatchManager is created first if
					// MainActivity has none.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Log.d("AsyncTask", "TreeViewListDemo 232 start");
							musicDatabase.resetFoldersTable();
							musicDatabase.insertFolders(selected, timestamps);
							if (MainActivity.mediaScanner == null) {
								MainActivity.mediaScanner = new FolderWatchManager(MainActivity.currentActivity);
							}
							MainActivity.mediaScanner.refreshWatchers();
							Log.d("AsyncTask", "TreeViewListDemo 232 end");
							return null;
						}

					}.execute();

					// The scan starts on the UI thread right after the task is queued; it does not
					// wait for the database write to finish.
					startScan(selected);
					if (MainActivity.listHandler != null) {
						// The message carries an int array whose first element is the command
						// code, the same shape messageCallback reads.
						Message m = new Message();
						int[] arg = { 11};
						m.obj = arg;
						MainActivity.listHandler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topBarLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Lets other parts of the app close this picker by sending code 12; onDestroy clears the
		// handler.
		MainActivity.helpHandler = new Handler(messageCallback);
	}

	Callback messageCallback = new Callback() {

		@Override
		public boolean handleMessage(Message message) {
			// Expects message.obj to be an int array; codes other than 12 are accepted and
			// ignored.
			int[] args = (int[]) message.obj;
			switch (args[0]) {
			case 12: {
				hostActivity.finish();
				break;
			}
			}
			return true;
		}
	};

	private void setupListView() {
		treeView = (TreeViewList) findViewById(ResourceHelper.getViewId("mainTreeView"));
		ThemeBinder.bindDividerDrawable(treeView, "list_divider");
		// Adapters are built over the trees just filled, both sharing selectedPaths.
		musicAdapter = new FolderTreeAdapter(this, selectedPaths, treeManager, 50);
		fullAdapter = new FolderTreeAdapter(this, selectedPaths, treeManagerFull, 50);
		if (noMusicOnly) {
			treeView.setAdapter(musicAdapter);
		} else {
			treeView.setAdapter(fullAdapter);
		}
		// Ensures paths is loaded, since click handling and addChildFolders scan it.
		this.loadFolderPaths();

		itemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both branches do the same work on the tree that is visible.
				if (noMusicOnly) {
					String currentPath = treeManager.getVisibleList().get(position);
					File currentFolder = new File(currentPath);
					// Lazy loading: children are read from disk only the first time an expandable
					// node with none loaded is clicked. The node is then collapsed before the view
					// and its tag are handed to treeView.a.
					if (treeManager.getChildren(currentPath).isEmpty()) {
						if (treeManager.isExpandable(currentPath)) {
							if (currentFolder != null && currentFolder.exists()) {
								addChildFolders(currentFolder); // Add sub-folders
							}
							treeManager.collapse(currentPath);
							treeView.invalidate();
						}
					}
				} else {
					String currentPath = treeManagerFull.getVisibleList().get(position);
					File currentFolder = new File(currentPath);
					if (treeManagerFull.getChildren(currentPath).isEmpty()) {
						if (treeManagerFull.isExpandable(currentPath)) {
							if (currentFolder != null && currentFolder.exists()) {
								addChildFolders(currentFolder); // Add sub-folders
							}
							treeManagerFull.collapse(currentPath);
							treeView.invalidate();
						}
					}
				}
				// Runs on every click, whether or not children were just loaded.
				treeView.a(view, view.getTag());
			}
		};
		treeView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * This method loads folder paths from the files in the library into the
	 * class level variable "paths"
	 */
	private void loadFolderPaths() {
		// Loaded once per activity instance and cached; later calls reuse the list.
		if (this.paths == null) {
			MediaScanner mediaScanner = new MediaScanner(appContext);
			this.paths = mediaScanner.getAllTrackPaths();
		}
	}

	/**
	 * This returns the number of instances of character "ch" in string "str"
	 * 
	 * @param ch
	 * @param str
	 * @return
	 */
	private int countChar(char ch, String str) {
		// Counts occurrences one character at a time; an empty string gives 0.
		int noc = 0;

		for (char c : str.toCharArray()) {
			if (c == ch)
				noc++;
		}

		return noc;
	}

	/**
	 * Full paths of every track known to MediaScanner; entries may be null, so every reader checks
	 * for null.
	 */
	public ArrayList<String> paths;
	/**
	 * Cache for computeUniqueFolders; once built, later calls return it unchanged.
	 */
	public ArrayList<String> uniquePaths;

	/**
	 * This computes the list of root folders to be used as starting points to fill in the tree of folders
	 * 
	 * @return
	 */
	private ArrayList<String> computeUniqueFolders() {
		// load the folders
		this.loadFolderPaths();

		// Derivation example: with tracks "/storage/emulated/0/Music/a.mp3",
		// "/storage/emulated/0/Music/b/c.mp3" and "/storage/emulated/0/Podcasts/d.mp3", the result
		// is "/storage/emulated/0/Music" and "/storage/emulated/0/Podcasts/".
		if (this.uniquePaths == null) {
			this.uniquePaths = new ArrayList<String>();

			// The base directory will be the first one to return a value greater than zero (hence "not empty")
			String baseDirectory = null;
			// Uses the first non-null, non-empty path as a template for the folder levels every
			// path is tested against.
			for (int i = 0; i < this.paths.size(); i++) {
				String elem = this.paths.get(i);
				if (elem != null && elem.length() > 0) {
					baseDirectory = elem;
					break;
				}
			}

			// No usable track path at all, so the filesystem root is the only starting point.
			if (baseDirectory == null || baseDirectory.length() <= 0) {
				// If the "baseDirectory" variable is unassigned, it means all paths are empty.
				// In that case we set the base folder to "/"
				this.uniquePaths.add("/");
				return this.uniquePaths;
			}

			// Go over the determined base directory, level by level
			ArrayList<String> subFolders = new ArrayList<String>();
			// Builds the ancestor prefixes of the template. For "/storage/emulated/0/Music/a.mp3",
			// five slashes give four prefixes: "/storage", "/storage/emulated",
			// "/storage/emulated/0" and "/storage/emulated/0/Music".
			int startIndex = 1;
			int charCount = this.countChar('/', baseDirectory);
			for (int i = 0; i < charCount - 1; i++) {
				int afterFirstSlash = baseDirectory.indexOf("/", startIndex);
				String elem = baseDirectory.substring(0, afterFirstSlash);

				// Exclude blank folders
				if (elem != null && elem.length() > 0)
					subFolders.add(elem);

				startIndex = afterFirstSlash + 1;
			}

			// Determine the longest path common for all folders
			int indexOfUniqueFolderElem = 255;
			// For each path, finds the first prefix it does not start with, and keeps the lowest
			// such index minus one. In the example, the Podcasts path fails at index 3, leaving 2.
			// If no path fails, 255 remains.
			for (String elem : this.paths) {
				for (int i = 0; i < subFolders.size(); i++) {
					if (elem == null || elem.startsWith(subFolders.get(i)))
						continue;
					if (indexOfUniqueFolderElem > (i - 1))
						indexOfUniqueFolderElem = i - 1;
					break;
				}
			}
			// Moves from prefix indexing to split indexing. The 2 from the example becomes 3, and
			// is clamped to the last element of the split template.
			indexOfUniqueFolderElem++;
			String pathsSplit[] = baseDirectory.split("/");
			if (indexOfUniqueFolderElem >= pathsSplit.length)
				indexOfUniqueFolderElem = pathsSplit.length - 1;
			// Joins split elements 0..3 of "/storage/emulated/0/Music/a.mp3", which are "",
			// "storage", "emulated" and "0", giving "/storage/emulated/0/".
			String uniquePath = "";
			for (int i = 0; i <= indexOfUniqueFolderElem; i++)
				uniquePath += pathsSplit[i] + "/";
			Log.d(TAG, "Unique path: " + uniquePath);

			// go to the index after the unique path element. This points to one
			// level beyond the last common folder level of all files.
			// So, we try to identify the folders of this next level
			for (String elem : this.paths) {
				if (elem != null) {
					// Cuts each path just after the first slash past the common prefix. This gives
					// one folder per distinct next-level name, such as
					// "/storage/emulated/0/Music/" and "/storage/emulated/0/Podcasts/".
					int uniquePathIndex = uniquePath.length();
					int indexOfSubUniqueSlash = elem.indexOf("/", uniquePathIndex);
					String subUnique = elem.substring(0, indexOfSubUniqueSlash + 1);
					if (!this.uniquePaths.contains(subUnique)) {
						this.uniquePaths.add(subUnique);
						Log.d(TAG, "Adding subunique folder: " + subUnique);

						// If this folder finds too many subfolders on the next level down,
						// then we just return the current level
						if (this.uniquePaths.size() > 5) {
							// More than five distinct next-level folders make the list too wide,
							// so only the common prefix is returned.
							this.uniquePaths = new ArrayList<String>();
							this.uniquePaths.add(uniquePath);
							return this.uniquePaths;
						}
					}
				}
			}

			// Try to collapse folders
			for (int i = 0; i < this.uniquePaths.size(); i++) {
				// Each candidate descends through single-child chains. In the example,
				// "/storage/emulated/0/Music/" becomes "/storage/emulated/0/Music/b/", because
				// only b contains a subfolder with tracks.
				String folder = this.uniquePaths.get(i);
				folder = this.collapseFolder(folder);
				Log.d(TAG, "Collapsed folder: " + folder);

				this.uniquePaths.remove(i);
				this.uniquePaths.add(i, folder);
			}

			// Further eliminate subfolders in preparation for the case where we may need to go deeper
			for (int i = 0; i < this.uniquePaths.size(); i++) {
				// If a track lies under none of the candidates, the current candidate climbs one
				// level and is retried. "/storage/emulated/0/Music/b/" becomes
				// "/storage/emulated/0/Music", which covers a.mp3 again.
				for (int j = 0; j < this.paths.size(); j++) {
					if (this.paths.get(j) == null || this.paths.get(j).startsWith(this.uniquePaths.get(i)))
						continue;

					// found is true if any candidate, not just the i-th, is a prefix of this
					// track.
					boolean found = false;
					for (String u : this.uniquePaths)
						if (this.paths.get(j).startsWith(u)) {
							found = true;
						}

					if (!found) {
						// This means this folder isn't an ancestor... so we must go deeper
						String item = this.uniquePaths.get(i);
						// Removes the trailing slash first, so lastIndexOf finds the parent's
						// separator. The result has no trailing slash.
						item = item.substring(0, item.length() - 1);
						item = item.substring(0, item.lastIndexOf("/"));
						this.uniquePaths.remove(i);
						this.uniquePaths.add(i, item);
						i--;
						break;
					}
				}
			}

			// Go over the remaining folders to make a final sweep and make sure they
			// are all distinct folders -- no nested folders are allowed
			for (int i = 0; i < this.uniquePaths.size() - 1; i++) {
				// Whenever one candidate is a string prefix of another, the longer one is dropped.
				// The index is stepped back so the shifted list is compared again.
				for (int j = i + 1; j < this.uniquePaths.size(); j++) {
					if (this.uniquePaths.get(i).startsWith(this.uniquePaths.get(j))) {
						Log.d(TAG, "Removing folder: " + this.uniquePaths.get(i) + " as subfolder of "
								+ this.uniquePaths.get(j));
						this.uniquePaths.remove(i);
						i--;
						break;
					} else if (this.uniquePaths.get(j).startsWith(this.uniquePaths.get(i))) {
						Log.d(TAG, "Removing folder: " + this.uniquePaths.get(j) + " as subfolder of "
								+ this.uniquePaths.get(i));
						this.uniquePaths.remove(j);
						i--;
						break;
					}
				}
			}

		}

		// On a cache hit, the stored list is returned without recomputation.
		return this.uniquePaths;
	}

	/**
	 * This tries to collapse a folder
	 * 
	 * @param root
	 *            The absolute path for a folder that may be collapsed
	 * @return
	 */
	private String collapseFolder(String root) {
		// Recurses while every track under root shares the same next subfolder, returning the
		// deepest such folder. Tracks directly in root add no subfolder and do not stop the
		// descent.
		String sub = null;

		for (String p : this.paths) {
			if (p == null || !p.startsWith(root))
				continue;

			// Takes the track path up to and including the first slash after root. A track with no
			// further slash yields an empty string, which the next check skips.
			String subFolder = p.substring(0, p.indexOf("/", root.length()) + 1);
			if (!subFolder.endsWith("/"))
				continue;

			if (sub == null)
				sub = subFolder;

			// A second, different subfolder means root branches here, so root itself is returned.
			if (!subFolder.equals(sub)) {
				// not a case for simple collapse
				return root;
			}
		}

		// A single shared subfolder continues the descent from it; no matching track returns root
		// unchanged.
		if (sub != null) {
			return this.collapseFolder(sub);
		}

		return root;
	}

	/**
	 * Checks whether a given path string or one of its parents in the path hierarchy is already in the tree.
	 * 
	 * @param path
	 *            The path to check
	 * @return True if the given path or one of its parents is already in the tree, otherwise false
	 */
	private boolean hasTreeAncestor(String path) {
		// If this is the root folder, it doesn't have any
		// parents, so return false
		if (path.isEmpty() || path.equals("/"))
			return false;

		// Walks up by cutting at the last slash. For "/a/b" this checks "/a/b", then "/a", then
		// stops at the empty string, returning false if none is in the tree.
		boolean pathFound = treeManager.isInTree(path);
		if (pathFound)
			return true;

		// A path with no slash would make lastIndexOf return -1 and throw; the early check above
		// only covers "" and "/".
		String parent = path.substring(0, path.lastIndexOf("/"));
		pathFound = this.hasTreeAncestor(parent);

		return pathFound;
	}

	private void scanStorage() {
		// Runs synchronously on the UI thread. A wake lock is held from here until the trees are
		// built.
		progressView.setVisibility(View.VISIBLE);
		MediaScanner.acquireWakeLock(this);
		treeManager = new MemoryTreeManager<String>();
		treeHelper = new FolderTreeBuilder<String>(treeManager);

		// paths must be loaded before the unique folders, tree checks and addChildFolders are used
		// below.
		this.loadFolderPaths();
		this.computeUniqueFolders();
		// These derived roots are the starting nodes of the music-only tree.
		File[] roots = getValidRootFolders();
		ArrayList<File> rootFolders = new ArrayList<File>();
		for (File root : roots)
			if (root != null)
				rootFolders.add(root);

		// Adds stored folders as extra roots unless a derived root's path starts with them, or
		// they already sit under a node in the music tree.
		List<String> dbFolders = MediaDatabase.getInstance(appContext).getFolderList();
		for (String dbFolder : dbFolders) {
			boolean isPartOfRoot = false;
			for (File root : roots)
				if (root.getPath().startsWith(dbFolder))
					isPartOfRoot = true;

			if (!isPartOfRoot && !this.hasTreeAncestor(dbFolder))
				rootFolders.add(new File(dbFolder));
		}

		// Each row pairs a root's parent path with its own path; the parent is used only for
		// sorting.
		String directories[][] = new String[rootFolders.size()][2];
		for (int i = 0; i < rootFolders.size(); i++) {
			directories[i][0] = rootFolders.get(i).getParent();
			directories[i][1] = rootFolders.get(i).getPath();
		}
		// Orders roots by parent path, with a null parent (a filesystem root) first.
		Arrays.sort(directories, new Comparator<String[]>() {

			@Override
			public int compare(String[] lhs, String[] rhs) {
				return compareByParent(lhs, rhs);
			}

			public int compareByParent(String[] lhs, String[] rhs) {
				String lhsParent = lhs[0];
				String rhsParent = rhs[0];
				if (lhsParent == null) {
					if (rhsParent == null) {
						return 0;
					}
					return -1;

				} else if (rhsParent == null) {
					if (lhsParent == null) {
						return 0;
					}
					return 1;
				}
				return lhsParent.compareTo(rhsParent);
			}
		});
		// Adds each root as a top-level node, unless it or an ancestor is already a node. It is
		// marked expandable only if it has a non-hidden subfolder containing tracks.
		for (int i = 0; i < directories.length; i++) {
			if (!this.hasTreeAncestor(directories[i][1])) {
				treeHelper.addNode(directories[i][1], 0);
				File root = new File(directories[i][1]);
				addChildFolders(root); // Add sub-folders
				if (hasVisibleSubfolders(root)) {
					treeManager.setExpandable(root.getPath(), true);
				}
			}
		}

		// Expands every derived root that exists. When there is more than one root, all are
		// collapsed right after.
		selectRootFolders(roots);

		if (roots.length > 1) {
			for (File path : roots) {
				treeManager.collapse(path.getPath());
			}
		}
		// The all-folders tree gets one top node per storage root from the environment. A node is
		// marked expandable when it has any non-hidden subfolder.
		treeManagerFull = new MemoryTreeManager<String>();
		treeHelperFull = new FolderTreeBuilder<String>(treeManagerFull);

		File[] rootFull = getStorageRoots();
		for (File root : rootFull) {
			if (root != null) {
				treeHelperFull.addNode(root.getPath(), 0);
				addChildFolders(root); // Add sub-folders
				if (hasSubfolders(root, false)) {
					treeManagerFull.setExpandable(root.getPath(), true);
				}
			}

		}

		selectRootFoldersFull(rootFull);
		

		// Selection must be loaded before setupListView builds adapters around selectedPaths.
		loadSelectedPaths();

		setupListView();
		progressView.setVisibility(View.GONE);
		// Only now can OK write the selection back.
		okButton.setEnabled(true);

		// Released here, on the normal path only; the wake lock is acquired at the start of this
		// method.
		MediaScanner.releaseWakeLock();
	}

	private void selectRootFolders(File[] roots) {
		// Null or missing roots are skipped; expand is only called for folders present on disk.
		for (File root : roots) {
			if (root != null && root.exists()) {
				treeManager.expand(root.getPath());
			}
		}
	}

	private void selectRootFoldersFull(File[] roots) {
		for (File root : roots) {
			if (root != null && root.exists()) {
				treeManagerFull.expand(root.getPath());
			}
		}
	}

	private void loadSelectedPaths() {
		// Restored state passes this flag to setCollapsible; it is set to true on every load.
		isCollapsible = true;

		// Add the preselected parent elements based on the content of the database
		Cursor selectedCursor = musicDatabase.getFolders();
		// Stored folders replace the current selection only when the cursor has rows. Column 1
		// holds the path.
		if (selectedCursor != null) {
			int count = selectedCursor.getCount();
			if (count > 0) {
				selectedPaths.clear();
			}
			for (int i = 0; i < count; i++) {
				selectedCursor.moveToPosition(i);
				String path = selectedCursor.getString(1).substring(0, selectedCursor.getString(1).length());
				// Drops one trailing slash, matching the form OK writes; empty paths are skipped.
				if (path.length() > 0 && path.lastIndexOf("/") == path.length() - 1) {
					path = path.substring(0, path.length() - 1);
				}
				if (path.length() > 0)
					selectedPaths.add(path);
			}
			selectedCursor.close();
		}

		// With nothing stored, the default selection is each valid root plus each of its loaded
		// children that appears as a substring of some track path.
		if (selectedPaths.size() == 0) {
			try {
				for (File root : this.getValidRootFolders()) {
					List<String> descendants = treeManager.getChildren(root.getPath());
					selectedPaths.add(root.getPath());
					for (String descendant : descendants) {
						for (String path : paths) {
							if (path != null && path.indexOf(descendant) > -1) {
								selectedPaths.add(descendant);
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static File[] getStorageRoots() {
		// Collects roots from three environment variables, each possibly holding several entries
		// joined by ":". Unset variables contribute nothing, and duplicates are kept.
		ArrayList<String> roots = new ArrayList<String>();

		if (System.getenv("EXTERNAL_STORAGE") != null)
			roots.addAll(Arrays.asList(System.getenv("EXTERNAL_STORAGE").split(":")));

		if (System.getenv("SECONDARY_STORAGE") != null)
			roots.addAll(Arrays.asList(System.getenv("SECONDARY_STORAGE").split(":")));

		if (System.getenv("EMULATED_STORAGE_TARGET") != null)
			roots.addAll(Arrays.asList(System.getenv("EMULATED_STORAGE_TARGET").split(":")));

		File[] rootFolders = new File[roots.size()];
		int i = 0;
		for (String s : roots) {
			rootFolders[i] = new File(s);
			i++;
		}

		return rootFolders;
	}

	private File[] getValidRootFolders() {

		// Turns the derived folder paths into File objects. Below API 19, only existing, readable
		// directories are kept.
		ArrayList<String> uniqueFolders = this.computeUniqueFolders();
		File[] temp = new File[uniqueFolders.size()];
		int i = 0;
		for (String uniqueFolder : uniqueFolders) {
			// Proceed differently for API 19 (beyond) compared to API 18 (earlier)
			if (Build.VERSION.SDK_INT >= 19) {
				temp[i] = new File(uniqueFolder);
				i++;
			} else {
				File f = new File(uniqueFolder);
				if (f.exists() && f.isDirectory() && f.canRead()) {
					temp[i] = f;
					i++;
				}
			}
		}

		File[] reducedFolderPaths;
		// Trims the array to the number of folders kept, so no null slots remain.
		if (i < temp.length) {
			reducedFolderPaths = new File[i];
			for (int j = 0; j < i; j++)
				reducedFolderPaths[j] = temp[j];
		} else {
			reducedFolderPaths = temp;
		}

		// When primary storage is emulated, the last folder under it moves to the front and the
		// others shift down one place. For example, [A, B, E] becomes [E, A, B].
		if (Environment.isExternalStorageEmulated()) {
			String path = Environment.getExternalStorageDirectory().getPath();
			// Check if emulated folder is already in temp and move it to the front
			int index = -1;
			for (int j = 0; j < i; j++) {
				if (reducedFolderPaths[j].getPath().startsWith(path)) {
					index = j;
				}
			}
			if (index >= 0) {
				File temp1 = reducedFolderPaths[index];
				for (int j = index; j > 0; j--) {
					reducedFolderPaths[j] = reducedFolderPaths[j - 1];
				}
				reducedFolderPaths[0] = temp1;
			}
		}

		return reducedFolderPaths;

	}

	private boolean containsPathPrefix(String prefix) {
		// Plain string prefix test against every track path; null entries are skipped.
		for (String path : paths) {
			if (path != null && path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether a folder element has any visible music sub-folders
	 * 
	 * @param parent
	 *            The folder whose sub-folders will be checked
	 * @return True if the folder does have such sub-folders, otherwise false
	 */
	private boolean hasVisibleSubfolders(File parent) {
		return hasSubfolders(parent, true);
	}

	private boolean hasSubfolders(File parent, boolean checkForPaths) {
		try {
			// Hidden entries and files never count. When checkForPaths is set, a folder counts
			// only if some track path starts with it. A null listing throws inside the loop and is
			// caught, giving false.
			for (File item : parent.listFiles()) {
				// Only consider folders, ignore hidden folders
				if (item.isDirectory() && !item.isHidden()) {
					// Ignore folders that do not contain music if specified
					if (!checkForPaths || this.containsPathPrefix(item.getPath()))
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private void addChildFolders(File parent) {
		try {
			Log.d(TAG, "Adding childs for " + parent.getPath());
			// Children of a selected parent are added to selectedPaths too, so a checked folder
			// stays checked as it is expanded.
			boolean parentSelected = selectedPaths.contains(parent.getPath());
			File[] children = parent.listFiles();
			// Sorting by File ordering keeps siblings in path order in the tree.
			Arrays.sort(children);
			boolean dataChanged = false;
			// Folders named android, data or dcim, compared case-insensitively, are skipped along
			// with hidden entries and files.
			for (File item : children) {
				Log.d(TAG, "Trying to add " + item.getPath());
				// Only consider folders, ignore hidden folders and folders
				// called "Android", "data" or "dcim"
				if (!item.isHidden() && item.isDirectory() && !item.getName().toLowerCase().equals("android")
						&& !item.getName().toLowerCase().equals("data") && !item.getName().toLowerCase().equals("dcim")) {
					// Skip folders that have no music files in them...
					if (noMusicOnly) {
						// In music-only mode, a child is added once if any track path starts with
						// it; break stops after the first match.
						for (String path : paths) {
							if (path != null && path.startsWith(item.getPath())) {
								Log.d(TAG, "Adding path for " + path + "");
								treeHelper.addRelation(parent.getPath(), item.getPath());
								if (parentSelected && !selectedPaths.contains(item.getPath())) {
									selectedPaths.add(item.getPath());
									dataChanged = true;
								}
								// The child shows an expand control only when it has a non-hidden
								// subfolder containing tracks.
								if (hasVisibleSubfolders(item)) {
									treeManager.setExpandable(item.getPath(), true);
								}
								break;

							}
						}
					} else {
						// In all-folders mode, every qualifying child is added. It becomes
						// expandable when it has any non-hidden subfolder.
						treeHelperFull.addRelation(parent.getPath(), item.getPath());
						if (parentSelected && !selectedPaths.contains(item.getPath())) {
							selectedPaths.add(item.getPath());
							dataChanged = true;
						}
						if (hasSubfolders(item, false)) {
							treeManagerFull.setExpandable(item.getPath(), true);
						}
					}
					// Once set, dataChanged stays true, so the visible adapter is refreshed after
					// each later child as well.
					if (dataChanged) {
						FolderTreeAdapter adapter = noMusicOnly ? musicAdapter : fullAdapter;
						adapter.refresh();
					}

				}
			}

		} catch (Exception e) {
			Log.e("tree", "addChild:::ERROR:::" + e.toString());
			e.printStackTrace();
		}
	}

	// Scanning for directories
	void startScan(ArrayList<String> directories) {
		// Starts a scan of the chosen folders with mode argument 1.
		MediaScanner mediaScanner = new MediaScanner(this);
		mediaScanner.startScanPaths(this, 1, directories);
	}

	/**
	 * Save view state during the screen rotation
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both tree sources are stored whole as Serializable, so setupTree can rebuild them
		// without another disk scan.
		outState.putSerializable("treeManager", treeManager);
		outState.putSerializable("treeManagerFull", treeManagerFull);
		outState.putSerializable("treeType", treeType);
		outState.putBoolean("collapsible", isCollapsible);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Set TreeView should be collapsible or not
	 * 
	 * @param value
	 *            Whether the tree is collapsible
	 */
	protected final void setCollapsible(boolean value) {
		// treeView must already be set, as setupTree's restore branch ensures before calling this.
		collapsible = value;
		treeView.setCollapsible(collapsible);
	}

	@Override
	public void onDestroy() {
		// Clears the hooks this screen set on MainActivity, so messages are no longer routed to a
		// destroyed activity.
		MainActivity.helpHandler = null;
		MainActivity.folderPickerOpen = false;
		// The end dialog is dismissed only when both objects exist and pro features are unlocked.
		if(MainActivity.playerController != null && MainActivity.backgroundLoader != null 
				&& MainActivity.backgroundLoader.isProUnlocked()){
			MainActivity.playerController.dismissEndDialog();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Plays a press glow on the top bar: fade in on touch down, then fade out on release or
	 * cancel.
	 */
	private class TopBarTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				Animation shortRoundAnim1 = AnimationUtils.loadAnimation(appContext,
						ResourceHelper.getAnimId("fast_fade_in"));
				pressedGlow.setVisibility(View.VISIBLE);
				pressedGlow.startAnimation(shortRoundAnim1);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				Animation shortRoundAnim1 = AnimationUtils.loadAnimation(appContext,
						ResourceHelper.getAnimId("fast_fade_out"));
				pressedGlow.startAnimation(shortRoundAnim1);
				// Hides the glow after the fade-out's estimated duration, so the view is not made
				// invisible before the animation ends.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pressedGlow.setVisibility(View.INVISIBLE);
					}
				}, shortRoundAnim1.computeDurationHint());
				break;
			}
			}
			// Not consuming the event lets the top bar's click listener call onBackPressed.
			return false;
		}

	}
}
