package com.belnevo.musix;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.database.AlbumArtLoader;
import com.belnevo.musix.database.FolderWatchManager;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.ProgressScanDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.g.SortMenuAdapter;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.smoothie.SmoothieManager;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.viewpagerindicator.UnderlinePageIndicator;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends FragmentActivity {

    public static final String[] audioExtensions = { "mp3", "flac", "ogg",
            "wav", "wma", "m4a" };

    public interface Callback {
        public void onFinished();
    }

    public interface Finishable {
        public void onFinished();
    }

    public static Bitmap coverBitmap;
    public static ArrayList<Cursor> turnCursors;
    public static HashMap<Integer, ArrayList<Item>> itemsByPage;
    public static ArrayList<Item> libraryItems;
    public static ArrayList<Item> playlistItems;
    public static ArrayList<Track> mediaEntries;
    public static SmoothieManager smoothieManager;
    public static CPager pager;
    public static ImageView sideImageView1;

    public static ImageView sideImageView2;
    public static ImageView sideImageView3;
    public static ImageView sideImageView4;
    public static ImageView sideImageView5;
    public static ImageView sideImageView6;

    public static String[] labels;

    public static Activity currentActivity;
    public static FragmentManager fragmentManager;
    public static long lastUpdateTime;

    protected PopupWindow menuPopup;

    public PopupWindow contextPopup;

    public static String loadedToken;
    public static int statusBarHeight;
    public static ItemLists backgroundLoader;
    public ServiceConnection serviceConnection;
    public static ImageView sideImageView7;
    public static ImageView sideImageView8;
    public static ImageView sideImageView9;
    public static ImageView sideImageView10;
    public static ImageView sideImageView11;
    public static ImageView imageBottom;

    public static RelativeLayout rightPanel;
    public static RelativeLayout leftPanel;

    public static SortMenuAdapter mediaAdapter;
    public static UnderlinePageIndicator pageIndicator;
    public static FrameLayout containerLayout;
    public static RelativeLayout helpLayout;

    public static String[] artists;
    public static boolean inResetMode = false;
    public static boolean inEditMode = false;
    static ThemeManager.ThemeIconHelper equalizerHelperAlt;
    static ThemeManager.ThemeIconHelper equalizerHelper;
    public static ThemeManager.ThemeIconHelper leftPlayTheme;
    public static ThemeManager.ThemeIconHelper leftPlaySkin;
    static ThemeManager.ThemeIconHelper leftPrevTheme;
    static ThemeManager.ThemeIconHelper leftRepeatSkin;
    public static Finishable onDestroyCallback;
    public static DialogManager playerController;
    private AudioManager audioManager;
    private ThemeManager.ThemeIconHelper themeIconHelper;
    private AlbumArtLoader albumArtLoader;
    private RelativeLayout contentLayout;
    protected static RelativeLayout rootLayout;

    public static MainActivity instance;
    public static String[] albums;

    public static String[] paths;

    public static String[] mediaIds;
    public static int[] trackIds;
    public static long[] durations;

    public static int lastTab = 0;
    public static String nextTrack = null;
    public static int currentIndex = 0;
    public static int previousIndex = 0;

    public static int currentPageIndex = 0;
    public static int currentPlaylistIndex = 0;
    public static int viewPagerPosition = 1;
    public BroadcastReceiver mediaReceiver;

    private static Context appContext;

    private static MediaDatabase genreResolver;

    private static VerticalSeekBarForVolume rightVolumeBar;
    private static VerticalSeekBarForVolume leftVolumeBar;

    ThemeManager.ThemeIconHelper volumeIconRightHelper;
    ThemeManager.ThemeIconHelper volumeIconLeftHelper;

    ImageView volumeIconRight;
    ImageView volumeIconLeft;

    public static boolean inTagMode = false;
    public static boolean font = false;
    public static boolean equalizerShown = false;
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
    public static FolderWatchManager mediaScanner = null;
    public static String loadedData = "";
    /**
     * Starts as an empty array rather than null.
     */
    public static byte[] loadedBytes = new byte[0];

    private static LinkedTarget lastLoader = null;
    private static ProgressScanDialog scanDialog = null;

    public static boolean reshuffle = false;
    public static String encodedTimestamp = "";
    public static long lastTrackId = -1;
    private boolean hasNewFiles;

    // Package name fragments of known patcher apps
    public static String[] patcherPackagePrefixes = { "com.d", "com.che", "co", "com.an", "com.androi" };
    public static String[] patcherPackageMiddles = { "imonv", "lpus.la", "m.fo", "droi", "d.vending.bi" };
    public static String[] patcherPackageInfixes = { "ideo.luc", "ckyp", "rpd", "d.pr", "lling.InAppBill" };
    public static String[] patcherPackageSuffixes = { "kypatcher", "atch", "a.lp", "otips", "ingService.LUCK" };
    public static String[] freedomPackagePrefix = { "cc.m" };
    public static String[] freedomPackageMiddle = { "adkit" };
    public static String[] freedomPackageInfix = { "e.fr" };
    public static String[] freedomPackageSuffix = { "eedom" };

    public static boolean isLeftHanded = false;

    /**
     * When false, case 20 unregisters the accelerometer, and no shake can switch hands.
     */
    public static boolean isSensorMode = true;
    /**
     * Read as (120 - value) / 10 in m/s². The default of 30 gives 9.0, and 100 gives 2.0.
     */
    public static int sensorThreshold = 30;

    static boolean restartPending = false;
    public static boolean isRepeatOn = false;
    private static boolean fragmentsRestorePending = false;
    public static boolean isLoadingLocked = false;
    public static ConditionVariable loadingLock = null;
    public static boolean showSideButtons = true;
    public static boolean logoVisible = true;

    public static boolean showLogoType = true;

    private static View.OnAttachStateChangeListener attachListener = null;

    private static ResourceIds.ChangeListener cubeBackground = null;

    private static RelativeLayout cubeHost = null;
    private static long lastReconnectTime = -1;
    public static boolean reloadPending = false;
    public static String skinPackage = "";

    public static Runnable pendingRunnable = null;

    public static boolean isSwitching = false;
    public static boolean isFlipping = false;
    public static boolean isClosing = false;

    static Handler clearHandler = null;

    /**
     * Clears lastLoader and clearHandler together, so the next caller that needs a delayed reset
     * creates a new handler.
     */
    static Runnable lastLoaderReset = new Runnable() {

        @Override
        public void run() {
            lastLoader = null;
            clearHandler = null;
        }
    };

    /**
     * Keeps both on-screen volume bars in step with the music stream volume when the system volume
     * setting changes.
     */
    public class VolumeObserver extends ContentObserver {
        int changeCount = 0;
        Context context;
        boolean pending;

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            this.context = c;
            this.pending = false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Both bars are static and may not exist yet, so each is checked for null. Both get
            // the same STREAM_MUSIC value whichever one is showing.
            if (rightVolumeBar != null)
                rightVolumeBar.setProgressAndThumb(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
            if (leftVolumeBar != null)
                leftVolumeBar.setProgressAndThumb(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    private CachedPrefs preferences;

    public static boolean deleteDialogOpen = false;
    public static boolean isMediaReady = false;
    public static ArrayList<Long> deleteIds = new ArrayList<Long>();
    public static ArrayList<MenuItem> mediaItems = null;
    private int longPressCount;
    private Timer longPressTimer;
    private int savedPageIndex;
    public static UpdateService service = null;
    private static boolean needsLoad = true;
    public static boolean isLoaded = false;
    public static boolean flag = false;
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
    public static Handler deleteHandler = null;
    public static Handler uiHandler = null;
    public static Handler tagsHandler = null;
    public static int syncStep = 0;
    public static String licenseKeyBuffer = "";

    public static boolean isScanPending = false;
    public static boolean playerReady = false;
    public static boolean isActivityVisible = false;
    public static boolean isFirstLaunchDone = false;

    private String albumImagePath = null;

    String pendingTitle = "";

    private Intent currentIntent;
    private boolean isServiceBound = false;
    private boolean isLongPressing = false;
    private boolean dimOnDismiss = false;
    private AtomicInteger pendingCounter = null;
    private boolean needsReconnect = false;

    private SensorManager sensorManager;
    private VolumeObserver volumeObserver;

    private boolean isSensorRegistered = false;
    boolean isWaiting = false;
    boolean isDeferred = false;
    boolean isStopped = false;
    protected String backgroundName = "background_load";

    private float lastX;
    private float gravityY;
    private float gravityX;
    private int shakeCount = 0;

    Handler shakeResetHandler = null;
    /**
     * Clearing shakeResetHandler lets the next hit above the level open a new one-second window.
     */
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

            // gravityX holds the newest acceleration magnitude and gravityY the one before it, so
            // delta is the change between two samples. At rest both stay near 9.8 m/s², delta
            // stays near 0 and lastX decays toward 0.
            gravityY = gravityX;
            gravityX = (float) Math.sqrt((double) (x * x + y * y + z * z));

            float delta = gravityX - gravityY;
            // lastX is a leaky sum: each sample keeps 90% of it and adds the new change. A quick
            // jolt of +5 then +5 gives 5, then 9.5, so rapid rises add up while slow drift fades
            // out.
            lastX = 0.9f * lastX + delta;

            // The trigger level is (120 - sensorThreshold) / 10. The default of 30 gives 9.0, and
            // a larger sensorThreshold lowers the level and makes shakes easier to catch. Values
            // above 120 make it negative, so any non-negative lastX passes.
            if (isSensorMode
                    && lastX > (120.0 - (float) sensorThreshold) / 10.0) {

                // This counts samples above the level, not separate gestures. One long jolt that
                // stays above the level for three samples in a row is enough to switch hands.
                shakeCount++;

                // The first hit opens a one-second window. shakeResetTask zeroes the count and
                // clears this handler when it ends, so the window counts from the first hit, not
                // the latest one.
                if (shakeResetHandler == null) {
                    // Handler() binds to the looper of the calling thread, which is the thread
                    // that delivers sensor events.
                    shakeResetHandler = new Handler();
                    shakeResetHandler.postDelayed(shakeResetTask, 1000);
                }

                // The test is equality, so later hits in the same window (4, 5, ...) never switch
                // hands again until the reset task runs.
                if (shakeCount == 3) {
                    Log.d(logTag,
                            "Caught 3 hard shakes - instantiating hand change");

                    // The new hand is flipped and saved before the UI message is sent. Case 20
                    // reads isLeftHanded as the side to move to.
                    isLeftHanded = !isLeftHanded;

                    // apply() writes to disk in the background, so a crash right after a switch
                    // may still lose the saved hand.
                    SharedPreferences p = getSharedPreferences(
                            AppConstants.getPreferencesName(),
                            Context.MODE_PRIVATE
                                    | Context.MODE_MULTI_PROCESS);
                    Editor e = p.edit();
                    e.putBoolean(AppConstants.sidebarLastPrefKey,
                            isLeftHanded);
                    e.apply();

                    // Every message to this callback must carry an Integer[] whose first element
                    // is the code. messageCallback casts msg.obj without a check. If uiHandler is
                    // not set yet, the UI does not move, but the flag and preference have already
                    // changed.
                    if (uiHandler != null) {
                        Message m = new Message();
                        Integer[] message = new Integer[1];
                        message[0] = 20;
                        m.obj = message;

                        uiHandler.sendMessage(m);
                    }

                    // service is static and may be null, or the vibrator may be missing. Either
                    // failure is caught here, so the hand change still stands without the buzz.
                    try {
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(service.getVibrationDuration());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Runs UI work sent through uiHandler: 3 and 4 update the logos, 13 to 15 drive the player
     * controller, 20 moves the sidebar to the saved hand, and 24 rebinds the player service.
     */
    Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A message whose obj is not an Integer[] with at least one element throws here.
            // Unknown codes fall through to default and are still reported as handled.
            Integer[] content = (Integer[]) msg.obj;
            switch (content[0]) {
                case 3: {
                    ImageView v1 = (ImageView) rightPanel
                            .findViewById(ResourceIds
                                    .getViewId("right_panel_logo_type"));
                    ImageView v2 = (ImageView) leftPanel
                            .findViewById(ResourceIds
                                    .getViewId("left_panel_logo_type"));

                    // encodedTimestamp is Base64 of a UTF-8 decimal millisecond count. Each logo
                    // gets that value minus the current time. An empty value skips the update, and
                    // any decode or parse failure is swallowed, leaving the logos as they were.
                    String value = encodedTimestamp;

                    if (!value.equals("")) {
                        try {
                            System.currentTimeMillis();

                            byte[] data = Base64.decode(value, 0);
                            String text;
                            try {
                                text = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                // If UTF-8 were unavailable, the text becomes "0" and every logo
                                // gets a negative remaining time.
                                text = "0";
                            }
                            Long l = Long.parseLong(text);

                            // The clock is read again for each logo, so the three values can
                            // differ by a few milliseconds.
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
                    ImageView v1 = (ImageView) rightPanel
                            .findViewById(ResourceIds
                                    .getViewId("right_panel_logo_type"));
                    ImageView v2 = (ImageView) leftPanel
                            .findViewById(ResourceIds
                                    .getViewId("left_panel_logo_type"));

                    updateProLogo(v1);
                    updateProLogo(v2);
                    updateProLogo(FragmentPlayer.logoView);
                }

                    break;
                // Player controller codes 13, 14 and 15 are dropped, not queued, while playerReady
                // is false.
                case 13:
                    if (playerReady)
                        playerController.show();
                    break;
                case 14:

                    if (playerReady)
                        playerController.dismiss();
                    break;

                case 15:
                    if (playerReady)
                        playerController.update();
                    break;
                case 20: {

                    // Before moving the panels, the accelerometer listener is registered or
                    // unregistered so it matches isSensorMode, judged by isSensorRegistered.
                    if (isSensorMode && !isSensorRegistered)
                        sensorManager
                                .registerListener(
                                        sensorListener,
                                        sensorManager
                                                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                        SensorManager.SENSOR_DELAY_NORMAL);
                    if (!isSensorMode && isSensorRegistered)
                        sensorManager.unregisterListener(sensorListener);

                    Log.d(logTag, "Starting to change hand");

                    // Only the panel that is still visible gets hidden. If it is already GONE, the
                    // whole step is skipped, help markers included, so a repeated message with the
                    // same hand does nothing.
                    if (isLeftHanded) {

                        if (rightPanel.getVisibility() != View.GONE) {
                            if (currentActivity != null) {
                                Log.d(MainActivity.logTag,
                                        "Right hand performing operations");

                                rightPanel
                                        .setAnimation(AnimationUtils
                                                .loadAnimation(
                                                        currentActivity,
                                                        ResourceIds.getAnimId("slide_to_right_translate")));
                                leftPanel
                                        .setAnimation(AnimationUtils
                                                .loadAnimation(
                                                        currentActivity,
                                                        ResourceIds.getAnimId("slide_from_left_translate")));

                                leftPanel.animate();
                                rightPanel.animate();

                                // Visibility changes at once while the slide animations set just
                                // above play over it.
                                rightPanel.setVisibility(View.GONE);
                                leftPanel.setVisibility(View.VISIBLE);

                                if (containerLayout.getVisibility() == View.VISIBLE) {
                                    Log.d(MainActivity.logTag,
                                            "Right hand container animating");

                                    // Every animation here is cleared after 300 ms. This matches
                                    // the delayed sidebar cleanup, so slide resources longer than
                                    // 300 ms would be cut short.
                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    containerLayout
                                                            .clearAnimation();
                                                }
                                            }, 300);

                                    containerLayout
                                            .setAnimation(AnimationUtils
                                                    .loadAnimation(
                                                            currentActivity,
                                                            ResourceIds.getAnimId("slide_to_right_translate_on_side_width")));
                                    containerLayout.animate();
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

                                // The old side's bar and buttons are hidden only after the 300 ms
                                // slide, so they stay visible while they move out.
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                Log.d(MainActivity.logTag,
                                                        "Right hand cleaning sidebar views");

                                                rightVolumeBar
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

                                                leftVolumeBar.setVisibility(View.VISIBLE);

                                                sideImageView11.setVisibility(View.VISIBLE);
                                                sideImageView10.setVisibility(View.VISIBLE);
                                                sideImageView8.setVisibility(View.VISIBLE);
                                                sideImageView7.setVisibility(View.VISIBLE);
                                                sideImageView9.setVisibility(View.VISIBLE);

                                                // Not every layout has the volume blocks, so each
                                                // lookup is checked for null.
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

                                // The new side's views are shown now as well as in the delayed
                                // task, so they are visible from the start of their slide in.
                                // Setting them twice does no harm.
                                leftVolumeBar.setVisibility(View.VISIBLE);

                                sideImageView11.setVisibility(View.VISIBLE);
                                sideImageView10.setVisibility(View.VISIBLE);
                                sideImageView8.setVisibility(View.VISIBLE);
                                sideImageView7.setVisibility(View.VISIBLE);
                                sideImageView9.setVisibility(View.VISIBLE);
                            }

                            // Help markers 0 and 1 are moved to buttons on the side that is now
                            // visible. The last two numbers passed differ by side: 2 for left, 1
                            // for right.
                            HelpFragment.removeMarker(0);
                            HelpFragment.removeMarker(1);
                            HelpFragment.addMarker(0, sideImageView11, 1, 2, 0,
                                    0, true);
                            HelpFragment.addMarker(1, sideImageView8, 1, 2, 0,
                                    0, true);

                        } else
                            Log.d(logTag, "Righ hand seems to hidden already");
                    } else {

                        if (leftPanel.getVisibility() != View.GONE) {
                            if (currentActivity != null) {
                                Log.d(MainActivity.logTag,
                                        "Left hand performing operations");

                                rightPanel.setAnimation(AnimationUtils
                                        .loadAnimation(
                                                currentActivity,
                                                ResourceIds.getAnimId("slide_from_right_translate")));
                                leftPanel
                                        .setAnimation(AnimationUtils
                                                .loadAnimation(
                                                        currentActivity,
                                                        ResourceIds.getAnimId("slide_to_left_translate")));

                                leftPanel.animate();
                                rightPanel.animate();

                                leftPanel.setVisibility(View.GONE);
                                rightPanel.setVisibility(View.VISIBLE);

                                if (containerLayout.getVisibility() == View.VISIBLE) {
                                    Log.d(MainActivity.logTag,
                                            "Left hand container animating");

                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    containerLayout
                                                            .clearAnimation();
                                                }
                                            }, 300);

                                    containerLayout
                                            .setAnimation(AnimationUtils
                                                    .loadAnimation(
                                                            currentActivity,
                                                            ResourceIds.getAnimId("slide_to_left_translate_on_side_width")));
                                    containerLayout.animate();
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

                                                leftVolumeBar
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

                                                rightVolumeBar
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

                                rightVolumeBar.setVisibility(View.VISIBLE);

                                sideImageView5.setVisibility(View.VISIBLE);
                                sideImageView4.setVisibility(View.VISIBLE);
                                sideImageView2.setVisibility(View.VISIBLE);
                                sideImageView1.setVisibility(View.VISIBLE);
                                sideImageView3.setVisibility(View.VISIBLE);
                            }

                            HelpFragment.removeMarker(0);
                            HelpFragment.removeMarker(1);
                            HelpFragment.addMarker(0, sideImageView5, 1, 1, 0,
                                    0, true);
                            HelpFragment.addMarker(1, sideImageView2, 1, 1, 0,
                                    0, true);
                        } else
                            Log.d(logTag, "Left hand seems to hidden already");
                    }
                }
                    break;
                case 24:
                    // A reconnect starts from a fresh retry count, and isReconnecting marks the
                    // bind that follows as a reconnect.
                    retryCount = 0;
                    isReconnecting = true;
                    try {
                        // unbindService throws if the connection is not currently bound. That case
                        // is caught so the rebind below still runs.
                        unbindService(serviceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Both references are cleared before startPlayerWithRetry, so nothing uses the
                    // old binding while the new one is pending.
                    service = null;
                    serviceConnection = null;

                    startPlayerWithRetry();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    MediaScanReceiver mediaScanReceiver = new MediaScanReceiver();
    private int retryCount = 0;
    private boolean isReconnecting = false;
    private boolean isMenuOpening = false;

    BroadcastManager.BroadcastListener playbackListener = new PlaybackBroadcastListener(this);
    private BroadcastManager broadcastManager = new BroadcastManager();

    /**
     * Receives the system media scanner broadcasts. Only the finished broadcast does any work; the
     * others are only logged.
     */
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

                // When the system scan finishes, a background scan of the app's own database
                // starts. It uses the static appContext, which must be set before this receiver is
                // registered.
                MediaScanner scanner;
                scanner = new MediaScanner(MainActivity.appContext);
                scanner.startBackgroundScan(5);
            }

            if (intent.getAction()
                    .equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
                // For a scan-file broadcast, the intent data holds the scanned file's URI.
                Log.d(logTag,
                        "Media Scanner File " + intent.getData().toString());
            }
        }
    }

    private boolean receiverRegistered = false;
    private String lastTrackPath = "";

}
