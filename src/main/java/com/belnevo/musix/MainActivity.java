package com.belnevo.musix;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.belnevo.musix.ThemeBinder.ThemeIconHelper;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.Fragment1;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.billing.VersionInfo;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.database.AlbumArtLoader;
import com.belnevo.musix.database.FolderWatchManager;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dialogs.ArrangePlaylistDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.CopyPlaylistDialog;
import com.belnevo.musix.dialogs.DeletePlaylistDialog;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.FeedbackDialog;
import com.belnevo.musix.dialogs.ItemListDialog;
import com.belnevo.musix.dialogs.NewPlaylistDialog;
import com.belnevo.musix.dialogs.OverlayPermissionDialog;
import com.belnevo.musix.dialogs.PlaylistDialog;
import com.belnevo.musix.dialogs.ProgressScanDialog;
import com.belnevo.musix.dialogs.RenamePlaylistDialog;
import com.belnevo.musix.dialogs.TouchPromoDialogFragment;
import com.belnevo.musix.dialogs.TrackInfoDialog;
import com.belnevo.musix.dialogs.skins.SkinSelectorDialog;
import com.belnevo.musix.dragndrop.DragDropAdapter;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.EqualizerFragment;
import com.belnevo.musix.equalizer.EqualizerSettings;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.folderstree.FolderPickerActivity;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.g.SortMenuAdapter;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.player.SessionEffects;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.AboutFragment;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.preference.SettingsFragment;
import com.belnevo.musix.preference.TopButtonsPreference;
import com.belnevo.musix.preference.TransformationsSettingsFragment;
import com.belnevo.musix.smoothie.SmoothieManager;
import com.belnevo.musix.standout.OverlayWindow;
import com.belnevo.musix.standout.StandOutWindow;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.viewpagerindicator.UnderlinePageIndicator;
import com.belnevo.musix.visualizator.OscilloscopeSettingsFragment;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment2;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment3;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment;
import com.flurry.android.FlurryAgent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MainActivity extends FragmentActivity {


    public static final String[] audioExtensions = { "mp3", "flac", "ogg",
            "wav", "wma", "m4a" };

    // resetSettings casts the fragment it finds under "mSettingsFragment", "fragmentEqualizer" or
    // "mVisualizerSettingsActivity" to this type and calls onFinished, so each of those fragments
    // must implement it or the reset menu item throws a ClassCastException.
    public interface Callback {
        public void onFinished();
    }

    // Holds the bitmap showAlbumArt last put on the player's cover view; updateAlbumArt sets it to
    // null when a track has no art.
    public static Bitmap coverBitmap;
    // Holds one cursor per turn only while prepareQueue runs; prepareQueue closes each cursor
    // after reading it and sets the list back to null at the end.
    public static ArrayList<Cursor> turnCursors;
    // Maps a turn id to the items of that turn in queue order. prepareQueue replaces the whole map
    // under the class lock, loadTurnTracks and shufflePlaylist replace one entry, and most readers
    // index it by currentPlaylistId or queueTabPosition without checking for a missing key.
    public static HashMap<Integer, ArrayList<Item>> itemsByPage;
    // Every library track as built by loadAllTracks; getAllTracks and findItem load it on first
    // use when it is still null.
    public static ArrayList<Item> libraryItems;
    public static ArrayList<Item> playlistItems;
    public static ArrayList<Track> mediaEntries;
    // Built in onCreate over the AlbumArtLoader, with a cache of 20 entries and one thread more
    // than the processor count.
    public static SmoothieManager smoothieManager;
    // The pager with the three pages; index 0 is the library, 1 the player and 2 the queue,
    // matching viewPagerPosition.
    public static CPager pager;
    // Sidebar buttons. Views 1 to 6 sit in the right-hand panel (leftPanel) as play, next,
    // previous, menu, back and settings; views 7 to 12 are the same buttons in the left-hand panel
    // (layoutRoot). Each listener ignores a tap on the copy in the hidden panel.
    public static ImageView sideImageView1;

    public static ImageView sideImageView2;
    public static ImageView sideImageView3;
    public static ImageView sideImageView4;
    public static ImageView sideImageView5;
    public static ImageView sideImageView6;

    // Parallel arrays rebuilt by createTracksArrays from the playing turn; index i of every array
    // describes the same track, and togglePlayback, skipNext, skipPrevious and startPlayback send
    // them to the service together.
    public static String[] labels;

    // The running MainActivity, set in onCreate and used as the Context by the static methods and
    // by many fragments.
    public static Activity currentActivity;
    public static FragmentManager fragmentManager;
    // Set to the current time by saveEncodedTimestamp just before the trial expiry is computed
    // from it.
    public static long lastUpdateTime;

    // The main menu popup opened from the sidebar menu button or the hardware menu key; a submenu
    // lives in contextPopup.
    protected PopupWindow menuPopup;

    // Submenu popup opened from an entry of the main menu (sort, selection, playlist, search,
    // file); item clicks in some submenus dismiss both popups.
    public PopupWindow contextPopup;

    // startLoader keeps polling while this is null, together with the length checks on loadedData
    // and loadedBytes.
    public static String loadedToken;
    // Height of the system status bar in pixels, read from the platform's "status_bar_height"
    // dimension; it stays 0 when that resource is missing.
    public static int statusBarHeight;
    // Created by startLoader once loading data is complete. isEnabled chooses between the pro logo
    // and the trial logos, adds the buy entry to menus, and decides in checkReminder whether the
    // end and reminder dialogs still appear.
    public static ItemLists backgroundLoader;
    // Created on the first startPlayerWithRetry call of a binding cycle and set to null after each
    // unbind in onPause, onStop, onDestroy and message 24.
    public ServiceConnection serviceConnection;
    public static ImageView sideImageView7;
    public static ImageView sideImageView8;
    public static ImageView sideImageView9;
    public static ImageView sideImageView10;
    public static ImageView sideImageView11;
    public static ImageView imageBottom;

    // The right-hand sidebar (layout id "sidebar"), holding the right_panel_* views; it is visible
    // when isLeftHanded is false.
    public static RelativeLayout leftPanel;
    // The left-hand sidebar (layout id "sidebar_left"), holding the left_panel_* views; it is
    // visible when isLeftHanded is true.
    public static RelativeLayout layoutRoot;

    // Adapter of the most recently shown popup, built by showPopup from buildMenuItems.
    public static SortMenuAdapter mediaAdapter;
    public static UnderlinePageIndicator pageIndicator;
    // Frame "main_container" that hosts the overlay fragments (settings, equalizer, track info and
    // others) over the pager; it is made visible before each overlay is added.
    public static FrameLayout mainContainer;
    // Frame that hosts the help fragment; showHelpFragment and restoreFragmentFlags make it
    // visible.
    public static RelativeLayout helpLayout;

    public static String[] artists;
    // True while the settings fragment is shown (showSettingsFragment, restore index 5). Together
    // with equalizerShown, inTagMode, flagQ and inEditMode it makes isOverlayVisible true, which
    // turns the sidebar into play, next and previous controls.
    public static boolean inResetMode = false;
    // True while the transformations settings fragment is shown; restoreFragmentFlags sets it for
    // the "mTransformationsSettingsFragment" tag.
    public static boolean inEditMode = false;
    // Icon helpers for the sidebar buttons: equalizerHelperAlt and equalizerHelper drive views 8
    // and 2, leftPlayTheme and leftPlaySkin views 7 and 1, leftPrevTheme and leftRepeatSkin views
    // 9 and 3. initViews creates all six.
    static ThemeBinder.ThemeIconHelper equalizerHelperAlt;
    static ThemeBinder.ThemeIconHelper equalizerHelper;
    public static ThemeBinder.ThemeIconHelper leftPlayTheme;
    public static ThemeBinder.ThemeIconHelper leftPlaySkin;
    static ThemeBinder.ThemeIconHelper leftPrevTheme;
    static ThemeBinder.ThemeIconHelper leftRepeatSkin;
    // Called once from onDestroy and then cleared, so a caller must register it again for the next
    // activity.
    public static Finishable onDestroyCallback;
    // Shows the rate, thanks, timer, end and reminder dialogs; createNavigationBar builds it in
    // onCreate, and handleMenuClick builds one again if it is still null.
    public static DialogManager playerController;
    private AudioManager audioManager;
    // Created on the first call of updateProLogo or updateTrialLogo with the view that call
    // receives, and reused as is by every later call.
    private ThemeBinder.ThemeIconHelper logoHelper;
    private AlbumArtLoader bitmapCache;
    private RelativeLayout contentLayout;
    // Root view "activity_main_root"; it stays invisible from onCreate until showPlayerBar reveals
    // it, and applyBackground draws the chosen background on it.
    protected static RelativeLayout rootLayout;

    public static MainActivity instance;
    public static String[] albums;

    public static String[] paths;

    public static String[] mediaIds;
    public static int[] trackIds;
    public static long[] durations;

    public static int lastTab = 0;
    /**
     * The cover pager's tab in the track info screen, so the pager reopens on it.
     */
    public static int currentTab = 0;
    // Title of the next track, taken from the "next_track" extra of each playback broadcast.
    public static String nextTrack = null;
    // Queue position of the track the service reported last; previousIndex keeps the value it had
    // before that broadcast.
    public static int currentIndex = 0;
    public static int previousIndex = 0;

    // Library tab shown on page 0, used with currentPlaylistIndex to choose menus and lists: 0 is
    // the track list, 3 the album grid and 5 the folders.
    public static int currentPageIndex = 0;
    // Level inside the library: 0 for the top-level tabs, 1 inside an artist, 2 inside an album, 3
    // inside a genre and 5 inside a playlist, as buildMenuItems' sort cases read it.
    public static int currentPlaylistIndex = 0;
    // Page currently selected in the pager: 0 library, 1 player, 2 queue. It starts at 1 and is
    // saved and restored across recreation.
    public static int viewPagerPosition = 1;
    public BroadcastReceiver mediaReceiver;

    // Application context kept for static code that must outlive the activity, such as
    // sendUpdateBroadcast and the volume observer.
    private static Context appContext;

    // The MediaDatabase instance this activity reads turns, folders and genres from.
    private static MediaDatabase genreResolver;

    // leftVolumeSlider is the "seekbar_volume" bar of the right-hand panel and rightVolumeSlider
    // the "seekbar_volume_left" bar of the left-hand panel; volumeSeekBarListener and the hand
    // switch rely on that pairing.
    private static VerticalSeekBarForVolume leftVolumeSlider;
    private static VerticalSeekBarForVolume rightVolumeSlider;

    ThemeBinder.ThemeIconHelper volumeIconRightHelper;
    ThemeBinder.ThemeIconHelper volumeIconLeftHelper;

    ImageView volumeIconRight;
    ImageView volumeIconLeft;

    // True while the track info fragment is shown; restoreFragmentFlags sets it for
    // "mInfoTrackFragment" and showTrackInfo before adding it.
    public static boolean inTagMode = false;
    public static boolean font = false;
    // True while the equalizer fragment is shown; showEqualizer sets it and restoreFragmentFlags
    // restores it.
    public static boolean equalizerShown = false;
    // True while the about fragment is shown; isOverlayVisible does not count it, but
    // onBackPressed checks it before popping.
    public static boolean aboutShown = false;
    public static boolean needsRefresh = false;
    public static int pendingCount = 0;
    public static String pendingLabel = null;
    public static int backStackDepth = 0;
    public static int listPosition = 0;
    public static int listOffset = 0;
    public static String selectedArtist = null;
    public static String selectedAlbum = null;
    public static String selectedPath = null;
    public static int savedTab = 0;
    public static int savedPosition = 0;
    public static long savedTime = 0L;
    public static int savedIndex = 0;

    static final String logTag = MainActivity.class.getSimpleName();
    // Folder watchers started after onCreate finds folders in the database; refreshWatchers is
    // called once when it is created.
    public static FolderWatchManager mediaScanner = null;
    // startLoader waits until this reaches its minimum length before building the ItemLists from
    // it.
    public static String loadedData = "";
    public static byte[] loadedBytes = new byte[0];
    // The scan dialog showScanDialog reuses while it still has a Dialog, so repeated scans update
    // one dialog.
    private static ProgressScanDialog scanDialog = null;

    public static boolean reshuffle = false;
    // Base64 text of the decimal millisecond time the trial ends (Long.MAX_VALUE for index 1), set
    // by saveEncodedTimestamp and decoded by message 3 and checkReminder. An empty value means it
    // has not been computed yet.
    public static String encodedExpiry = "";
    // Holds a millisecond timestamp when positive; onResume shows the thanks-rate dialog when more
    // than 5000 ms have passed since it, records the choice with FeedbackDialog, and resets it to
    // -1.
    public static long lastTrackId = -1;
    // Set by scanFolder when a watched folder changed after the saved lm_date; loadLibrary then
    // starts a rescan.
    private boolean hasNewFiles;

    // Package name fragments of known patcher apps
    public static String[] pkgPrefixes1 = { "com.d", "com.che", "co", "com.an", "com.androi" };
    // checkPirateApps joins the i-th entries of the four arrays of one group, in the order prefix,
    // suffix, middle, tail, into one package name, so every array of a group needs at least as
    // many entries as its prefixes array.
    public static String[] pkgSuffixes1 = { "imonv", "lpus.la", "m.fo", "droi", "d.vending.bi" };
    public static String[] pkgMiddles1 = { "ideo.luc", "ckyp", "rpd", "d.pr", "lling.InAppBill" };
    public static String[] pkgTails1 = { "kypatcher", "atch", "a.lp", "otips", "ingService.LUCK" };
    public static String[] pkgPrefixes2 = { "cc.m" };
    public static String[] pkgSuffixes2 = { "adkit" };
    public static String[] pkgMiddles2 = { "e.fr" };
    public static String[] pkgTails2 = { "eedom" };

    // Chooses the sidebar: true shows layoutRoot and the views 7 to 12, false shows leftPanel and
    // views 1 to 5. In sensor mode it is flipped by shakes and stored under sidebarLastPrefKey.
    public static boolean isLeftHanded = false;

    // True when the sidebar position preference is 2; then the accelerometer listener is
    // registered and three hard shakes switch hands.
    public static boolean isSensorMode = true;
    // Shake sensitivity from preferences; the trigger level is (120 - sensorThreshold) / 10, so
    // the default 30 gives 9.0 and 60 gives a lower bar of 6.0.
    public static int sensorThreshold = 30;

    static boolean restartPending = false;
    public static boolean isRepeatOn = false;
    // Set when onCreate receives saved state; onResume runs restoreFragmentFlags once and clears
    // it, so flags of overlay fragments the system recreated are set again.
    private static boolean fragmentsRestorePending = false;
    public static boolean isLoadingLocked = false;
    public static ConditionVariable loadingLock = null;
    // When false, the settings buttons of both panels are hidden after layoutSidebar has run.
    public static boolean showSideButtons = true;
    // layoutSidebar sets this to false when the sidebar is too short for the logo; the logo setup
    // in initViews then hides it.
    public static boolean logoVisible = true;

    // layoutSidebar sets this to false when even the smaller layout does not fit; updateProLogo
    // and updateTrialLogo then hide the logo type view.
    public static boolean showLogoType = true;

    // applyBackground keeps the host view, the attach listener and the change listener of the cube
    // background together, so it can remove both listeners before binding again or switching to
    // black.
    private static View.OnAttachStateChangeListener attachListener = null;

    private static ResourceIds.ChangeListener cubeBackground = null;

    private static RelativeLayout cubeHost = null;
    // Time of the last reconnect request; reconnectService ignores calls within 500 ms of it.
    private static long lastReconnectTime = -1;
    public static boolean reloadPending = false;
    public static String skinPackage = "";

    // Run once by showPlayerBar at the moment the root layout first turns visible.
    public static Runnable pendingRunnable = null;

    public static boolean isSwitching = false;
    public static boolean isFlipping = false;
    public static boolean isClosing = false;

    // Handler that posts toastDismisser for showMessage; it is replaced on every call after the
    // previous post is removed.
    static Handler clearHandler = null;

    /**
     * Clears pendingLoader and clearHandler together, so the next caller that needs a delayed reset
     * creates a new handler.
     */
    static Runnable toastDismisser = new Runnable() {

        @Override
        public void run() {
            pendingLoader = null;
            clearHandler = null;
        }
    };

    private CachedPrefs preferences;

    // Cleared by onBackPressed, clearPlaylist and showDeleteDialog.
    public static boolean deleteDialogOpen = false;
    // Set to true on the background thread of onCreate after turns and tracks have been loaded;
    // onCreate clears it at the start.
    public static boolean isMediaReady = false;
    // turn_support row ids whose deletion is deferred; onPause and onDestroy pass them to
    // deleteDatabaseRows when the list is not empty.
    public static ArrayList<Long> deleteIds = new ArrayList<Long>();
    // Menu entries of the popup being shown; buildMenuItems rebuilds it and handleMenuClick edits
    // it, such as removing or re-adding the manual sort entry.
    public static ArrayList<MenuItem> mediaItems = null;
    // Ticks of the long-press timer since it started; MiscUtils.getScanDelay turns it into the
    // seek step, and the touch listener resets it to 0 on release.
    private int longPressCount;
    private Timer longPressTimer;
    // currentIndex at the start of a forward long press; seekForward stops the timer once a
    // broadcast changes currentIndex, so seeking never runs on into the next track.
    private int savedPageIndex;
    // Binder proxy of the player service, set in onServiceConnected and cleared on disconnect and
    // in onDestroy. Calls on it throw RemoteException when the service process dies; most callers
    // then ask reconnectService for a rebind.
    public static UpdateService playerService = null;
    // getAllTracks loads the library only while this is true; loadAllTracks clears it and
    // onSaveInstanceState sets it again.
    private static boolean needsLoad = true;
    // Cleared in onCreate and onDestroy; the startup runnable in onCreate waits for it before
    // opening a file that arrived with the launch intent.
    public static boolean isLoaded = false;
    // True while the help fragment is shown; showHelpFragment checks it so help is added only
    // once.
    public static boolean flag = false;
    // Handlers registered by the pages and fragments; this class only sends to them and skips any
    // that is null. Their messages carry the code in obj, mostly as an int[] whose first element
    // is the code, such as 9 from dispatchPlayerMessage and 6 or 8 from sendServiceUpdates.
    public static Handler updateHandler = null;
    public static Handler mainHandler2 = null;
    public static Handler playerHandler2 = null;
    public static Handler mainHandler3 = null;
    public static Handler playlistHandler = null;
    public static Handler playerHandler3 = null;
    public static Handler listHandler = null;
    public static Handler playerHandler = null;
    public static Handler mainHandler = null;
    public static Handler eventHandler = null;
    public static Handler helpHandler = null;
    // Created in onCreate over mHandlerCallback, which acts only on what == 1 while isScanPending
    // is set.
    public static Handler deleteHandler = null;
    // Created in onCreate over messageCallback, so other threads can run UI work such as the hand
    // switch (20) or a service rebind (24) on the main thread.
    public static Handler backgroundHandler = null;
    public static Handler tagsHandler = null;
    public static int syncStep = 0;
    public static String licenseKeyBuffer = "";

    // Set on the background thread of onCreate when the search sort was never stored and storage
    // may be written; cleared when the sort started by mHandlerCallback finishes.
    // onRequestPermissionsResult ignores results while it is set.
    public static boolean isScanPending = false;
    // Set by onResume; messages 13 to 15 show their dialogs only after it is true, and
    // mediaReceiver uses it to choose the notification flag.
    public static boolean playerReady = false;
    public static boolean isActivityVisible = false;
    public static boolean isFirstLaunchDone = false;
    /**
     * The Samsung visualizer fix as the settings screen last showed and set it.
     */
    public static boolean samsungVisualizerFix = false;
    /**
     * True while the folder picker is open.
     */
    public static boolean folderPickerOpen = false;

    /**
     * Told the result of a purchase started from the item list dialog.
     */
    public interface PurchaseListener {
        void onPurchaseResult(int requestCode, int resultCode);
    }

    public static PurchaseListener purchaseListener = null;

    /**
     * Brings the sidebar buttons in line with the player state for the page shown: shuffle,
     * equalizer and repeat on the player page with no overlay, play, next and previous elsewhere.
     */
    public static void notifyPlayerState() {
        if (viewPagerPosition == 1 && !isOverlayVisible()) {
            updateControlButtons();
        } else {
            updateOtherButtons();
        }
    }

    // Art path of the cover shown last; updateAlbumArt compares the next path with it and clears
    // it when a track has no art.
    private String albumImagePath = null;

    String pendingTitle = "";

    private Intent currentIntent;
    // True between onServiceConnected and the next unbind or disconnect; the lifecycle methods
    // unbind only while it is set.
    public static boolean isServiceBound = false;
    // True while a long-press seek timer runs; the touch listener and seekForward stop the timer
    // only when it is set.
    private boolean isLongPressing = false;
    // Set by showSortPopup so that dismissing the sort submenu also removes the dim layer and
    // unlocks the pager, which submenus otherwise leave in place.
    private boolean dimOnDismiss = false;
    private AtomicInteger pendingCounter = null;
    // Set when the service disconnects; the task posted 2000 ms after the next connection then
    // sends the expiry token again and clears it.
    private boolean needsReconnect = false;

    private SensorManager sensorManager;
    private VolumeObserver volumeObserver;

    // Tracks whether sensorListener is registered, so onPause and message 20 unregister only what
    // was registered.
    private boolean isSensorRegistered = false;
    boolean isWaiting = false;
    boolean isDeferred = false;
    boolean isStopped = false;
    // Name of the drawable drawn as the window background, applied in onCreate and again whenever
    // the theme changes.
    protected String backgroundName = "background_load";

    // Running sum of rises in acceleration magnitude, decayed by 0.9 per event; onSensorChanged
    // compares it with the shake level.
    private float lastX;
    // Acceleration magnitude of the previous sensor event; gravityX holds the current one. Both
    // start at earth gravity so the first event at rest gives a rise near zero.
    private float gravityY;
    private float gravityX;
    private int shakeCount = 0;

    // Created at the first shake of a window and cleared by shakeResetTask 1000 ms later, together
    // with shakeCount.
    Handler shakeResetHandler = null;
    Runnable shakeResetTask = new Runnable() {

        @Override
        public void run() {
            shakeCount = 0;
            shakeResetHandler = null;
        }
    };

    // Three hard shakes within a second switch the sidebar to the other hand
    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Keeps the previous magnitude before computing the new one from the three axes, as
            // the square root of x² + y² + z².
            gravityY = gravityX;
            gravityX = (float) Math.sqrt((double) (x * x + y * y + z * z));

            float delta = gravityX - gravityY;
            // Leaky sum: each event adds the rise in magnitude and keeps 90% of the old value.
            // Three events each rising by 4 give 4, 7.6 and 10.84, so with the default level of
            // 9.0 the third crosses it.
            lastX = 0.9f * lastX + delta;

            if (isSensorMode
                    && lastX > (120.0 - (float) sensorThreshold) / 10.0) {

                // shakeCount grows on every sensor event above the level, not once per movement,
                // so three such events within the window are enough.
                shakeCount++;

                // Only the first shake of a window starts the reset timer, so the window is one
                // second from that shake, not from the latest one.
                if (shakeResetHandler == null) {
                    shakeResetHandler = new Handler();
                    shakeResetHandler.postDelayed(shakeResetTask, 1000);
                }

                // Exactly three: a fourth or fifth event in the same window does not toggle the
                // hand again, because the count only returns to 0 when the timer fires.
                if (shakeCount == 3) {
                    Log.d(logTag,
                            "Caught 3 hard shakes - instantiating hand change");

                    isLeftHanded = !isLeftHanded;

                    // The new hand is saved before the UI moves, so it survives a restart even if
                    // backgroundHandler is not set yet.
                    SharedPreferences p = getSharedPreferences(
                            AppConstants.getPreferencesName(),
                            Context.MODE_PRIVATE
                                    | Context.MODE_MULTI_PROCESS);
                    Editor e = p.edit();
                    e.putBoolean(AppConstants.sidebarLastPrefKey,
                            isLeftHanded);
                    e.apply();

                    // Every message to this callback must carry an Integer[] whose first element
                    // is the code. messageCallback casts msg.obj without a check. If backgroundHandler is
                    // not set yet, the UI does not move, but the flag and preference have already
                    // changed.
                    if (backgroundHandler != null) {
                        Message m = new Message();
                        Integer[] message = new Integer[1];
                        message[0] = 20;
                        m.obj = message;

                        backgroundHandler.sendMessage(m);
                    }

                    try {
                        // The vibration length comes from the service; with no service bound the
                        // call throws, and the catch leaves the switch done without vibrating.
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(playerService.getGlobalSetting());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Runs UI work sent through backgroundHandler: 3 and 4 update the logos, 13 to 15 drive the player
     * controller, 20 moves the sidebar to the saved hand, and 24 rebinds the player service.
     */
    Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Integer[] content = (Integer[]) msg.obj;
            switch (content[0]) {
                case 3: {
                    // "right_panel_logo_type" sits in leftPanel and "left_panel_logo_type" in
                    // layoutRoot; both and the player's logo get the same update.
                    ImageView v1 = (ImageView) leftPanel
                            .findViewById(ResourceIds
                                    .getViewId("right_panel_logo_type"));
                    ImageView v2 = (ImageView) layoutRoot
                            .findViewById(ResourceIds
                                    .getViewId("left_panel_logo_type"));

                    // encodedExpiry is Base64 of a UTF-8 decimal millisecond count. Each logo
                    // gets that value minus the current time. An empty value skips the update, and
                    // any decode or parse failure is swallowed, leaving the logos as they were.
                    String value = encodedExpiry;

                    if (!value.equals("")) {
                        try {
                            System.currentTimeMillis();

                            // Flag 0 is Base64.DEFAULT, the same flag saveEncodedTimestamp encodes
                            // with.
                            byte[] data = Base64.decode(value, 0);
                            String text;
                            try {
                                text = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                text = "0";
                            }
                            Long l = Long.parseLong(text);

                            // Each logo gets the remaining time. With an expiry two days ahead the
                            // value is 172,800,000 ms, below updateTrialLogo's first step of
                            // 403,200,000, so the minimum trial logo is shown.
                            updateTrialLogo(v1,
                                    l - System.currentTimeMillis());
                            updateTrialLogo(v2,
                                    l - System.currentTimeMillis());
                            updateTrialLogo(FragmentPlayer.logoView,
                                    l - System.currentTimeMillis());
                        } catch (Exception ex) {
                        }
                    }
                }
                    break;
                case 4: {
                    // Shows the pro logo in both panels and the player; updateProLogo returns
                    // early unless the ItemLists loader reports enabled.
                    ImageView v1 = (ImageView) leftPanel
                            .findViewById(ResourceIds
                                    .getViewId("right_panel_logo_type"));
                    ImageView v2 = (ImageView) layoutRoot
                            .findViewById(ResourceIds
                                    .getViewId("left_panel_logo_type"));

                    updateProLogo(v1);
                    updateProLogo(v2);
                    updateProLogo(FragmentPlayer.logoView);
                }

                    break;
                // Messages 13 to 15 are dropped before the first onResume, because
                // playerController dialogs need a resumed activity.
                case 13:
                    if (playerReady)
                        playerController.showThanksBuyDialog();
                    break;
                case 14:

                    if (playerReady)
                        playerController.showThanksDonateDialog();
                    break;

                case 15:
                    if (playerReady)
                        playerController.showAaarghDialog();
                    break;
                // Switches the sidebar to the hand in isLeftHanded. It first brings sensor
                // registration in line with isSensorMode, which may have changed in the settings,
                // then slides the visible panel out and the other in, shifts the pager or overlay
                // by the sidebar width, and after 300 ms clears the animations and swaps which
                // buttons and volume blocks are visible.
                case 20: {

                    if (isSensorMode && !isSensorRegistered) {
                        sensorManager
                                .registerListener(
                                        sensorListener,
                                        sensorManager
                                                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                        SensorManager.SENSOR_DELAY_NORMAL);
                        isSensorRegistered = true;
                    }
                    if (!isSensorMode && isSensorRegistered) {
                        sensorManager.unregisterListener(sensorListener);
                        isSensorRegistered = false;
                    }

                    Log.d(logTag, "Starting to change hand");

                    // A panel already GONE means the switch was done before, so the animation is
                    // skipped and only the log entry is written.
                    if (isLeftHanded) {

                        if (leftPanel.getVisibility() != View.GONE) {
                            if (currentActivity != null) {
                                Log.d(MainActivity.logTag,
                                        "Right hand performing operations");

                                // setAnimation plus the visibility change just below is what
                                // starts each slide; the posted clearAnimation calls remove it
                                // after the 300 ms the slides run.
                                leftPanel
                                        .setAnimation(AnimationUtils
                                                .loadAnimation(
                                                        currentActivity,
                                                        ResourceIds.getAnimId("slide_to_right_translate")));
                                layoutRoot
                                        .setAnimation(AnimationUtils
                                                .loadAnimation(
                                                        currentActivity,
                                                        ResourceIds.getAnimId("slide_from_left_translate")));

                                layoutRoot.animate();
                                leftPanel.animate();

                                leftPanel.setVisibility(View.GONE);
                                layoutRoot.setVisibility(View.VISIBLE);

                                // Only the layer in front moves: the overlay container when it is
                                // visible, otherwise the pager.
                                if (mainContainer.getVisibility() == View.VISIBLE) {
                                    Log.d(MainActivity.logTag,
                                            "Right hand container animating");

                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mainContainer
                                                            .clearAnimation();
                                                }
                                            }, 300);

                                    mainContainer
                                            .setAnimation(AnimationUtils
                                                    .loadAnimation(
                                                            currentActivity,
                                                            ResourceIds.getAnimId("slide_to_right_translate_on_side_width")));
                                    mainContainer.animate();
                                } else {
                                    Log.d(MainActivity.logTag,
                                            "Right hand pager animating");

                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    pager.clearAnimation();
                                                }
                                            }, 300);

                                    pager.setAnimation(AnimationUtils
                                            .loadAnimation(
                                                    currentActivity,
                                                    ResourceIds.getAnimId("slide_to_right_translate_on_side_width")));
                                    pager.animate();
                                }

                                // The swap of sidebar buttons runs again after 300 ms, once the
                                // slide is over, so the hidden panel's controls are certainly gone
                                // when the animation ends.
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                Log.d(MainActivity.logTag,
                                                        "Right hand cleaning sidebar views");

                                                leftVolumeSlider
                                                        .setVisibility(View.GONE);
                                                sideImageView5
                                                        .setVisibility(View.GONE);
                                                sideImageView4
                                                        .setVisibility(View.GONE);
                                                sideImageView2
                                                        .setVisibility(View.GONE);
                                                sideImageView1
                                                        .setVisibility(View.GONE);
                                                sideImageView3
                                                        .setVisibility(View.GONE);

                                                rightVolumeSlider.setVisibility(View.VISIBLE);

                                                sideImageView11.setVisibility(View.VISIBLE);
                                                sideImageView10.setVisibility(View.VISIBLE);
                                                sideImageView8.setVisibility(View.VISIBLE);
                                                sideImageView7.setVisibility(View.VISIBLE);
                                                sideImageView9.setVisibility(View.VISIBLE);

                                                LinearLayout volumeBlock = (LinearLayout) MainActivity.this
                                                        .findViewById(ResourceIds.getViewId("volume_block"));
                                                if (volumeBlock != null) {
                                                    volumeBlock.setVisibility(View.GONE);
                                                }
                                                LinearLayout volumeBlockLeft = (LinearLayout) MainActivity.this
                                                        .findViewById(ResourceIds.getViewId("volume_block_left"));
                                                if (volumeBlockLeft != null) {
                                                    volumeBlockLeft.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        },
                                        300);

                                // The buttons of the panel coming in are made visible right away
                                // as well, so they show during the slide.
                                rightVolumeSlider.setVisibility(View.VISIBLE);

                                sideImageView11.setVisibility(View.VISIBLE);
                                sideImageView10.setVisibility(View.VISIBLE);
                                sideImageView8.setVisibility(View.VISIBLE);
                                sideImageView7.setVisibility(View.VISIBLE);
                                sideImageView9.setVisibility(View.VISIBLE);
                            }

                            // Help markers 0 and 1 point at the back and next buttons of the
                            // visible panel; the fourth argument is 2 for the left-hand panel and
                            // 1 for the right-hand one, as in initViews.
                            HelpFragment.remove(0);
                            HelpFragment.remove(1);
                            HelpFragment.add(0, sideImageView11, 1, 2, 0,
                                    0, true);
                            HelpFragment.add(1, sideImageView8, 1, 2, 0,
                                    0, true);

                        } else
                            Log.d(logTag, "Righ hand seems to hidden already");
                    } else {

                        if (layoutRoot.getVisibility() != View.GONE) {
                            if (currentActivity != null) {
                                Log.d(MainActivity.logTag,
                                        "Left hand performing operations");

                                leftPanel.setAnimation(AnimationUtils
                                        .loadAnimation(
                                                currentActivity,
                                                ResourceIds.getAnimId("slide_from_right_translate")));
                                layoutRoot
                                        .setAnimation(AnimationUtils
                                                .loadAnimation(
                                                        currentActivity,
                                                        ResourceIds.getAnimId("slide_to_left_translate")));

                                layoutRoot.animate();
                                leftPanel.animate();

                                layoutRoot.setVisibility(View.GONE);
                                leftPanel.setVisibility(View.VISIBLE);

                                if (mainContainer.getVisibility() == View.VISIBLE) {
                                    Log.d(MainActivity.logTag,
                                            "Left hand container animating");

                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mainContainer
                                                            .clearAnimation();
                                                }
                                            }, 300);

                                    mainContainer
                                            .setAnimation(AnimationUtils
                                                    .loadAnimation(
                                                            currentActivity,
                                                            ResourceIds.getAnimId("slide_to_left_translate_on_side_width")));
                                    mainContainer.animate();
                                } else {
                                    Log.d(MainActivity.logTag,
                                            "Left hand pager animating");

                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    pager.clearAnimation();
                                                }
                                            }, 300);

                                    pager.setAnimation(AnimationUtils
                                            .loadAnimation(
                                                    currentActivity,
                                                    ResourceIds.getAnimId("slide_to_left_translate_on_side_width")));
                                    pager.animate();
                                }

                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                Log.d(MainActivity.logTag,
                                                        "Left hand cleaning sidebar views");

                                                rightVolumeSlider
                                                        .setVisibility(View.GONE);
                                                sideImageView11
                                                        .setVisibility(View.GONE);
                                                sideImageView10
                                                        .setVisibility(View.GONE);
                                                sideImageView8
                                                        .setVisibility(View.GONE);
                                                sideImageView7
                                                        .setVisibility(View.GONE);
                                                sideImageView9
                                                        .setVisibility(View.GONE);

                                                leftVolumeSlider
                                                        .setVisibility(View.VISIBLE);

                                                sideImageView5
                                                        .setVisibility(View.VISIBLE);
                                                sideImageView4
                                                        .setVisibility(View.VISIBLE);
                                                sideImageView2
                                                        .setVisibility(View.VISIBLE);
                                                sideImageView1
                                                        .setVisibility(View.VISIBLE);
                                                sideImageView3
                                                        .setVisibility(View.VISIBLE);

                                                LinearLayout volumeBlock = (LinearLayout) MainActivity.this
                                                        .findViewById(ResourceIds.getViewId("volume_block"));
                                                if (volumeBlock != null) {
                                                    volumeBlock.setVisibility(View.VISIBLE);
                                                }
                                                LinearLayout volumeBlockLeft = (LinearLayout) MainActivity.this
                                                        .findViewById(ResourceIds.getViewId("volume_block_left"));
                                                if (volumeBlockLeft != null) {
                                                    volumeBlockLeft.setVisibility(View.GONE);
                                                }
                                            }
                                        },
                                        300);

                                leftVolumeSlider.setVisibility(View.VISIBLE);

                                sideImageView5.setVisibility(View.VISIBLE);
                                sideImageView4.setVisibility(View.VISIBLE);
                                sideImageView2.setVisibility(View.VISIBLE);
                                sideImageView1.setVisibility(View.VISIBLE);
                                sideImageView3.setVisibility(View.VISIBLE);
                            }

                            HelpFragment.remove(0);
                            HelpFragment.remove(1);
                            HelpFragment.add(0, sideImageView5, 1, 1, 0,
                                    0, true);
                            HelpFragment.add(1, sideImageView2, 1, 1, 0,
                                    0, true);
                        } else
                            Log.d(logTag, "Left hand seems to hidden already");
                    }
                }
                    break;
                // Rebinds the player service on the main thread. retryCount goes back to 0 so
                // startPlayerWithRetry creates a new ServiceConnection, and isReconnecting keeps
                // onServiceDisconnected from binding a second time meanwhile.
                case 24:
                    retryCount = 0;
                    isReconnecting = true;
                    try {
                        unbindService(serviceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    playerService = null;
                    serviceConnection = null;

                    // Unbinding the old connection can throw when it was already unbound by a
                    // lifecycle method; the catch lets the rebind go ahead.
                    startPlayerWithRetry();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    // Registered by registerMediaScanReceiver in onCreate and unregistered in onDestroy.
    MediaScanReceiver mediaScanReceiver = new MediaScanReceiver();
    // Counts startPlayerWithRetry calls of one binding cycle; the first call builds the connection
    // and calls past 2000 do nothing.
    private int retryCount = 0;
    // True from an unbind until the next onServiceConnected; it stops onServiceDisconnected from
    // rebinding on its own.
    private boolean isReconnecting = false;
    // Blocks a second main menu until the popup's dismiss listener clears it, so repeated taps on
    // the menu button open only one popup.
    private boolean isMenuOpening = false;

    // Reacts to the system media scanner: when a scan finishes, the app's own database is
    // refreshed in the background with MediaScanner's background scan; start and single-file
    // events are only logged.
    private class MediaScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction()
                    .equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                Log.d(logTag, "Media Scanner Started");
            }

            if (intent.getAction()
                    .equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                Log.d(logTag,
                        "Media Scanner Finished - trying to update our DB");

                // A new MediaScanner on the application context is used, so the background scan
                // does not hold the activity.
                MediaScanner scanner;
                scanner = new MediaScanner(MainActivity.appContext);
                scanner.startBackgroundScan(5);
            }

            if (intent.getAction()
                    .equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
                Log.d(logTag,
                        "Media Scanner File " + intent.getData().toString());
            }
        }
    }

    // Set when the UI update receiver is registered and cleared in onDestroy, so onResume
    // registers it only once.
    private boolean receiverRegistered = false;
    // Holds the file info text of the track whose progress was last pushed; mediaReceiver sends
    // new progress to the player only when the text changes.
    private String lastTrackPath = "";

	// Dim layer "main_background" behind the popups; showPopup fades it in when it is GONE and the
	// dismiss listener hides it.
	private RelativeLayout backgroundLayout;

	// Callbacks kept by request code until onActivityResult runs them; code 6518 is run 500 ms
	// after a folder tree permission is taken and then removed.
	private HashMap<Integer, ActionCallback> actionsById = new HashMap<>();
	// Popup views and their lists, keyed by the showPopup argument named layout, which callers
	// pass as a horizontal offset in pixels; one view is inflated per distinct offset and reused
	// afterwards.
	private HashMap<Integer, View> popupViews = new HashMap<>();
	private HashMap<Integer, EdgeEffectListView> listsById = new HashMap<>();
	private boolean overscrollReady = false;
	public static int pageCounter = 0;
	// Turn id the player is playing, restored from saved state and updated from the "turn_id"
	// extra of each playback broadcast.
	public static int currentPlaylistId = 0;
	// Queue position of the playing track; prepareQueue resets it to 0 when it falls outside the
	// playing turn, and saveQueueState stores it.
	public static int currentPosition = 0;
	public static String currentPath = null, currentTag = null;
	public static String currentTrackTitle = null;

	// Set whenever queue items were reordered or reselected in memory; onPause and onDestroy then
	// write positions and play flags back with updateDatabaseRows.
	public static boolean pendingRestore = false;
	public static boolean shuffleFlag = false;
	public static boolean requestedFlag = false;
	public static ImageView centerIcon;
	// True while the activity is resumed (also set in onCreate and onRestoreInstanceState, cleared
	// in onPause and onSaveInstanceState); dialogs and fragment commits check it so nothing is
	// shown after state was saved.
	public static boolean resumed = false;

	// sendUpdateBroadcast sets this to true; onStop skips pausePlayback while it is set, and
	// onCreate and onResume clear it.
	static boolean isCreating = false;
	public static boolean isStarting = false;

	public interface OnCompleteListener {
		void onComplete();
	}

	// Watches Settings.System and its descendants and copies the music stream volume into both
	// sidebar sliders, so volume changes made outside the app show in the sidebar. onStart
	// re-registers it and onStop and onDestroy unregister it.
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
			// Both sliders get the new volume because each panel has its own bar and either may
			// become visible after a hand switch.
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

	// Runs once the storage scan has started while isScanPending is set: it shows the first-launch
	// help when pending, makes sure turns 0 and 1 have tab entries, sorts a copy of the library
	// with sort 6 and order 17, and when that sort finishes reloads the playlists and tells the
	// service to reload.
	Handler.Callback mHandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (isScanPending && message.what == 1) {
				if (CachedPrefs.getInstance(currentActivity).getBoolean("musix_first_launch", true)) {
					showFirstLaunchDialog();
				}
				// The sort works on the list returned by copyItems, not on libraryItems itself.
				ArrayList<Item> items = copyItems(libraryItems);
				// indexOfTurn returns a negative value when no entry has that id, so default
				// entries for turns 0 and 1 are inserted at the front only when missing.
				if (FragmentTurn.indexOfTurn(0) < 0) {
					FragmentTurn.turnInfos.add(0, new FragmentTurn.PlInfo(6, 17, 0, currentActivity));
				}
				if (FragmentTurn.indexOfTurn(1) < 0) {
					FragmentTurn.turnInfos.add(1, new FragmentTurn.PlInfo(1, 16, 1, currentActivity));
				}
				PrepareMusicListTask sortTask = new PrepareMusicListTask(-1, currentActivity, 0, 6, 17, false, null);
				sortTask.setOnFinishedListener(new PrepareMusicListTask.OnFinishedListener() {
					@Override
					public void onFinished() {
						// true asks sendServiceUpdates to refresh the library page as well; the
						// sort settings for turn 0 are stored after the reload so the tab shows
						// the order just applied.
						updatePlaylists(true);
						FragmentTurn.turnInfos.get(0).setSortBy(6);
						FragmentTurn.turnInfos.get(0).setSortOrder(17);
						if (playerService != null) {
							try {
								playerService.requestReload();
								playerService.refreshTrack();
							} catch (RemoteException e) {
								e.printStackTrace();
								reconnectService();
							}
						}
						// Cleared only after the sort and reload, so onRequestPermissionsResult
						// keeps ignoring results until then.
						isScanPending = false;
					}
				});
				sortTask.execute(new ArrayList[] { items });
			}
			return true;
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			Log.d(logTag, "Volume seekbar changed, volume = " + progress);
			// leftVolumeSlider belongs to the right-hand panel, so a change from the hidden
			// panel's bar is ignored; the popup's bar is neither and always passes.
			if (isLeftHanded && bar == leftVolumeSlider || !isLeftHanded && bar == rightVolumeSlider) {
				Log.d(logTag, "Something messed with hands - tapped on other hands seekbar");
			} else {
				try {
					// Each step is skipped when the value already matches, so an update that comes
					// back into this listener with the same progress does no further work.
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != progress) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						Log.d(logTag, "Changed volume from seekbar tap");
					}
					// Both side bars follow the new value, so the bar of the other hand is right
					// after a switch.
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

	// Starts the analytics session and re-registers the volume observer that onStop removed;
	// unregistering first keeps a single registration when onStart runs with the observer still
	// registered.
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, MusixApplication.flurryApiKey);
		if (volumeObserver != null) {
			ContentResolver contentResolver = getApplicationContext().getContentResolver();
			contentResolver.unregisterContentObserver(volumeObserver);
			contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		}

		// The installed-package check and its analytics report run on every start.
		checkPirateApps();
	}

	// Opens the folder picker; onCreate calls it when the database holds no folders yet.
	protected void openFolders() {
		Intent intent = new Intent(currentActivity, FolderPickerActivity.class);
		startActivity(intent);
	}

	// Decides on a background thread whether any watched folder changed since the saved "lm_date",
	// and starts a scan with a progress dialog when one did. lm_date is stored in seconds, so a
	// value of 1000 means 1,000,000 ms after the epoch.
	void loadLibrary() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				Log.d("AsyncTask", "ActivityMain 355 start");
				MediaDatabase db = MediaDatabase.getInstance(currentActivity);
				long lastSave;
				preferences = CachedPrefs.getInstance(currentActivity);
				lastSave = preferences.getLong("lm_date", 0);
				Date lastModSaved = new Date(lastSave * 1000);
				Log.i("mSavedState", "pref = " + lastModSaved);
				// Column 1 of each folder row is the path handed to scanFolder.
				Cursor cursor = db.getFolders();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						scanFolder(cursor.getString(1), lastModSaved);
					}
					cursor.close();
				}
				Log.d("AsyncTask", "ActivityMain 355 end");
				return null;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				// onPostExecute runs on the main thread, which the progress scan needs to show its
				// dialog.
				if (hasNewFiles) {
					new MediaScanner(currentActivity).startScanWithProgress((FragmentActivity) currentActivity, 5);
				}
			}
		}.execute();
	}

	// Walks a folder tree and sets hasNewFiles when a folder's modification time is after
	// lastTime. Only directory times are compared, which change when entries are added, removed or
	// renamed inside that directory. A newer folder ends the descent on that branch; an unreadable
	// folder makes listFiles return null and the exception is only logged.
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

	// Strictly after: a folder modified at exactly the saved time counts as unchanged.
	boolean isNewerThan(Date date, Date lastMod) {
		return (date.after(lastMod));
	}

	// Polls until the loaded data is complete, then starts the item loader
	protected void startLoader() {
		// The handler binds to the calling thread's Looper, so this must run on a thread that has
		// one; onResume calls it on the main thread. Each call builds a new ItemLists once the
		// data is complete, so every resume starts another poll.
		final Handler handler007 = new Handler();
		handler007.postDelayed(new Runnable() {
			public void run() {
				// Polls every 200 ms with no limit until all three inputs are present.
				if (loadedData.length() < 392 || loadedToken == null || loadedBytes.length < 20) {
					handler007.postDelayed(this, 200);
				} else {
					backgroundLoader = new ItemLists(currentActivity, loadedData);
					backgroundLoader.checkIcons(null);
				}
			}
		}, 200);
	}

	// Overridable; the layout it sets must carry the ids looked up later in onCreate, such as
	// activity_main_root, main_vp_container, indicator, main_container and help_layout.
	protected void showMainLayout() {
		setContentView(ResourceHelper.getLayoutId("main"));
	}

	/**
	 * The classes of the pager's three pages: library, player and queue. A subclass sets its own
	 * before onCreate, as it does FragmentTurn.tabFragmentClass.
	 */
	protected static Class libraryPageClass = Fragment1.class;
	protected static Class playerPageClass = FragmentPlayer.class;
	protected static Class queuePageClass = FragmentTurn.class;

	/**
	 * Puts the three pages (library, player, queue) into the pager, each in its own container,
	 * and, once onCreate has bound the page indicator, follows the page changes and shows the
	 * activity again. After a recreation the fragment manager brings the pages back itself, so
	 * only missing ones are added.
	 */
	private void initViews2() {
		CPager pages = (CPager) findViewById(ResourceHelper.getViewId("main_vp_container"));
		String[] containerNames = { "page_library", "page_player", "page_queue" };
		String[] pageTags = { "mFragment1", "mFragmentPlayer", "mFragmentTurn" };
		Class[] pageClasses = { libraryPageClass, playerPageClass, queuePageClass };
		// One transaction adds all missing pages so they appear together.
		android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int i = 0; i < pageClasses.length; i++) {
			FrameLayout page = new FrameLayout(this);
			page.setId(ResourceHelper.getViewId(containerNames[i]));
			pages.addView(page, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// After recreation the fragment manager restores the tagged fragments itself; adding
			// them again would stack a second copy in the same container.
			if (fragmentManager.findFragmentByTag(pageTags[i]) == null) {
				try {
					// newInstance needs a public no-argument constructor; if it fails the error is
					// only logged and that page stays empty.
					transaction.add(page.getId(), (Fragment) pageClasses[i].newInstance(), pageTags[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// commit is asynchronous; the fragments attach on a later pass of the main loop.
		transaction.commit();

		// Runs once the root layout is attached, after onCreate has bound pager and pageIndicator.
		// The indicator holds the pager's page listener and passes each change on to this one.
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						viewPagerPosition = position;
						// The player page (1) uses the sidebar buttons for shuffle, equalizer and
						// repeat; the other pages use them for play, next and previous.
						if (viewPagerPosition == 1 && !isOverlayVisible()) {
							updateControlButtons();
						} else {
							updateOtherButtons();
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				// Shows the page saved in viewPagerPosition without an extra animation call.
				pager.setCurrentItem(viewPagerPosition);
				// The window shows its loading background again; the root layout itself stays
				// hidden until showPlayerBar reveals it once the player has something to show.
				setVisible(true);
			}
		});
	}

	/**
	 * Reloads every playlist's items from the database off the UI thread, then sorts them again
	 * and tells the library and queue lists, as after any other library change.
	 */
	private void updatePlaylists(final boolean needDrawerLibrary) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				prepareQueue(getApplicationContext());
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the main thread after the reload, because sendServiceUpdates posts to
				// handlers and builds SortHelper objects with the activity.
				sendServiceUpdates(needDrawerLibrary);
			}
		}.execute();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Builds the screen in a fixed order: language and window setup before super.onCreate,
		// background loading of turns and tracks, service binding, pages, sidebars, listeners,
		// then the startup tasks that wait for the service. Many later steps read views or fields
		// that earlier steps set.
		isCreating = false;
		instance = this;

		// ResourceHelper must be initialized before any resource lookup below, including the
		// window background and the layout.
		ResourceHelper.init(getApplicationContext());
		// The full version is detected only when the package name matches exactly; any other
		// package name runs as the free build.
		AppConstants.fullVersion = getPackageName().equals("com.belnevo.musix");

		genreResolver = MediaDatabase.getInstance(this);

		// Window features must be requested before setContentView, which showMainLayout calls
		// further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isReconnecting = false;
		isLoaded = false;
		isMediaReady = false;
		isActivityVisible = false;
		isFirstLaunchDone = true;
		skinPackage = "";

		// The locale is applied before super.onCreate so the fragments and views created next load
		// their strings in the chosen language.
		applyLanguage(getBaseContext());
		super.onCreate(savedInstanceState);
		// A stored skin package switches resource lookups to that package; no value keeps the
		// app's own resources.
		String skinPkg = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getString(AppConstants.skinPkgPrefKey, null);
		if (skinPkg != null)
			ResourceHelper.setRemoteSource(skinPkg, null);
		// Coloured status and navigation bars need API 21; applyWindowColors also re-applies them
		// whenever the theme changes.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			applyWindowColors();
		}

		getWindow().setBackgroundDrawable(ResourceHelper.getDrawable2(backgroundName));

		// The display metrics are stored statically for ResourceHelper's size conversions.
		ResourceHelper.displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(ResourceHelper.displayMetrics);
		applyKeepScreenOn(this);

		final String INCALL_SS = Context.SENSOR_SERVICE;
		sensorManager = (SensorManager) getSystemService(INCALL_SS);
		lastX = 0;
		// Both magnitudes start at earth gravity so the shake filter sees a rise of about 0 on its
		// first event.
		gravityX = SensorManager.GRAVITY_EARTH;
		gravityY = SensorManager.GRAVITY_EARTH;
		statusBarHeight = 0;
		// getIdentifier returns 0 when the platform has no such dimension, and the height then
		// stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) statusBarHeight = getResources().getDimensionPixelSize(resourceId);

		// Sidebar position preference: 0 puts the sidebar on the right, 1 on the left, and 2 lets
		// shakes choose, starting from the last hand saved under sidebarLastPrefKey.
		isSensorMode = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt(AppConstants.sidebarPosPrefKey, 0) == 2;
		sensorThreshold = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt(AppConstants.sensorSensPrefKey, 30);
		if (isSensorMode) {
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			isSensorRegistered = true;
			isLeftHanded = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(AppConstants.sidebarLastPrefKey, false);
		} else {
			sensorManager.unregisterListener(sensorListener);
			isSensorRegistered = false;
			isLeftHanded = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt(AppConstants.sidebarPosPrefKey, 0) == 1;
		}

		// The fullscreen preference picks one of the two window flags and clears the other, so a
		// change in settings takes effect on the next creation.
		if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(getResources().getString(ResourceHelper.getStringId("preference_key_fullscreen")), false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		needsReconnect = false;
		currentActivity = this;
		// The Samsung visualizer fix is read once here; the settings screen updates the field
		// itself later.
		samsungVisualizerFix = SessionEffects.isVisFixEnabled(this);
		fragmentManager = getSupportFragmentManager();
		isStarting = true;
		lastTrackId = -1;

		CachedPrefs.getInstance(currentActivity, false);

		if (savedInstanceState != null) {
			fragmentsRestorePending = true;
		}

		// saveEncodedTimestamp, called through scheduleRefresh, reads leftPanel and layoutRoot,
		// which initViews assigns further down; posting it 500 ms later lets onCreate finish
		// first.
		BootScheduler.getInstance(this).start();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleRefresh();
			}
		}, 500);

			// Loads state on the serial AsyncTask executor: restoreState runs before prepareQueue,
			// because prepareQueue checks currentPosition against the turn restored in
			// currentPlaylistId.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void[] voids) {
					Log.d("AsyncTask", "ActivityMain 532 start");
					boolean isExternalStorageEnabled = (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
					// "audiolib_search_sort_by" is 0 only when it was never stored;
					// resetSortPreferences stores 1 there, so the defaults are written once and
					// the first-run scan flow runs once, provided storage may be written.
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
					// Set last, after every list this task builds is in place.
					isMediaReady = true;

					Log.d("AsyncTask", "ActivityMain 532 end");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					// Integer 17 is sent to the player page when the playing turn is empty; this
					// message carries a plain Integer, not an array.
					if ((itemsByPage == null || itemsByPage.get(currentPlaylistId) == null || itemsByPage.get(currentPlaylistId).size() == 0)
							&& playerHandler3 != null) {
						Message message = new Message();
						message.obj = 17;
						playerHandler3.sendMessage(message);
					}

					// Turn 1 is the list that mediaReceiver checks for the favorite icon, so its
					// items are handed to TrackMover once after loading.
					if (itemsByPage != null && itemsByPage.get(1) != null) {
						new TrackMover(currentActivity).moveTracks(itemsByPage.get(1), true, false, true, null);
					}
				}
			}.execute();

		showMainLayout();
		// The window stays hidden until the runnable posted by initViews2 shows it after the first
		// layout pass.
		setVisible(false);
		Log.i("MusiX", "onCreate startActivity");
		rootLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("activity_main_root"));
		// The listener puts the window background back whenever the theme changes.
		ThemeBinder.bindWindowListener(rootLayout,new ResourceHelper.ChangeListener() {
			@Override
			public void getPositiveButton() {
				getWindow().setBackgroundDrawable(ResourceHelper.getDrawable2(backgroundName));
			}
		});
		// The root stays invisible until showPlayerBar reveals it, so partly laid-out views never
		// show.
		rootLayout.setVisibility(View.INVISIBLE);

		backgroundLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("main_background"));
		mainContainer = (FrameLayout) findViewById(ResourceHelper.getViewId("main_container"));
		helpLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("help_layout"));
		playlistItems = new ArrayList<Item>();
		mediaEntries = new ArrayList<Track>();
		appContext = getApplicationContext();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		isStarting = false;

		// retryCount becomes 1 in startPlayerWithRetry, which is the only count that registers the
		// playback receiver and creates the ServiceConnection.
		retryCount = 0;
		startPlayerWithRetry();

		// initViews2 runs before pager and pageIndicator are assigned below; its posted runnable
		// uses them only after onCreate has returned.
		initViews2();

		new Handler();
		// Checks the folder table on the thread pool, so it runs in parallel with the serial
		// loading task above. If folders exist, missing or empty ones are deleted, the library is
		// rechecked and folder watchers start; otherwise the folder picker opens.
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
						// The count is read after the list, so a folder table that is empty gives
						// false and opens the picker.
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
								// list() returns null for an unreadable folder; the
								// NullPointerException then ends the loop and is only logged by
								// the outer catch.
								if (!file.exists() || file.list().length == 0) {
									MediaDatabase
											.getInstance(appContext)
											.deleteFolder(folder);

									// Code 11 tells the list page that a folder was removed.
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

			// THREAD_POOL_EXECUTOR keeps this task from waiting behind the serial loading task.
			t2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

		pager = (CPager) findViewById(ResourceHelper.getViewId("main_vp_container"));
		pager.setSelected(false);
		pager.setSaveEnabled(true);
		// A hardware layer keeps the pager's page transitions smooth while the contents stay
		// unchanged.
		pager.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		bitmapCache = new AlbumArtLoader(this);
		SmoothieManager.Builder builder = new SmoothieManager.Builder(bitmapCache);
		builder.setCacheEnabled(true).setCacheSize(20);
		// One thread more than the processor count, so a device with 4 cores decodes art on 5
		// threads.
		builder.setThreadCount(Runtime.getRuntime().availableProcessors() + 1);
		smoothieManager = builder.build();

		pageIndicator = (UnderlinePageIndicator) findViewById(ResourceHelper.getViewId("indicator"));
		ThemeBinder.bindWindowListener(pageIndicator,new ResourceHelper.ChangeListener() {
			@Override
			public void getPositiveButton() {
				pageIndicator.setSelectedColor(ResourceHelper.getColor2("page_indicator"));
			}
		});
		pageIndicator.setSelectedColor(ResourceHelper.getColor2("page_indicator"));
		// The indicator is bound to the pager here; initViews2's posted runnable then puts its
		// page listener on this indicator.
		pageIndicator.setMyViewPager(pager);
		pageIndicator.setFades(false);
		// initViews must run first: the listeners set next use the sidebar views and volume bars
		// it looks up.
		initViews();
		initButtonListeners();
		registerMediaScanReceiver();

		Log.i("MusiX", "onCreate ok");

		// The overlay fragments use the framework fragment manager, so help markers restart
		// whenever that back stack changes.
		getFragmentManager().addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				HelpFragment.restart();
			}
		});

		// A negative "skin_show_count" turns the skin selector off; zero or more lets the
		// scheduler decide when it appears.
		if (currentActivity.getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getInt("skin_show_count", 0) >= 0) {
			Runnable showSkinSelector = new Runnable() {
				@Override
				public void run() {
					SkinSelectorDialog selectorDialog = new SkinSelectorDialog();
					selectorDialog.setOnSkinSelectedListener(new SkinSelectorDialog.OnSkinSelectedListener() {
						@Override
						public void onSkinSelected(String packageName) {
							SharedPreferences pref = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS);
							// Picking the app's own package removes the stored skin, so the
							// built-in resources are used again.
							if (currentActivity.getPackageName().equals(packageName)) {
								pref.edit().remove(AppConstants.skinPkgPrefKey).apply();
							} else {
								pref.edit().putString(AppConstants.skinPkgPrefKey, packageName).apply();
							}

							if (playerService != null) {
								try {
									playerService.loadSkin(packageName);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					});
					selectorDialog.show(fragmentManager, "tag_skin_select_dialog");
				}
			};
			// Both requests use id 1102 and the same runnable, so whichever condition the
			// scheduler meets first shows the selector.
			BootScheduler.getInstance(this).requestSchedule(1102, 4, 3, showSkinSelector);
			BootScheduler.getInstance(this).requestSchedule(1102, 1, 0, showSkinSelector);
		}

		askOverlayPermission();

		// Both handlers exist only from here on; code that can run earlier, like the shake
		// listener and reconnectService, checks them for null.
		deleteHandler = new Handler(mHandlerCallback);
		backgroundHandler = new Handler(messageCallback);

		playerController = createNavigationBar(currentActivity);
		resumed = true;

		// Polls every 50 ms until a file from the launch intent has been opened and the service
		// reports active with the player layout ready; then it updates the sidebar, syncs the
		// history queues, refreshes the track and widgets, and stops. If the service never reports
		// active, it keeps polling.
		final Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A file opened before the service was bound (onResume) opens once the service
					// is bound and the queue's first load is done, so that the player takes it.
					if (MediaScanner.pendingPath != null) {
						if (playerService == null || !isLoaded) {
							h.postDelayed(this, 50);
							return;
						}
						new MediaScanner(MainActivity.this).openTrackByPath(MediaScanner.pendingPath);
						MediaScanner.pendingPath = null;
					}
					// activate is called on every pass where the service reports active, before
					// the layout check below.
					if (playerService != null && playerService.isActive()) {
						try {
							playerService.activate();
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
						// hasTracks and the current index are read from the service before the
						// sync, so the play-on-start check uses the queue the service already
						// holds.
						boolean hasNext = playerService.hasTracks();
						currentPosition = playerService.getCurrentIndex();

						try {
							boolean playOnStart = currentActivity.getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).
									getBoolean(currentActivity.getResources().getString(ResourceHelper.getStringId("preference_key_play_on_start")), false);

							if (playOnStart && hasNext && !playerService.isActive()) {
								playerService.playFrom(playerService.getCurrentIndex(), playerService.getPlaybackPosition());
							}

							// The playlist name goes to the service before syncPlayerQueues drains
							// its play counts and history into the database.
							playerService.setPlaylistName(MediaDatabase.getInstance(currentActivity).getTurnName(currentPlaylistId));
							syncPlayerQueues();
						} catch (RemoteException e) {
							e.printStackTrace();
							reconnectService();
							h.postDelayed(this, 50);
							// Returning here means refreshTrack and updateWidgets run only after a
							// successful sync.
							return;
						}
						playerService.refreshTrack();
						playerService.updateWidgets();

						// Message 0 restarts the visualizer after the track has been refreshed.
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

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The observer is registered here and again in onStart, which unregisters it first.
		volumeObserver = new VolumeObserver(this, new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

	}

	public static boolean flagQ = false;				

	public static int counterV = 0;
	/**
	 * Album id of the list's source, beside counterV (artist) and counterY (genre).
	 */
	public static int counterW = 0;
	// Turn id of the queue tab shown on page 2; closePlaylist steps it back when its tab closes,
	// and sendServiceUpdates sorts it when it differs from the playing turn.
	public static int queueTabPosition = 0;

	// Colours the system bars from the theme and repeats it on each theme change; it uses API 21
	// calls, so onCreate calls it only on API 21 and above.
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
		// Registering globally as well as on the decor view keeps the colours in step with theme
		// changes while the view is attached.
		ResourceIds.registerChangeListener(windowListener);
	}


	// Asks for the draw-over-other-apps permission through a scheduled dialog on API 23 and above
	// when it is not granted yet.
	protected void askOverlayPermission() {
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(currentActivity)) {
			SharedPreferences sp = currentActivity.getSharedPreferences(
					AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
			int askCount = sp.getInt("overlay_ask_count", 0);
			// A negative ask count means the dialog is never shown again
			if (askCount >= 0) {
				final BootScheduler bs = BootScheduler.getInstance(this);
				// Request id 1101 is shared by nothing else in this class.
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

	public AlbumArtLoader getDataManager() {
		return bitmapCache;
	}

	// Drains two queues the service keeps and writes them to the database. getHistoryCounts
	// returns a name and a count as two strings, and a count of "3" calls incrementListingCount
	// three times for that name; getHistoryNames returns pairs for updateRecentlyPlayed. Each loop
	// stops at a null, short, or empty answer.
	private void syncPlayerQueues() {
		if (playerService != null) {
			try {
				int len, i;
				String[] namesPlc2 = playerService.getHistoryCounts();
				while (namesPlc2 != null && namesPlc2.length == 2 && namesPlc2[0] != null && namesPlc2[1] != null
				&& !namesPlc2[0].isEmpty() && !namesPlc2[1].isEmpty()) {
					len = Integer.parseInt(namesPlc2[1]);
					for (i = 0; i < len; i++) {
						genreResolver.incrementListingCount(namesPlc2[0]);
					}
					namesPlc2 = playerService.getHistoryCounts();
				}
				String[] namesPl2 = playerService.getHistoryNames();
				while (namesPl2 != null && namesPl2.length == 2 && namesPl2[0] != null && namesPl2[1] != null
						&& !namesPl2[0].isEmpty() && !namesPl2[1].isEmpty()) {
					genreResolver.updateRecentlyPlayed(namesPl2[0], namesPl2[1]);
					namesPl2 = playerService.getHistoryNames();
				}

			} catch (RemoteException e) {
				reconnectService();
				e.printStackTrace();
			}
		}
	}



	// Hides the logos that do not fit into the sidebar height in portrait. All parts are summed in
	// pixels from dp sizes and the drawables' aspect ratios. For example, with a height of 800 px,
	// other parts of 700 px and a logo of 200 px, 700 + 120 exceeds 800, so the logos go; 700
	// alone fits, so the logo type stays.
	protected void layoutSidebar() {
		float screenHeight = (float)(rootLayout.getHeight());
		float dimension = currentActivity.getResources().getDimension(ResourceIds.getDimenId("sidebar_width"));
		float size2 = MiscUtils.dpToPx(160.0F, MainActivity.currentActivity);
		float imageHeight = MiscUtils.dpToPx(10.0F, MainActivity.currentActivity) + dimension;
		
		Drawable drawable = currentActivity.getResources().getDrawable(ResourceIds.getDrawableIdFromPackage("sidebar_btn_menu"));
		// A drawable's height for a given width keeps its aspect ratio: minimum height divided by
		// minimum width, times the sidebar width, minus a 10 dp margin.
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

		// The trial logo's own pixel height counts, because the largest trial logo is the tallest
		// the logo type view can show.
		float trialLogoHeight = currentActivity.getResources().getDrawable(ResourceIds.getDrawableIdFromPackage("logo_trial_max")).getIntrinsicHeight();

		// hide the logos that do not fit into the sidebar height
		if (size2 + imageHeight + menuHeight + middleSpace + 0.6 * logoHeight + trialLogoHeight + settingsHeight > screenHeight) {
			// Only 60% of the logo height counts here, so the logo is dropped a little before it
			// would strictly overflow.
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
		
		// The second check leaves the logo out, so the logo type is hidden only when the sidebar
		// is short even without the logo.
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
	
	// Schedules the promo dialog with id 1104; nothing is scheduled while the activity is not
	// resumed.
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


	// Returns the trial time left in milliseconds: 14 days from the first run, or a 5-day
	// extension counted from a later install or update when that came at least 14 days after the
	// first run. Version data from VersionInfo is updated on the way. A result above 14 days
	// becomes 0, and a missing package gives minus the current time.
	public long getRemainingTrialTime() {
		// 14 days are 1,209,600,000 ms and 5 days 432,000,000 ms.
		long trialPeriod = 14 * 24 * 60 * 60 * 1000L;
		long extensionPeriod = 5 * 24 * 60 * 60 * 1000L;
		showToucherPromo(false);
		// Used when the package lookup fails; saveEncodedTimestamp adds the current time to the
		// result, so this fallback yields an expiry at time 0, already past.
		long fallback = -System.currentTimeMillis();
		long trialLeft;
		try {
			long install_time = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).firstInstallTime;
			// Without stored version data the trial runs from the install time. Installed 3 days
			// ago, 11 days are left.
			if (!VersionInfo.getInstance().isStarted()) {
				trialLeft = install_time + trialPeriod - System.currentTimeMillis();
				if (trialLeft > trialPeriod) {
					trialLeft = 0;
				}
				return trialLeft;
			}
			// Each read below comes from VersionInfo as saved by earlier calls.
			long firstRunDate = VersionInfo.getInstance().getFirstRunTime();
			int curr_vers = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionCode;
			int nowVersion = VersionInfo.getInstance().getLastVersionCode();
			long lastUpdateDate = VersionInfo.getInstance().getLastUpdateTime();
			int wasVersion = VersionInfo.getInstance().getPreviousVersionCode();
			// A missing first-run time is filled with the install time and current version, so the
			// branches below see a fresh trial.
			if (firstRunDate <= 0 ) {
				// no first run stored yet
				VersionInfo.getInstance().saveVersionInfo(install_time, curr_vers, install_time, curr_vers);
				nowVersion = curr_vers;
				firstRunDate = install_time;
			}

			// Same version as stored: an install at least 14 days after the first run counts as a
			// reinstall and gets the 5-day extension. Example: first run on day 0, reinstalled on
			// day 20, checked on day 21, leaves 4 days.
			if (curr_vers == nowVersion) {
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
					// A normal run within the first version: 14 days from the first run, with the
					// current install time saved as the update time.
					VersionInfo.getInstance().saveVersionInfo(firstRunDate, nowVersion, install_time, curr_vers);
					trialLeft = trialPeriod + firstRunDate - System.currentTimeMillis();
				}
			} else if (wasVersion != curr_vers) {
				showToucherPromo(true);
				// Here the 10-day threshold applies instead of 14: an update at least 10 days
				// after the first run is measured with the 5-day extension.
				if (wasVersion == nowVersion) {
					if (firstRunDate != lastUpdateDate && lastUpdateDate - firstRunDate >= 10 * 24 * 60 * 60 * 1000L) {
						trialLeft = extensionPeriod + lastUpdateDate - System.currentTimeMillis();
					} else {
						trialLeft = trialPeriod + firstRunDate - System.currentTimeMillis();
					}
				} else {
					trialLeft = extensionPeriod + lastUpdateDate - System.currentTimeMillis();
				}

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
		// A value above the full period can only come from times in the future, so it is treated
		// as no time left.
		if (trialLeft > trialPeriod) {
			trialLeft = 0;
		}
		return trialLeft;

	}
	// Shows the pro logo and returns Long.MAX_VALUE when setupKeyIndex is 1; otherwise shows the
	// trial logos and returns -1, so the caller keeps the trial expiry. trial_time_left is an
	// absolute time, and the remaining time is that minus now.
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
				updateTrialLogo(logoView, trial_time_left-System.currentTimeMillis());
			}
			if (logoView2 != null) {	
				updateTrialLogo(logoView2, trial_time_left-System.currentTimeMillis());
			}
			updateTrialLogo(FragmentPlayer.logoView, trial_time_left-System.currentTimeMillis());
		}	
		return result;
	}

	// Computes the expiry time, shows the matching logos, stores it as Base64 in encodedExpiry and
	// sends it to the service one second later. Example: with 5 days left the expiry is now +
	// 432,000,000 ms; with setupKeyIndex 1 it is Long.MAX_VALUE.
	private void saveEncodedTimestamp() {
		
		lastUpdateTime = System.currentTimeMillis();
		
		// ItemLists is told the pro state before the logos are drawn.
		int setupKeyIndex = getSetupKeyIndex();
		if (setupKeyIndex == 1) {
			ItemLists.notifyProState(true);
		} else {
			ItemLists.notifyProState(false);
		}
		ImageView logoView = (ImageView)leftPanel.findViewById(ResourceIds.getViewId("right_panel_logo_type"));
		ImageView logoView2 = (ImageView)layoutRoot.findViewById(ResourceIds.getViewId("left_panel_logo_type"));		
		// An absolute time: lastUpdateTime plus the remaining trial time.
		long trial_time_left = lastUpdateTime + getRemainingTrialTime();
		long resulting_expiration_date = updatePanelLogos(logoView2, logoView, setupKeyIndex, trial_time_left);

		// A negative result comes from the trial branch of updatePanelLogos, which leaves the
		// trial expiry in place.
		if (resulting_expiration_date < 0) {
			resulting_expiration_date = trial_time_left;
		}
		encodedExpiry = Base64.encodeToString(String.valueOf(resulting_expiration_date).getBytes(), Base64.DEFAULT);
		// The delay gives the service connection time to be set up; with no service or no value
		// nothing is sent.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {				 
			@Override
			public void run() {
				if(playerService != null && !encodedExpiry.equals("")) {
					try {
						playerService.setExpiryToken(encodedExpiry);
					} catch (RemoteException e) {
						e.printStackTrace();
						reconnectService();
					}
				}
			}
		}, 1000L);
	}

	// saveEncodedTimestamp runs first because checkReminder decodes the encodedExpiry it sets; an
	// empty value would not parse.
	private void scheduleRefresh() {
	
		saveEncodedTimestamp();
		

		int setupKeyIndex = getSetupKeyIndex();

		// A negative "show_date_id_100" turns the rate dialog off; otherwise it is requested under
		// id 1100 and again under id 100 with 172,800,000 ms, which is 48 hours.
		if (CachedPrefs.getInstance(this).getLong("show_date_id_100", 0L) >= 0) {
			BootScheduler bs = BootScheduler.getInstance(this);
			bs.requestSchedule(1100, 4, 5,
					new Runnable() { @Override public void run() { playerController.showRateDialog(true, true); } });
			bs.requestSchedule(100, 2, 172800000, 
					new Runnable() { @Override public void run() { playerController.showRateDialog(true, true); } });
		}
		
		// Reminders and the end dialog only matter while the pro key index is not 1.
		if ( setupKeyIndex != 1) {
			checkReminder();
		}

	}

	private long getShowDateId() {
		return CachedPrefs.getInstance(currentActivity).getLong("show_date_id_100", 0L);
	}


	// The scanner broadcasts carry file: URIs, and an IntentFilter with a data scheme matches only
	// intents with matching data, so the scheme must be set. Adding the same scheme three times
	// leaves one entry.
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
	// Sends the UI update action with value 3 through a PendingIntent, then sets isCreating so the
	// following onStop skips pausePlayback. closeActivity, verifySignature and the
	// denied-permission path call it before leaving.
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

	// Compares the first signing certificate with key as a character string; a mismatch, or a
	// package that cannot be found, broadcasts the UI update and ends the process.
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

	// Logs one analytics event with both flags on a new thread, so the package lookups' caller is
	// not held up by the report.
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

	// Builds each package name from the four arrays of a group and sets the group's flag when any
	// of them is installed.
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

	// getApplicationInfo throws for a package that is not installed; any exception returns false.
	private boolean isPackageInstalled(String packagename) {
		try {
			return getPackageManager().getApplicationInfo(packagename, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}
	// 0 follows the sensor in all directions, 1 locks portrait and 2 landscape; other values leave
	// the orientation as it is.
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

	// Sets the app's locale from preferences: 0 uses the locale MusixApplication recorded, any
	// other value picks entry value - 1 of the "language_codes" array.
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
			// The code must have the form language_country, such as "en_US", which gives language
			// "en" and country "US". A code without "_" makes indexOf return -1, substring throws,
			// and the locale stays unchanged.
			language = locale_code.substring(0, locale_code.indexOf("_"));
			country = locale_code.substring(locale_code.indexOf("_") + 1);
			locale = new Locale(language, country);
		} catch ( Exception e) {
			e.printStackTrace();
		}
		
		// Both the default locale and the resources' configuration are set, so new and existing
		// Resources return the chosen language.
		if(locale != null){
			Log.d(logTag, "Default locale: "+ MusixApplication.locale + " Setting up "+ locale_code);
			Locale.setDefault(locale);
			Configuration config = context.getResources().getConfiguration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, null);
		}
	}

	// The "bg_gray_rb" choice draws the cube background on rootLayout; any other choice unbinds it
	// and paints the root black.
	public static void applyBackground(int selectedBackground) {
		if (selectedBackground == ResourceIds.getViewId("bg_gray_rb")) {
			// Binds again only when the host view changed or a listener is missing, so repeated
			// calls with the same choice reuse the bound drawable.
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
			// Both listeners are removed before the references are dropped, so the old drawable
			// stops following theme changes.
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

	// Clears every overlay flag, then restores the page, playing turn and queue tab. With saved
	// state they come from the bundle, otherwise from preferences, where the queue tab is set to
	// the playing turn. The track position is read from preferences in both cases, and a negative
	// value becomes 0.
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
				queueTabPosition = currentPlaylistId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Receives the UI update broadcasts and passes them to the PlaybackBroadcastListener;
	// onDestroy unregisters and drops it.
	private IntentReceiver phoneReceiver = new IntentReceiver();
	
	private void registerServiceReceiver() {

		// Registers once per activity; onResume calls this on every resume.
		if ( !receiverRegistered || phoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(AppConstants.getUiUpdateAction());
			registerReceiver(phoneReceiver, filter);
			phoneReceiver.setListener(serviceCallback);
			receiverRegistered = true;					
		}

	}

	IntentReceiver.ReceiveListener serviceCallback = new PlaybackBroadcastListener(this);
	
	// Asks for a service rebind from any thread by posting message 24 to the main thread, at most
	// once per 500 ms. Three failures within 200 ms cause a single rebind.
	public static void reconnectService() {
		
		if (System.currentTimeMillis() - lastReconnectTime > 500) {
			Log.d(logTag, "Trying to reconnect service");
			lastReconnectTime = System.currentTimeMillis();
	        
	        if (backgroundHandler != null) {
				Message message = new Message();
				Integer[] messageContent = new Integer[1];
				messageContent[0] = 24;
				message.obj = messageContent;
				backgroundHandler.sendMessage(message);
			}
		}
	}

	public static ImageView sideImageView12;
	public static String[] primaryLabels;
	public static String[] secondaryLabels;
	public static String[] extraLabels;
	// Whether the service was playing, read 200 ms after each connection.
	public static boolean playerRunning = false;
	public PopupWindow extraPopup;

	// The first call of a cycle registers the playback receiver and creates the ServiceConnection;
	// every call starts and binds the service. Message 24 resets retryCount to start a new cycle.
	private void startPlayerWithRetry() {
		if (++retryCount > 2000) return;
		Log.i(logTag, "onCreate() startPlayer()");
		// The connection object is built once per cycle and bound again on later calls.
		if (retryCount == 1) {
			registerPlaybackReceiver();
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					Log.i(logTag, "onServiceDisconnected");
					// playerService is cleared at once so callers stop using the dead binder.
					playerService = null;
					// This tells the delayed task in the next onServiceConnected to send setExpiryToken
					// again.
					needsReconnect = true;
					isServiceBound = false;
					// Rebinds by itself only when the loss was unexpected; while isReconnecting is
					// set, the code that unbound will bind again.
					if (serviceConnection != null && !isReconnecting)
					{
						bindPlayerService();
					}
				}

				@Override
				public void onServiceConnected(ComponentName arg0, IBinder arg1) {
					playerService = UpdateService.Stub.asInterface(arg1);
					try {
						// resumeService runs first on every connection; a failure here is only
						// logged.
						playerService.resumeService();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Log.i(logTag, "onServiceConnected");
					isServiceBound = true;
					isReconnecting = false;

					// Runs 200 ms after connecting: refreshTrack() comes first, then playerRunning is
					// read from the service. A RemoteException here starts a reconnect.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (playerService != null) {
								try {
									playerService.refreshTrack();
									playerRunning = playerService.isPlaying();
								} catch (RemoteException e) {
									e.printStackTrace();
									reconnectService();
								}
							}
						}
					}, 200);


					// This runs 2000 ms after connecting. setExpiryToken is sent only when the previous
					// connection was lost (needsReconnect). A RuntimeException from this block
					// reposts the whole task after 100 ms. The encodedExpiry step below still
					// runs on that pass.
					final Handler handler3 = new Handler();
					handler3.postDelayed(new Runnable() {
						public void run() {
							if (playerService != null) {
								try {
									if(needsReconnect){

										try{
										if (backgroundLoader != null && backgroundLoader.isEnabled()) {
											playerService.setExpiryToken(encodedExpiry);
										}
										else {
											playerService.setExpiryToken(Base64.encodeToString(String.valueOf(Long.MAX_VALUE).getBytes(), Base64.DEFAULT));
										}}catch(RemoteException e){
											e.printStackTrace();
											reconnectService();
										}

										needsReconnect = false;
									}

									try{playerService.broadcastUiUpdate();}catch(RemoteException e){
										e.printStackTrace();
										reconnectService();
									}
								} catch (Exception e) {
									handler3.postDelayed(this, 100);
								}

								// A non-empty encodedExpiry is sent after broadcastUiUpdate() on every run,
								// whether or not needsReconnect was set. So it overrides the value
								// sent above.
								if(!encodedExpiry.equals(""))
								{
									try{playerService.setExpiryToken(encodedExpiry);}catch(RemoteException e){
										e.printStackTrace();
										reconnectService();
									}
								}
							}
						}
					}, 2000);
				}
			};
		}

		try {
			bindPlayerService();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		final Handler handlerg = new Handler();
		handlerg.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This polls every 200 ms while licenseKeyBuffer is shorter than 1650 characters. The
				// fixed text is appended once, only when the length is 666 to 669. Polling then
				// stops because the length is past both limits. A length of 1650 or more also
				// stops it.
				if (licenseKeyBuffer.length() < 670 && licenseKeyBuffer.length() > 665) {
					licenseKeyBuffer = licenseKeyBuffer+"1f211fd7f587aef05fac181a866f21f7d518a038d0c3955039960769df64662038e12af5cdd783507e4549778ade88b864bece469ee6de98195b003b0484a438823b5ed3346aa308a4d705ba2eaa50cab89f0e7e8e39302a796d64a4be95e17a4a51c5a66953ad197b73eb2467a08348260fd24458cdf6b02f7a1cfb22b2bd565fd291b517667c0d9fc4377f47890886f9861516a90fe3d36e98dd85cdf3e78cea62490e02f66ccb352f0e9c93d11c87f45467a0fc0ea65790a3b556d7b470437ca2bfe95fc717c60dddc499eb333b78d6d0af107dfe11952f87ce067b31da1c2e9f22b74623589594d422e3332e424bb6a6a276c646a7034dd3a24b178a64a2ab04faa698ec1f43e7f8aa55f7c150e08d066e5b2eaaedefe27c664e64a140effc8a2fb88446a2ea64e9650b6afe2602f35c409f09a7adf0b8aaa68ec05f8aeb5fe5612f5303fc3782c5ff54db1bebdebce321268b4cfdc37d3b11e1615b27782c04c02e87eb39644c2020ee7e34179038db847cdc4a22ed8d241099e77166af6ff9817c8cc66d07b85515905633f84c932194d1b2be0e4514fe998170a779f01da4a2ce9271db65866e4ff0712a65636d7de2824f6339bec91ad2e4a185a36c32872f98ec64cabbb5d3a860dfd3706ea0128d3e24b3bb843b1704e6f79854a32101841454a623f542e42";
				} else if (licenseKeyBuffer.length() < 1650) {
					handlerg.postDelayed(this, 200);
				}
			}
		}, 100);
	}

	// On API 26 and above the service is started with startForegroundService, so it keeps running
	// after the activity unbinds; it is then bound with BIND_AUTO_CREATE through
	// serviceConnection, which must already exist.
	protected void bindPlayerService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(currentActivity, MusicPlayerService.class));
		} else {
			startService(new Intent(currentActivity, MusicPlayerService.class));
		}
		bindService(new Intent(this, MusicPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Uses the current pager page, playlist and page as the route. Arguments 4 and 5 are -1.
	 */
	public static void sendPlayerMessage(){
		int playlistKind = viewPagerPosition;
		int playlistGroup = currentPlaylistIndex;
		int playlistSlot = currentPageIndex;
		int messageArgument2 = -1;
		int messageArgument3 = -1;
		dispatchPlayerMessage(playlistKind, playlistGroup, playlistSlot, messageArgument2, messageArgument3);
	}

	// Same route as the other overload, with arguments 4 and 5 given by the caller.
	public static void sendPlayerMessage(int messageArgument2, int messageArgument3){
		int playlistKind = viewPagerPosition;
		int playlistGroup = currentPlaylistIndex;
		int playlistSlot = currentPageIndex;
		dispatchPlayerMessage(playlistKind, playlistGroup, playlistSlot, messageArgument2, messageArgument3);
	}
	
	// Routes by the given three arguments instead of the current page, playlist and tab.
	public static void sendPlayerMessageFor(final int messageArgument1, final int messageArgument2, final int messageArgument3) {
		dispatchPlayerMessage(messageArgument1, messageArgument2, messageArgument3, -1, -1);
	}
	
	/**
	 * Routing by arguments 1 to 3: (0,0,0) goes to mainHandler2, (0,0,1..5) to
	 * playerHandler2, (0,1..5,any) to mainHandler3, and (2,any,any) to playlistHandler. Any
	 * other combination, or a null handler, drops the message. The payload starts with 9, followed
	 * by arguments 4 and 5. The mode-2 payload has an extra 0 before them. This runs on a new
	 * thread: sendMessage queues the message to each handler's own looper. Exceptions are ignored.
	 */
	public static void dispatchPlayerMessage(final int messageArgument1, final int messageArgument2, final int messageArgument3, final int messageArgument4, final int messageArgument5) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					switch (messageArgument1) {

			        case 0:
			        	switch (messageArgument2) {
						case 0:
							switch (messageArgument3) {
							case 0:
								if(mainHandler2 != null){
									Message message = new Message();
									message.obj = new int[]{9, messageArgument4, messageArgument5};
									mainHandler2.sendMessage(message);
								}
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								if(playerHandler2 != null){
									Message message = new Message();
									message.obj = new int[]{9, messageArgument4, messageArgument5};
									playerHandler2.sendMessage(message);
								}
								break;
							default:
								break;
							}
							break;

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							if(mainHandler3 != null){
								Message message = new Message();
								message.obj = new int[]{9, messageArgument4, messageArgument5};
								mainHandler3.sendMessage(message);
							}
							break;
						default:
							break;
						}
			        	break;
			        case 2:
			        	if(playlistHandler != null){
							Message message = new Message();
							message.obj = new int[]{9, 0, messageArgument4, messageArgument5};
							playlistHandler.sendMessage(message);
						}
			        	break;
			        default:
			        	break;
			        }
				}
				catch(Exception e){
					
				}	
			}
		}).start();
	}
	
	// Shows shuffle, equalizer and repeat on the sidebar for the player page. State comes from the
	// service, or from stored settings when no service is bound, with repeat defaulting to 1. Each
	// view is rebound only when its tag differs from the wanted icon.
	public static void updateControlButtons() {
		Log.d(logTag, "changeBtnForPlayer");
		int repeat = 0;
		boolean shuffle = false;
		// The equalizer icon comes from the stored "equalizer" preference, not from the service.
		setEqualizerButtonState(CachedPrefs.getInstance(appContext).getBoolean("equalizer", false));
		try{
			if (playerService != null) {
				repeat = playerService.getRepeatMode();
				shuffle = playerService.isShuffle();
			} else {
				repeat = CachedSettings.getInstance(currentActivity).getInt("playlist_repeat", 1);
				shuffle = CachedSettings.getInstance(currentActivity).getBoolean("playlist_shuffle", false);
			}
		}catch(Exception e){
			e.printStackTrace();}
		
		String playShuffleState;
		if (shuffle) {
			playShuffleState ="shuffle_button_selector";	
		}
		else{
			playShuffleState ="shuffle_button_selector_false";	
		}
		
		if (sideImageView1 != null) {
			if (sideImageView1.getTag() == null || !((String)sideImageView1.getTag()).equals(playShuffleState)) {
				leftPlaySkin.bind(playShuffleState);
				sideImageView1.setTag(playShuffleState);
			}
		}
		
		if (sideImageView7 != null) {
			if (sideImageView7.getTag() == null || !((String)sideImageView7.getTag()).equals(playShuffleState)) {
				leftPlayTheme.bind(playShuffleState);
				sideImageView7.setTag(playShuffleState);
			}
		}
		
		// Repeat mode 0, 1 and 2 pick the three repeat icons; cycleRepeatMode shows the
		// "repeate_all" text for 0, "repeate_off" for 1 and "repeate_one" for 2.
		String repeatIconState;
		if (repeat == 0) {
			repeatIconState="repeat_button_selector";	
		}
		else if(repeat == 1){
			repeatIconState="repeat_button_selector_one";	
		}
		else{
			repeatIconState="repeat_button_selector_twoo";	
		}
		
		if (sideImageView3 != null) {
			if (sideImageView3.getTag() == null || !((String)sideImageView3.getTag()).equals(repeatIconState)) {
				leftRepeatSkin.bind(repeatIconState);
				sideImageView3.setTag(repeatIconState);
			}
		}
		
		if (sideImageView9 != null) {
			if (sideImageView9.getTag() == null || !((String)sideImageView9.getTag()).equals(repeatIconState)) {
				leftPrevTheme.bind(repeatIconState);
				sideImageView9.setTag(repeatIconState);
			}
		}
	}
	
	// Shows previous, play or pause, and next on the sidebar for pages other than the player and
	// for any overlay.
	public static void updateOtherButtons() {
		Log.d(logTag, "changeBtnForOther");
		// Both panels' copies (3 and 9, 1 and 7, 2 and 8) get the same icon. The tag check skips
		// redundant bind calls.
		if (sideImageView3 != null) {
			if (sideImageView3.getTag() == null || !((String)sideImageView3.getTag()).equals("sidebar_btn_previous")) {
				leftRepeatSkin.bind("sidebar_btn_previous");
				sideImageView3.setTag("sidebar_btn_previous");
			}
		}
		
		if (sideImageView9 != null) {
			if (sideImageView9.getTag() == null || !((String)sideImageView9.getTag()).equals("sidebar_btn_previous")) {
				leftPrevTheme.bind("sidebar_btn_previous");
				sideImageView9.setTag("sidebar_btn_previous");
			}
		}
		
		try {
			String playStateIcon;
			if (playerService != null) {
				if (playerService.isActive()) {
					playStateIcon = "sidebar_btn_pause";
				} else {
					playStateIcon = "sidebar_btn_play";
				}
			}
			else {
				playStateIcon = "sidebar_btn_play";
			}
			
			if (sideImageView1 != null) {
				if (sideImageView1.getTag() == null || !((String)sideImageView1.getTag()).equals(playStateIcon)) {
					leftPlaySkin.bind(playStateIcon);
					sideImageView1.setTag(playStateIcon);
				}
			}
			
			if (sideImageView7 != null) {
				if (sideImageView7.getTag() == null || !((String)sideImageView7.getTag()).equals(playStateIcon)) {
					leftPlayTheme.bind(playStateIcon);
					sideImageView7.setTag(playStateIcon);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			leftPlaySkin.bind("sidebar_btn_play");
			leftPlayTheme.bind("sidebar_btn_play");
		}
		
		if (sideImageView2 != null) {
			if (sideImageView2.getTag() == null || !((String)sideImageView2.getTag()).equals("sidebar_btn_next")) {
				equalizerHelper.bind("sidebar_btn_next");
				sideImageView2.setTag("sidebar_btn_next");
			}
		}

		if (sideImageView8 != null) {
			if (sideImageView8.getTag() == null || !((String)sideImageView8.getTag()).equals("sidebar_btn_next")) {
				equalizerHelperAlt.bind("sidebar_btn_next");
				sideImageView8.setTag("sidebar_btn_next");
			}
		}
	}
	
	// aboutShown and the help flag are not part of it, so the about page and help keep the
	// player-page sidebar controls.
	public static boolean isOverlayVisible() {
		return (equalizerShown || inTagMode || flagQ || inResetMode || inEditMode);
	}
	
	// Wires the sidebar buttons of both panels. Each listener returns at once for a button in the
	// hidden panel, and disables both copies while it runs so a second tap during the handler is
	// not acted on. Buttons 1, 2 and 3 act as shuffle, equalizer and repeat on the player page
	// without overlay, and as play, skip and seek controls elsewhere.
	private void initButtonListeners() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView5) || (!isLeftHanded && v == sideImageView11)) {
					return;
				}
				
				sideImageView5.setEnabled(false);
				sideImageView11.setEnabled(false);
				MainActivity.this.onBackPressed();
				sideImageView5.setEnabled(true);
				sideImageView11.setEnabled(true);
			}
		};
		
		// The back buttons of both panels call onBackPressed.
		sideImageView5.setOnClickListener(onClickListener);
		sideImageView11.setOnClickListener(onClickListener);
		
		View.OnClickListener onPlayPauseClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView1) || (!isLeftHanded && v == sideImageView7)) {
					return;
				}
				
				sideImageView1.setEnabled(false);
				sideImageView7.setEnabled(false);
				// On pager page 1 with no overlay, these buttons act as shuffle, equalizer and
				// repeat. Otherwise they act as play/pause, previous and next.
				if (viewPagerPosition == 1 && !isOverlayVisible()) {
					updateShuffleState();
				}
				else {
					togglePlayback();
				}
				sideImageView1.setEnabled(true);
				sideImageView7.setEnabled(true);
			}
		};
		
		sideImageView1.setOnClickListener(onPlayPauseClickListener);
		sideImageView7.setOnClickListener(onPlayPauseClickListener);
		
		View.OnClickListener onPreviousClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView2) || (!isLeftHanded && v == sideImageView8)) {
					return;
				}
				
				sideImageView2.setEnabled(false);
				sideImageView8.setEnabled(false);
				// On the player page this button opens the equalizer; elsewhere it calls
				// skipPrevious, which asks the service for playNext.
				if (viewPagerPosition == 1 && !isOverlayVisible()) {
					showEqualizer();
				}
				else {
					skipPrevious();
				}
				sideImageView2.setEnabled(true);
				sideImageView8.setEnabled(true);
			}
		};
		
		sideImageView2.setOnClickListener(onPreviousClickListener);
		sideImageView8.setOnClickListener(onPreviousClickListener);
		
		View.OnClickListener onNextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView3) || (!isLeftHanded && v == sideImageView9)) {
					return;
				}
				
				sideImageView3.setEnabled(false);
				sideImageView9.setEnabled(false);
				// On the player page this button cycles repeat; elsewhere it calls skipNext, which
				// asks the service for playPrevious.
				if (viewPagerPosition == 1 && !isOverlayVisible()) {
					cycleRepeatMode();
				}
				else {
					skipNext();
				}
				sideImageView3.setEnabled(true);
				sideImageView9.setEnabled(true);
			}
		};
		
		sideImageView3.setOnClickListener(onNextClickListener);
		sideImageView9.setOnClickListener(onNextClickListener);
		
		View.OnTouchListener onPreviousTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shared by both seek buttons. It returns false so click and long-click still
				// fire. On release or cancel it calls refreshTrack() and resetScrolling() on the service, then
				// stops any running seek timer and resets its count.
				if ((isLeftHanded && v == sideImageView2) || (!isLeftHanded && v == sideImageView8) || (viewPagerPosition == 1 && !isOverlayVisible())) {
					return false;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
			    case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					Log.i("sideBar", " MotionEvent.ACTION_UP = ");
					try{
						if(playerService!=null)
						{
							playerService.refreshTrack();
							playerService.resetScrolling();
						}
					}catch(RemoteException e){ 
						e.printStackTrace();
						reconnectService();
					}
					
					if (isLongPressing) {
						isLongPressing = false;
						
						if (longPressTimer != null) {
							longPressTimer.cancel();
							longPressTimer = null;
							longPressCount = 0;
						}
					}
					
					break;
				}
				return false;
			}
		};
		
		// The same touch listener is set on the buttons running seekForward (2, 8) and
		// seekBackward (3, 9), so a release stops either timer.
		sideImageView2.setOnTouchListener(onPreviousTouchListener);
		sideImageView8.setOnTouchListener(onPreviousTouchListener);
		// Returning true consumes the long press, so no click follows the release; with no tracks
		// in the playing turn the long press is consumed without any action.
		View.OnLongClickListener onPreviousLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				if ((isLeftHanded && v == sideImageView2) || (!isLeftHanded && v == sideImageView8)) {
					return false;
				}
				
				if (itemsByPage != null && itemsByPage.get(currentPlaylistId) != null) {
					ArrayList<Item> selectedItems = itemsByPage.get(currentPlaylistId);
					if (selectedItems.size() == 0) return true;
				}
				else {
					return true;
				}
				Log.i("sideBar", "longClock = ");
				try {
					
						// A visible overlay container means the sidebar shows play, next and
						// previous, so a long press seeks even on the player page.
						if(mainContainer.getVisibility() == View.VISIBLE)
						{
							isLongPressing = true;
							savedPageIndex = currentIndex;
							// The TimerTask runs at once and then every 200 ms on the timer's own
							// thread until the touch listener cancels it. savedPageIndex keeps
							// currentIndex as it was when the press began.
							longPressTimer = new Timer();
							longPressTimer.schedule(new TimerTask() {
								public void run() {
									longPressCount++;
									Log.i("sideBar","count = " + longPressCount);
									seekForward();
				            	}
				            }, 0, 200);
						}
						else
						{
							// On pager page 1 without an overlay, a long press runs the equalizer
							// toggle task instead of seeking.
							if (viewPagerPosition == 1 && !isOverlayVisible()) {
								startEqualizerToggle();
							}
							else {
								isLongPressing = true;
								savedPageIndex = currentIndex;
								longPressTimer = new Timer();
								longPressTimer.schedule(new TimerTask() {
					                public void run() {
					                	longPressCount++;
					                	Log.i("sideBar","count = " + longPressCount);
										seekForward();
										runOnUiThread(new Runnable() {
											public void run() {
												if (NowPlayingFragment.queueAdapter != null) {
													NowPlayingFragment.queueAdapter.notifyDataSetChanged();
												}
											}
										});
					            	}
					            }, 0, 200);
							}
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			
		    // Runs the equalizer toggle off the main thread, since it reads presets from the
		    // database and calls the service.
		    private void startEqualizerToggle() {
		        new EqualizerToggleTask().execute();
		    }
		};
		
		sideImageView2.setOnLongClickListener(onPreviousLongClickListener);
		sideImageView8.setOnLongClickListener(onPreviousLongClickListener);
		
		sideImageView3.setOnTouchListener(onPreviousTouchListener);
		sideImageView9.setOnTouchListener(onPreviousTouchListener);
		
		// Long press on the previous button: seeks backward every 200 ms, unless the player page
		// is shown without overlay, where the press is consumed without action.
		View.OnLongClickListener onNextLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				if ((isLeftHanded && v == sideImageView3) || (!isLeftHanded && v == sideImageView9)) {
					return false;
				}
				Log.i("sideBar", "longClock = ");
				try {
					
					if (itemsByPage != null && itemsByPage.get(currentPlaylistId) != null) {
						ArrayList<Item> selectedItems = itemsByPage.get(currentPlaylistId);
						if (selectedItems.size() == 0) return true;
					}
					else {
						return true;
					}
					
					if(mainContainer.getVisibility()==View.VISIBLE)
					{
						isLongPressing = true;
						longPressTimer = new Timer();
						longPressTimer.schedule(new TimerTask() {
			                public void run() {
							longPressCount++;
							Log.i("sideBar","count = " + longPressCount);
							seekBackward();
			            	}
			            }, 0, 200);
					}
					else
					{
						if (viewPagerPosition != 1 || isOverlayVisible()) {
							isLongPressing = true;
							longPressTimer = new Timer();
							longPressTimer.schedule(new TimerTask() {
				                public void run() {
				                	longPressCount++;
				                	Log.i("sideBar","count = " + longPressCount);
									seekBackward();
									runOnUiThread(new Runnable() {
										public void run() {
											if (NowPlayingFragment.queueAdapter != null) {
												NowPlayingFragment.queueAdapter.notifyDataSetChanged();
											}
										}
									});
				            	}
				            }, 0, 200);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		};
		
		sideImageView3.setOnLongClickListener(onNextLongClickListener);
		sideImageView9.setOnLongClickListener(onNextLongClickListener);
		
		// Opens the main menu next to the visible panel; the panel's width is the popup's
		// horizontal offset from its edge.
		View.OnClickListener rightMenuItemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView4) || (!isLeftHanded && v == sideImageView10)) {
					return;
				}
				if (!isMenuOpening){
					isMenuOpening = true;
					menuPopup = new PopupWindow();
					if (isLeftHanded) {
						showPopup(MainActivity.this, menuPopup, viewPagerPosition, layoutRoot.getRight() - layoutRoot.getLeft(), 0);
					}
					else {
						showPopup(MainActivity.this, menuPopup, viewPagerPosition, leftPanel.getRight() - leftPanel.getLeft(), 0);
					}
				}
			}
		};
		
		sideImageView4.setOnClickListener(rightMenuItemClickListener);
		sideImageView10.setOnClickListener(rightMenuItemClickListener);

		// Sets the bars' range and value from the audio manager and attaches volumeSeekBarListener
		// to both.
		initVolumeBars();
		
		sideImageView6 = (ImageView) findViewById(ResourceIds.getViewId("right_panel_iv_settings"));
		ThemeBinder.bindImageDrawable(sideImageView6, "settings_selector");
		sideImageView12 = (ImageView) findViewById(ResourceIds.getViewId("left_panel_iv_settings"));
		ThemeBinder.bindImageDrawable(sideImageView12, "settings_selector");
		// The logos are fitted only in portrait; layoutSidebar runs after layout so rootLayout has
		// its height.
		if (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			 rootLayout.post(new Runnable() {
	
				 @Override
				 public void run() {
					 layoutSidebar();
					 if (!showSideButtons) {
						 sideImageView6.setVisibility(View.GONE);
						 sideImageView12.setVisibility(View.GONE);
					 }
				 }
			 });
		}
		
		View.OnClickListener onSettingsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView6) || (!isLeftHanded && v == sideImageView12)) {
					return;
				}
				// With an overlay open the settings button acts as back; otherwise it opens the
				// settings fragment.
				if(isOverlayVisible()){
					onBackPressed();	
				}
				else{
					showSettingsFragment();	
				}
			}
		};

		sideImageView6.setOnClickListener(onSettingsClickListener);
		sideImageView12.setOnClickListener(onSettingsClickListener);
	}

	
	// audioManager is set in onCreate before this runs; the null check covers any other caller.
	private void initVolumeBars()
	{	
		if (audioManager == null)
		{
			// Get instance of AudioManager class
	        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
        leftVolumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        leftVolumeSlider.setOnSeekBarChangeListener(volumeSeekBarListener);
        
        rightVolumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        rightVolumeSlider.setOnSeekBarChangeListener(volumeSeekBarListener);
	}
    
    // Shows a volume popup beside the visible panel: both volume icons switch to their pressed
    // image, the popup's bar drives the stream volume through volumeSeekBarListener and is tracked
    // by the side bar, volume keys are handled while it has focus, and dismissing restores the
    // icons.
    public void showVolumePopup()
    {
    	if(volumeIconRightHelper != null && volumeIconRight != null)
    	{
    		volumeIconRightHelper.bind("volume_ic_p");
    	}
    	if(volumeIconLeftHelper != null && volumeIconLeft != null)
    	{
    		volumeIconLeftHelper.bind("volume_ic_p");
    	}
    	

		LayoutInflater  layoutInflater = (LayoutInflater)getLayoutInflater();  
	    final View popupView = layoutInflater.inflate(ResourceHelper.getLayoutId("volume_seekbar"), null, false);
	    
	    ImageView iView = (ImageView)popupView.findViewById(ResourceHelper.getViewId("volume_bg"));
		ThemeBinder.bindImageDrawable(iView, "volume_bg");
	    
	    final PopupWindow popupWindow = new PopupWindow(this);
	    popupWindow.setContentView(popupView);
	    

	    if(isLeftHanded)
	    	popupWindow.setAnimationStyle(ResourceHelper.getStyleId("Animations.PopUpLeft"));
	    else
	    	popupWindow.setAnimationStyle(ResourceHelper.getStyleId("Animations.PopUpRight"));
		
		// Get instance of AudioManager class
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        VerticalSeekBarForVolume seekBarVolume = (VerticalSeekBarForVolume) popupView.findViewById(ResourceHelper.getViewId("seekbar_volume"));
        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setOnSeekBarChangeListener(volumeSeekBarListener);
	    
        // The background is mirrored for the left hand so it points away from the left edge.
        if(isLeftHanded)
        {
        	popupView.findViewById(ResourceHelper.getViewId("volume_bg")).setScaleX(-1);
        }
        
        // The side bar is told about the popup's bar so their values stay together while the popup
        // is open.
        leftVolumeSlider.setTrackedSeekBar(seekBarVolume);
	    
	    popupWindow.setWidth(LayoutParams.WRAP_CONTENT); 
	    popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	    // A focusable popup receives the key events, which is why the volume keys are handled in
	    // its own key listener.
	    popupWindow.setFocusable(true);  
	    popupWindow.setBackgroundDrawable(this.getResources().getDrawable(ResourceHelper.getColorId("transparent")));
	    Animation in = AnimationUtils.loadAnimation(this, ResourceHelper.getAnimId("popup_dim_screen_in"));
	    popupView.startAnimation(in);
	    
	    
	    popupWindow.getContentView().setFocusableInTouchMode(true);
	    popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() 
	    {
	    	@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// Both ACTION_DOWN and ACTION_UP of the volume keys are consumed; only ACTION_DOWN
		    	// changes the volume, by one step without sound or vibration.
		    	switch (keyCode) 
		    	{
		        	case KeyEvent.KEYCODE_VOLUME_UP:
		        		if (event.getAction() == KeyEvent.ACTION_DOWN)
		        		{
		        			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        			leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));     
		        			rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		        		}
		        		return true;
		        		
		        	case KeyEvent.KEYCODE_VOLUME_DOWN:
		        		if (event.getAction() == KeyEvent.ACTION_DOWN)
		        		{
		        			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        			leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));   
		        			rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		        		}
		        		return true;
		        		
		        	default:
		            	return false;
		    	}
			}
	    });
	    
	    float x = getResources().getDimension(ResourceHelper.getDimenId("volume_block_offset_x"));
	    float y = getResources().getDimension(ResourceHelper.getDimenId("volume_block_offset_y"));
	    if(isLeftHanded)
	    	popupWindow.showAtLocation(popupView, Gravity.LEFT | Gravity.TOP, (int)x, (int)y);  
	    else
	    	popupWindow.showAtLocation(popupView, Gravity.RIGHT | Gravity.TOP, (int)x, (int)y); 
	    
	    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
	    {
            @Override
            public void onDismiss() 
            {
            	if(volumeIconRightHelper != null && volumeIconRight != null)
            	{
            		volumeIconRightHelper.bind("volume_ic");	
            	}
            	if(volumeIconLeftHelper != null && volumeIconLeft != null)
            	{
            		volumeIconLeftHelper.bind("volume_ic");
            	}
            	
        	    Animation out = AnimationUtils.loadAnimation(MainActivity.this, ResourceHelper.getAnimId("popup_dim_screen_out"));
        	    popupView.startAnimation(out);
            }
        });
    }
    
    private void initViews()
    {
    	// A layout without a volume icon drops the helper left over from an earlier call.
    	volumeIconLeft = (ImageView) findViewById(ResourceHelper.getViewId("volume_ic_left"));
    	if(volumeIconLeft != null)
    	{
    		volumeIconLeftHelper = new ThemeIconHelper(volumeIconLeft, "volume_ic");
    	}
    	else if(volumeIconLeftHelper != null)
    	{
    		volumeIconLeftHelper.unbind();
    		volumeIconLeftHelper = null;
    	}
    	
    	volumeIconRight = (ImageView) findViewById(ResourceHelper.getViewId("volume_ic"));
    	if(volumeIconRight != null)
    	{
    		volumeIconRightHelper = new ThemeIconHelper(volumeIconRight, "volume_ic");
    	}
    	else if(volumeIconRightHelper != null)
    	{
    		volumeIconRightHelper.unbind();
    		volumeIconRightHelper = null;
    	}
    	
    	ImageView iView = (ImageView)findViewById(ResourceHelper.getViewId("left_panel_iv_menu_bg"));
		ThemeBinder.bindImageDrawable(iView, "sidebar_menu_bg_left");

		iView = (ImageView)findViewById(ResourceHelper.getViewId("right_panel_iv_menu_bg"));
		ThemeBinder.bindImageDrawable(iView, "sidebar_menu_bg");
    	
	   	sideImageView1 = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_play"));
	   	leftPlaySkin = new ThemeIconHelper(sideImageView1, "sidebar_btn_play");
    	
    	sideImageView2 = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_next"));
	   	equalizerHelper = new ThemeIconHelper(sideImageView2, "sidebar_btn_next");
    	
    	sideImageView3 = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_previous"));
	   	leftRepeatSkin = new ThemeIconHelper(sideImageView3, "sidebar_btn_previous");
	   	
    	sideImageView4 = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_menu"));
	   	ThemeBinder.bindImageDrawable(sideImageView4, "sidebar_btn_menu");
	   	
    	sideImageView5 = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_back"));
        
        ThemeBinder.bindBackgroundDrawable(sideImageView5, "lib_back_button_selector");
    	
       	sideImageView7 = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_play"));
    	
	   	leftPlayTheme = new ThemeIconHelper(sideImageView7, "sidebar_btn_play");
    	
       	sideImageView8 = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_next"));
    	
	   	equalizerHelperAlt = new ThemeIconHelper(sideImageView8, "sidebar_btn_next");
    	
    	sideImageView9 = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_previous"));
    	
	   	leftPrevTheme = new ThemeIconHelper(sideImageView9, "sidebar_btn_previous");
    	
    	sideImageView10 = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_menu"));
	   	ThemeBinder.bindImageDrawable(sideImageView10, "sidebar_btn_menu");
	   	
    	sideImageView11 = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_back"));
        
        ThemeBinder.bindBackgroundDrawable(sideImageView11, "lib_back_button_selector");
    	
		// "seekbar_volume" is the right-hand panel's bar and "seekbar_volume_left" the left-hand
		// one, so the names of the two fields run opposite to their panels.
		leftVolumeSlider = (VerticalSeekBarForVolume) findViewById(ResourceHelper.getViewId("seekbar_volume"));
		rightVolumeSlider = (VerticalSeekBarForVolume) findViewById(ResourceHelper.getViewId("seekbar_volume_left"));
    	
		ProgressBar pb = (ProgressBar)findViewById(ResourceHelper.getViewId("volume_pb"));
		if(pb != null)
			ThemeBinder.bindProgressDrawable(pb, "volume_level_progress");
		// A missing bar is replaced by an unattached instance, so later calls on the field cannot
		// fail on null.
		if(leftVolumeSlider == null)
			leftVolumeSlider = new VerticalSeekBarForVolume(this);
		leftVolumeSlider.setAdditionalProgressBar(pb);
		
		ProgressBar pb2 = (ProgressBar)findViewById(ResourceHelper.getViewId("volume_pb_left"));
		if(pb2 != null)
			ThemeBinder.bindProgressDrawable(pb2, "volume_level_progress");
		if(rightVolumeSlider == null)
			rightVolumeSlider = new VerticalSeekBarForVolume(this);
		rightVolumeSlider.setAdditionalProgressBar(pb2);
		
		LinearLayout volumeBlock = (LinearLayout)findViewById(ResourceHelper.getViewId("volume_block"));
		if(volumeBlock != null)
		{
			volumeBlock.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					showVolumePopup();
				}
			});
		}
		
		LinearLayout volumeBlock2 = (LinearLayout)findViewById(ResourceHelper.getViewId("volume_block_left"));
		if(volumeBlock2 != null)
		{
			volumeBlock2.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					showVolumePopup();
				}
			});
		}
    	
    	// leftPanel holds the "sidebar" view with the right_panel_* children; layoutRoot below
    	// holds "sidebar_left".
    	leftPanel = (RelativeLayout)findViewById(ResourceHelper.getViewId("sidebar"));
    	
    	// The background goes on the inner "main_block" when the layout has one, otherwise on the
    	// whole panel.
    	View main_block = findViewById(ResourceHelper.getViewId("main_block"));
    	if(main_block != null)
    	{
    		ThemeBinder.bindBackgroundDrawable(main_block, "sidebar");
    	}
    	else
    	{
    		ThemeBinder.bindBackgroundDrawable(leftPanel, "sidebar");
    	}
    	
    	
    	layoutRoot = (RelativeLayout)findViewById(ResourceHelper.getViewId("sidebar_left"));

    	View main_block2 = findViewById(ResourceHelper.getViewId("main_block_left"));
    	if(main_block2 != null)
    	{
    		ThemeBinder.bindBackgroundDrawable(main_block2, "sidebar_left");
    	}
    	else
    	{
    		ThemeBinder.bindBackgroundDrawable(layoutRoot, "sidebar_left");
    	}
    	
    	// Both panels are INVISIBLE, not GONE, until the posts below, so they are measured and the
    	// spacers can be sized from their heights.
    	leftPanel.setVisibility(View.INVISIBLE);
    	layoutRoot.setVisibility(View.INVISIBLE);
    	
	   	leftPanel.post(new Runnable() {
	         @Override
	         public void run() {	
	        	 	View v = findViewById(ResourceHelper.getViewId("vSpacerVolRight"));
	        	 	View v2 = findViewById(ResourceHelper.getViewId("vSpacerTopRight"));
	        	 	if(v2 != null && v != null)
	        	 	{
		        	 	LinearLayout ll = (LinearLayout)findViewById(ResourceHelper.getViewId("menu_block"));
	        	 		RelativeLayout rl = (RelativeLayout)findViewById(ResourceHelper.getViewId("right_panel_buttons"));
		        	 	// When the menu block's centre lies above 40% of the panel height, the gap
		        	 	// is split between two spacers. Panel 1000 px, centre at 300: delta is 400
		        	 	// - 300 = 100, and each spacer gets 50.
		        	 	if(ll.getTop() + ll.getHeight()/2 < leftPanel.getHeight() * 0.4F)
		        	 	{
		        	 		float delta = leftPanel.getHeight() * 0.4F - (ll.getTop() + ll.getHeight()/2);
		        	 		delta = (int)delta;
		        	 		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
		        	 		lp.height = (int) (delta/2);
		        	 		v.setLayoutParams(lp);
		        	 		lp = (RelativeLayout.LayoutParams)v2.getLayoutParams();
		        	 		lp.height = (int) (delta/2);
		        	 		v2.setLayoutParams(lp);
		        	 	}
		        	 	
		        	 	// When the button block's centre lies above 60% of the panel height, the
		        	 	// menu spacer is set to 6% of that height, 60 px for a 1000 px panel.
		        	 	if(rl.getTop() + rl.getHeight()/2 < leftPanel.getHeight() * 0.6F)
		        	 	{
		        	 		int dist = (int)(leftPanel.getHeight() * 0.06F);
		        	 		View v3 = findViewById(ResourceHelper.getViewId("vSpacerMenuRight"));
		        	 		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v3.getLayoutParams();
		        	 		lp.height = dist;
		        	 		v3.setLayoutParams(lp);
		        	 	}
		        }
	        	 
	        	if(isLeftHanded)
	        		leftPanel.setVisibility(View.GONE);
	        	else
	        		leftPanel.setVisibility(View.VISIBLE);
	         }
	    });
	   	
	   	layoutRoot.post(new Runnable() {
	         @Override
	         public void run() {	
	        	 View v = findViewById(ResourceHelper.getViewId("vSpacerTopLeft"));
	        	 View v2 = findViewById(ResourceHelper.getViewId("vSpacerVolLeft"));
	        	 if(v != null && v2 != null)
	        	 {
	        		 LinearLayout ll = (LinearLayout)findViewById(ResourceHelper.getViewId("menu_block"));
	        		 RelativeLayout rl = (RelativeLayout)findViewById(ResourceHelper.getViewId("left_panel_buttons"));
	        		 if(ll.getTop() + ll.getHeight()/2 < leftPanel.getHeight() * 0.4F)
	        		 {
	        			 float delta = leftPanel.getHeight() * 0.4F - (ll.getTop() + ll.getHeight()/2);
	        			 delta = (int)delta;
	        			 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v2.getLayoutParams();
	        			 lp.height = (int) (delta/2);
	        			 v2.setLayoutParams(lp);
	        			 lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
	        			 lp.height = (int) (delta/2);
	        			 v.setLayoutParams(lp);
	        		 }
	        		 
	        		 if(rl.getTop() + rl.getHeight()/2 < leftPanel.getHeight() * 0.6F)
		        	 {
		        		 int dist = (int)(leftPanel.getHeight() * 0.06F);
		        		 View v3 = findViewById(ResourceHelper.getViewId("vSpacerMenuLeft"));
		        		 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v3.getLayoutParams();
		        		 lp.height = dist;
		        		 v3.setLayoutParams(lp);
		        	 }
	        	 }
	        	 
	        	 if(isLeftHanded)
	        		layoutRoot.setVisibility(View.VISIBLE);
	        	else
	        		layoutRoot.setVisibility(View.GONE);
	         }
	    });
	   	
	   	// The panels are also set right away, so the correct one shows even before the posted
	   	// runnables run.
	   	if(isLeftHanded)
	   	{
	   		leftPanel.setVisibility(View.GONE);
		   	layoutRoot.setVisibility(View.VISIBLE);
	   	}
	   	else
	   	{
	   		layoutRoot.setVisibility(View.GONE);
	   		leftPanel.setVisibility(View.VISIBLE);
	   	}
	   	
	   	// Help markers go on the panel that is visible after the posts above, with the fourth
	   	// argument 1 here and 2 for the left-hand panel.
	   	leftPanel.post(new Runnable() {
	         @Override
	         public void run() {	  
	        	 if(leftPanel.getVisibility() == View.VISIBLE)
	        	 {
	        		 HelpFragment.add(0,sideImageView5, 1,1,0,0,true);
		        	 HelpFragment.add(1,sideImageView2, 1,1,0,0,true);
	        	 }
	        	 
	
				 ImageView logo = (ImageView)leftPanel.findViewById(ResourceHelper.getViewId("right_panel_logo"));
	        	 if(logo != null)
	        	 {
	        		ThemeBinder.bindImageDrawable(logo, "logo");
					
        			ImageView logoType = (ImageView)leftPanel.findViewById(ResourceHelper.getViewId("right_panel_logo_type"));
		        	 // A logo already hidden stays hidden; a visible one follows logoVisible as
		        	 // layoutSidebar left it.
		        	 if(logo != null && logo.getVisibility() == View.VISIBLE)
		        	 {
		        		 if(logoVisible)
		        			 logo.setVisibility(View.VISIBLE);
			        	 else
			        		 logo.setVisibility(View.GONE);

		        	 }
					updateProLogo(logoType);
		        	updateProLogo(FragmentPlayer.logoView);
	        	 }
	         }
	    });
	   	
	   	layoutRoot.post(new Runnable() {
	        @Override
	       public void run() {	  
	        	if(layoutRoot.getVisibility() == View.VISIBLE)
	        	{
	        		HelpFragment.add(0,sideImageView11, 1,2,0,0,true);
		        	HelpFragment.add(1,sideImageView8, 1,2,0,0,true);
	        	}
	
				ImageView logo = (ImageView)layoutRoot.findViewById(ResourceHelper.getViewId("left_panel_logo"));
				if(logo != null)
				{
					ThemeBinder.bindImageDrawable(logo, "logo");

					ImageView logoType = (ImageView)layoutRoot.findViewById(ResourceHelper.getViewId("left_panel_logo_type"));
		        	if(logo != null && logo.getVisibility() == View.VISIBLE)
		        	{
		        		 if(logoVisible)
		        			 logo.setVisibility(View.VISIBLE);
			        	 else
			        		 logo.setVisibility(View.GONE);
		        	} 

					updateProLogo(logoType);
		        	updateProLogo(FragmentPlayer.logoView);
				}
	       }
		});
    }

	// Shows the pro logo only when the ItemLists loader exists and reports enabled; otherwise it
	// returns without change. FragmentPlayer.logoPath is kept in step so the player shows the same
	// image.
	protected void updateProLogo(ImageView logoType) {
		if(logoHelper == null)
		{
			logoHelper = new ThemeIconHelper(logoType);
		}

		if(backgroundLoader == null || !backgroundLoader.isEnabled() || logoType == null) return;

		FragmentPlayer.logoPath = "logo_pro";
		logoHelper.bind("logo_pro");


		if(showLogoType)
			logoType.setVisibility(View.VISIBLE);
		else
			logoType.setVisibility(View.GONE);


	}

	// Shows one of three trial logos by remaining time, only when the loader exists and is not
	// enabled. Steps are 403,200,000 ms (112 hours): 7 days left gives the middle logo, 10 days
	// the largest, 3 days the smallest.
	protected void updateTrialLogo(ImageView logoType, long trialTime) {
		if(logoHelper == null)
		{
			logoHelper = new ThemeIconHelper(logoType);
		}

		if(backgroundLoader == null || backgroundLoader.isEnabled() || logoType == null) return;

		long timeQuarter = 403200000L;

		if(trialTime < timeQuarter)
		{
			logoHelper.bind("logo_trial_min");
			FragmentPlayer.logoPath = "logo_trial_min";
		}
		else if(trialTime < timeQuarter * 2)
		{
			logoHelper.bind("logo_trial_mid");
			FragmentPlayer.logoPath = "logo_trial_mid";
		}
		else
		{
			logoHelper.bind("logo_trial_max");
			FragmentPlayer.logoPath = "logo_trial_max";
		}


		if(showLogoType)
			logoType.setVisibility(View.VISIBLE);
		else
			logoType.setVisibility(View.GONE);


	}

	// Sorts the turns that are on screen and tells the pages: the queue tab when it differs from
	// the playing turn, the playing turn, and the library view. Then code 6 goes to the library
	// page when asked, and 8 to the player and queue pages.
	public static void sendServiceUpdates(boolean needDrawerLibrary)
	{
		 if(currentPlaylistId != queueTabPosition)
		 {
    		SortHelper sortHelper = new SortHelper(currentActivity);
    		sortHelper.startSort(-1, -1, queueTabPosition);
		 }
		 
		 SortHelper servSortHelper = new SortHelper(currentActivity);
		 servSortHelper.startSort(-1, -1, currentPlaylistId);
		
		 SortHelper helper = new SortHelper(currentActivity);
		 helper.sortLibrary(0, currentPlaylistIndex, currentPageIndex, queueTabPosition, -1, -1);

		 if(needDrawerLibrary && mainHandler2 != null)
		 {
			Message msg = new Message();
			msg.obj = new int[] {6};
			mainHandler2.sendMessage(msg);
		 }

		 if(playerHandler2 != null)
		 {
			Message msg = new Message();
			msg.obj = new int[] {8};
			playerHandler2.sendMessage(msg);
		 }
		 
		 if(mainHandler3 != null)
		 {
			Message msg = new Message();
			msg.obj = new int[] {8};
			mainHandler3.sendMessage(msg);
		 }
	}
	
	@Override
	public boolean stopService(Intent name)
	{
		return super.stopService(name);
	}

	// Shows the scan result: the existing dialog is reused when it has a Dialog, otherwise a new
	// one is shown. The counts are added 200 ms later, and shown tells the dialog whether it was
	// already on screen. If show fails because state was saved, nothing is shown.
	final void showScanDialog(final int addedCount, final int removedCount)
	{
		if (resumed)
		{
			final boolean shown;
			if ((scanDialog != null) && (scanDialog.getDialog() != null))
			{
				shown = true;
			}
			else
			{
				shown = false;
				final FragmentManager fm = getSupportFragmentManager();
				scanDialog = new ProgressScanDialog();
				try
				{
					scanDialog.show(fm, "mProgressDialogScan");
				}
				catch(final IllegalStateException e)
				{
					scanDialog = null;
					return;
				}
			}
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs after the delay so a new dialog has created its views before they are
					// updated.
					scanDialog.updatePercent("");
					scanDialog.setSpinnerVisible(false);
					scanDialog.enableOk(currentActivity);
					if (addedCount > 0)
					{
						scanDialog.addAdded(addedCount, shown);
					}
					if (removedCount > 0)
					{
						scanDialog.addRemoved(removedCount, shown);
					}
				}
			}, 200);
		}
	}

    // Duration of the current track in milliseconds, from the latest broadcast.
    public static int durationMs = 0;
    public static boolean repeatOn = false;
    // Genre id of the list's source, beside counterV and counterW.
    public static int counterY = 0;
    public static long lastEventTime = 0;
    // showPlayerBar sets playerBarReady and clears playerBarHiding when the root layout has been
    // revealed.
    public static boolean playerBarHiding = false;
    public static boolean playerBarReady = false;
    // Cleared by updateAlbumArt and showAlbumArt once a cover has been handled.
    public static boolean albumArtPending = false;
    // File path of the last art request; updateAlbumArt compares the next one with it.
    public static String pendingName = "";
    public static boolean permissionRequested = false;
    // Set before the overlay permission screen opens; the next onResume clears it and turns the
    // floating widget on if permission was granted.
    public static boolean overlayPermissionRequested = false;
    // Set while the write-settings screen opened by setAsRingtone is shown; onResume retries
    // setAsRingtone once when permission was granted and clears it.
    private boolean isHandlingTouch = false;
    private static final Executor playbackUpdates = Executors.newSingleThreadExecutor();

    private void registerPlaybackReceiver() {
        // The receiver is created once per activity and unregistered and dropped in onDestroy.
        if (this.mediaReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppConstants.getSendDataToUiAction());
            // Each broadcast is handed to an AsyncTask so the database lookups run off the
            // main thread, and every UI change is posted back with runOnUiThread. On their own
            // single-thread executor the broadcasts are processed one at a time in arrival order,
            // without waiting behind other AsyncTasks, so no two tasks write the static fields
            // below at once.
            this.mediaReceiver = new BroadcastReceiver() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onReceive(Context context, final Intent intent) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            Log.d("AsyncTask", "ActivityMain 3122 start");
                            try {
                                if (intent.getAction().equals(AppConstants.getSendDataToUiAction())) {
                                    // The turn name and file info need database and file access,
                                    // so they are read here on the background thread before the UI
                                    // update.
                                    final String turnName = MediaDatabase.getInstance(MainActivity.this.getApplicationContext()).getTurnName(intent.getIntExtra("com.belnevo.musix.turn_id", 0));
                                    final String fileInfo = FragmentPlayer.buildFileInfo(intent.getStringExtra("com.belnevo.musix.data"));
                                    final String dataPath = intent.getStringExtra("com.belnevo.musix.data");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A non-zero "vis_action" extra sends message 8 to
                                                // the visualizer.
                                                if (intent.getIntExtra("com.belnevo.musix.vis_action", 0) != 0 && FragmentPlayer.visualizerHandler != null) {
                                                    FragmentPlayer.visualizerHandler.sendEmptyMessage(8);
                                                }
                                                // The track info is only updated while a service is
                                                // bound; otherwise the broadcast updates only the
                                                // index fields below.
                                                if (playerService != null) {
                                                    // The notification flag is turned on while the
                                                    // player page is shown after the first resume, and
                                                    // off before the first resume; other pages leave it
                                                    // unchanged.
                                                    if (viewPagerPosition == 1 && playerReady) {
                                                        playerService.setNotificationFlag(true);
                                                    } else if (!playerReady) {
                                                        playerService.setNotificationFlag(false);
                                                    }
                                                    FragmentPlayer.trackInfo.nextTrackTitle = intent.getStringExtra("com.belnevo.musix.next_track");
                                                    FragmentPlayer.trackInfo.name = intent.getStringExtra("com.belnevo.musix.title");
                                                    FragmentPlayer.trackInfo.artist = intent.getStringExtra("com.belnevo.musix.artist");
                                                    FragmentPlayer.trackInfo.album = intent.getStringExtra("com.belnevo.musix.album_name");
                                                    // trackNumber is filled from getYearByPath for the
                                                    // track's path.
                                                    FragmentPlayer.trackInfo.trackNumber = MediaDatabase.getInstance(currentActivity).getYearByPath(intent.getStringExtra("com.belnevo.musix.data"));
                                                    if (playerService != null) {
                                                        try {
                                                            // When connected, the time comes from getPlaybackPosition()
                                                            // and the pause button is shown. Otherwise the
                                                            // broadcast's current_time is used and the play
                                                            // button is shown. On RemoteException the time
                                                            // fields keep their old values and the service is
                                                            // reconnected.
                                                            if (playerService.isPlaying()) {
                                                                int currentTime = playerService.getPlaybackPosition();
                                                                FragmentPlayer.trackInfo.timeText = MiscUtils.formatDuration((long) currentTime);
                                                                FragmentPlayer.trackInfo.progress = currentTime;
                                                                FragmentPlayer.showPauseButton();
                                                            } else {
                                                                FragmentPlayer.trackInfo.timeText = MiscUtils.formatDuration((long) intent.getIntExtra("com.belnevo.musix.current_time", 0));
                                                                FragmentPlayer.trackInfo.progress = intent.getIntExtra("com.belnevo.musix.current_time", 0);
                                                                FragmentPlayer.showPlayButton(appContext);
                                                            }
                                                        } catch (RemoteException e) {
                                                            Log.e("ServicePlayer:onReceive", "iService.isPlaying():::RROR:::" + e.toString());
                                                            reconnectService();
                                                        }
                                                    }

                                                    // The duration is formatted for the second time
                                                    // field and also used as the progress maximum.
                                                    FragmentPlayer.trackInfo.secondaryTime = MiscUtils.formatDuration((long) intent.getIntExtra("com.belnevo.musix.duration", 0));
                                                    FragmentPlayer.trackInfo.techInfo = fileInfo;
                                                    FragmentPlayer.trackInfo.maxProgress = intent.getIntExtra("com.belnevo.musix.duration", 0);
                                                    final int turnId = intent.getIntExtra("com.belnevo.musix.turn_id", 0);
                                                    // itemsByPage must hold a list for every turn_id
                                                    // the service sends. A missing key throws inside
                                                    // this try, and every update after this line is
                                                    // skipped for this broadcast.
                                                    if (MainActivity.itemsByPage.get(Integer.valueOf(turnId)).size() > 0) {
                                                        FragmentPlayer.trackInfo.queueName = turnName;
                                                    } else {
                                                        FragmentPlayer.trackInfo.queueName = "";
                                                    }
                                                    // Shows "position/size" with a one-based position:
                                                    // position 4 in a turn of 20 gives "5/20".
                                                    if (intent.getIntExtra("com.belnevo.musix.playlist_size", 0) > 0) {
                                                        FragmentPlayer.trackInfo.trackCount = (intent.getIntExtra("com.belnevo.musix.position", 0) + 1) + "/" + intent.getIntExtra("com.belnevo.musix.playlist_size", 0);
                                                    } else {
                                                        FragmentPlayer.trackInfo.trackCount = "";
                                                    }
                                                    // Code 16 tells the player page to redraw from
                                                    // trackInfo.
                                                    if (playerHandler != null) {
                                                        Message msg = new Message();
                                                        msg.obj = new int[]{16};
                                                        playerHandler.sendMessage(msg);
                                                    }

                                                    // Progress is pushed only when the file info
                                                    // changed, which is what happens on a new track.
                                                    if (!fileInfo.equals(lastTrackPath)) {
                                                        if (FragmentPlayer.progressHandler != null) {
                                                            FragmentPlayer.progressHandler.obtainMessage(0, FragmentPlayer.trackInfo.progress, FragmentPlayer.trackInfo.maxProgress, FragmentPlayer.trackInfo.timeText).sendToTarget();
                                                        }
                                                        lastTrackPath = fileInfo;
                                                    }

                                                    // The favorite icon uses the turn and position
                                                    // carried by this broadcast.
                                                    Item item = (Item) MainActivity.itemsByPage.get(turnId).get(intent.getIntExtra("com.belnevo.musix.position", 0));
                                                    if (new TrackMover((Context) currentActivity).indexOfTrack(item.getPath(), MainActivity.itemsByPage.get(Integer.valueOf(1))) >= 0) {
                                                        FragmentPlayer.setFavoriteIcon("button_favorites_on");
                                                    } else {
                                                        FragmentPlayer.setFavoriteIcon("button_favorites_off");
                                                    }
                                                }
                                            } catch (Exception e2) {
                                                Log.e("ServicePlayer:onReceive", "iService:::ERROR:::" + e2.toString());
                                            }
                                        }
                                    });

                                    // These fields are written on the background thread right
                                    // away, before the posted UI updates run.
                                    previousIndex = currentIndex;
                                    currentIndex = intent.getIntExtra("com.belnevo.musix.position", 0);
                                    Log.i("ServicePlayer:onReceive", "currentSongIndex " + currentIndex);

                                    final String albumImage = intent.getStringExtra("com.belnevo.musix.album_image");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (FragmentPlayer.albumCoverView != null) {
                                                FragmentPlayer.albumCoverView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Art is loaded as a square as wide as the shorter
                                                        // screen side: 1080 for a 1080 × 1920 display.
                                                        Display display = ((WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                                        int thumbWidthOrig;
                                                        Point size = new Point();
                                                        display.getSize(size);
                                                        if (size.x < size.y) {
                                                            thumbWidthOrig = size.x;
                                                        } else {
                                                            thumbWidthOrig = size.y;
                                                        }

                                                        TagHelper.getInstance().loadAlbumArt(currentActivity, thumbWidthOrig, thumbWidthOrig, dataPath, albumImage, new TagHelper.ArtworkCallback() {
                                                            @Override
                                                            public void onArtworkLoaded(Bitmap bitmap, String pathFromDb, String path, int width, int height, long lastModified) {
                                                                updateAlbumArt(dataPath, albumImage, bitmap);
                                                            }
                                                        }, true);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    nextTrack = intent.getStringExtra("com.belnevo.musix.next_track");

                                    // A missing extra reads as 0, so the duration is always
                                    // applied then; only a negative value is skipped.
                                    if (intent.getIntExtra("com.belnevo.musix.duration", 0) >= 0) {
                                        durationMs = intent.getIntExtra("com.belnevo.musix.duration", 0);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (FragmentPlayer.progressBar != null) {
                                                    FragmentPlayer.progressBar.setMaximum(durationMs);
                                                }
                                                if (FragmentPlayer.timeOllSoundView != null) {
                                                    FragmentPlayer.timeOllSoundView.setText(MiscUtils.formatDuration((long) durationMs));
                                                }
                                            }
                                        });
                                    }
                                    try {
                                        currentPlaylistId = intent.getIntExtra("com.belnevo.musix.turn_id", 0);
                                        // The int rowid extra is widened into the long
                                        // lastEventTime.
                                        lastEventTime = intent.getIntExtra("com.belnevo.musix.rowid", 0);
                                    } catch (Exception e3) {
                                        Log.e("ServicePlayer:onReceive", "KEY_ROWID:::ERROR:::" + e3.toString());
                                    }

                                    // The playing position follows the broadcast, so
                                    // saveQueueState stores the track the service reports.
                                    currentPosition = currentIndex;
                                    Log.v("ServicePlayer:onReceive", "StartPlayer KEY_CURRENT_POSITION = " + currentPosition + "KEY_TURN_ID =" + currentPlaylistId);

                                    DragDropAdapter ddrAdapter = NowPlayingFragment.queueAdapter;

                                }
                            } catch (Exception e4) {
                                Log.e("ServicePlayer:onReceive", "ERROR:::" + e4.toString());
                                e4.printStackTrace();
                            }
                            Log.d("AsyncTask", "ActivityMain 3122 end");
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                        }
                    }.executeOnExecutor(playbackUpdates, null);
                }
            };
            try {
                registerReceiver(this.mediaReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    // Decides whether a loaded cover should be shown. A bitmap is shown when the file differs from
    // the last request, or when the stored art path is set and differs; a null bitmap clears the
    // cover and animates the view out. The file path is stored last for the next comparison.
    private void updateAlbumArt(String filePath, String pathFromDb, final Bitmap bitmap) {
        MainActivity.albumArtPending = false;
        File fileAlbum = null;
        if (pathFromDb != null) {
            fileAlbum = new File(pathFromDb);
        }

        if (bitmap != null) {
            // && binds tighter than ||: a new file always shows, while the same file shows again
            // only when the stored art path is non-null and changed.
            if (!pendingName.equals(filePath) || albumImagePath != null && !albumImagePath.equals(pathFromDb)) {
                albumImagePath = pathFromDb;
                showAlbumArt(bitmap);
            }
        } else {
            coverBitmap = null;
            albumImagePath = null;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (FragmentPlayer.albumCoverView != null) {
                            AnimUtils.animateOut(MainActivity.this, FragmentPlayer.albumCoverView, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        pendingName = filePath;
    }

    // Slides the old cover down, then after 350 ms sets the new bitmap, makes it visible and
    // slides it up, and reveals the root through showPlayerBar. A hidden cover view gets the new
    // image without the delay. After an orientation change the slide is skipped and the
    // translation reset.
    private void showAlbumArt(Bitmap bitmap) {
        final Bitmap fBit = bitmap;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Invisible means no cover was shown yet, so there is nothing to slide away.
                boolean p = FragmentPlayer.albumCoverView.getVisibility() == View.INVISIBLE;
                if (!p && (!FragmentPlayer.orientationChangePending || FragmentPlayer.orientation == currentActivity.getResources().getConfiguration().orientation) && FragmentPlayer.albumCoverView != null) {
                    AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(currentActivity, ResourceHelper.getAnimatorId("slide_down"));
                    anim.setTarget(FragmentPlayer.albumCoverView);
                    anim.start();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentPlayer.albumCoverView.setImageBitmap(null);
                        if (fBit != null && !fBit.isRecycled()) {
                            FragmentPlayer.albumCoverView.setImageBitmap(fBit);
                        }
                        FragmentPlayer.albumCoverView.setVisibility(View.VISIBLE);
                        if (FragmentPlayer.orientationChangePending && FragmentPlayer.orientation != currentActivity.getResources().getConfiguration().orientation) {
                            FragmentPlayer.albumCoverView.setTranslationY(0f);
                            FragmentPlayer.albumCoverView.post(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerBar();
                                    albumArtPending = false;
                                }
                            });
                        } else {
                            if (FragmentPlayer.albumCoverView != null) {
                                AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(currentActivity, ResourceHelper.getAnimatorId("slide_up"));
                                anim.setTarget(FragmentPlayer.albumCoverView);
                                anim.start();
                            }
                            showPlayerBar();
                            albumArtPending = false;
                        }
                        FragmentPlayer.orientationChangePending = false;
                        FragmentPlayer.orientation = currentActivity.getResources().getConfiguration().orientation;
                    }
                }, p ? 0 : 350);
                // The bitmap is stored right away, not after the delay, so the visualizer's
                // message 4 can read it.
                coverBitmap = fBit;
                if (FragmentPlayer.visualizerHandler != null) {
                    FragmentPlayer.visualizerHandler.sendEmptyMessage(4);
                }
            }
        });
    }

    // Reveals the root layout 500 ms after the first call, and runs pendingRunnable at that
    // moment.
    public static void showPlayerBar() {
        if (rootLayout.getVisibility() != View.VISIBLE) {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one; rootLayout must be set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the delay, since an earlier call may have revealed it
                    // meanwhile; playerBarReady is set either way.
                    if (rootLayout.getVisibility() != View.VISIBLE) {
                        rootLayout.setVisibility(View.VISIBLE);
                        if (pendingRunnable != null) {
                            pendingRunnable.run();
                        }
                    }
                    playerBarReady = true;
                    playerBarHiding = false;
                }
            }, 500);
        }
    }

    // Refreshes an open skin selector on resume, so skins installed meanwhile appear.
    private void restoreSkinDialog() {
        if (fragmentManager.findFragmentByTag("tag_skin_select_dialog") != null) {
            ((SkinSelectorDialog) fragmentManager.findFragmentByTag("tag_skin_select_dialog")).refreshSkins();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are ignored while permissionRequested or isScanPending is set.
        if (!MainActivity.permissionRequested && !MainActivity.isScanPending) {
            switch (requestCode) {
                case 112:
                    Log.d("RequestPermissions", "ActivityMain");
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        try {
                            // On grant the service restores its state, and the app restarts
                            // itself: an alarm reopens this activity after 1000 ms and the process
                            // ends, so everything reloads with storage access.
                            playerService.restoreState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(this, MainActivity.this.getClass());
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                        Process.killProcess(Process.myPid());


                    } else {
                        // permission denied
                        CustomToast.makeCustomToast(
                                this,
                                "The app was not allowed to write to your storage. Hence, it cannot function properly."
                                        + " Please consider granting it this permission",
                                Toast.LENGTH_LONG).show();

                        // On denial the app explains, finishes, sends the UI update broadcast and
                        // ends the process.
                        finish();
                        sendUpdateBroadcast();
                        Process.killProcess(Process.myPid()); // close all resurses in system
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /** A singleTask screen gets later intents here; onResume reads them through getIntent. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        isCreating = false;

        try {
            // A failing super.onResume ends the method early; everything below is skipped for this
            // resume.
            super.onResume();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        resumed = true;

        // Проверка разрешения и запрос, если нет
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;

        // Request code 112 is the one onRequestPermissionsResult acts on; the request repeats on
        // every resume without the permission.
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    112);
        }

        try {
            // Registration failures are only logged; registerServiceReceiver itself skips a second
            // registration.
            registerServiceReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning from the write-settings screen: the ringtone is set only if the permission was
        // granted meanwhile.
        if (isHandlingTouch) {
            if (Settings.System.canWrite(this)) {
                setAsRingtone();
            }
            isHandlingTouch = false;
        }
        // for draw over other apps overlay pop up
        if (MainActivity.overlayPermissionRequested) {
            MainActivity.overlayPermissionRequested = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Activity activity = MainActivity.currentActivity;
                if (Settings.canDrawOverlays(activity)) {
                    Fragment fragmentPlayer = getSupportFragmentManager().findFragmentByTag("mFragmentPlayer");
                    // make overlay pop up
                    if (fragmentPlayer instanceof FragmentPlayer) {
                        ((FragmentPlayer) fragmentPlayer).toggleWidget(true);
                    }
                }
            }
        }

        restoreSkinDialog();
        // startLoader and the stand-out window start again on every resume.
        startLoader();

        fragmentManager = getSupportFragmentManager();
        startStandOutWindow();

        // From here on messages 13 to 15 and the notification flag logic run.
        playerReady = true;

        // Registers the shake listener again, since onPause removed it.
        if (MainActivity.isSensorMode) {
            this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            this.isSensorRegistered = true;
        }
        // A positive lastTrackId is a time in milliseconds; the rate-thanks dialog appears only if
        // more than 5000 ms passed since then and the rate dialog was not turned off.
        if (MainActivity.lastTrackId > 0) {
            if (System.currentTimeMillis() - MainActivity.lastTrackId > 5000) {
                if (getShowDateId() >= 0) {
                    playerController.showThanksRateDialog();
                    FeedbackDialog.saveShowPreference(true, this);
                }
            } else {
                FeedbackDialog.saveShowPreference(false, this);
            }
            MainActivity.lastTrackId = -1;
        }
        // Tells the pager to read its preferences again on its next use.
        CPager.prefsPending = true;

        if (pager != null) {
            pager.setCurrentItem(viewPagerPosition);
        }

        Log.i(MainActivity.logTag, "onResume() KEY_CURRENT_POSITION = " + MainActivity.currentPosition);

        try {
            this.currentIntent = getIntent();
            Log.i("intent", "onResume() Action = " + currentIntent.getAction());
            if (this.currentIntent != null) {
                String action = this.currentIntent.getAction();
                // A file: URI opened in this app is played through MediaScanner; other schemes are
                // ignored.
                if (action != null && action.equals("android.intent.action.VIEW") && currentIntent.getScheme() != null && currentIntent.getScheme().equals("file")) {
                    String decPath = currentIntent.getData().getPath();
                    Log.i("intent", "encpath = " + decPath);

                    new MediaScanner(this).openTrackByPath(decPath);
                }
                // The action is cleared so the same intent does not open the file again on the
                // next resume.
                getIntent().setAction(null);
            }
        } catch (Exception e2) {
            Log.e("intent", "error:::" + e2.toString());
        }
        if (MainActivity.isLoaded) {
            try {
                if (MainActivity.playerService != null) {
                    currentPosition = playerService.getCurrentIndex();
                }
                DragDropAdapter ddAdapter = NowPlayingFragment.queueAdapter;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The system volume may have changed while paused, so both bars are reset from the audio
        // manager.
        if (leftVolumeSlider != null) {
            leftVolumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            leftVolumeSlider.setProgressAndThumb(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            leftVolumeSlider.setOnSeekBarChangeListener(volumeSeekBarListener);
        }

        if (rightVolumeSlider != null) {
            rightVolumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            rightVolumeSlider.setProgressAndThumb(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            rightVolumeSlider.setOnSeekBarChangeListener(volumeSeekBarListener);
        }

        // Sets the overlay flags for fragments the system recreated, once after recreation.
        restoreFragmentFlags();

        // broadcastUiUpdate() is called on every resume while a service is set. The timer starts only if the
        // service reports ready, and a RemoteException triggers a reconnect.
        if (playerService != null) {
            try {
                playerService.broadcastUiUpdate();
                if (playerService.isActive()) {
                    FragmentPlayer.startTimer();
                }
            } catch (RemoteException e3) {
                e3.printStackTrace();
                reconnectService();
            }
        }
    }

    boolean loading = false;
    // The message toast reused by showMessage; it is cleared by toastDismisser and in onDestroy so
    // the next call builds a new one.
    private static MessageToast pendingLoader = null;

    // Shows the first-launch help dialog once the activity is resumed, polling every 100 ms until
    // then; the flag is stored as false before the dialog appears, and the OK button opens the
    // help fragment.
    private void showFirstLaunchDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable toastRunnable = new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.resumed) {
                    handler.postDelayed(this, 100);
                    return;
                }

                CachedPrefs cachedPrefs = CachedPrefs.getInstance(MainActivity.currentActivity);
                // The flag is cleared before showing, so the dialog is not shown a second time
                // even if this one is lost.
                cachedPrefs.putBoolean("musix_first_launch", false);

                LayoutInflater inflater = (LayoutInflater) MainActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(ResourceIds.getLayoutId("help_dialog_view"), null, true);

                final FontTextView headerText = (FontTextView) dialogView.findViewById(ResourceIds.getViewId("header_tv"));
                headerText.setText(getResources().getString(ResourceIds.getStringId("first_launch_title")));
                final FontTextView contentText = (FontTextView) dialogView.findViewById(ResourceIds.getViewId("help_text_tv"));
                contentText.setText(getResources().getString(ResourceIds.getStringId("first_launch_text")));

                ThemeBinder.bindFontTextView(headerText, "DialogHelpHeadText");
                ThemeBinder.bindFontTextView(contentText, "DialogNormalText");

                BaseDialog.Builder builder = new BaseDialog.Builder(MainActivity.currentActivity)
                        .setShowHeader(false)
                        .setCustomView(dialogView)
                        .setPositiveButton(getResources().getString(ResourceIds.getStringId("first_launch_ok")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showHelpFragment();
                            }
                        });
                BaseDialog dialog = builder.create();
                dialog.show();
            }
        };

        // When already resumed it runs at once on the calling thread; otherwise the main looper
        // runs it.
        if (!resumed)
            handler.post(toastRunnable);
        else
            toastRunnable.run();

    }

    // Runs once after recreation: each overlay fragment found by tag sets its flag, then the help
    // layout and the overlay container are made visible as needed.
    private void restoreFragmentFlags() {
        if (fragmentsRestorePending) {
            fragmentsRestorePending = false;

            // The array index picks the flag: 0 inTagMode, 1 aboutShown, 2 flagQ, 3
            // equalizerShown, 4 inEditMode, 5 inResetMode, 6 the help flag. The order must stay in
            // step with this mapping.
            String fragmentTags2[] = {"mInfoTrackFragment", "mAbout", "mVisualizerSettingsActivity", "fragmentEqualizer",
                    "mTransformationsSettingsFragment", "mSettingsFragment", "mHelpFragment"};

            android.app.FragmentManager fragmentManager = getFragmentManager();
            for (int i = 0; i < fragmentTags2.length; i++) {
                android.app.Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags2[i]);
                if (fragment != null) {
                    if (i == 0)
                        inTagMode = true;
                    else if (i == 1) {
                        aboutShown = true;
                    } else if (i == 2) {
                        flagQ = true;
                    }
                    //equalizer fragment restoring
                    else if (i == 3) {
                        equalizerShown = true;
                    }
                    else if (i == 4)
                        inEditMode = true;
                    else if (i == 5)
                        inResetMode = true;

                    if (i == 6) {
                        flag = true;
                    }


                    Log.d(logTag, "Fragment != null " + i);
                }
            }
            Log.d(logTag, "isMainContainerEnabled() " + isOverlayVisible());
            Log.d(logTag, "getBackStackEntryCount " + fragmentManager.getBackStackEntryCount());

            if (flag) {
                helpLayout.setVisibility(View.VISIBLE);
            }
            // Only the overlays counted by isOverlayVisible reopen the container; about alone does
            // not.
            if (isOverlayVisible())
                mainContainer.setVisibility(View.VISIBLE);
        }
    }


    // Stores the queue tab, pager page, playing turn and position; restoreState reads the position
    // back from these preferences in both of its branches.
    private void saveQueueState() {
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);

        cachedPrefs.putInt("saveQueueTabHostPosition", MainActivity.queueTabPosition);
        cachedPrefs.putInt("savedViewPagerPosition", MainActivity.viewPagerPosition);
        cachedPrefs.putInt("savedPlayerPlaylist", MainActivity.currentPlaylistId);
        cachedPrefs.putInt("savedPlayerPosition", MainActivity.currentPosition);

        Log.i("LOG_TAG", "onPause PLAYER_CURRENT_TRACK_POSITION = " + MainActivity.currentPosition);

        // flush writes the values at once, so they survive the process ending right after onPause.
        cachedPrefs.flush();
    }


    // When the floating window is on, the service refreshes it 500 ms later; onStop calls this
    // unless isCreating is set.
    protected void pausePlayback() {
        if (playerService != null) {
            try {
                if (playerService.isStandoutEnabled())
                    playerService.refreshStandoutDelayed(500);
            } catch (RemoteException e) {

            }
        }
    }

    protected void startStandOutWindow() {
        StandOutWindow.a(this, OverlayWindow.class);
    }

    @Override
    public void onPause() {
        // Marked not ready first, so the startup runnable of onCreate and other users stop
        // touching the player layout.
        FragmentPlayer.layoutReady = false;
        super.onPause();
        resumed = false;
        if (isSensorRegistered) {
            sensorManager.unregisterListener(sensorListener);
            isSensorRegistered = false;
        }

        Log.i(logTag, "onPause()");

        // The queue position is saved before the service is released and unbound.
        saveQueueState();


        try {
            FragmentPlayer.stopTimer();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            // Pending in-memory edits are written on the main thread here, so they are stored
            // before the activity can be killed.
            if (pendingRestore) {
                pendingRestore = false;
                updateDatabaseRows(getApplicationContext());
            }
            if (!deleteIds.isEmpty())
                deleteDatabaseRows(getApplicationContext());
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try {
            if (playerService != null) {
                try {
                    playerService.releaseService();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // detach from the service...
        try {
            // isReconnecting is set before unbinding so that a disconnect callback arriving
            // afterwards does not bind again.
            isReconnecting = true;
            if (isServiceBound) {
                unbindService(serviceConnection);
                serviceConnection = null;
                isServiceBound = false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    // Saves the queue state a second time, releases and unbinds the service, ends the analytics
    // session and removes the volume observer, which onStart adds back.
    @Override
    protected void onStop() {
        FragmentPlayer.layoutReady = false;
        // isCreating is set by sendUpdateBroadcast, so leaving through closeActivity does not
        // refresh the floating window.
        if (!isCreating) pausePlayback();
        super.onStop();

        saveQueueState();

        try {


            if (playerService != null) {
                try {
                    playerService.releaseService();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            isReconnecting = true;
            if (isServiceBound) {
                unbindService(serviceConnection);
                serviceConnection = null;
                isServiceBound = false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        FlurryAgent.onEndSession(this);
        Log.i(logTag, "onStop()");
        if (volumeObserver != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            contentResolver.unregisterContentObserver(volumeObserver);
        }
    }


    @Override
    public void onDestroy() {
        FragmentPlayer.layoutReady = false;
        // The scheduler is cleared first so no scheduled dialog appears on a dying activity.
        BootScheduler.getInstance(this).clearInstance();
        // The root is hidden before super.onDestroy, so nothing flashes during teardown.
        if (rootLayout != null) rootLayout.setVisibility(View.GONE);
        super.onDestroy();
        Log.i(logTag, "onDestroy()");

        // Each receiver is unregistered in its own try, so one that was never registered cannot
        // keep the others registered.
        if (backgroundLoader != null && backgroundLoader.purchaseReceiver != null) {
            try {
                unregisterReceiver(backgroundLoader.purchaseReceiver);
            } catch (Exception e) {
            }
        }

        if (backgroundLoader != null)
            backgroundLoader.release();
        if (HelpFragment.markers != null)
            HelpFragment.markers.clear();

        try {
            if (mediaScanReceiver != null)
                unregisterReceiver(mediaScanReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {

            if (phoneReceiver != null)
                unregisterReceiver(phoneReceiver);
            receiverRegistered = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        phoneReceiver = null;
        try {

            if (mediaReceiver != null)
                unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {

            if (playerService != null) {
                try {
                    playerService.releaseService();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }
            }
            // playerService is nulled even if releaseService failed, so later lifecycle calls skip
            // the service.
            playerService = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            isReconnecting = true;
            if (isServiceBound) {
                unbindService(serviceConnection);
                serviceConnection = null;
                isServiceBound = false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try {
            FragmentPlayer.stopTimer();
        } catch (Exception ee) {
            ee.printStackTrace();
        }


        try {
            bitmapCache.clearCache();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Pending edits are written on a separate thread, since the activity is ending and nothing
        // waits for the result.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (pendingRestore) {
                        pendingRestore = false;
                        updateDatabaseRows(getApplicationContext());
                    }
                    if (!deleteIds.isEmpty())
                        deleteDatabaseRows(getApplicationContext());

                }
            }).start();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // Static state is reset so a new activity in the same process starts clean: the toast is
        // dropped, loading starts over and cached preferences are rebuilt.
        pendingLoader = null;
        isLoaded = false;
        resumed = false;
        CachedPrefs.clearInstance();
        if (volumeObserver != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            contentResolver.unregisterContentObserver(volumeObserver);
        }

        if (onDestroyCallback != null) {
            onDestroyCallback.onDismiss2();
            onDestroyCallback = null;
        }

    }

    // Handles back by page. With an overlay open, the shown overlay gets its hook and the back
    // stack is popped; track info may veto the pop through its return value. Without overlay, page
    // 0 steps back in the library or leaves search, and pages 1 and 2 finish the activity. Nothing
    // happens while the activity is not resumed.
    @Override
    public void onBackPressed() {
        // This local flag shadows the static help flag and only decides whether the back stack is
        // popped.
        boolean flag = true;
        if (resumed) {

            deleteDialogOpen = false;
            final int currentItem = pager.getCurrentItem();
            android.app.FragmentManager fragmentManager = getFragmentManager();
            Log.d(logTag, "onBackPressed: " + currentItem);
            if (currentItem == 0) {
                if (isOverlayVisible()) {
                    if (inTagMode) {
                        flag = InfoTrackFragment.updateCoverState();
                    } else if (aboutShown) {
                        AboutFragment.clearMainFlag();
                    } else if (flagQ) {
                        VisualizerSettingsFragment3.resetVisualizer();
                    } else if (inEditMode) {
                        TransformationsSettingsFragment.resetTransitionFlags();
                    } else if (inResetMode) {
                        SettingsFragment.reloadPlayerState();
                    }
                    if (flag) fragmentManager.popBackStack();
                } else {
                    Fragment1.resetPlaybackMode(this);
                    Fragment1.showIn(this);
                    // At the top of the library super.onBackPressed closes the activity; in search
                    // mode at the top level, back only leaves the search.
                    if (!AudioLibFragment.getSearchMode()) super.onBackPressed();
                    else if (currentPlaylistIndex == 0 && currentPageIndex == 0)
                        AudioLibFragment.exitSearch();
                    HelpFragment.restart();
                }
            } else if (currentItem == 1) {
                // The sidebar is set before popping, according to whether an overlay is still
                // open.
                if (isOverlayVisible()) updateOtherButtons();
                else
                    updateControlButtons();
                if (isOverlayVisible()) {
                    if (equalizerShown) {
                        EqualizerFragment.resetServiceState();
                    } else if (aboutShown) {
                        AboutFragment.clearMainFlag();
                    } else if (inTagMode) {
                        flag = InfoTrackFragment.updateCoverState();
                    } else if (flagQ) {
                        VisualizerSettingsFragment3.resetVisualizer();
                    } else if (inEditMode) {
                        TransformationsSettingsFragment.resetTransitionFlags();
                    } else if (inResetMode) {
                        SettingsFragment.reloadPlayerState();
                    }
                    if (flag) fragmentManager.popBackStack();
                } else {
                    finish();
                }
            } else if (currentItem == 2) {
                if (isOverlayVisible()) {
                    if (inTagMode) {
                        flag = InfoTrackFragment.updateCoverState();
                    } else if (aboutShown) {
                        AboutFragment.clearMainFlag();
                    } else if (flagQ) {
                        VisualizerSettingsFragment3.resetVisualizer();
                    } else if (inEditMode) {
                        TransformationsSettingsFragment.resetTransitionFlags();
                    } else if (inResetMode) {
                        SettingsFragment.reloadPlayerState();
                    }
                    if (flag) fragmentManager.popBackStack();
                } else
                    finish();
            }
        }
    }

    // Saves the page, queue tab, playing turn and the visualizer timestamps, which
    // onRestoreInstanceState reads back. resumed is cleared so nothing commits fragments after the
    // state was saved.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // needsLoad is set so getAllTracks loads the library again if it is dropped.
            needsLoad = true;
            outState.putInt("savedViewPagerPosition", viewPagerPosition);
            outState.putInt("saveQueueTabHostPosition", queueTabPosition);
            outState.putInt("savedPlayerPlaylist", currentPlaylistId);
            outState.putLong("tempPresetTime", VisualizerSettingsFragment2.lastDestroyedMillis);
            outState.putLong("tempPresetTimeOsc", OscilloscopeSettingsFragment.lastDestroyTime);
            outState.putLong("tempPresetTimeMwav", VisualizerSettingsFragment.lastDestroyTime);
            Log.i(logTag, "onSaveInstanceState:::" + viewPagerPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resumed = false;
        try {
            // super can throw BadTokenException when the window is already gone; it is logged so
            // the save does not crash.
            super.onSaveInstanceState(outState);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    // Hides the overlay container after the fragment animation time, waiting on a new thread. The
    // finally block posts the hiding even when the sleep is interrupted, and the container is left
    // visible if another overlay opened meanwhile.
    public static void hideMainContainerDelayed() {
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(currentActivity.getResources().getInteger(ResourceIds.getIntegerId("animation_time")));
                } catch (InterruptedException ine) {
                    ine.printStackTrace();
                    return;
                } finally {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mainContainer != null && !isOverlayVisible()) {
                                mainContainer.setVisibility(View.GONE);
                            }
                        }

                    });
                }
            }
        });
        runner.start();
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The library is reloaded here on the main thread, then the page, turn and tab are
        // restored; the inner try keeps a missing timestamp from undoing the outer restores.
        resumed = true;
        Log.i(logTag, "onRestoreInstanceState:::");
        loadAllTracks((Context) this);
        if (savedInstanceState != null) {

            try {
                viewPagerPosition = savedInstanceState.getInt("savedViewPagerPosition", 1);

                currentPlaylistId = savedInstanceState.getInt("savedPlayerPlaylist", 0);

                try {
                    queueTabPosition = savedInstanceState.getInt("saveQueueTabHostPosition", 0);
                    VisualizerSettingsFragment2.lastDestroyedMillis = savedInstanceState.getLong("tempPresetTime");
                    OscilloscopeSettingsFragment.lastDestroyTime = savedInstanceState.getLong("tempPresetTimeOsc");
                    VisualizerSettingsFragment.lastDestroyTime = savedInstanceState.getLong("tempPresetTimeMwav");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }


    }

    // Stores the count as Base64 of its decimal text; a stored count of 2 becomes 3, and no stored
    // value becomes 1.
    public static void incrementSetupErrorCount() {
        int counter = 0;
        String securityA = CachedPrefs.getInstance(currentActivity).getString("setup_error_count", null);
        if (securityA != null) {
            securityA = new String(Base64.decode(securityA, Base64.DEFAULT));
            counter = Integer.parseInt(securityA) + 1;
        } else {
            counter++;
        }
        byte[] bytes = String.valueOf(counter).getBytes();
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_error_count", Base64.encodeToString(bytes, Base64.DEFAULT));
        cachedPrefs.flush();
    }

    // The single byte is the ASCII digit 0, so getSetupErrorCount then returns 0.
    public static void clearSetupErrorCount() {
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_error_count", Base64.encodeToString(new byte[]{0x30}, Base64.DEFAULT));
        cachedPrefs.flush();
    }

    public static int getSetupErrorCount() {
        int counter = 0;
        String securityA = CachedPrefs.getInstance(currentActivity).getString("setup_error_count");
        if (securityA != null) {
            securityA = new String(Base64.decode(securityA, Base64.DEFAULT));
            counter = Integer.parseInt(securityA);
        }
        return counter;
    }


    // Stores the middle third of the ANDROID_ID under "setup_ok", so getSetupKeyIndex returns 1.
    public static void storeSetupKeyMiddle() {
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring((int) (androidId.length() / 3.0f), (int) (androidId.length() / 3.0f * 2)).getBytes(), Base64.DEFAULT));
        cachedPrefs.flush();
    }

    // Stores the last third of the ANDROID_ID, so getSetupKeyIndex returns 2.
    public static void storeSetupKeyEnd() {
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring((int) (androidId.length() / 3.0f * 2)).getBytes(), Base64.DEFAULT));
        cachedPrefs.flush();
    }

    // Stores the first third of the ANDROID_ID, so getSetupKeyIndex returns 0.
    public static void storeSetupKeyStart() {
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring(0, (int) (androidId.length() / 3.0f)).getBytes(), Base64.DEFAULT));
        cachedPrefs.flush();
    }

    // Returns which third of the ANDROID_ID matches the stored "setup_ok" value, or -1 if none
    // does; a missing value is first set to the first third. For a 16-character id the thirds are
    // characters 0 to 5, 5 to 10 and 10 to 16, since each bound is cut down to an int.
    public static int getSetupKeyIndex() {
        int index = -1;
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        String securityA = CachedPrefs.getInstance(currentActivity).getString("setup_ok", null);
        if (securityA == null) {
            CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
            cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring(0, (int) (androidId.length() / 3.0f)).getBytes(), Base64.DEFAULT));
            cachedPrefs.flush();

        }
        String keyArray[] = new String[3];
        for (int i = 0; i < 3; i++) {
            // The bounds are computed with float division and truncated, so the thirds cover the
            // whole id without overlap.
            keyArray[i] = androidId.substring((int) (androidId.length() / 3.0f * i), (int) (androidId.length() / 3.0f * (i + 1)));
            keyArray[i] = Base64.encodeToString(keyArray[i].getBytes(), Base64.DEFAULT);
            if (keyArray[i].equals(CachedPrefs.getInstance(currentActivity).getString("setup_ok", null))) {
                return i;
            }
        }

        return index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10001 goes to the purchase flow; when it does not handle the result, the activity's
        // default handling runs, and the pending exit of the item list dialog is cancelled either
        // way.
        if (requestCode == 10001) {
            if (backgroundLoader != null) {
                if (!backgroundLoader.onActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                ItemListDialog.cancelPendingExit();
            }
        } else if (requestCode == 6518) {
            // Code 6518 carries a folder tree chosen by the user; the read and write grant is kept
            // across restarts, the track info fragment applies its state again, and the callback
            // stored under 6518 runs 500 ms later and is removed.
            if(data != null) {
                Uri treeUri = data.getData();
                if (treeUri == null) {
                    return;
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    currentActivity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    android.app.Fragment fragment = getFragmentManager().findFragmentByTag("mInfoTrackFragment");
                    if (fragment instanceof InfoTrackFragment) {
                        InfoTrackFragment infoTrackFragment = (InfoTrackFragment) fragment;
                        infoTrackFragment.reapplyState();
                    }

                    final ActionCallback action = actionsById.get(6518);
                    if (action != null) {
                        Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action.onAction();
                                removeActivityResultCallback(6518);
                            }
                        }, 500);

                    }
                }


            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    // Removes the callback stored for the request code, if any.
    public void removeActivityResultCallback(int id) {
        if (actionsById.containsKey(id)) {
            actionsById.remove(id);
        }
    }

    // A second callback for the same code replaces the first.
    public void addActivityResultCallback(int id, ActionCallback callback) {
        actionsById.put(id, callback);
    }


    // Changes the equalizer icon only while the player page is shown without overlay, since
    // elsewhere that button shows next.
    public static void setEqualizerButtonState(boolean isOn)
    {
        if (viewPagerPosition == 1 && !isOverlayVisible()) {

            String tag = (isOn ? "equalizer_button_selector" : "equalizer_button_selector_off");

            if (sideImageView2 != null && (sideImageView2.getTag() == null || !((String) sideImageView2.getTag()).equals(tag))) {
                equalizerHelper.bind(tag);
                sideImageView2.setTag(tag);
            }

            if (sideImageView8 != null && (sideImageView8.getTag() == null || !((String) sideImageView8.getTag()).equals(tag))) {
                equalizerHelperAlt.bind(tag);
                sideImageView8.setTag(tag);
            }
        }
    }

    // Flips shuffle: the icons and a toast show the new state, and the service is told. Then the
    // player's next-track text is refreshed from the service; with no service the exception is
    // only logged.
    private void updateShuffleState()
    {
        try {
            boolean isOn = true;

            if (playerService != null) {
                // isShuffle() returning true turns the shuffle icon to off. Without a service, a
                // stored "playlist_shuffle" of true does the same.
                if (playerService.isShuffle()) {
                    isOn = false;
                }
            } else {
                if (CachedSettings.getInstance(currentActivity).getBoolean("playlist_shuffle", false)) {
                    isOn = false;
                }
            }

            if (isOn) {
                leftPlaySkin.bind("shuffle_button_selector");
                leftPlayTheme.bind("shuffle_button_selector");
                showMessage(ResourceIds.getStringId("shuffle_on"));
            } else {
                leftPlaySkin.bind("shuffle_button_selector_false");
                leftPlayTheme.bind("shuffle_button_selector_false");
                showMessage(ResourceIds.getStringId("shuffle_off"));
            }

            if (playerService != null) {
                try {
                    playerService.setShuffle(isOn);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }

            }

            // The next track changes when shuffle changes, so the text is read back from the
            // service.
            FragmentPlayer.nextSoundView.setText(playerService.getNextTrackText());


        } catch (Exception e) {
            e.printStackTrace();


        }
    }

    // Pauses when the service reports active. Otherwise, if the service holds no queue, the
    // playing turn is copied into the arrays and sent; then playback starts at currentIndex. An
    // empty playing turn returns without action.
    private void togglePlayback()
    {
        try {
            if (itemsByPage == null || itemsByPage.get(currentPlaylistId) == null ||
                    itemsByPage.get(currentPlaylistId).size() == 0)
                return;

            if (playerService == null || playerService.isActive()) {

                leftPlaySkin.bind("sidebar_btn_play");
                leftPlayTheme.bind("sidebar_btn_play");
                playerService.pause();
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();

            } else {
                if (!playerService.hasTracks()) {
                    createTracksArrays();

                    // labels is null only when createTracksArrays failed; then a toast asks to add
                    // music.
                    if (labels != null) {
                        if (labels.length > 1000) {
                            int fileCount = labels.length;
                            // The service takes the queue in slices of 1000. For 2500 tracks,
                            // chunkCount is 2, so addPlaylistChunk gets slices 0 and 1, covering
                            // 0..1000 and 1000..2000. Then playList sends 2000..2500.
                            int chunkCount = fileCount / 1000;

                            // The service receives the queue in chunks of 1000 tracks
                            for (int i = 0; i < chunkCount; i++) {
                                playerService.addPlaylistChunk(i, Arrays.copyOfRange(labels, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(artists, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(albums, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(paths, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(mediaIds, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(durations, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(trackIds, 1000 * i, 1000 * i + 1000));
                            }

                            // When the length is an exact multiple of 1000, the remainder is 0 and
                            // nextStart equals the length, so playList receives empty arrays.
                            int remainder = labels.length % 1000;

                            int nextStart = labels.length - remainder;

                            playerService.playList(Arrays.copyOfRange(labels, nextStart, labels.length), Arrays.copyOfRange(artists, nextStart, artists.length), Arrays.copyOfRange(albums, nextStart, albums.length), Arrays.copyOfRange(paths, nextStart, paths.length), Arrays.copyOfRange(mediaIds, nextStart, mediaIds.length), Arrays.copyOfRange(durations, nextStart, durations.length), Arrays.copyOfRange(trackIds, nextStart, trackIds.length));
                        } else {
                            // A queue of exactly 1000 or fewer takes this branch. Index -1 with
                            // nulls comes first, then the whole arrays go in one playList call.
                            playerService.addPlaylistChunk(-1, null, null, null, null, null, null, null);
                            playerService.playList(labels, artists, albums, paths, mediaIds, durations, trackIds);
                        }

                        playerService.setPlaylistName(genreResolver.getTurnName(currentPlaylistId));

                    } else {
                        MessageToast.makeCustomToast(MainActivity.this, "Queue is empty, add music from AudioLib", Toast.LENGTH_LONG).show();
                    }
                }
                // Playback starts at currentIndex only while it is below getPlaylistSize(). Otherwise it
                // starts at 0.
                if (currentIndex < (playerService.getPlaylistSize())) {
                    playerService.playFrom(currentIndex, 0);
                } else {
                    playerService.playFrom(0, 0);
                }
                // The pause icon goes on both panels' play buttons.
                leftPlaySkin.bind("sidebar_btn_pause");
                leftPlayTheme.bind("sidebar_btn_pause");

                // The progress timer starts only when none is running.
                if (FragmentPlayer.timer == null) {
                    FragmentPlayer.startTimer();
                }

                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();

            }
        } catch (Exception e) {

            Log.e("FragPlayer", "ERROR:::" + e.toString());
        }
    }

    // Sends the queue to the service when it has none, then asks it for playPrevious and refreshes
    // the queue list and the play buttons. On the queue page with the current track visible the
    // notification flag is set.
    private void skipNext()
    {
        try {
            if (itemsByPage == null || itemsByPage.get(currentPlaylistId) == null || itemsByPage.get(currentPlaylistId).size() == 0)
                return;

            // A service with no queue first gets the playing turn, using the same chunking as
            // togglePlayback.
            if (!playerService.hasTracks()) {
                createTracksArrays();

                if (labels != null) {
                    if (labels.length > 1000) {
                        int fileCount = labels.length;
                        int chunkCount = fileCount / 1000;
                        for (int i = 0; i < chunkCount; i++) {
                            playerService.addPlaylistChunk(i, Arrays.copyOfRange(labels, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(artists, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(albums, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(paths, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(mediaIds, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(durations, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(trackIds, 1000 * i, 1000 * i + 1000));
                        }
                        int remainder = labels.length % 1000;
                        int nextStart = labels.length - remainder;
                        playerService.playList(Arrays.copyOfRange(labels, nextStart, labels.length), Arrays.copyOfRange(artists, nextStart, artists.length), Arrays.copyOfRange(albums, nextStart, albums.length), Arrays.copyOfRange(paths, nextStart, paths.length), Arrays.copyOfRange(mediaIds, nextStart, mediaIds.length), Arrays.copyOfRange(durations, nextStart, durations.length), Arrays.copyOfRange(trackIds, nextStart, trackIds.length));
                    } else {
                        playerService.addPlaylistChunk(-1, null, null, null, null, null, null, null);
                        playerService.playList(labels, artists, albums, paths, mediaIds, durations, trackIds);
                    }

                    playerService.setPlaylistName(genreResolver.getTurnName(currentPlaylistId));

                } else {
                    MessageToast.makeCustomToast(MainActivity.this, "Queue is empty, add music from AudioLib", Toast.LENGTH_LONG).show();
                }

            }
            playerService.playPrevious();

            if (NowPlayingFragment.queueAdapter != null) {
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
            }

            if (FragmentPlayer.timer == null) {
                FragmentPlayer.startTimer();
            }

            updatePlayButtons();
            if (viewPagerPosition == 2 && NowPlayingFragment.isCurrentVisible()) {
                if (playerService != null) {
                    try {
                        playerService.setNotificationFlag(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        reconnectService();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Binds play or pause to both panels from the service's isActive; on RemoteException play is
    // shown and a rebind is requested.
    private void updatePlayButtons()
    {
        String tag = "sidebar_btn_play";

        try {
            if (playerService != null) {
                if (playerService.isActive()) {
                    tag = "sidebar_btn_pause";
                }
            }

            leftPlaySkin.bind(tag);
            leftPlayTheme.bind(tag);
        } catch (RemoteException e) {
            e.printStackTrace();
            leftPlaySkin.bind(tag);
            leftPlayTheme.bind(tag);
            reconnectService();
        }
    }

    // Opens the equalizer over the pager with the framework fragment manager and back stack, so
    // back closes it; a commit after state was saved is only logged.
    private void showEqualizer()
    {
        equalizerShown = true;

        mainContainer.setVisibility(View.VISIBLE);

        try {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            ResourceIds.getAnimatorId("pop_enter_prefs"),
                            ResourceIds.getAnimatorId("pop_exit_prefs"),
                            ResourceIds.getAnimatorId("enter_prefs"),
                            ResourceIds.getAnimatorId("exit_prefs")
                    )
                    .replace(ResourceIds.getViewId("main_container"), EqualizerFragment.newInstance(), "fragmentEqualizer")
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    // Sends the queue to the service when it has none, then asks it for playNext and refreshes the
    // queue list and the play buttons.
    private void skipPrevious()
    {
        try {
            if (itemsByPage == null || itemsByPage.get(currentPlaylistId) == null || itemsByPage.get(currentPlaylistId).size() == 0)
                return;

            if (!playerService.hasTracks()) {
                createTracksArrays();

                if (labels != null) {

                    if (labels.length > 1000) {
                        int fileCount = labels.length;
                        int chunkCount = fileCount / 1000;

                        for (int i = 0; i < chunkCount; i++) {
                            playerService.addPlaylistChunk(i, Arrays.copyOfRange(labels, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(artists, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(albums, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(paths, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(mediaIds, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(durations, 1000 * i, 1000 * i + 1000), Arrays.copyOfRange(trackIds, 1000 * i, 1000 * i + 1000));
                        }

                        int remainder = labels.length % 1000;
                        int nextStart = labels.length - remainder;

                        playerService.playList(Arrays.copyOfRange(labels, nextStart, labels.length), Arrays.copyOfRange(artists, nextStart, artists.length), Arrays.copyOfRange(albums, nextStart, albums.length), Arrays.copyOfRange(paths, nextStart, paths.length), Arrays.copyOfRange(mediaIds, nextStart, mediaIds.length), Arrays.copyOfRange(durations, nextStart, durations.length), Arrays.copyOfRange(trackIds, nextStart, trackIds.length));
                    } else {
                        playerService.addPlaylistChunk(-1, null, null, null, null, null, null, null);
                        playerService.playList(labels, artists, albums, paths, mediaIds, durations, trackIds);
                    }

                    playerService.setPlaylistName(genreResolver.getTurnName(currentPlaylistId));


                } else {
                    MessageToast.makeCustomToast(MainActivity.this, "Queue is empty, add music from AudioLib", Toast.LENGTH_LONG).show();
                }
            }
            playerService.playNext();
            if (NowPlayingFragment.queueAdapter != null) {
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
            }

            if (FragmentPlayer.timer == null) {
                FragmentPlayer.startTimer();
            }

            updatePlayButtons();


            if (viewPagerPosition == 2 && NowPlayingFragment.isCurrentVisible() && playerService != null) {
                try {
                    playerService.setNotificationFlag(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs on the long-press timer thread every 200 ms and moves playback forward by a step that
    // depends on the tick count. Once a broadcast has changed currentIndex since the press began,
    // it stops the timer instead.
    private void seekForward()
    {
        int scanDelay = MiscUtils.getScanDelay(longPressCount);

        try {
            int pos = playerService.getPosition() + scanDelay;

            if (savedPageIndex == currentIndex) {
                playerService.scrollToPosition(pos);
            } else {
                if (isLongPressing) {
                    isLongPressing = false;
                }

                if (longPressTimer != null) {
                    longPressTimer.cancel();
                    longPressTimer = null;
                    longPressCount = 0;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }

    // Moves playback back by the step for the current tick count; it has no track-change check, so
    // the service decides what happens before the start.
    private void seekBackward()
    {
        int scanDelay = MiscUtils.getScanDelay(longPressCount);
        try {
            playerService.scrollToPosition(playerService.getPosition() - scanDelay);
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }

    // Moves the repeat mode to the next of 0, 1, 2 and back to 0: 2 + 1 is 3, above 2, so it wraps
    // to 0. Without a service the stored mode is shown without advancing. Both panels' icons,
    // their tags and a toast follow.
    private void cycleRepeatMode()
    {
        try {
            int mode;
            if (playerService != null)
                mode = (((playerService.getRepeatMode() + 1 > 2) ? 0 : playerService.getRepeatMode() + 1));
            else {
                mode = CachedSettings.getInstance(currentActivity).getInt("playlist_repeat", 1);
            }

            // Tags are set with the icons so updateControlButtons skips binding them again.
            if (mode == 0) {
                leftRepeatSkin.bind("repeat_button_selector");
                sideImageView3.setTag("repeat_button_selector");
                leftPrevTheme.bind("repeat_button_selector");
                sideImageView9.setTag("repeat_button_selector");
                showMessage(ResourceIds.getStringId("repeate_all"));
            } else if (mode == 1) {
                leftRepeatSkin.bind("repeat_button_selector_one");
                sideImageView3.setTag("repeat_button_selector_one");
                leftPrevTheme.bind("repeat_button_selector_one");
                sideImageView9.setTag("repeat_button_selector_one");
                showMessage(ResourceIds.getStringId("repeate_off"));
            } else {
                leftRepeatSkin.bind("repeat_button_selector_twoo");
                sideImageView3.setTag("repeat_button_selector_twoo");
                leftPrevTheme.bind("repeat_button_selector_twoo");
                sideImageView9.setTag("repeat_button_selector_twoo");

                showMessage(ResourceIds.getStringId("repeate_one"));
            }

            if (playerService != null) {
                playerService.setRepeatMode(mode);

            }

            if (playerService != null) {
                try {
                    playerService.setRepeatMode(mode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }

    // Shows a toast, reusing the pending one and changing its text when it still exists.
    // toastDismisser runs 1 ms later and drops it, so only calls in that gap share a toast.
    public static void showMessage(int stringId)
    {
        if (pendingLoader == null) {
            pendingLoader = MessageToast.makeCustomToast(currentActivity, stringId, Toast.LENGTH_LONG);
        } else {
            pendingLoader.setText(stringId);
        }

        // Removing the old post first keeps a single dismisser per handler.
        if (clearHandler != null) {
            clearHandler.removeCallbacks(toastDismisser);
        }

        clearHandler = new Handler();
        clearHandler.postDelayed(toastDismisser, 1);

        pendingLoader.show();
    }

    // Inflates the popup layout and caches it with its list under popupId. When the activity has a
    // view with id "popup", inflate attaches the new layout to it and returns that parent, and
    // showPopup detaches whatever it stored before showing it.
    private void createPopupView(Activity activity, int popupId)
    {
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(ResourceIds.getViewId("popup"));

        LayoutInflater layoutInflater
                = (LayoutInflater) activity
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        popupViews.put(popupId, layoutInflater.inflate(ResourceIds.getLayoutId("popup_layout"), viewGroup));

        ThemeBinder.bindBackgroundDrawable(popupViews.get(popupId), "menu_bg");
        listsById.put(popupId, (EdgeEffectListView) popupViews.get(popupId).findViewById(ResourceIds.getViewId("listView")));
        listsById.get(popupId).setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
        ThemeBinder.bindDividerDrawable(listsById.get(popupId), "menu_divider");
        ThemeBinder.bindSelectorDrawable(listsById.get(popupId), "menu_item_selector");

        Log.d("PopupCreate", "For coordinate " + popupId);
    }

    // Shows a menu popup. coordinate picks the menu for buildMenuItems (0 to 2 are the pages, 3 to
    // 8 submenus), layout is the horizontal offset from the panel's edge, and parent the vertical
    // offset, where -1 means no dim layer. Views are cached per offset.
    public void showPopup(final Activity activity, PopupWindow popup, final int coordinate, final int layout, int parent)
    {
        boolean dim;

        if (parent == -1) {
            dim = false;
            parent = 0;
        } else {
            dim = true;
        }
        if (!popupViews.keySet().contains(layout)) {
            createPopupView(activity, layout);
        }

        final View popupView = popupViews.get(layout);
        final EdgeEffectListView listView = listsById.get(layout);

        popup.setContentView(popupView);
        popup.setWidth((int) getResources().getDimension(ResourceIds.getDimenId("menu_width")));
        popup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        // Items that need a track (add to playlist, search, file, timer) are shown only when the
        // player's name view has text.
        String turnName = FragmentPlayer.nameView.getText().toString();

        boolean filterApplied = false;

        if (turnName != null && turnName.length() > 0) {
            filterApplied = true;
        }

        mediaAdapter = new com.belnevo.musix.g.SortMenuAdapter(activity, buildMenuItems(coordinate, filterApplied));
        listsById.get(layout).setAdapter(mediaAdapter);

        popup.setBackgroundDrawable(new BitmapDrawable());
        // Closes the popup window when touch outside of it - when looses focus

        if (isLeftHanded) {
            popup.setAnimationStyle(ResourceIds.getStyleId("Animations.PopUpLeft"));
        } else {
            popup.setAnimationStyle(ResourceIds.getStyleId("Animations.PopUpRight"));
        }

        // The dim layer fades in only when it is GONE; a submenu opened over a menu keeps the
        // existing layer.
        if (backgroundLayout.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, ResourceIds.getAnimId("popup_dim_screen_in"));
            backgroundLayout.startAnimation(animation);

            if (dim) {
                backgroundLayout.setVisibility(View.VISIBLE);
            } else {
                backgroundLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Key code 82 is KEYCODE_MENU: pressing it in a popup closes both popups.
        popup.getContentView().setFocusableInTouchMode(true);
        popup.getContentView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean consumed = false;

                // Menu key closes both popups
                if ((keyCode == 82) && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (contextPopup != null) {
                        contextPopup.dismiss();
                    }

                    if (menuPopup != null) {
                        menuPopup.dismiss();
                    }

                    consumed = true;
                }

                return consumed;
            }
        });

        // A cached view is still attached to the window of an earlier popup; it must be detached
        // before a new popup can take it.
        if (popupView.getParent() != null) {
            try {
                ((ViewGroup) popupView.getParent()).removeView(popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Gravity matches the visible panel, so the popup opens beside the sidebar.
        if (isLeftHanded) {
            popup.showAtLocation(popupView, Gravity.LEFT, layout, parent);
        } else {
            popup.showAtLocation(popupView, Gravity.RIGHT, layout, parent);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                try {
                    handleMenuClick(parent, view, position, rowId);
                } catch (Exception e) {
                    Log.e("menu", "ERROR::Menu::ItemClick::" + e.toString());

                }

                // Items of submenus 3, 4, 7 and 8 close both popups after their action; the main
                // menus and the sort submenus 5 and 6 stay open.
                if (coordinate > 2 && coordinate != 5 && coordinate != 6) {
                    contextPopup.dismiss();
                    contextPopup = null;
                    menuPopup.dismiss();
                    menuPopup = null;
                }
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                isMenuOpening = false;
                // The dim layer is removed when a main menu closes, or when dimOnDismiss was set
                // by showSortPopup; submenus leave it for the menu beneath them.
                if ((coordinate != 3 && coordinate != 4 && coordinate != 5 && coordinate != 6 && coordinate != 7 && coordinate != 8) || dimOnDismiss) {
                    dimOnDismiss = false;

                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, ResourceIds.getAnimId("popup_dim_screen_out"));
                    backgroundLayout.startAnimation(animation);
                    backgroundLayout.setVisibility(View.GONE);
                    if (pager.isLocked()) {
                        pager.unlock();
                    }
                }
            }
        });
    }

    // Refreshes the list visible on the current page: the library's track, album or other list,
    // the artist or album detail list, or the queue list.
    public void showCurrentFragment()
    {
        switch (viewPagerPosition) {
            case 0:
                if (currentPlaylistIndex == 0) {
                    if (currentPageIndex == 3) {
                        AudioLibFragment2.gridView.refreshList();
                    } else if (currentPageIndex == 0) {
                        AudioLibFragment.trackList.refreshList();
                    } else {
                        AudioLibFragment2.listView.refreshList();
                    }
                } else {
                    ArtistAlbumLibraryFragment.listView.refreshList();
                }
                break;
            case 2:
                NowPlayingFragment.queueList.refreshList();
                break;
            default:
                break;
        }
    }


	// Decodes the expiry time: an expired trial shows the end dialog at once; otherwise the same
	// check is posted for the expiry moment. With more than 10 s left, the first reminder date is
	// stored once and a daily reminder is scheduled under id 103.
	void checkReminder()
	{
		long now = System.currentTimeMillis();
		// encodedExpiry holds a Base64-encoded expiry time in milliseconds
		byte[] raw = Base64.decode(encodedExpiry, Base64.DEFAULT);
		String decodedValue = "0";
		try
		{
			decodedValue = new String(raw, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Only called after saveEncodedTimestamp has set encodedExpiry, so the text is the decimal
		// time it encoded.
		Long expiry = Long.parseLong(decodedValue);
		if (expiry - now <= 0)
		{
			playerController.showEndDialog(-1, -1);
		}
		else
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (backgroundLoader == null || !backgroundLoader.isEnabled())
					{
						playerController.showEndDialog(-1, -1);
					}

				}
			}, expiry - System.currentTimeMillis());

			if (expiry - System.currentTimeMillis() > 10 * 1000)
			{
				long past = CachedPrefs.getInstance(currentActivity).getLong("remind_date",0L);
				if (past==0){
					now = System.currentTimeMillis();
					CachedPrefs pref = CachedPrefs.getInstance(currentActivity);
					pref.putLong("remind_date",now);
					pref.flush();
				}
				// 1000 * 60 * 60 * 24 ms is one day between reminders.
				BootScheduler.getInstance(this).requestSchedule(103, 2, 1000 * 60 * 60 * 24, new Runnable()
				{
					@Override
					public void run()
					{
						if (backgroundLoader == null || !backgroundLoader.isEnabled())
						{
							playerController.showRemindDialog();
						}

					}
				});
			}
		}
	}

	// Builds itemsByPage from the database: one cursor per turn, one item per row, keyed by the
	// turn id. With turns 0, 1 and 5 the map gets those three keys. The map is swapped in under
	// the class lock, then currentPosition is reset to 0 when it lies outside the playing turn.
	public static void prepareQueue(Context context)
	{
		// The cursors are kept in turnCursors while they are read and closed one by one in the
		// second loop.
		turnCursors = new ArrayList<Cursor>();
		HashMap<Integer, ArrayList<Item>> result = new HashMap<Integer, ArrayList<Item>>();
		MediaDatabase gr = MediaDatabase.getInstance(context);
		ArrayList<Integer> turnIds = new ArrayList<Integer>();
		Cursor turns = gr.getAllTurns();
		// turnIds1 keeps the ids in cursor order, so the second loop can pair each cursor with its
		// turn.
		int[] turnIds1 = new int[turns.getCount()];
		if (turnIds1.length != 0)
		{
			for (int i = 0; i < turnIds1.length; i++)
			{
				turns.moveToPosition(i);

				int id = turns.getInt(turns.getColumnIndex("turn_id"));

				turnIds1[i] = id;
				Cursor c = gr.getTurnSongs(id);
				turnCursors.add(c);
			}
		}
		turns.close();
		int i = 0;
		for (Cursor c : turnCursors)
		{
			int c_id = turnIds1[i];
			int count = 0;

			// A null cursor from getTurnSongs is caught here and gives a count of 0.
			try
			{
				count = c.getCount();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			ArrayList<Item> curr = new ArrayList<Item>(count);

			for (int j = 0; j < count; j++)
			{
				c.moveToPosition(j);
				// Columns 0 to 8 are read by position and the rest by name; the field order must
				// match Item's constructor.
				curr.add(new Item(
						c.getLong(0),
						c.getString(1),
						c.getInt(2),
						c.getInt(3),
						c.getString(4),
						c.getLong(5),
						c.getString(6),
						c.getString(7),
						c.getString(8),
						c.getInt(c.getColumnIndex("turn_support_id")),
						c.getInt(c.getColumnIndex("status")),
						c.getInt(c.getColumnIndex("play")),
						c.getInt(c.getColumnIndex("favorite")),
						c.getInt(c.getColumnIndex("year")),
						c.getLong(c.getColumnIndex("date_added")),
						c.getLong(c.getColumnIndex("file_date")),
						c.getInt(c.getColumnIndex("position")),
						c.getInt(c.getColumnIndex("track")),
						c.getLong(c.getColumnIndex("listing_count")),
						c.getString(c.getColumnIndex("album_art"))
				));
			}

			try
			{
				result.put(c_id, curr);
			}
			catch (Exception e)
			{
				Log.e("prepareQueue", "ERROR:::" + e.toString());
			}

			i++;
			c.close();
		}
		turnCursors = null;

		synchronized (MainActivity.class)
		{
			itemsByPage = result;
		}
		// Position 12 in a turn of 10 items is out of range and becomes 0.
		if (itemsByPage.get(currentPlaylistId) == null || (currentPosition > itemsByPage.get(currentPlaylistId).size() - 1) || (currentPosition < 0))
		{
			currentPosition = 0;
		}
	}

	private static void resetState()
	{

	}

	/**
	 * The album's art path, taken as the album_art of the tracks built from an album's rows. Any
	 * exception yields null.
	 */
	public static String getAlbumName(MediaDatabase base, int id)
	{
		String name = null;
		try
		{
			name = base.getAlbumArt(id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return name;
	}

	// Returns the title from the loaded library item with that song id, falling back to the
	// database when it is not loaded; any exception gives null.
	public static String getTrackName(MediaDatabase base, int id)
	{

		String name = null;
		try
		{
			Item currCursor = findItem(id);
			if (currCursor == null)
			{
				name = base.getSongTitle(id);
			}
			else
			{
				name = currCursor.getTitle();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return name;
	}

	// Linear search through libraryItems by song id; the library is loaded first if it is still
	// null. Returns null when no item matches.
	public static Item findItem(int id)
	{
		if (libraryItems == null)
		{
			libraryItems = getAllTracks(MainActivity.currentActivity);
		}
		if (libraryItems != null)
		{
			for (Item curr : libraryItems)
			{
				if (curr.getSongId() == id)
				{
					return curr;
				}
			}
		}
		return null;
	}

	// Rebuilds one turn's items from the database and puts them in itemsByPage, which must already
	// exist, then sorts that turn when asked. It is static synchronized, the same lock as
	// prepareQueue's swap.
	public static synchronized void loadTurnTracks(Context context, int position, boolean runUpdate)
	{
		MediaDatabase gr = MediaDatabase.getInstance(context);
		Cursor loader = gr.getTurnSongs(position);
		int count = loader.getCount();
		ArrayList<Item> curr = new ArrayList<Item>(count);

		for (int i = 0; i < count; i++)
		{
			loader.moveToPosition(i);
			curr.add(new Item(
					loader.getInt(0),
					loader.getString(1),
					loader.getInt(2),
					loader.getInt(3),
					loader.getString(4),
					loader.getLong(5),
					loader.getString(6),
					loader.getString(7),
					loader.getString(8),
					loader.getInt(loader.getColumnIndex("turn_support_id")),
					loader.getInt(loader.getColumnIndex("status")),
					loader.getInt(loader.getColumnIndex("play")),
					loader.getInt(loader.getColumnIndex("favorite")),
					loader.getInt(loader.getColumnIndex("year")),
					loader.getLong(loader.getColumnIndex("date_added")),
					loader.getLong(loader.getColumnIndex("file_date")),
					loader.getInt(loader.getColumnIndex("position")),
					loader.getInt(loader.getColumnIndex("track")),
					loader.getLong(loader.getColumnIndex("listing_count")),
					loader.getString(loader.getColumnIndex("album_art"))
			));
		}
		loader.close();
		itemsByPage.put(position, curr);
		if (runUpdate)
			new SortHelper(appContext).startSort(-1, -1, position);

	}

	// Loads every library track with its art into libraryItems and clears needsLoad. The
	// turn-specific fields are 0, and the position field takes the row's _id.
	public static void loadAllTracks(Context context)
	{
		needsLoad = false;
		MediaDatabase gr = MediaDatabase.getInstance(context);
		Cursor loader;
		ArrayList<Item> curr = new ArrayList<Item>();
		loader = gr.getSongsWithAlbumArt();
		if (loader != null && loader.moveToFirst())
		{
			do
			{
				curr.add(new Item(
						loader.getLong(0),
						loader.getString(1),
						loader.getInt(2),
						loader.getInt(3),
						loader.getString(4),
						loader.getLong(5),
						loader.getString(6),
						loader.getString(7),
						loader.getString(8),
						0L,
						0,
						0,
						loader.getInt(9),
						loader.getInt(loader.getColumnIndex("year")),
						loader.getLong(loader.getColumnIndex("date_added")),
						loader.getLong(loader.getColumnIndex("file_date")),
						loader.getInt(loader.getColumnIndex("_id")),
						loader.getInt(loader.getColumnIndex("track")),
						loader.getLong(loader.getColumnIndex("listing_count")),
						loader.getString(loader.getColumnIndex("album_art"))
				));
			}
			while (loader.moveToNext());
		}
		if (loader != null)
			loader.close();
		synchronized (MainActivity.class)
		{
			libraryItems = curr;
		}
	}
	// Returns the loaded library, loading it once under the class lock if it is missing and
	// needsLoad is still set; it can return null when needsLoad is false.
	public static ArrayList<Item> getAllTracks(Context context)
	{
		if (libraryItems != null)
		{
			return libraryItems;
		}
		else
		{
			synchronized (MainActivity.class)
			{
				if (needsLoad && libraryItems == null)
				{
					loadAllTracks(context);
				}
			}
			return libraryItems;
		}
	}
	// Copies the playing turn into the parallel arrays, all of the turn's size; an exception
	// leaves them partly filled and is only logged.
	public static void createTracksArrays()
	{
		Log.i(logTag, "createTracksArraysForPlayer()");
		try
		{
			int size = itemsByPage.get(currentPlaylistId).size();
			labels = new String[size];
			artists = new String[size];
			albums = new String[size];
			paths = new String[size];
			mediaIds = new String[size];
			trackIds = new int[size];
			durations = new long[size];

			for (int i = 0; i < size; i++)
			{
				Item item = itemsByPage.get(currentPlaylistId).get(i);
				// An item whose play flags have bit 0x4 set gets an empty label.
				if ((item.getPlayFlags() & 0x4) == 0)
				{
					labels[i] = item.getLabel();
				}
				else
				{
					labels[i] = "";
				}
				// The service takes the arrays as uris, albums, tracks, artists, images, times and
				// rows, read here by Item's field model, as NowPlayingFragment.createPlayerArrays does.
				artists[i] = item.getAlbum();
				albums[i] = item.getTitle();
				paths[i] = item.getArtist();
				mediaIds[i] = item.getMimeType();
				trackIds[i] = (int) item.getTrackId();
				durations[i] = item.getDuration();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	// Rebuilds the queue in the service, then starts the track at position of the playing turn
	// through NowPlayingFragment once that is done.
	public static void playTrackAt(final int position)
	{
		startPlayback(-1, false, new Runnable()
		{
			@Override
			public void run()
			{
				NowPlayingFragment.startPlayingTrack(NowPlayingFragment.mainActivity, currentPlaylistId, position, -1);
			}
		});
	}

	public static void restartPlayback()
	{
		startPlayback(-1, false, null);
	}

	public static void playWithShuffle(boolean shufflePlaylist)
	{
		startPlayback(-1, shufflePlaylist, null);
	}

	public static void startPlaybackAt(int trackIndex)
	{
		startPlayback(trackIndex, false, null);
	}

	// Copies the playing turn into the arrays on a background thread and sends them to the
	// service, large queues in chunks of 1000, then sets the playlist name. onFinished runs on the
	// main thread afterwards, even when the queue was not sent.
	public static void startPlayback(final int startIndex, final boolean shufflePlaylist, final Runnable onFinished)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{

					Log.d("AsyncTask", "ActivityMain 5342 start");
					createTracksArrays();
					try
					{
						if (playerService != null)
						{
							// The queue is only rebuilt when the player is idle, when isLoaded is
							// set, or when shuffle is requested. Otherwise only setPlaylistName below
							// runs.
							if ( !playerService.isPlaying() || isLoaded || shufflePlaylist) {
								CachedSettings cs = CachedSettings.getInstance(MainActivity.currentActivity);
								// Stored shuffle is turned off because the service gets a fresh
								// queue in order.
								cs.putBoolean("playlist_shuffle", false);
								// A track given to play plays once the player has the new queue.
								if (startIndex >= 0) playerService.requestReload();
								// large queues are handed to the player in chunks of 1000 tracks
								if (MainActivity.labels.length > 1000) {
									for(int j = 0; j < MainActivity.labels.length / 1000; j++)
									{
										// With more than 1000 tracks, the queue goes to the player
										// in full 1000-track chunks numbered by j. For 2,500
										// tracks, chunks 0 and 1 cover indices 0–1999 here, and
										// the remaining 500 go through playListAt below.
										playerService.addPlaylistChunk(j, Arrays.copyOfRange(MainActivity.labels, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.artists, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.albums, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.paths, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.mediaIds, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.durations, j * 1000, j * 1000 + 1000),
												Arrays.copyOfRange(MainActivity.trackIds, j * 1000, j * 1000 + 1000));
									}
									// rest is the tail past the last full chunk. For exactly 2,000
									// tracks it is 0, so playListAt receives empty arrays and
									// only startIndex.
									int rest = MainActivity.labels.length % 1000;
									playerService.playListAt(Arrays.copyOfRange(MainActivity.labels, MainActivity.labels.length - rest, MainActivity.labels.length),
											Arrays.copyOfRange(MainActivity.artists, MainActivity.artists.length - rest, MainActivity.artists.length),
											Arrays.copyOfRange(MainActivity.albums, MainActivity.albums.length - rest, MainActivity.albums.length),
											Arrays.copyOfRange(MainActivity.paths, MainActivity.paths.length - rest, MainActivity.paths.length),
											Arrays.copyOfRange(MainActivity.mediaIds, MainActivity.mediaIds.length - rest, MainActivity.mediaIds.length),
											Arrays.copyOfRange(MainActivity.durations, MainActivity.durations.length - rest, MainActivity.durations.length),
											Arrays.copyOfRange(MainActivity.trackIds, MainActivity.trackIds.length - rest, MainActivity.trackIds.length),
											startIndex);
								} else {

									// At 1000 tracks or fewer, addPlaylistChunk is called with -1 and
									// nulls before the whole queue is passed in one playListAt
									// call.
									playerService.addPlaylistChunk(
											-1,
											null, null, null, null, null, null, null
									);
									playerService.playListAt(MainActivity.labels, MainActivity.artists, MainActivity.albums, MainActivity.paths, MainActivity.mediaIds, MainActivity.durations, MainActivity.trackIds, startIndex);
								}
							}
							if (playerService != null) {
								playerService.setPlaylistName(MainActivity.genreResolver.getTurnName(MainActivity.currentPlaylistId));
							}

						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						MainActivity.reconnectService();
					}
					Log.d("AsyncTask", "ActivityMain 5342 end");

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if (onFinished != null)
				{
					onFinished.run();
				}
			}
		}.execute();
	}

	// Writes each turn's in-memory order back: for every turn in the database that is in
	// itemsByPage, its items' turn_support ids, positions 0 to n-1 and play flags. Three items get
	// positions 0, 1 and 2.
	public static void updateDatabaseRows(Context context)
	{
		try
		{

			MediaDatabase gr = MediaDatabase.getInstance(context);
			long start = System.currentTimeMillis();
			Log.i("updateRows", "updateRows - start");
			Cursor turns = gr.getAllTurns();
			String[] turnNames = new String[turns.getCount()]; //total count of our Playlists
			if (turnNames.length != 0)
			{
				for (int i = 0; i < turnNames.length; i++)
				{
					turns.moveToPosition(i);
					int turnId = turns.getInt(turns.getColumnIndex("turn_id"));
					Log.i("updateRows", "turn_id - " + turnId);
					if (itemsByPage.get(turnId) != null)
					{
						int count = itemsByPage.get(turnId).size();
						long[] ids = new long[count];
						int[] positions = new int[count];
						int[] playValues = new int[count];
						for (int j = 0; j < ids.length; j++)
						{
							ids[j] = itemsByPage.get(turnId).get(j).getTurnSupportId();
							positions[j] = j; //netto position in Playlist starting from 0
							playValues[j] = itemsByPage.get(turnId).get(j).getPlayFlags();
						}
						gr.updateTurnSupportPlay(ids, positions, playValues, 0);
					}
				}
			}
			Log.i("updateRows", "updateRows - finished " + (System.currentTimeMillis() - start));
			turns.close();
		}
		catch (Exception e)
		{
			Log.e("updateRows", "ERROR:::" + e.toString());
			e.printStackTrace();
		}
	}

	// Deletes the collected turn_support rows; the duration is logged in whole seconds.
	public static void deleteDatabaseRows(Context context)
	{
		try
		{
			MediaDatabase gr = MediaDatabase.getInstance(context);
			long start = System.currentTimeMillis();
			Log.i("deleteRows", "deleteRows - start");
			try
			{
				gr.deleteTurnSupportByIds(deleteIds);
			}
			catch (Exception e)
			{
				Log.e("deleteRows", "ERROR:::" + e.getMessage());

			}
			Log.i("deleteRows", "deleteRows - finished " + (System.currentTimeMillis() - start) / 1000);
		}
		catch (Exception e)
		{
			Log.e("deleteRows", "ERROR:::" + e.getMessage());
		}
	}

	// Hides the soft keyboard when a touch that began with a text field focused ends outside it.
	// The field's position is converted from screen to parent coordinates: with the field at
	// screen x 100 and left 20, a touch at raw x 50 maps to -30, left of the field.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{

		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (view instanceof EditText)
		{
			View w = getCurrentFocus();
			if (w != null)
			{
				int scrcoords[] = new int[2];
				w.getLocationOnScreen(scrcoords);
				float x = event.getRawX() + w.getLeft() - scrcoords[0];
				float y = event.getRawY() + w.getTop() - scrcoords[1];

				// hide the keyboard when a touch ends outside the focused text field
				if (event.getAction() == MotionEvent.ACTION_UP
						&& (x < w.getLeft() || x >= w.getRight()
						|| y < w.getTop() || y > w.getBottom()))
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				}
			}
		}

		return ret;
	}

	// The menu key opens the main menu beside the right-hand panel's width. The volume keys change
	// the music volume by one step without sound and update both bars. Both press and release of
	// these keys are consumed; other keys go to the default handling.
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev)
	{
		boolean handled = true;
		switch (ev.getKeyCode())
		{
			case KeyEvent.KEYCODE_MENU:
				if (ev.getAction() == KeyEvent.ACTION_DOWN)
				{
					try
					{
						menuPopup = new PopupWindow();
						showPopup(this, menuPopup, viewPagerPosition, leftPanel.getRight() - leftPanel.getLeft(), 0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handled = super.dispatchKeyEvent(ev);
					}
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (ev.getAction() == KeyEvent.ACTION_DOWN)
				{
					try
					{
						audioManager.adjustStreamVolume(
								AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
						);
						leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handled = super.dispatchKeyEvent(ev);
					}

				}

				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (ev.getAction() == KeyEvent.ACTION_DOWN)
				{
					try
					{
						audioManager.adjustStreamVolume(
								AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_LOWER,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
						);
						leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handled = super.dispatchKeyEvent(ev);
					}

				}
				break;
			default:
				handled = super.dispatchKeyEvent(ev);
		}

		return handled;
	}
	// Returns an extra menu entry for the first places of the menus; this class has none, and an
	// override may add one.
	protected MenuItem getController()
	{
		return null;
	}

	
	
	// resetting stored sorting values to defaults
	private void resetSortPreferences() {
		// Every sort key gets its default code; onCreate calls this once, when
		// "audiolib_search_sort_by" was never stored.
		CachedPrefs pref = CachedPrefs.getInstance(MainActivity.currentActivity);
	
		// search sorting default
		pref.putInt("audiolib_search_sort_by_position", 1);
		pref.putInt("audiolib_search_sort_order_position", 10);
		pref.putInt("audiolib_search_sort_by", 1);
		pref.putInt("audiolib_search_sort_order", 16);
		
		// audiolib sorting default
		pref.putInt("audiolib_sort_by_position", 1);
		pref.putInt("audiolib_sort_order_position", 10);
		pref.putInt("audiolib_sort_by", 1);
		pref.putInt("audiolib_sort_order", 16);
		
		// artists sorting default
		pref.putInt("audiolib_artists_sort_by_position", 1);
		pref.putInt("artists_sort_order_position", 4);
		pref.putInt("audiolib_artists_sort_by", 1);
		pref.putInt("artists_sort_order", 16);
	
		// genres sorting default
		pref.putInt("audiolib_genres_sort_by_position", 1);
		pref.putInt("genres_sort_order_position", 4);
		pref.putInt("audiolib_genres_sort_by", 11);
		pref.putInt("genres_sort_order", 16);
		
		// albums sorting default
		pref.putInt("audiolib_albums_sort_by_position", 1);
		pref.putInt("albums_sort_order_position", 6);
		pref.putInt("audiolib_albums_sort_by", 1);
		pref.putInt("albums_sort_order", 16);
		
		// playlists sorting default
		pref.putInt("audiolib_playlist_sort_by_position", 1);
		
		// inside artist sorting default
		pref.putInt("inside_artist_sort_by_position", 1);
		pref.putInt("inside_artist_sort_order_position", 8);
		pref.putInt("inside_artist_sort_by", 2);
		pref.putInt("inside_artist_sort_order", 16);

		// inside album sorting default
		pref.putInt("inside_album_sort_by_position", 3);
		pref.putInt("inside_album_sort_order_position", 6);
		pref.putInt("inside_album_sort_by", 3);
		pref.putInt("inside_album_sort_order", 16);

		// inside genre sorting default
		pref.putInt("inside_genre_sort_by_position", 1);
		pref.putInt("inside_genre_sort_order_position", 9);
		pref.putInt("inside_genre_sort_by", 1);
		pref.putInt("inside_genre_sort_order", 16);

		// inside playlist sorting default
		pref.putInt("inside_playlist_sort_by_position", 1);
		pref.putInt("inside_playlist_sort_order_position", 10);
		pref.putInt("inside_playlist_sort_by", 1);
		pref.putInt("inside_playlist_sort_order", 16);
		
		// inside folder sorting default
		pref.putInt("inside_folder_sort_by_position", 2);
		pref.putInt("inside_folder_sort_order_position", 10);
		pref.putInt("inside_folder_sort_by", 1);
		pref.putInt("inside_folder_sort_order", 16);
		
		// flush writes all keys at once, so a partial set is never stored.
		pref.flush();
	}

	
	// Builds the dialog manager; overridable to supply another.
	protected DialogManager createNavigationBar(Activity activity) {
		return new DialogManager(activity);
	}
	
	
	// Run by the "menu_try_full" entry; this class does nothing here.
	protected void resetMenuState() {
	}
	
	
	// mark the items whose indexes are saved under the keys markLabels[2] and markLabels[0]
	private void markSavedSelections(String[] markLabels) {
		// Index 0 is never marked, because only positive indexes are; mediaItems must already hold
		// the menu built for these keys.
		final int savedLabel = CachedPrefs.getInstance(MainActivity.currentActivity).getInt(markLabels[2], 0);
		final int savedOrder = CachedPrefs.getInstance(MainActivity.currentActivity).getInt(markLabels[0], 0);
		
		if (savedLabel > 0) {
			mediaItems.get(savedLabel).setReversed(true);
		}
		
		if (savedOrder > 0) {
			mediaItems.get(savedOrder).setReversed(true);
		}
	}
	
	
	// Builds the entries of menu index. Overlays come first: settings, equalizer and visualizer
	// get a reset menu, tags and transformations a tag menu. Page 0 at the top level outside
	// search gets the library menu; otherwise index picks the page menu (0 to 2) or a submenu (3
	// to 8). buildSleeper shows or hides the entries that need a track.
	public ArrayList<com.belnevo.musix.g.MenuItem> buildMenuItems(final int index, final boolean buildSleeper) {
		
		// reset menu
		if (MainActivity.flagQ || MainActivity.equalizerShown || MainActivity.inResetMode) {
			mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_reset_settings"), "menu_ic_reset"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));

			return mediaItems;
			
		// in tag edit mode
		} else if (MainActivity.inTagMode || MainActivity.inEditMode) {
			mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_tags"), "menu_ic_tag_editor"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));
			
			return mediaItems;
		}
		
		// audio library first page, not searching
		if (index == 0 && MainActivity.currentPageIndex == 0 && !AudioLibFragment.getSearchMode()) {
			mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();

			// The buy entry appears only when the loader exists and is not enabled.
			if (MainActivity.backgroundLoader != null && !backgroundLoader.isEnabled()) {
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_buy_pro"), "dialog_buy_icon"));
			}

			final com.belnevo.musix.g.MenuItem libController = getController();
			if (libController != null)
				mediaItems.add(libController);

			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_refresh_lib"), "menu_ic_rescan_mediastore"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_settings"), "menu_ic_settings"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));

			return mediaItems;
		}
		
		com.belnevo.musix.g.MenuItem playlistMI;
		
		switch (index) {
			// audio library menu
			case 0:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				
				// Lists with selectable tracks get sort and selection; other library views get
				// sort only, except view 6, which gets neither.
				if ((MainActivity.currentPageIndex == 2 && MainActivity.currentPlaylistIndex == 1) || 
						(MainActivity.currentPageIndex == 3 && MainActivity.currentPlaylistIndex == 2) || 
						(MainActivity.currentPageIndex == 4 && MainActivity.currentPlaylistIndex == 3) || 
						(MainActivity.currentPageIndex == 6 && MainActivity.currentPlaylistIndex == 5) ||
						(MainActivity.currentPageIndex == 1 && MainActivity.currentPlaylistIndex == 0) || 
						(MainActivity.currentPageIndex == 5 && MainActivity.currentPlaylistIndex == 0) || AudioLibFragment.getSearchMode()) {
					
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_sort"), "menu_ic_sort", true));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_selection"), "menu_ic_select", true));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_settings"), "menu_ic_settings"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));
				} else {
					if (MainActivity.currentPageIndex != 6) {
						mediaItems.add(
							new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_sort"), "menu_ic_sort", true));
					}
	
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_settings"), "menu_ic_settings"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));
				}
				
				break;
				
			// player tab
			case 1:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();

				// On the player page the buy entry also waits until the loader has finished its
				// check.
				if (MainActivity.backgroundLoader != null && MainActivity.backgroundLoader.checked && !backgroundLoader.isEnabled()) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_buy_pro"), "dialog_buy_icon"));
				}
				
				final com.belnevo.musix.g.MenuItem pcontroller = getController();
				if (pcontroller != null)
					mediaItems.add(pcontroller);
				
				// only when the current position lies within the current playlist
				if (itemsByPage.get(currentPlaylistId) != null && itemsByPage.get(currentPlaylistId).size() > currentPosition) {
					playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_add_to_playlist"), "menu_ic_track_add");
					playlistMI.setVisible(buildSleeper);
					mediaItems.add(playlistMI);
				}
				
				// search track
				playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_search_track"), "menu_ic_search", true);
				playlistMI.setVisible(buildSleeper);
				mediaItems.add(playlistMI);
				
				// file operations
				playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_file"), "menu_ic_file", true);
				playlistMI.setVisible(buildSleeper);
				mediaItems.add(playlistMI);
				
				// timer
				playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_timer"), "menu_ic_timer");
				playlistMI.setVisible(buildSleeper);
				mediaItems.add(playlistMI);
				
				// add settings and other things
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_settings"), "menu_ic_settings"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_help"), "menu_ic_help"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_exit"), "menu_ic_exit"));
				break;

			// queue tab
			case 2:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();

				if (MainActivity.backgroundLoader != null && !backgroundLoader.isEnabled()) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_buy_pro"), "dialog_buy_icon"));
				}
				
				final com.belnevo.musix.g.MenuItem queueController = getController();
				if (queueController != null)
					mediaItems.add(queueController);

				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_sort"), "menu_ic_sort", true));
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_playlist"), "menu_ic_playlist", true));
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_selection"), "menu_ic_select", true));
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_settings"), "menu_ic_settings"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_help"), "menu_ic_help"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_exit"), "menu_ic_exit"));
				
				break;

			// queue playlists tabs -- sub-menu
			case 3:
				// The tab tag of the queue is its turn id; when it cannot be parsed, the playing
				// turn is used.
				int tabPos = MainActivity.currentPlaylistId;
				
				try {
					tabPos = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_titles_playlist"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_new"), "menu_ic_playlist_new"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_copy"), "menu_ic_playlist_copy"));

				// Turns 0 and 1 cannot be renamed or deleted, matching showRenameDialog and
				// showDeleteDialog.
				if (tabPos > 1) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_rename"), "menu_ic_playlist_rename"));
				}
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_clear"), "menu_ic_playlist_clear"));

				if (tabPos > 1) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_delete"), "menu_ic_delete"));
				}
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_arrange_tabs"), "menu_ic_playlist_arrange"));
				
				// Queue 0 has no close entry, matching closePlaylist, which never closes turn 0.
				if (MainActivity.queueTabPosition != 0) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_close"), "menu_ic_playlist_close"));
				}
				
				break;
				
			// queue selection -- sub-menu
			case 4:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_titles_selection"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_selection_select_all"), 
					"menu_ic_select_all"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_selection_invert"), "menu_ic_select_invert"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_selection_cancel"), "menu_ic_select_cancel"));
				break;
				
			// queue sort -- sub-menu
			case 5:
				// The last entry is disabled and shown with the shuffle icon.
				mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortManualIds);
				
				// positions of the tab's current sort type and sort order
				final int subPos1 = indexOfItemById(
						com.belnevo.musix.g.SortMapper.toResourceId(FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).getSortBy()),
						mediaItems);

				final int subPos2 = indexOfItemById(
						com.belnevo.musix.g.SortMapper.toResourceId(FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).getSortOrder()),
						mediaItems);
				
				mediaItems.get(mediaItems.size() - 1).setLabel("menu_ic_shuffle");
				mediaItems.get(mediaItems.size() - 1).setEnabled(false);
				
				// Index 0 is never marked, because only positive positions are.
				if (subPos1 > 0) {
					mediaItems.get(subPos1).setReversed(true);
				}
					
				if (subPos2 > 0) {
					mediaItems.get(subPos2).setReversed(true);
				}
							
				// drop the "manual sort" item unless the tab uses it
				final int
					tabSubitem = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).getSortBy();
				final boolean 
					manual = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).isChanged();
					
				// Sort code 9 is the manual order, the same one shufflePlaylist stores; the manual
				// entry stays while it is selected or the tab was changed by hand.
				if (tabSubitem != 9 && !manual) {
					final int remIndex = indexOfItemById(ResourceHelper.getStringId("submenu_sort_manual"), mediaItems);
					
					if (remIndex >= 0) {
						mediaItems.remove(remIndex);
					}
				}
					
				break;
				
			// sort sub-menus of the audio library
			case 6:
				// top-level tabs
				if (MainActivity.currentPlaylistIndex == 0) {
					switch (MainActivity.currentPageIndex) {
						case 0:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortIds);
							markSavedSelections(AppConstants.audiolibSearchSortKeys);
							break;
							
						case 1:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortOrderIds);
							markSavedSelections(AppConstants.audiolibSortKeys);
							break;
							
						case 2:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortTrackCountIds);
							markSavedSelections(AppConstants.artistsSortKeys);
							break;
							
						case 3:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortAlbumIds);
							markSavedSelections(AppConstants.albumsSortKeys);
							break;
							
						case 4:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortGenreIds);
							markSavedSelections(AppConstants.genresSortKeys);
							break;
	
						case 5:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortFolderIds);
							markSavedSelections(AppConstants.insideFolderSortKeys);
							break;
							
						default:
							break;
					}
				// inside tabs
				} else {
					switch (MainActivity.currentPlaylistIndex) {
						case 1:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortShortIds);
							markSavedSelections(AppConstants.insideArtistSortKeys);
							break;
							
						case 2:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortCompactIds);
							markSavedSelections(AppConstants.insideAlbumSortKeys);
							break;
							
						case 3:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortDateIds);
							markSavedSelections(AppConstants.insideGenreSortKeys);
							break;
							
						case 5:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortDefaultIds);
							markSavedSelections(AppConstants.insidePlaylistSortKeys);
							break;
							
						default:
							break;
					}
				}
				
				break;
			
			// track info search submenu
			case 7:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_titles_search"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("info_track_dialog_youtube"), "menu_ic_info_youtube"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("info_track_dialog_google"), "menu_ic_info_google"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("info_track_dialog_copy"), "menu_ic_info_copy"));

				break;
				
			// file operations submenu
			case 8:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_file"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_on_ringtone"), "menu_ic_ringtone"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_send_file"), "menu_ic_send"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_delete_file"), "menu_ic_delete"));
				break;
				
			default:
				break;
		}

		return mediaItems;
	}


    // Runs the action of a menu entry, identified by the string resource id the adapter returns as
    // the item id. Submenus open at twice the panel width, beside the first popup.
    private void handleMenuClick(AdapterView<?> parent, View view, int position, long id) {
        int panelWidth = leftPanel.getWidth();
        int menuItemId = (int) id;
        // This local value is the queue tab's turn id, taken from the tab tag and falling back to
        // the playing turn; it shadows the static field of the same name.
        int currentPlaylistIndex = currentPlaylistId;
        try {
            currentPlaylistIndex = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (menuItemId == ResourceHelper.getStringId("menu_buy_pro")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            TopButtonsPreference.onBuyClicked();
        } else if (menuItemId == ResourceHelper.getStringId("menu_try_full")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            resetMenuState();
        } else if (menuItemId == ResourceHelper.getStringId("menu_reset_settings")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            resetSettings();
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_info")) {
            // Entries that depend on a track are acted on only when enabled, since buildMenuItems
            // may have shown them disabled.
            if (view.isEnabled()) {
                showTrackInfo();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_timer")) {
            if (playerController == null) {
                playerController = createNavigationBar(currentActivity);
            }
            playerController.showTimerDialog();
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_on_ringtone")) {
            if (view.isEnabled()) {
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
                new BaseDialog.Builder(currentActivity)
                        .setIcon("menu_ic_ringtone")
                        .setTitle(ResourceHelper.getStringId("dialog_ringtone_title"))
                        .setMessage(getResources().getString(ResourceHelper.getStringId("dialog_set_ringtone")))
                        .setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setAsRingtone();
                            }
                        })
                        .setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_send_file")) {
            if (view.isEnabled()) {
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
                MediaScanner scanner = new MediaScanner(MainActivity.this);
                // The track to share is the playing turn's item at currentPosition.
                Item item = itemsByPage.get(currentPlaylistId).get(currentPosition);
                scanner.shareTrack(item.getPath());
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_delete_file")) {
            if (view.isEnabled()) {
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
                new BaseDialog.Builder(currentActivity)
                        .setIcon("menu_ic_delete")
                        .setTitle(ResourceHelper.getStringId("dialog_delete_track_title"))
                        .setMessage(getResources().getString(ResourceHelper.getStringId("dialog_delete_track_message_one_file")))
                        .setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCurrentItem();
                            }
                        })
                        .setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_settings")) {
            showSettingsFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_search_track")) {
            if (view.isEnabled()) {
                contextPopup = new PopupWindow(MainActivity.this);
                showPopup(MainActivity.this, contextPopup, 7, panelWidth * 2, 0);
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_file")) {
            if (view.isEnabled()) {
                contextPopup = new PopupWindow(MainActivity.this);
                showPopup(MainActivity.this, contextPopup, 8, panelWidth * 2, 0);
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_add_to_playlist")) {
            FragmentManager fm = fragmentManager;
            PlaylistDialog dialog = new PlaylistDialog();
            Bundle args = new Bundle();
            args.putInt("trackPosition", currentPosition);
            args.putBoolean("fromQueue", true);
            // The playlist dialog leaves out the turn being played, so a track is not added to its
            // own queue.
            dialog.setExcludeCurrentTurn(true);
            dialog.setArguments(args);
            dialog.show(fm, "fragment_add_playlist");
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
        } else if (menuItemId == ResourceHelper.getStringId("info_track_dialog_youtube")) {
            TrackInfoDialog.openYoutubeSearch(currentActivity, FragmentPlayer.trackInfo.artist + " - " + FragmentPlayer.trackInfo.name);
        } else if (menuItemId == ResourceHelper.getStringId("info_track_dialog_google")) {
            TrackInfoDialog.openGoogleSearch(currentActivity, FragmentPlayer.trackInfo.artist + " - " + FragmentPlayer.trackInfo.name);
        } else if (menuItemId == ResourceHelper.getStringId("info_track_dialog_copy")) {
            TrackInfoDialog.copyToClipboard(currentActivity, FragmentPlayer.trackInfo.artist + " - " + FragmentPlayer.trackInfo.name);
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_help")) {
            showHelpFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_exit")) {
            closeActivity();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_refresh_lib")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            CustomToast.makeCustomToast(MainActivity.this, ResourceHelper.getStringId("rescan_audiolib_toast"), 0).show();
            new MediaScanner(currentActivity).sendRequestToMount((FragmentActivity) currentActivity);
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_sort")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 6, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_selection")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 4, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_settings")) {
            showSettingsFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_help")) {
            showHelpFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_tags")) {
            if (tagsHandler != null) {
                Message msg = new Message();
                msg.obj = new int[]{30, 255};
                tagsHandler.sendMessage(msg);
            }
            // The tag editor gets code 30 with argument 255; menuPopup must be open here, since
            // this entry exists only in that menu.
            menuPopup.dismiss();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_exit")) {
            closeActivity();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_search")) {
            startLibraryScan();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_sort")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 5, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_playlist")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 3, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_selection")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 4, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_settings")) {
            showSettingsFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_shuffle")) {
            // Shuffling brings the manual sort entry back, placed five entries from the end of the
            // current list.
            int manualIdx = indexOfItemById(ResourceHelper.getStringId("submenu_sort_manual"), mediaItems);
            if (manualIdx < 0) {
                mediaItems.add(mediaItems.size() - 5, new MenuItem(ResourceHelper.getStringId("submenu_sort_manual"), false, true));
            }
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            if (contextPopup != null) {
                contextPopup.dismiss();
            }
            shufflePlaylist();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_help")) {
            showHelpFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_exit")) {
            closeActivity();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_new")) {
            showAddPlaylistDialog();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_clear")) {
            MainActivity.clearPlaylist(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_copy")) {
            showCopyDialog(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_delete")) {
            showDeleteDialog(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_rename")) {
            showRenameDialog(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_arrange_tabs")) {
            showArrangePlaylistDialog();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_close")) {
            closePlaylist(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_selection_select_all")) {
            selectAll();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_selection_invert")) {
            invertSelection();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_selection_cancel")) {
            applyBulkAction();
        } else if ((menuItemId == ResourceHelper.getStringId("submenu_sort_artist"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_track_name"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_track_number"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_file_name"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_date_added"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_file_date"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_duration"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_year"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_track_count"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_genres"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_folders_file_size"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_album"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_name"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_manual"))) {
            // Any sort other than manual drops the manual entry from the menu
            if (menuItemId != ResourceHelper.getStringId("submenu_sort_manual")) {
                int idx = indexOfItemById(ResourceHelper.getStringId("submenu_sort_manual"), mediaItems);
                if (idx >= 0) {
                    mediaItems.remove(idx);
                }
            }
            // A sort type keeps the current order (-1); an order entry below keeps the current
            // type.
            new SortHelper(appContext).sortCurrent(SortMapper.toSortCode(menuItemId), -1);
        } else if ((menuItemId == ResourceHelper.getStringId("submenu_sort_order_a_z"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_order_z_a"))) {
            new SortHelper(appContext).sortCurrent(-1, SortMapper.toSortCode(menuItemId));
        }
    }

    // Opens the sort submenu for the library or the queue page; on the player page nothing opens.
    // The dim layer is removed when it closes.
    public void showSortPopup() {
        contextPopup = new PopupWindow(MainActivity.this);
        switch (viewPagerPosition) {
            case 0:
                showPopup(MainActivity.this, contextPopup, 6, leftPanel.getWidth(), 0);
                break;
            case 2:
                showPopup(MainActivity.this, contextPopup, 5, leftPanel.getWidth(), 0);
                break;
        }
        dimOnDismiss = true;
    }

    // Shows the scan dialog and backs up the database.
    private void startLibraryScan() {
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        FragmentManager fm = getSupportFragmentManager();
        new ProgressScanDialog().show(fm, "mProgressDialogScan");
        MiscUtils.backupDatabase();
    }

    // Passes the reset to the one open fragment in this order: settings unless the visualizer is
    // also open, then equalizer, then visualizer settings.
    private void resetSettings() {
        if (inResetMode == true && flagQ == false) {
            ((Callback) getFragmentManager().findFragmentByTag("mSettingsFragment")).onFinished();
            return;
        } else if (equalizerShown == true) {
            ((Callback) getFragmentManager().findFragmentByTag("fragmentEqualizer")).onFinished();
            return;
        } else if (flagQ == true) {
            ((Callback) getFragmentManager().findFragmentByTag("mVisualizerSettingsActivity")).onFinished();
            return;
        }
    }

    // Opens the track info fragment for the playing track at currentPosition. The Bundle keys are
    // filled from the Item getters shown here, and InfoTrackFragment reads them back by key; a
    // missing item leaves the bundle partly filled.
    private void showTrackInfo() {
        inTagMode = true;
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        // The overlay container is shown before the fragment is added into it.
        mainContainer.setVisibility(View.VISIBLE);
        Bundle args = new Bundle();
        try {
            Item item = itemsByPage.get(currentPlaylistId).get(currentPosition);
            String albumCover = item.getMimeType();
            Log.i("info", "menuInfoTrack:::albumCover = " + albumCover);
            args.putString("albumCover", albumCover);
            args.putString("artist", item.getArtist());
            args.putString("title", item.getTitle());
            args.putString("album", item.getAlbum());
            args.putInt("number", item.getSortOrder());
            args.putInt("year", item.getPlayCount());
            args.putLong("duration", item.getSize());
            args.putString("genre", genreResolver.getGenreNameForSong(item.getId()));
            args.putString("file", item.getPath());
            args.putLong("dateFile", item.getAlbumId());
            args.putLong("dateAdd", item.getArtistId());
            args.putLong("listingCount", item.getDateTaken());
            args.putLong("trackId", item.getId());
            args.putString("other", FragmentPlayer.buildFileInfo(item.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        InfoTrackFragment fragment = createInfoFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(ResourceHelper.getAnimatorId("pop_enter_prefs"), ResourceHelper.getAnimatorId("pop_exit_prefs"),
                ResourceHelper.getAnimatorId("pop_enter_prefs"), ResourceHelper.getAnimatorId("pop_exit_prefs"));
        ft.replace(ResourceHelper.getViewId("main_container"), fragment, "mInfoTrackFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    // Builds the track info fragment; overridable to supply another.
    protected InfoTrackFragment createInfoFragment() {
        return new InfoTrackFragment();
    }

    // Selects every item of the visible list: library items are marked with bit 1 of their track
    // number (the main track list sets it to exactly 1), folders with the favorite flag except the
    // "../" entry, and queue items are added to the selection once each. The selection bar appears
    // first if nothing was selected.
    private void selectAll() {
        switch (viewPagerPosition) {
            case 0:
                if (currentPageIndex == 1) {
                    if (AudioLibFragment2.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Item item : getAllTracks(getApplicationContext())) {
                        item.setTrackNumber(item.getTrackNumber() | 1);
                    }
                    AudioLibFragment2.trackAdapter.clearSelectedItems();
                    AudioLibFragment2.trackAdapter.addSelectedItems(getAllTracks(getApplicationContext()));
                    AudioLibFragment2.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else if (currentPageIndex == 0) {
                    if (AudioLibFragment.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment.showSelectBarDefault(MainActivity.this);
                    }
                    for (Item item : AudioLibFragment.allTracks) {
                        item.setTrackNumber(1);
                    }
                    AudioLibFragment.trackAdapter.clearSelectedItems();
                    AudioLibFragment.trackAdapter.addSelectedItems(AudioLibFragment.allTracks);
                    AudioLibFragment.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment.updateSelectionSummary();
                } else if (currentPageIndex == 5) {
                    if (AudioLibFragment2.folderAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Track track : AudioLibFragment2.folderItems) {
                        if (!track.getArtist().equals("../")) {
                            track.setFavorite(true);
                        }
                    }
                    AudioLibFragment2.folderAdapter.clearSelection();
                    AudioLibFragment2.folderAdapter.addAllSelected(AudioLibFragment2.folderItems);
                    AudioLibFragment2.folderAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else {
                    if (ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().size() == 0) {
                        ArtistAlbumLibraryFragment.showSelectBar(MainActivity.this);
                    }
                    for (Item item : ArtistAlbumLibraryFragment.trackItems) {
                        item.setTrackNumber(item.getTrackNumber() | 1);
                    }
                    ArtistAlbumLibraryFragment.trackAdapter.clearSelectedItems();
                    ArtistAlbumLibraryFragment.trackAdapter.addSelectedItems(ArtistAlbumLibraryFragment.trackItems);
                    ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
                    ArtistAlbumLibraryFragment.updateSelectionInfo();
                }
                break;
            case 2:
                int currentIdx = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
                if (NowPlayingFragment.selectedItems.size() == 0) {
                    NowPlayingFragment.showBottomBar(MainActivity.this);
                }
                // Queue items are marked with bit 1, keeping their other bits.
                for (Item item : itemsByPage.get(currentIdx)) {
                    item.setTrackNumber(item.getTrackNumber() | 1);
                }
                // Add only the items not already in the selection
                for (Item item : itemsByPage.get(currentIdx)) {
                    boolean found = true;
                    for (Item selected : NowPlayingFragment.selectedItems) {
                        if (item.isSameAs(selected)) {
                            found = false;
                        }
                    }
                    if (found) {
                        NowPlayingFragment.selectedItems.add(item);
                    }
                }
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                NowPlayingFragment.updateSelectedInfo();
                // The marks are stored with the turn on the next pause.
                pendingRestore = true;
                break;
        }
    }

    // Inverts the selection of the visible list with the same marks as selectAll, adding and
    // removing each item from the adapter's selection. On the queue page the bottom bar hides when
    // nothing remains selected.
    private void invertSelection() {
        switch (viewPagerPosition) {
            case 0:
                if (currentPageIndex == 1) {
                    if (AudioLibFragment2.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Item item : getAllTracks(getApplicationContext())) {
                        if ((item.getTrackNumber() & 1) > 0) {
                            item.setTrackNumber(item.getTrackNumber() & ~1);
                            AudioLibFragment2.trackAdapter.getSelectedItems().remove(item);
                        } else {
                            item.setTrackNumber(item.getTrackNumber() | 1);
                            AudioLibFragment2.trackAdapter.getSelectedItems().add(item);
                        }
                    }
                    AudioLibFragment2.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else if (currentPageIndex == 5) {
                    if (AudioLibFragment2.folderAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Track track : AudioLibFragment2.folderItems) {
                        if (!track.getArtist().equals("../")) {
                            if (track.isFavorite()) {
                                track.setFavorite(false);
                                AudioLibFragment2.folderAdapter.getSelectedItems().remove(track);
                            } else {
                                track.setFavorite(true);
                                AudioLibFragment2.folderAdapter.getSelectedItems().add(track);
                            }
                        }
                    }
                    AudioLibFragment2.folderAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else if (currentPageIndex == 0) {
                    if (AudioLibFragment.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment.showSelectBarDefault(MainActivity.this);
                    }
                    // The main track list uses a track number of exactly 0 or 1 as its mark,
                    // unlike the other lists' bit test.
                    for (Item item : AudioLibFragment.allTracks) {
                        if (item.getTrackNumber() == 0) {
                            item.setTrackNumber(1);
                            AudioLibFragment.trackAdapter.getSelectedItems().add(item);
                        } else {
                            item.setTrackNumber(0);
                            AudioLibFragment.trackAdapter.getSelectedItems().remove(item);
                        }
                    }
                    AudioLibFragment.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment.updateSelectionSummary();
                } else {
                    if (ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().size() == 0) {
                        ArtistAlbumLibraryFragment.showSelectBar(MainActivity.this);
                    }
                    for (Item item : ArtistAlbumLibraryFragment.trackItems) {
                        if ((item.getTrackNumber() & 1) > 0) {
                            item.setTrackNumber(item.getTrackNumber() & ~1);
                            ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().remove(item);
                        } else {
                            item.setTrackNumber(item.getTrackNumber() | 1);
                            ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().add(item);
                        }
                    }
                    ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
                    ArtistAlbumLibraryFragment.updateSelectionInfo();
                }
                break;
            case 2:
                int currentIdx = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
                for (Item item : itemsByPage.get(currentIdx)) {
                    if ((item.getTrackNumber() & 1) > 0) {
                        item.setTrackNumber(item.getTrackNumber() & ~1);
                        NowPlayingFragment.selectedItems.remove(item);
                    } else {
                        item.setTrackNumber(item.getTrackNumber() | 1);
                        NowPlayingFragment.selectedItems.add(item);
                    }
                }
                if (NowPlayingFragment.selectedItems.size() == 0) {
                    NowPlayingFragment.hideBottomBar(MainActivity.this);
                }
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                NowPlayingFragment.updateSelectedInfo();
                pendingRestore = true;
                break;
        }
    }

	public static int mainTabIndex = 0;

	// Empties a turn in the database and in memory, clears the queue selection, and stops and
	// clears the player when that turn is playing; turn 1 is never cleared. The playlist page is
	// told with code 2 and the turn id.
	public static void clearPlaylist(int pageId) {
		if (pageId == 1) return;
		try {
			deleteDialogOpen = false;
			genreResolver.removeAllTracksFromQueue(pageId);
			// The turn's position in the database and its tab entry go back to 0.
			genreResolver.setTurnFromDefault(pageId, 0);
			if(FragmentTurn.turnInfos != null)
                FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(pageId)).setPosition(0);
			itemsByPage.get(pageId).clear();
			if (NowPlayingFragment.selectedItems != null) {
				NowPlayingFragment.selectedItems.clear();
				if (currentActivity != null) {
					NowPlayingFragment.hideBottomBar(currentActivity);
				}
			}
			if (NowPlayingFragment.queueAdapter != null)
				NowPlayingFragment.queueAdapter.notifyDataSetChanged();
			// Only the playing turn affects the player; other turns are emptied without touching
			// playback.
			if (pageId == currentPlaylistId) {
				if (playerService.isActive()) {
					playerService.isPlaying();
					playerService.stop();
				}
				playerService.clearPlaylist();
				playerService.setPlaylistId(-1);
			}
            if (playlistHandler != null) {
				Message message = new Message();
				message.obj = new int[] { 2, pageId };
				playlistHandler.sendMessage(message);
			}
		} catch (Exception e) {
			Log.e("ActivityMain",
					"clearPlaylist:::ERROR:::" + e.toString());
		}
	}

	/**
	 * Position of the entry with the given id
     * @return position, or -1 if there is none
     */
	public static int indexOfItemById(int album_id, ArrayList<MenuItem> itemArrayList) {
		int i = 0;
		for (MenuItem item : itemArrayList) {
			if (item.getId() == album_id) {
				return i;
			}
			i++;
		}
		return -1;
	}
	/**
	 * form a copy of items
     * @param track
     * @return
     */
	public static ArrayList<Item> copyItems(ArrayList<Item> track) {
		ArrayList<Item> dest = new ArrayList<Item>();
		for (int i = 0; i < track.size(); i++) {
			dest.add(track.get(i).copy());
		}
		return dest;
	}
	/**
	 * count all favorite items
     * @param pos - tab id
     * @return - count
     */
	public static int countStarredItems(int pos) {
		int l = 0;
		for (Item item : itemsByPage.get(pos)) {
			// flag 4 marks a starred item
			if ((item.getFlags() & 4) > 0) {
				l++;
			}
		}
		return l;
	}

	// Keeps the screen on when the "preference_key_keep_screen_turned" preference is set and
	// clears the flag otherwise.
	public static void applyKeepScreenOn(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(
				AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
		boolean keepScreenOn = settings.getBoolean(
				"preference_key_keep_screen_turned", false);
		if (keepScreenOn) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// Leaves the app from a menu: the popup closes, the UI update broadcast goes out and the
	// activity finishes; nothing happens while not resumed.
	private void closeActivity() {
		if (resumed) {
			try {
				menuPopup.dismiss();
				sendUpdateBroadcast();
			    finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sets the current track as the default ringtone, asking for the
	 * write settings permission first where needed
	 */
	private void setAsRingtone() {
		// Needs a non-empty map and a non-empty playing turn; the track at currentPosition must be
		// an existing file.
		if (itemsByPage.size() != 0 && itemsByPage.get(currentPlaylistId).size() != 0) {
			File f = new File(itemsByPage.get(currentPlaylistId).get(currentPosition).getPath());
			if (f != null && f.exists() && !f.isDirectory()) {
				try {
					// On API 23 and above without write-settings permission, the settings screen
					// opens and onResume calls this again after return.
					if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:" + getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						isHandlingTouch = true;
						startActivity(intent);
					} else {
						Item metaData = itemsByPage.get(currentPlaylistId).get(currentPosition);
						if (metaData != null) {
							ContentValues values = new ContentValues();
							values.put("_data", metaData.getPath());
							values.put("title", metaData.getTitle());
							values.put("_size", Long.valueOf(f.length()));
							// The MIME type is always "audio/mpeg", whatever the file's format.
							values.put("mime_type", "audio/mpeg");
							values.put("artist", metaData.getArtist());
							values.put("duration", Long.valueOf(metaData.getSize()));
							values.put("is_ringtone", Boolean.valueOf(true));
							values.put("is_notification", Boolean.valueOf(false));
							values.put("is_alarm", Boolean.valueOf(false));
							values.put("is_music", Boolean.valueOf(true));
							// The existing MediaStore row for the file is deleted and a new one
							// inserted, and that insert's URI becomes the default ringtone.
							Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
							// drop any existing entry for this file before inserting it again
							getContentResolver().delete(contentUri, "_data=?",
									new String[] { f.getAbsolutePath() });
							RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
									getContentResolver().insert(contentUri, values));
							MessageToast.makeCustomToast(this,
									String.format(getString(ResourceIds.getStringId("menu_player_on_ringtone_notif2")),
											metaData.getTitle()), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Log.e("menu", "Error:::cant set as ringtone:::" + e.toString());
				}
			} else {
				MessageToast.makeCustomToast(this,
						getResources().getString(ResourceIds.getStringId("menu_player_on_ringtone_notif1")),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Deletes the playing track everywhere: its song and turn rows, its library entry, its queue
	// item and the file. The scanner is told about the removed file and the service gets the new
	// index and refreshes.
	private void deleteCurrentItem() {
		MediaDatabase resolver = MediaDatabase.getInstance(this);
		Item metaData = itemsByPage.get(currentPlaylistId).get(
				currentPosition);
		resolver.deleteSong(metaData.getSongId());
		resolver.deleteTurnSupportById((int) metaData.getTurnSupportId());
		for (int i = 0; i < libraryItems.size(); i++) {
			if (libraryItems.get(i).getPath().equals(metaData.getPath())) {
				libraryItems.remove(i);
				if (AudioLibFragment2.trackAdapter != null)
					AudioLibFragment2.trackAdapter.notifyDataSetChanged();
				break;
			}
		}
		// The item is removed from the queue before the file is deleted, so the queue never shows
		// a missing file.
		itemsByPage.get(currentPlaylistId).remove(metaData);
		File f = new File(metaData.getPath());
		if (f.exists()) {
			try {
                Log.i("logs", "deleted - " + f.delete());
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(f));
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (playerService != null) {
					if (playerService.isActive()) {
						playerService.isPlaying();
					}
					playerService.setSongIndex(currentPosition);
					playerService.refreshTrack();
				}
			} catch (RemoteException e) {
				reconnectService();
				e.printStackTrace();
			}
		}
		MessageToast.makeCustomToast(this,
				"File: " + f.getName()
						+ " successfully deleted.", Toast.LENGTH_SHORT).show();
	}

	public interface Finishable {
		public void onDismiss2();
	}

	private void showAddPlaylistDialog() {
		final FragmentManager fm = getSupportFragmentManager();
		new NewPlaylistDialog().show(fm, "fragment_add_playlist");
	}

	private void showArrangePlaylistDialog() {
		final FragmentManager fm = getSupportFragmentManager();
		new ArrangePlaylistDialog().show(fm, "fragment_arrange_playlist");
	}

	/**
	 * confirmation dialog for deleting a queue
	 */
	private void showDeleteDialog(int pos) {
		// Turns 0 and 1 cannot be deleted; the dialog opens only for other turns.
		if (pos != 1 && pos != 0) {
			FragmentManager fm = getSupportFragmentManager();
			DeletePlaylistDialog deletePlaylistDialogFragment = new DeletePlaylistDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("turn_id", pos);
			deletePlaylistDialogFragment.setArguments(bundle);
			deletePlaylistDialogFragment.show(fm, "fragment_dialog_delete");
		}
		deleteDialogOpen = false;
	}

	/**
	 * input dialog for new queue name
	 */
	private void showRenameDialog(int pos) {
		if (pos != 1 && pos != 0) {
			FragmentManager fm = getSupportFragmentManager();
			RenamePlaylistDialog renamePlaylistDialogFragment = new RenamePlaylistDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("turn_id", pos);
			renamePlaylistDialogFragment.setArguments(bundle);
			renamePlaylistDialogFragment.show(fm, "fragment_rename_playlist");
		}
	}

	/**
	 * dialog for turn copying
	 * 
	 * @param pos
	 * 
	 */
	private void showCopyDialog(int pos) {
		// Opens the copy dialog for any turn, including 0 and 1.
		FragmentManager fm = getSupportFragmentManager();
		CopyPlaylistDialog copyPlaylistDialogFragment = new CopyPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("turn_id", pos);
		copyPlaylistDialogFragment.setArguments(bundle);
		copyPlaylistDialogFragment.show(fm, "fragment_dialog_copy");
	}

	/**
	 * closes the queue's tab (the playlist stays) and reloads the turns in the background
	 */
	private void closePlaylist(int pos) {
		// Marks the turn closed in the database and removes its tab, then reloads the tab list off
		// the main thread and rebuilds tabs and library playlists.
		if (pos != 0) {
			genreResolver.setTurnOpen(pos, 0);
			FragmentTurn.turnInfos.remove(FragmentTurn.indexOfTurn(pos));
			// The loop below decrements at least once and stops at the first lower id that still
			// has a turn. Queue 0 is never closed here, so it ends at 0 at the latest as long as
			// queue 0 is listed.
			if (pos == queueTabPosition) {
				// step back to the nearest queue that still exists
				do {
					queueTabPosition--;
				} while (FragmentTurn.indexOfTurn(queueTabPosition) < 0);
			}
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Log.d("AsyncTask", "ActivityMain 6741 start");
					FragmentTurn.loadTurns(MainActivity.this);
					Log.d("AsyncTask", "ActivityMain 6741 end");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), MainActivity.this);
					AudioLibFragment2.preparePlaylistsView(MainActivity.this);
				}
			}.execute();
		}
	}

	private void showHelpFragment() {
		if (resumed) {
			if (playerService != null) {
				try {
					playerService.resetStandoutHelp();
				} catch (RemoteException e) {
					reconnectService();
					e.printStackTrace();
				}
			}
			if (menuPopup != null) {
				menuPopup.dismiss();
			}
			// flag keeps the help fragment from being added twice; a failed commit is ignored
			// and leaves flag set.
			if (!flag) {
				flag = true;
				helpLayout.setVisibility(View.VISIBLE);
				try {
					getFragmentManager()
							.beginTransaction()
							.setCustomAnimations(
									ResourceIds.getAnimatorId("pop_enter_prefs"),
									ResourceIds.getAnimatorId("pop_exit_prefs"),
									ResourceIds.getAnimatorId("enter_prefs"),
									ResourceIds.getAnimatorId("exit_prefs"))
							.add(ResourceIds.getViewId("help_layout"), HelpFragment.newInstance(), "mHelpFragment")
									.commit();
				} catch (Exception e) {
				}
			}
		}
	}

	protected void showSettingsFragment() {
		if (resumed) {
			// Sets inResetMode and shows the overlay container before adding the settings fragment
			// with a back stack entry, so back closes it; the sidebar then shows play, next and
			// previous.
			inResetMode = true;
			mainContainer.setVisibility(View.VISIBLE);
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(ResourceIds.getAnimatorId("pop_enter_prefs"),
							ResourceIds.getAnimatorId("pop_exit_prefs"),
							ResourceIds.getAnimatorId("enter_prefs"),
							ResourceIds.getAnimatorId("exit_prefs"))
							.add(ResourceIds.getViewId("main_container"), SettingsFragment.newInstance(),
						"mSettingsFragment").addToBackStack(null).commit();
			updateOtherButtons();
			if (menuPopup != null) {
				menuPopup.dismiss();
			}
		}
	}

	// Fisher–Yates shuffle run five times, each with a fresh Random: for j from the end down to 1,
	// element j swaps with a random index from 0 to j.
	private void shuffleArray(int[] ar) {
		for (int i = 0; i < 5; i++) {
			Random rnd = new Random();
			for (int j = ar.length - 1; j > 0; j--) {
				int index = rnd.nextInt(j + 1);
				int a = ar[index];
				ar[index] = ar[j];
				ar[j] = a;
			}
		}
	}

	// Shuffles the queue tab's items into a new list, numbering them 0 to n-1 and clearing their
	// year field, and stores sort type 9 and order 16 for the tab. When that tab is playing, the
	// queue goes to the service again and the playing item's year field is set to 1 while the
	// service is active.
	public void shufflePlaylist() {
		int[] a = new int[itemsByPage.get(queueTabPosition).size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = i;
		}
		shuffleArray(a);
		ArrayList<Item> shuffled = new ArrayList<Item>();
		for (int i = 0; i < a.length; i++) {
			shuffled.add(itemsByPage.get(queueTabPosition).get(a[i]));
			shuffled.get(shuffled.size() - 1).setIndex(i);
			shuffled.get(shuffled.size() - 1).setYear(0);
			if (a[i] == currentPosition)
				;
		}
		// The shuffled list replaces the entry under the same key, so other code that held the old
		// list keeps the unshuffled one.
		itemsByPage.remove(queueTabPosition);
		itemsByPage.put(queueTabPosition, shuffled);
		FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueTabPosition)).setSortBy(9);
		FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueTabPosition)).setSortOrder(16);
		pendingRestore = true;
		// Only the playing turn is sent to the service; other tabs just get the new order.
		if (queueTabPosition == currentPlaylistId) {
			startPlayback(-1, false, new Runnable() {
				@Override
				public void run() {
					try {
						try {
							currentPosition = playerService.getCurrentIndex();
							if (playerService.isActive()) {
								itemsByPage.get(queueTabPosition).get(currentPosition)
										.setYear(1);
								playerService.refreshTrack();
							} else {
								itemsByPage.get(queueTabPosition).get(currentPosition)
										.setYear(0);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							reconnectService();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// The sort runs with the stored manual code, so the lists show the shuffled order.
		SortHelper sortHelper = new SortHelper(currentActivity);
		sortHelper.startSort(-1, -1, queueTabPosition);
		if (menuPopup != null) {
			menuPopup.dismiss();
		}
	}

	/**
	 * leaves the multiple selection mode of the visible list
	 */
	private void applyBulkAction() {
		// Clears the selection of the visible list: bit 1 of every item's flags (all flags on the
		// main track list), the folders' favorite marks, or the queue's selected items, then hides
		// the selection bar. The queue's change is stored on the next pause.
		switch (viewPagerPosition) {
		case 0:
			if (currentPageIndex == 1) {
				AudioLibFragment2.trackAdapter.clearSelectedItems();
				for (Item item : getAllTracks(getApplicationContext())) {
					item.setFlags(item.getFlags() & ~1);
				}
				AudioLibFragment2.trackAdapter.notifyDataSetChanged();
				AudioLibFragment2.hideSelectBar(this);
			} else if (currentPageIndex == 5) {
				AudioLibFragment2.folderAdapter.clearSelection();
				AudioLibFragment2.folderAdapter.notifyDataSetChanged();
				for (Track track : AudioLibFragment2.folderItems) {
					track.setFavorite(false);
				}
				AudioLibFragment2.hideSelectBar(this);
			} else {
				if (currentPageIndex == 0) {
					AudioLibFragment.trackAdapter.clearSelectedItems();
					for (Item item : AudioLibFragment.allTracks) {
						item.setFlags(0);
					}
					AudioLibFragment.trackAdapter.notifyDataSetChanged();
					AudioLibFragment.hideSelectBar(this);
				} else {
					ArtistAlbumLibraryFragment.trackAdapter
					.clearSelectedItems();
					for (Item item : ArtistAlbumLibraryFragment.trackItems) {
						item.setFlags(item.getFlags() & ~1);
					}
					ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
					ArtistAlbumLibraryFragment.hideSelectBar(this);
				}
			}
			break;
		case 2:
			int currentTabPositionById = Integer.parseInt(FragmentTurn.tabHost
					.getCurrentTabTag());
			for (Item item : itemsByPage.get(currentTabPositionById)) {
				item.setFlags(item.getFlags() & ~1);
			}
			NowPlayingFragment.selectedItems.clear();
			NowPlayingFragment.queueAdapter.notifyDataSetChanged();
			NowPlayingFragment.hideBottomBar(this);
			pendingRestore = true;
			break;
		}
	}

	/**
	 * toggles the equalizer and applies the stored preset
	 */
	private class EqualizerToggleTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the new equalizer state between doInBackground and the UI callbacks.
		 */
		private boolean equalizerOn;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setEqualizerButtonState(equalizerOn);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("AsyncTask", "ActivityMain 2543 start");
            Log.i("sideBar", "longClock - Equalizer");
			try {
				// The vibration length comes from the service; with no service bound, the
				// exception is only logged and the toggle goes on.
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(playerService.getGlobalSetting());
			} catch (Exception e) {
				e.printStackTrace();
			}
			EqualizerSettings preset = new EqualizerSettings();
			// restore returns the preset index used below to pick the preset row.
			int effect = preset.restore(appContext);
			equalizerOn = CachedPrefs.getInstance(currentActivity).getBoolean("equalizer",
					false);
			// Turning on sends the stored balance; turning off sends balance 5.
			if (!equalizerOn) {
				equalizerOn = true;
				try {
					playerService.setBalance(preset.balance, equalizerOn);
				} catch (RemoteException e) {
					e.printStackTrace();
					reconnectService();
				}
			} else {
				equalizerOn = false;
				try {
					playerService.setBalance(5, equalizerOn);
				} catch (RemoteException e) {
					e.printStackTrace();
					reconnectService();
				}
			}
			// The button is updated on the main thread through onProgressUpdate, before the
			// preference is saved.
			publishProgress();
			CachedPrefs prefs = CachedPrefs.getInstance(currentActivity);
			prefs.putBoolean("equalizer", equalizerOn);
			prefs.flush();
			// The cursor is closed only when the row at the preset index was found and read
			// without error.
			Cursor cursor = genreResolver.getEqualizerPresets();
			if (cursor.moveToPosition(effect)) {
				try {
                    Log.i("eq", "changeEqualizer");
                    // Each band is its stored EQ value minus 1000 plus the power offset, POWER
                    // minus 650. With POWER 700 and EQ_1 1100, power is 50 and hz32 is 150.
                    int power = cursor.getInt(cursor
							.getColumnIndex("POWER")) - 650;
					int hz32 = cursor.getInt(cursor
							.getColumnIndex("EQ_1")) - 1000 + power;
					int hz63 = cursor.getInt(cursor
							.getColumnIndex("EQ_2")) - 1000 + power;
					int hz125 = cursor.getInt(cursor
							.getColumnIndex("EQ_3")) - 1000 + power;
					int hz250 = cursor.getInt(cursor
							.getColumnIndex("EQ_4")) - 1000 + power;
					int hz500 = cursor.getInt(cursor
							.getColumnIndex("EQ_5")) - 1000 + power;
					int khz1 = cursor.getInt(cursor
							.getColumnIndex("EQ_6")) - 1000 + power;
					int khz2 = cursor.getInt(cursor
							.getColumnIndex("EQ_7")) - 1000 + power;
					int khz4 = cursor.getInt(cursor
							.getColumnIndex("EQ_8")) - 1000 + power;
					try {
						
						playerService.setEqualizer(hz32, hz63, hz125, hz250,
								hz500, khz1, khz2, khz4, preset.balance, preset.bass,
								preset.height, equalizerOn);
						
					} catch (RemoteException e) {
						e.printStackTrace();
						reconnectService();
					}

					// The preset is saved with the raw POWER value and the computed bands, so the
					// next toggle starts from these values.
					preset.save(appContext, cursor.getInt(cursor
							.getColumnIndex("POWER")), hz32, hz63, hz125, hz250,
							hz500, khz1, khz2, khz4, preset.bass, preset.height,
							preset.balance, effect);
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.d("AsyncTask", "ActivityMain 2543 end");
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The toast reports the new state after the background work has finished.
			if (equalizerOn) {
				showMessage(ResourceIds.getStringId("equalizer_on"));
			} else {
				showMessage(ResourceIds.getStringId("equalizer_off"));
			}
		}
	}
}
