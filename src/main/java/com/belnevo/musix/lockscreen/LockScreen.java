/*
 * Runs the music player's lock screen as an activity shown over the keyguard, displaying and
 * controlling playback held by MusicPlayerService. onCreate binds themed drawables and fonts to
 * the views, restores the cover paths from saved state and registers a receiver for track
 * broadcasts and the close action. onResume binds the service through the UpdateService interface;
 * once connected, initPlayer wraps it in an LSPlayer and restarts the visualizer. Each broadcast
 * bundle goes through updateUI, which fills the text fields, seekbar and play button and hands any
 * cover art to a CoverLoader. onPause saves bitmaps and the image path, then releases and unbinds
 * the service, so the next resume binds again.
 */
package com.belnevo.musix.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.AnimUtils;
import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.standout.OverlayWindow;
import com.belnevo.musix.standout.StandOutWindow;
import com.belnevo.musix.visualizator.LockScreenVisualizer;

import java.io.File;

/**
 * Implements DraggingLayout.LockScreenHost: closeLockScreen ends the activity, and the three
 * animation callbacks switch the visualizer's static slow-refresh flag.
 */
public class LockScreen extends Activity implements DraggingLayout.LockScreenHost {

    /**
     * Instance initializer, so getClass() gives the runtime class name; LOG further down holds the
     * same value and is the one the lifecycle logs use.
     */
    public final String LOG_TAG = getClass().getSimpleName();

    // UI components:

    // Textviews for track info view
    private FontTextView artistTv;
    private FontTextView titleTv;
    private FontTextView albumTv;
    private FontTextView curTimeTv;
    private FontTextView totalTimeTv;
    private FontTextView nextTrackTv;

    // TextViews for source playlist
    private FontTextView sourceTv;
    private FontTextView songsCountTv;

    // playButton - need to hold updatable image
    private ImageButton playBtn;

    // ImageViews for album art and background image
    public static ImageView albumCoverIv, backgroundIv;

    // mini indicator for source playlist
    public static ImageView sourceIv;

    // Custom view for classic seekbar
    LockScreenSeekBar seekBar;
    // Custom view component for equalizer animation
    LockScreenVisualizer visualizer;
    // Custom view for slide panel - draw cirlce and directions for swipe action
    DraggingLayout draggingLayout;
    // Helpers for image binding
    ThemeBinder.ImageViewBinder playSwapper, sourceSwapper;
    // Custom view for slide text - draw animated text from right to left
    SlideTextView slideTextView;

    // Class for holding information about actual-loaded bitmaps, also loads bitmaps on background
    CoverLoader coverLoader;

    // Service connection
    private ServiceConnection mConnection;
    /**
     * Static service handle, set in onServiceConnected and cleared by onServiceDisconnected,
     * reconnectService and disconnectServicePlayer; every caller checks it for null or catches the
     * resulting failure.
     */
    public static UpdateService iService = null;

    // Player class - wrapper for singlecast control of service from lockscreen
    LSPlayer player;

    // states for runnables and sendDataToUiReceiver
    Runnable updateRun;
    /**
     * Last bundle received from the data broadcast, restored from saved state in onCreate and
     * saved again with the cover paths in onSaveInstanceState.
     */
    private Bundle lastState;

    // Flag, that indicates connection state
    private boolean bound = false;
    // Flag, that indicates if ui is visible
    private boolean isVisible = false;

    // Handlers for timers on seekbar
    private Handler timerHandler;
    /**
     * Both values are in milliseconds, the units that MiscUtils.formatDuration and the seekbar
     * receive.
     */
    private volatile int trackDuration;
    /**
     * Written by updateUI, timerRunnable and sbCallback; volatile so every writer's latest value
     * is read.
     */
    private volatile int curTrackPos;

    // context
    Activity thisActivity;

    // Instance state key
    static final String SAVE_INSTANCE_LAST_STATE = "save_instance_bundle";
    // delay before stand out will shown...
    public static final int STAND_OUT_DELAY = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // isVisible is raised before the receiver is registered at the end of onCreate, so the
        // first broadcast updates the views at once rather than being deferred into updateRun.
        thisActivity = this;
        isVisible = true;

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(AppConstants.getPreferencesName(),
                MODE_MULTI_PROCESS);

        // The orientation preference defaults to true; when set, MainActivity's orientation rule
        // is applied, otherwise the screen is held in portrait.
        if (prefs.getBoolean(AppConstants.orientationLockPrefKey, true)) {
            MainActivity.applyOrientation(this);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // -----------------------
        Log.i(LOG, "onCreate");
        // set content view
        setContentView(ResourceHelper.getLayoutId("lockscreen"));
        // search components
        ThemeBinder.bindImageDrawable((ImageView)findViewById(ResourceHelper.getViewId("cover_bg")),
                "lockscreen_vis_panel");

        ///////
        ThemeBinder.bindImageDrawable((ImageView)findViewById(ResourceHelper.getViewId("next_iv")),
                "top_bar_ic_next");
        ///////
        ThemeBinder.bindBackgroundDrawable((View)findViewById(ResourceHelper.getViewId("cover_divider")),
                "eq_divider");
        ////////
        ThemeBinder.bindBackgroundDrawable((View)findViewById(ResourceHelper.getViewId("divider")),
                "eq_divider");
        ////////
        ThemeBinder.bindBackgroundColor((View)findViewById(ResourceHelper.getViewId("llBackground")),
                "lockscreen_bg");
        ////////

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // FLAG_SHOW_WHEN_LOCKED and FLAG_DISMISS_KEYGUARD put this window above the keyguard. From
        // KitKat the status bar is translucent, so the two top containers get 20 dp of top padding
        // to keep their content below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();

            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            findViewById(ResourceHelper.getViewId("next_ll")).setPadding(0, (int) MiscUtils.dpToPx(20, this), 0, 0);
            findViewById(ResourceHelper.getViewId("cover_fl")).setPadding(0, (int) MiscUtils.dpToPx(20, this), 0, 0);

        }
        ////////
        ThemeBinder.bindImageDrawable((ImageView)findViewById(ResourceHelper.getViewId("cover_bg_logo")),
                "vis_panel_logo");

        // seekBar is driven in milliseconds: setMax receives the track duration and seekProgress
        // the position.
        seekBar = (LockScreenSeekBar)findViewById(ResourceHelper.getViewId("progress_sb"));

        // sbHandler is public static, so code outside this activity can post to it; onResume
        // recreates it and onPause sets it to null.
        sbHandler = new Handler(sbCallback);

        // Set click listeners and ad predefined images to buttons
        ImageButton prevBtn, nextBtn;
        prevBtn = (ImageButton)findViewById(ResourceHelper.getViewId("prev_btn"));
        ThemeBinder.bindImageDrawable(prevBtn, "batton_prev_selector");
        playBtn = (ImageButton)findViewById(ResourceHelper.getViewId("play_btn"));
        playSwapper = new ThemeBinder.ImageViewBinder(playBtn, "batton_play_selector");
        nextBtn = (ImageButton)findViewById(ResourceHelper.getViewId("next_btn"));
        ThemeBinder.bindImageDrawable(nextBtn, "batton_next_selector");

        // Each skip button has three listeners: a click skips, a long press starts rewind or
        // fast-forward, and the touch listener ends that fast seek when the finger lifts.
        prevBtn.setOnClickListener(btnListener);
        playBtn.setOnClickListener(btnListener);
        nextBtn.setOnClickListener(btnListener);
        prevBtn.setOnLongClickListener(btnLongListener);
        playBtn.setOnLongClickListener(btnLongListener);
        nextBtn.setOnLongClickListener(btnLongListener);
        // need handle some actions, cause long press
        prevBtn.setOnTouchListener(btnTouch);
        playBtn.setOnTouchListener(btnTouch);
        nextBtn.setOnTouchListener(btnTouch);

        // init UI components
        ///////
        artistTv = (FontTextView)findViewById(ResourceHelper.getViewId("artist_tv"));
        ThemeBinder.bindFontTextView(artistTv, "LockTrackArtistText");
        ///////
        titleTv = (FontTextView)findViewById(ResourceHelper.getViewId("title_tv"));
        ThemeBinder.bindFontTextView(titleTv, "LockTrackNameText");
        ///////
        albumTv = (FontTextView)findViewById(ResourceHelper.getViewId("album_tv"));
        ThemeBinder.bindFontTextView(albumTv, "LockTrackAlbumText");

        ///////
        curTimeTv = (FontTextView)findViewById(ResourceHelper.getViewId("current_time_tv"));
        ThemeBinder.bindFontTextView(curTimeTv, "LockTimeText");
        ///////
        totalTimeTv = (FontTextView)findViewById(ResourceHelper.getViewId("total_time_tv"));
        ThemeBinder.bindFontTextView(totalTimeTv, "LockTimeText");
        ///////
        // init next_tv
        nextTrackTv = (FontTextView)findViewById(ResourceHelper.getViewId("next_tv"));
        ThemeBinder.bindFontTextView(nextTrackTv, "LockNextTrackText");
        // init sourcetv
        sourceTv = (FontTextView)findViewById(ResourceHelper.getViewId("source_tv"));
        ThemeBinder.bindFontTextView(sourceTv, "LockQueueNameText");
        // --
        songsCountTv = (FontTextView)findViewById(ResourceHelper.getViewId("count_tv"));
        ThemeBinder.bindBackgroundDrawable(songsCountTv, "widget_number_bg");
        ThemeBinder.bindFontTextView(songsCountTv, "LockCountText");

        // finding views should be..
        albumCoverIv = (ImageView)findViewById(ResourceHelper.getViewId("album_art"));
        backgroundIv = (ImageView)findViewById(ResourceHelper.getViewId("bg_lock"));
        visualizer = (LockScreenVisualizer)findViewById(
                ResourceHelper.getViewId("visualizer"));
        // Prepares the visualizer's data before any service data arrives; onResume and the play
        // button call initData again.
        visualizer.initData();
        // -
        sourceIv = (ImageView)findViewById(ResourceHelper.getViewId("source_iv"));
        sourceSwapper = new ThemeBinder.ImageViewBinder(sourceIv,
                "tab_ic_queue");

        // A tap on the cover frame switches the visualizer to its next style.
        this.findViewById(ResourceHelper.getViewId("cover_fl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visualizer.cycleStyle();
            }
        });

        // init slide text
        slideTextView = (SlideTextView)findViewById(ResourceHelper.getViewId("slide_tv"));
        ThemeBinder.bindCompoundDrawables(slideTextView, "LockTrackSwipeText");
        // init draggingLayout
        draggingLayout = (DraggingLayout)findViewById(
                ResourceHelper.getViewId("root_lock"));

        CachedSettings.getInstance(getApplicationContext());

        // After recreation a new CoverLoader is built from the two saved paths and executed.
        // Whatever bitmap it already holds is applied unless that bitmap is recycled; a null one
        // is applied too and clears the view.
        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "Restoring from InstanceState: "
                    +savedInstanceState.getString("cover_loader_path", null));
            coverLoader = new CoverLoader(this.getApplicationContext(), albumCoverIv, backgroundIv);
            coverLoader.actualImgPth = savedInstanceState.getString("cover_loader_path", null);
            coverLoader.actualFilePth = savedInstanceState.getString("cover_loader_track", null);
            coverLoader.execute();
            if(coverLoader.getCoverBitmap() == null || !coverLoader.getCoverBitmap().isRecycled())
                albumCoverIv.setImageBitmap(coverLoader.getCoverBitmap());
            if(coverLoader.getBgBitmap() == null || !coverLoader.getBgBitmap().isRecycled())
                backgroundIv.setImageBitmap(coverLoader.getBgBitmap());

            // Posted so it runs after layout, when getHeight() returns the measured height;
            // copying it into the width makes the cover square.
            albumCoverIv.post(new Runnable() {
                @Override
                public void run() {
                    // first - correct width
                    Log.d(LOG_TAG, "Setting image width after restoring instance");
                    ImageView iv = albumCoverIv;
                    RelativeLayout.LayoutParams lp =
                            (RelativeLayout.LayoutParams)iv.getLayoutParams();
                    lp.width = iv.getHeight();
                    iv.setLayoutParams(lp);
                }
            });

            // we need also set text fields to actual values..
            lastState = savedInstanceState.getBundle(SAVE_INSTANCE_LAST_STATE);
        }

        // if we have preparated updateRun - launch them
        if(updateRun != null) {
            // Runs a deferred updateUI once and drops it so it cannot run a second time.
            updateRun.run();
            updateRun = null;
        }

        // Same square sizing as in the restore branch, done on every creation; it looks the view
        // up again by id when the runnable runs.
        albumCoverIv.post(new Runnable() {
            @Override
            public void run() {
                ImageView iv = (ImageView)findViewById(ResourceHelper.getViewId("album_art"));
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams)iv.getLayoutParams();
                lp.width = iv.getHeight();
                iv.setLayoutParams(lp);
            }
        });
        // Registrate receiver:
        IntentFilter intentFilter = new IntentFilter(AppConstants.getSendDataToUiAction());
        // The one receiver handles both the track-data action and the close action; onReceive
        // tells them apart by action string.
        intentFilter.addAction("com.belnevo.musix.action.close_lockscreen");
        registerReceiver(receiver, intentFilter);

    }

    @Override
    protected void onResume() {
        // Visualizer data is reset on every resume before the service is rebound.
        if (visualizer != null) visualizer.initData();
        StandOutWindow.a(this, OverlayWindow.class);
        super.onResume();
        Log.i(LOG, "onResume");

        // Create handlers:
        sbHandler = new Handler(sbCallback);
        // A fresh timer handler per resume; stopTimer tolerates the null it has before the first
        // resume.
        timerHandler = new Handler();

        // bind service player, and let him initialize player interface
        if(!bound) {
            // bound is false after any pause, since disconnectServicePlayer clears it, so a resume
            // normally takes this branch; the visualizer is restarted later in initPlayer.
            bindServicePlayer();

            // Registrate receiver.
            IntentFilter intentFilter = new IntentFilter(AppConstants.getSendDataToUiAction());
            intentFilter.addAction("com.belnevo.musix.action.close_lockscreen");
            registerReceiver(receiver, intentFilter);

        } else {
            // If the service is still bound, the timeout check runs first, then the visualizer is
            // stopped and restarted 100 ms later once the service has re-initialised it.
            if (iService != null) {
                checkTimeoutAndExit();
                visualizer.stopUpdates();
                visualizer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            iService.initVisualizer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        visualizer.startUpdates();
                    }
                }, 100);
            }
        }

        // swype measures

        draggingLayout.initLayout();

        // slide text
        slideTextView.resumeAnimation();
        // Removes the visualizer's loading state once the swipe layout and slide text are
        // restarted.
        visualizer.clearLoading();

        // Set at the end of resume so broadcasts deferred until now are handled by onCreate's
        // updateRun or the next broadcast.
        isVisible = true;
    }

    /**
     * Finishes the lock screen if the service timeout has already passed,
     * otherwise schedules that check for the moment the timeout expires.
     */
    private void checkTimeoutAndExit() {
        try {
            // The stopper acts only when the service reports it is not playing: it asks the
            // service to refresh the stand-out window after 1000 ms, ends any fast seek and
            // finishes the activity; a playing service leaves the screen up.
            final Runnable stopper = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (iService != null && !iService.isPlaying()) {
                            iService.refreshStandoutDelayed(1000);
                            if (player != null)
                                player.stopFast();
                            LockScreen.this.finish();
                        }
                    } catch (RemoteException e) {
                        // nothing
                    }
                }
            };
            // getLockTime is compared with currentTimeMillis, so it is an absolute deadline in ms.
            // If it is 5000 ms ahead, the check is posted 5000 ms later. Long.MAX_VALUE means no
            // deadline, and no delayed check is scheduled.
            long timeout = iService.getLockTime();
            if (timeout <= System.currentTimeMillis()) {
                stopper.run();
            } else {
                // run delayed
                if (timeout < Long.MAX_VALUE) {
                    // Posted on the main looper so finish() runs on the UI thread.
                    Handler h = new Handler(getMainLooper());
                    h.postDelayed(stopper, timeout - System.currentTimeMillis());
                }
                // The visualizer is resumed only while the deadline is still ahead; when the
                // stopper runs at once it is not.
                visualizer.resumeVisualizer(iService);
            }
        } catch(RemoteException e) {
            // nothing
        }
    }

    /**
     * Applies one broadcast bundle to the views; a null bundle changes nothing. The bundle's track
     * path is used for the year lookup, the folder image search and embedded-artwork checks.
     */
    private void updateUI(Bundle intentData) {
        Log.d(LOG_TAG, "updateUI");
        // Data must be extracted from intent extra bundle

        if (intentData != null) {

            nextTrackTv.setText(intentData.getString("com.belnevo.musix.next_track"));
            artistTv.setText(intentData.getString("com.belnevo.musix.artist"));
            titleTv.setText(intentData.getString("com.belnevo.musix.title"));
            // The year is looked up by track path; empty, "0" and "null" are dropped. A year of
            // 1999 with album "Blue" gives "(1999) Blue", while a year of "0" gives just "Blue".
            String ds = MediaDatabase.getInstance(this).
                    getYearByPath(intentData.getString("com.belnevo.musix.data"));
            if(ds != null && ds.length() > 0 && !ds.equals("0") && !ds.equals("null"))
                ds = "(" + ds + ") ";
            else ds = "";
            albumTv.setText(ds + intentData.getString("com.belnevo.musix.album_name"));
            sourceTv.setText(intentData.getString("com.belnevo.musix.current_playlist_name"));
            // set img source
            switch(intentData.getInt("com.belnevo.musix.current_playlist_id", 0)) {
                case 0:
                    sourceSwapper.bind("tab_ic_queue"); break;
                case 1:
                    sourceSwapper.bind("tab_ic_favorite"); break;
                default:
                    sourceSwapper.bind("tab_ic_playlist"); break;
            }
            curTimeTv.setText(intentData.getString("com.belnevo.musix.current_playlist_name"));

            // The position in the bundle is zero-based, so position 4 in a playlist of 12 shows
            // "5/12".
            int pos = intentData.getInt("com.belnevo.musix.position", 0) + 1;
            int psize = intentData.getInt("com.belnevo.musix.playlist_size", 0);
            songsCountTv.setText(pos + "/" + psize);

            // Both values are milliseconds. The seekbar is touched only for a positive duration,
            // so a missing duration leaves its previous range and progress in place.
            curTrackPos = intentData.getInt("com.belnevo.musix.current_time", 0);
            trackDuration = intentData.getInt("com.belnevo.musix.duration", 0);
            totalTimeTv.setText(MiscUtils.formatDuration(trackDuration));
            curTimeTv.setText(MiscUtils.formatDuration(curTrackPos));
            if (trackDuration > 0) {
                seekBar.setMax(trackDuration);
                seekBar.seekProgress(curTrackPos);
            }

            // init playBtn _ choose actual bitmap
            initPlayBtn();

            // The data holds:
            // - image path
            // - data path to file

            // If image is valid we can always use it, however we need also check if filepath is not
            // changed and matadata for that file has image. If yes filepath will be the greater
            // priority

            String imgPath = intentData.getString("com.belnevo.musix.album_image");
            // The image path from the bundle wins when it names an existing file; only otherwise
            // is the track's folder searched.
            String filePath = intentData.getString("com.belnevo.musix.data");

            // The folder is the text before the last slash of the track path, so
            // "/music/a/song.mp3" is searched in "/music/a".
            if(imgPath == null || imgPath.length() == 0 || !new File(imgPath).exists()) {
                if (filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
                    // take the first image file found in the track's folder

                    String imageFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                    File imgFolder = new File(imageFolder);
                    boolean isDirectoryFound = false;
                    if (imgFolder.isDirectory()) {
                        // A folder counts only if list() returns a non-null, non-empty array.
                        if (imgFolder.list() != null && imgFolder.list().length > 0) {
                            isDirectoryFound = true;
                        }
                    }

                    if (isDirectoryFound) {
                        // Names are tested by case-insensitive suffix, so "Cover.JPG" and
                        // "art.png" match; subfolders are skipped.
                        for (String imgPth : imgFolder.list()) {
                            if (new File(imgFolder, imgPth).isDirectory()) continue;

                            // Check file extension:
                            if (imgPth.toLowerCase().endsWith("jpg")
                                    || imgPth.toLowerCase().endsWith("jpeg")
                                    || imgPth.toLowerCase().endsWith("jpe")
                                    || imgPth.toLowerCase().endsWith("bmp")
                                    || imgPth.toLowerCase().endsWith("png")) {
                                //the problem is, that we cannot determine image is valid if we
                                // just check extension. So need trying to decode it
                                try {
                                    String candidatePath = imageFolder + "/" + imgPth;
                                    // check the image
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // inJustDecodeBounds reads only the header, so no pixel memory
                                    // is allocated; positive outWidth and outHeight mean the
                                    // header was readable.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(candidatePath, options);

                                    // keep the previous path if the image can't be decoded
                                    if (options.outHeight > 0 && options.outWidth > 0) {
                                        imgPath = candidatePath;
                                    }
                                    // The loop stops at the first name with a matching suffix,
                                    // whether or not it decoded.
                                    break;
                                } catch (Exception pe) {
                                    // image is surely not valid, continue
                                }
                            }
                        }
                    }
                }
            }

            // Now we know  image's status and only priority left. It will be first folder or file

            if((imgPath == null || imgPath.equals("") || !new File(imgPath).exists())
                    && !(filePath != null && TagHelper.getInstance().hasArtwork(new File(filePath)))) {
                // Reached when there is no usable image file and the track has no embedded
                // artwork, or no track path at all.
                Log.d(LOG_TAG, "updateUI currentAlbumImage not exists (" + imgPath + ")");
                // Animation runs only if the old loader had an image path, so it plays on the
                // change from art to no art and not on each later track without art.
                boolean needDisapperAnim = false;
                // no image available, keep background but null actualImgPth
                if (coverLoader != null) {
                    Log.d(LOG_TAG, "updateUI there was old albumArt class");
                    // animate disappearing of the old image only if the old loader had a cover art
                    if (coverLoader.actualImgPth == null) {
                        Log.d(LOG_TAG, "updateUI but without image");
                    } else needDisapperAnim = true;
                    coverLoader.actualImgPth = null;
                } else {
                    Log.d(LOG_TAG, "updateUI there was no old albumArt class");
                }
                // Dropping the loader means the next track with art always starts a new
                // CoverLoader.
                coverLoader = null;

                // run disapperAnimation and animation to default cover art
                if(needDisapperAnim) {
                    CoverLoader.disappearAnimation(backgroundIv);
                    AnimUtils.animateDefaultCover(this.getApplicationContext(), albumCoverIv, null);
                }
            } else {   // Else we have image or absolutely valid file
                // A new loader starts when none exists, when both paths are known and the image
                // path matches neither path stored in the loader, or when the track changed and
                // the new track has embedded artwork; the same image for the same track starts
                // nothing.
                Log.d(LOG_TAG, "updateUI currentAlbumImage exists: " + imgPath);
                // check if it's not same
                if (coverLoader == null || (imgPath != null && filePath != null
                        && !imgPath.equals(coverLoader.actualImgPth)
                        && !filePath.equals(coverLoader.actualImgPth))
                        || (filePath != null && !filePath.equals(coverLoader.actualFilePth)
                        && TagHelper.getInstance().hasArtwork(new File(filePath)))) {
                    // if there is no loader, or the image differs, or a different file has
                    // embedded artwork, create a CoverLoader and execute the async task
                    Log.d(LOG_TAG, "updateUI currentAlbumImage is new one - starting async loader");
                    // The loader receives both paths, so it can use the image file or the track's
                    // embedded art; execute() runs it in the background.
                    coverLoader = new CoverLoader(this.getApplicationContext(), albumCoverIv,
                            backgroundIv);
                    coverLoader.actualImgPth = imgPath;
                    coverLoader.actualFilePth = filePath;
                    // execute async
                    coverLoader.execute();
                }
            }
        }
    }

    /**
     * Clears any pending tick first so only one chain of ticks runs. In normal playback the first
     * tick fires after 1000 ms; during rewind or fast-forward it fires at once so the position
     * follows the seek.
     */
    void startTimer() {
        stopTimer();

        if (!player.ffwding && !player.rewinding) {
            timerHandler.postDelayed(timerRunnable, 1000);
        } else {
            timerHandler.post(timerRunnable);
        }
    }

    /**
     * The null checks cover calls made before onResume has created timerHandler.
     */
    void stopTimer() {
        if(timerHandler != null && timerRunnable != null)
            timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Receives the service's track-data broadcasts and the close request; both actions are
     * registered in onCreate and onResume.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                // getAction() is assumed non-null here; both registered actions carry one.
                if(intent.getAction().equals(AppConstants.getSendDataToUiAction())) {
                    // receive package
                    lastState = intent.getExtras();
                    // While hidden, the bundle is wrapped in updateRun; each new broadcast
                    // replaces it, so only the latest is kept.
                    if (isVisible) {
                        updateUI(lastState);
                    } else updateRun = new Runnable() {
                        // Copies lastState at creation time, so later broadcasts do not change the
                        // bundle this runnable applies.
                        Bundle state = lastState;
                        @Override
                        public void run() {
                            updateUI(state);
                        }
                    };
                } else if(intent.getAction().equals("com.belnevo.musix.action.close_lockscreen")) {
                    // stop lockscreen activity
                    if(iService != null) {
                        // Same shutdown order as closeLockScreen without the orientation and
                        // fragment-flag steps: refresh the stand-out window, end any fast seek,
                        // finish.
                        try {
                            iService.refreshStandoutDelayed(1000);
                        } catch (RemoteException e) {
                            // A failed remote call is treated as a lost connection and triggers a
                            // full rebind.
                            reconnectService();
                        }
                    }
                    if(player != null) player.stopFast();
                    finish();
                }
            }
        }
    };

    /**
     * In normal playback the position advances by 1000 ms every second; during a fast seek it is
     * read from the player every 200 ms. The chain stops once the position reaches the duration:
     * with 180000 ms and a position of 179500, the next tick gives 180500 and nothing is reposted.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (player.ffwding || player.rewinding) {
                // while fast seeking the position is taken from the service
                curTrackPos = player.trackPos();
            } else curTrackPos = curTrackPos + 1000;

            if (curTrackPos < trackDuration) {
                seekBar.seekProgress(curTrackPos);
                try {
                    curTimeTv.setText(MiscUtils.formatDuration(curTrackPos));
                } catch(NullPointerException e)  {
                    e.printStackTrace();
                }
                if (!player.ffwding && !player.rewinding)
                    timerHandler.postDelayed(timerRunnable, 1000);
                else timerHandler.postDelayed(timerRunnable, 200);
            }
        }
    };

    /**
     * Starts the service before binding so it keeps running after this activity unbinds; from
     * Android O it must be a foreground-service start. BIND_AUTO_CREATE creates it if needed, and
     * the connection callbacks set iService and bound and then call initPlayer.
     */
    private synchronized void bindServicePlayer() {
        // create connection to service
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                iService = null;
                bound = false;
            }

            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder iBinder) {

                iService = UpdateService.Stub.asInterface(iBinder);
                bound = true;
                // we have connected, let's initialize LSPlayer
                initPlayer();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, MusicPlayerService.class));
        else startService(new Intent(this, MusicPlayerService.class));
        bindService(new Intent(this, MusicPlayerService.class), mConnection,
                BIND_AUTO_CREATE);
    }

    /**
     * Drops the old binding, ignoring any unbind failure, and binds again. The receiver is then
     * unregistered and registered again with the same two actions.
     */
    private void reconnectService() {
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        iService = null;
        mConnection = null;
        bindServicePlayer();
        if (receiver != null) unregisterReceiver(receiver);
        // refresh filter
        IntentFilter intentFilter = new IntentFilter(AppConstants.getSendDataToUiAction());
        intentFilter.addAction("com.belnevo.musix.action.close_lockscreen");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Runs after each successful connection. It builds the LSPlayer around the new binder, calls
     * resumeService, refreshTrack and setFragmentFlag(true), and restarts the visualizer after 100
     * ms; any remote failure triggers a rebind.
     */
    private void initPlayer() {
        try {
            // Player initialization
            player = new LSPlayer(iService);
            iService.resumeService();
            // reload the queue
            iService.refreshTrack();
            // set that we use LockScreen
            iService.setFragmentFlag(true);
            visualizer.stopUpdates();
            visualizer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        iService.initVisualizer();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    visualizer.startUpdates();
                }
            }, 100);

            // Check if service was closed in background..
            checkTimeoutAndExit();
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }

    }

    private void initPlayBtn() {
        try {
            // A long press on play sets playerStopped, and it takes precedence over the service
            // state. Otherwise isPlaying on the service decides between the running timer with
            // the pause image and the stopped timer with the play image.
            if (playerStopped) {
                playSwapper.bind("stop_p");
            } else {
                if (iService != null && iService.isPlaying()) {
                    startTimer();
                    playSwapper.bind("batton_paus_selector");
                } else {
                    stopTimer();
                    playSwapper.bind("batton_play_selector");
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectService();
        }
    }
    /**
     * Set by a long press on play and cleared by the next click on play, which lets the play
     * button show the stop image in between.
     */
    boolean playerStopped = false;

    View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While rewinding, prev ends the fast seek instead of skipping; the timer stops if
            // playback is not running, so the position display halts.
            if (v.getId() == ResourceHelper.getViewId("prev_btn") && player != null) {
                if (!player.rewinding) player.prev();
                else {
                    player.stopFast();
                    if (!player.isPlaying()) {
                        stopTimer();
                    }
                }
                // need handle according to pressed button
            } else if (v.getId() == ResourceHelper.getViewId("play_btn")) {
                // A stopped player (so a long press's release does not play), a missing player or a
                // failed play() resets the visualizer. The stopped flag is cleared in every case.
                if (playerStopped || player == null || !player.play()) {
                    visualizer.initData();
                }
                playerStopped = false;
                // Refreshes the play button image and starts or stops the timer from the current
                // state.
                initPlayBtn();
            } else if (v.getId() == ResourceHelper.getViewId("next_btn") && player != null) {
                // Fast-forward mirrors the prev case: a click during fast seek ends it instead of
                // skipping.
                if (!player.ffwding) player.next();
                else {
                    player.stopFast();
                    if (!player.isPlaying()) {
                        stopTimer();
                    }
                }
            }
        }
    };

    /**
     * Vibrates for the duration the service returns from getGlobalSetting, in milliseconds. Any
     * failure, including a null player or service, triggers a rebind. Returning false leaves the
     * long press unconsumed, so the click listener may still run when the finger lifts.
     */
    View.OnLongClickListener btnLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Vibrator vb;
            try {
                vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v.getId() == ResourceHelper.getViewId("prev_btn")) {
                    player.rew();
                    vb.vibrate(iService.getGlobalSetting());
                    // The timer is started when playback is not running so the label and seekbar
                    // still follow the seek position.
                    if (!player.isPlaying()) startTimer();
                } else if (v.getId() == ResourceHelper.getViewId("play_btn")) {
                    player.stop();
                    vb.vibrate(iService.getGlobalSetting());
                    stopTimer();
                    // Playing again after this needs the next click, which clears the flag; the
                    // release of this long press is that click and does not play.
                    playerStopped = true;
                } else if (v.getId() == ResourceHelper.getViewId("next_btn")) {
                    player.ffwd();
                    vb.vibrate(iService.getGlobalSetting());
                    if (!player.isPlaying()) startTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
                reconnectService();
            }
            return false;
        }

    };

    // need handle some actions, cause long press
    View.OnTouchListener btnTouch = new View.OnTouchListener() {
        // When a prev or next press that started a fast seek is lifted or cancelled, the seek ends
        // and the pressed state is cleared. Returning true consumes the event, so the button's own
        // click handling does not run and no skip follows.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL)
                    && (v.getId() == ResourceHelper.getViewId("prev_btn") || v.getId() == ResourceHelper.getViewId("next_btn"))
                    && player != null && (player.rewinding || player.ffwding)) {
                player.stopFast();
                ((ImageButton) v).setPressed(false);
                if (!player.isPlaying()) stopTimer();
                return true;
            }
            return false;
        }
    };

    /**
     * Back is swallowed so the lock screen can only be left through the swipe layout or the close
     * broadcast.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }

    // lock screen host implementation
    @Override
    public void closeLockScreen(boolean openMain) {
        // set player
        if(iService != null) {
            // Closing order: refresh the stand-out window, release the orientation lock, tell the
            // service the lock screen is gone, optionally open MainActivity, end any fast seek,
            // then finish.
            try {
                iService.refreshStandoutDelayed(1000);
            } catch (RemoteException e) {
                reconnectService();
            }
        }
        // Releases the portrait or applied orientation set in onCreate so the next screen can
        // rotate freely.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if(iService != null) {
            try {
                iService.setFragmentFlag(false);
            } catch (RemoteException e) {
                e.printStackTrace();
                reconnectService();
            }
        }
        // openMain chooses between going to the main app and only removing the lock screen.
        if (openMain) {
            startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
        }
        if(player != null) player.stopFast();
        finish();
    }

    @Override
    public void startAnimation() {
        // The slow-refresh flag is static and is raised only when the visualizer is in a mode other
        // than 0.
        if (visualizer != null)
            if (visualizer.visStyle != 0)
                LockScreenVisualizer.useSlowRefresh = true;
    }

    @Override
    public void startSwype() {
        if (visualizer !=null)
            if (visualizer.visStyle != 0)
                LockScreenVisualizer.useSlowRefresh = true;
    }

    /**
     * Clears the flag whatever the visualizer style is, unlike the two methods above that only
     * raise it.
     */
    @Override
    public void stopAnimation() {
        if (visualizer != null)
                LockScreenVisualizer.useSlowRefresh = false;
    }
    /////

    public static Handler sbHandler;

    /**
     * msg.what carries the new position in milliseconds; it becomes the local position, is sent to
     * the player as a seek and is shown as the current time. Returning false leaves the message to
     * the handler's own handleMessage.
     */
    Handler.Callback sbCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int progress = msg.what;
            curTrackPos = progress;
            if (player != null) player.seek(progress);
            curTimeTv.setText(MiscUtils.formatDuration(progress));
            return false;
        }
    };

    /**
     * State is saved only when a CoverLoader exists; the two path keys match those read back in
     * onCreate, and lastState goes with them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (coverLoader != null) {
            outState.putBundle(SAVE_INSTANCE_LAST_STATE, lastState);
            outState.putString("cover_loader_path", coverLoader.actualImgPth);
            outState.putString("cover_loader_track", coverLoader.actualFilePth);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Order: refresh the stand-out window, mark hidden so broadcasts are deferred, stop the timer,
     * persist cover state, then release and unbind the service and stop the animations.
     */
    @Override
    protected void onPause() {
        if(iService != null) {
            try {
                iService.refreshStandoutDelayed(1000);
            } catch (RemoteException e) {
                reconnectService();
            }
        }
        isVisible = false;
        super.onPause();
        Log.i(LOG, "onPause");

        // stop the seekbar timer
        stopTimer();

        // if coverLoader is available need save 2 current bitmaps (background and album cover)
        if (coverLoader != null) {
            // Keeps the current cover and background bitmaps in the loader so a recreated activity
            // can reuse them.
            coverLoader.saveAllBitmaps();
        }

        CachedSettings sets = CachedSettings.getInstance(getApplicationContext());

        // The image path is stored under "lockscreen_imgpth", or null when there is no loader;
        // apply() saves it.
        if (coverLoader != null)
            sets.putString("lockscreen_imgpth", coverLoader.actualImgPth);
        else sets.putString("lockscreen_imgpth", null);
        sets.apply();

        // unbind service
        disconnectServicePlayer();

        // kill animations:
        visualizer.stopUpdates();

        // The slide text stops here and resumes in onResume.
        slideTextView.stopAnimation();

        // Nulling the static handler means no message reaches this paused activity; onResume
        // creates a new one.
        sbHandler = null;
    }

    @Override
    protected void onStop() {
        // Also cleared here for cases where onStop runs without a matching onResume in between.
        isVisible = false;
        super.onStop();
    }

    /**
     * Stops visualizer updates before asking the service to clear its visualizer and release
     * itself; remote failures are only logged. Unbinding happens only with a live connection, then
     * all connection state is reset, so the next onResume binds again.
     */
    private void disconnectServicePlayer() {
        visualizer.stopUpdates();
        if (iService != null) {
            try {
                iService.clearVisualizer();
                iService.releaseService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mConnection != null) {
            unbindService(mConnection);
        }
        mConnection = null;
        bound = false;
        iService = null;
    }

    @Override
    protected void onDestroy() {
        isVisible = false;
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is unregistered only once here.
        unregisterReceiver(receiver);

        Log.i(LOG, "onDestroy");

        // Clearing the loader's image path marks that this activity no longer shows its image.
        if (coverLoader != null)
            coverLoader.actualImgPth = null;
    }

    /**
     * Used by the lifecycle logs; it holds the same value as LOG_TAG.
     */
    public final String LOG = getClass().getSimpleName();
}
