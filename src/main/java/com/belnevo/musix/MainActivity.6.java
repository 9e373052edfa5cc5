package com.belnevo.musix;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.FeedbackDialog;
import com.belnevo.musix.dialogs.skins.SkinSelectorDialog;
import com.belnevo.musix.dragndrop.DragDropAdapter;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends FragmentActivity {
    public static Bitmap coverBitmap;
    public static HashMap<Integer, ArrayList<Item>> itemsByPosition;
    public static CPager pager;
    public static ImageView equalizerButton;
    public static ImageView bottomIcon;
    public static ImageView centerIcon;
    public static String[] labels;
    public static Activity currentActivity;
    public static FragmentManager fragmentManager;
    public static ImageView imageTop;
    public static ImageView imageBottom;
    public static RelativeLayout layoutRoot;
    public static String[] artists;
    public static DialogManager playerController;
    protected static RelativeLayout overlayLayout;
    public static String[] albums;
    private static VerticalSeekBarForVolume rightVolumeBar;
    private static VerticalSeekBarForVolume leftVolumeBar;
    private static Context appContext;
    public static String[] paths;
    public static int durationMs = 0;
    public static String nextTrack = null;
    public static int currentIndex = 0;
    public static int previousIndex = 0;
    public static int viewPagerPosition = 1;
    static final String logTag = MainActivity.class.getSimpleName();
    public static boolean inTagMode = false;
    public static boolean repeatOn = false;
    public static boolean aboutShown = false;
    public static int counterV = 0;
    public static int counterY = 0;
    public static int backStackDepth = 0;
    public static String currentPath = null;
    public static int tabIndex = 0;
    public static int currentPosition = 0;
    public static long lastPositionMs = 0;
    public static UpdateService service = null;
    public static boolean isLoaded = false;
    public static Handler uiHandler = null;
    public static boolean isScanPending = false;
    public static boolean playerReady = false;
    public static boolean playerBarHiding = false;
    public static boolean playerBarShown = false;
    public static long lastTrackId = -1;
    public static boolean isSensorMode = true;
    static boolean isCreating = false;
    public static boolean albumArtPending = false;
    public static String pendingName = "";
    public static Runnable pendingRunnable = null;
    public static boolean permissionPending = false;
    public static boolean overlayRequestPending = false;
    public BroadcastReceiver mediaReceiver;
    private AudioManager audioManager;
    private Intent currentIntent;
    private SensorManager sensorManager;
    private String albumImagePath = null;
    private boolean isSensorRegistered = false;
    private String lastTrackPath = "";
    private boolean isHandlingTouch = false;

    private void registerPlaybackReceiver() {
        // The receiver is built and registered only while mediaReceiver is null, so repeated calls
        // on the same instance do nothing.
        if (this.mediaReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppConstants.getSendDataToUiAction());
            // Each broadcast is handed to a pooled AsyncTask so the database lookups run off the
            // main thread, and every UI change is posted back with runOnUiThread. On
            // THREAD_POOL_EXECUTOR two broadcasts can be processed at once, so the static fields
            // written below can be set by two tasks at the same time.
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
                                    // These lookups run here in the background; the UI runnable
                                    // below only reads the captured results.
                                    final String turnName = MediaDatabase.getInstance(MainActivity.this.getApplicationContext()).getTurnName(intent.getIntExtra("com.belnevo.musix.turn_id", 0));
                                    final String fileInfo = FragmentPlayer.getFileInfo(intent.getStringExtra("com.belnevo.musix.data"));
                                    final String dataPath = intent.getStringExtra("com.belnevo.musix.data");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A nonzero vis_action sends message 8; a missing
                                                // extra reads as 0 and sends nothing.
                                                if (intent.getIntExtra("com.belnevo.musix.vis_action", 0) != 0 && FragmentPlayer.updateHandler != null) {
                                                    FragmentPlayer.updateHandler.sendEmptyMessage(8);
                                                }
                                                if (service != null) {
                                                    // The notification flag is switched on only on pager
                                                    // page 1 with the player ready, and switched off
                                                    // when the player is not ready. In every other case
                                                    // it is left as it was.
                                                    if (viewPagerPosition == 1 && playerReady) {
                                                        service.setNotify(true);
                                                    } else if (!playerReady) {
                                                        service.setNotify(false);
                                                    }
                                                    FragmentPlayer.currentTrack.nextTrack = intent.getStringExtra("com.belnevo.musix.next_track");
                                                    FragmentPlayer.currentTrack.title = intent.getStringExtra("com.belnevo.musix.title");
                                                    FragmentPlayer.currentTrack.artist = intent.getStringExtra("com.belnevo.musix.artist");
                                                    FragmentPlayer.currentTrack.albumName = intent.getStringExtra("com.belnevo.musix.album_name");
                                                    FragmentPlayer.currentTrack.year = MediaDatabase.getInstance(currentActivity).getYearByPath(intent.getStringExtra("com.belnevo.musix.data"));
                                                    if (service != null) {
                                                        try {
                                                            // When connected, the time comes from getRating()
                                                            // and the pause button is shown. Otherwise the
                                                            // broadcast's current_time is used and the play
                                                            // button is shown. On RemoteException the time
                                                            // fields keep their old values and the service is
                                                            // reconnected.
                                                            if (service.isConnected()) {
                                                                int currentTime = service.getRating();
                                                                FragmentPlayer.currentTrack.timeText = TimeUtils.formatDuration((long) currentTime);
                                                                FragmentPlayer.currentTrack.currentTimeMs = currentTime;
                                                                FragmentPlayer.showPauseButton();
                                                            } else {
                                                                FragmentPlayer.currentTrack.timeText = TimeUtils.formatDuration((long) intent.getIntExtra("com.belnevo.musix.current_time", 0));
                                                                FragmentPlayer.currentTrack.currentTimeMs = intent.getIntExtra("com.belnevo.musix.current_time", 0);
                                                                FragmentPlayer.showPlayButton(appContext);
                                                            }
                                                        } catch (RemoteException e) {
                                                            Log.e("ServicePlayer:onReceive", "iService.isPlaying():::RROR:::" + e.toString());
                                                            reconnectService();
                                                        }
                                                    }

                                                    FragmentPlayer.currentTrack.durationText = TimeUtils.formatDuration((long) intent.getIntExtra("com.belnevo.musix.duration", 0));
                                                    FragmentPlayer.currentTrack.fileInfo = fileInfo;
                                                    FragmentPlayer.currentTrack.durationMs = intent.getIntExtra("com.belnevo.musix.duration", 0);
                                                    final int turnId = intent.getIntExtra("com.belnevo.musix.turn_id", 0);
                                                    // itemsByPosition must hold a list for every turn_id
                                                    // the service sends. A missing key throws inside
                                                    // this try, and every update after this line is
                                                    // skipped for this broadcast.
                                                    if (MainActivity.itemsByPosition.get(Integer.valueOf(turnId)).size() > 0) {
                                                        FragmentPlayer.currentTrack.turnName = turnName;
                                                    } else {
                                                        FragmentPlayer.currentTrack.turnName = "";
                                                    }
                                                    // The position is shown 1-based: position 4 with
                                                    // playlist_size 12 gives "5/12". A size of 0 or a
                                                    // missing size leaves the text blank.
                                                    if (intent.getIntExtra("com.belnevo.musix.playlist_size", 0) > 0) {
                                                        FragmentPlayer.currentTrack.positionText = (intent.getIntExtra("com.belnevo.musix.position", 0) + 1) + "/" + intent.getIntExtra("com.belnevo.musix.playlist_size", 0);
                                                    } else {
                                                        FragmentPlayer.currentTrack.positionText = "";
                                                    }
                                                    if (uiHandler != null) {
                                                        Message msg = new Message();
                                                        // The receiving handler gets its code inside an
                                                        // int[] in msg.obj, not in msg.what.
                                                        msg.obj = new int[]{16};
                                                        uiHandler.sendMessage(msg);
                                                    }

                                                    // The track-change message is sent only when
                                                    // fileInfo differs from the last one seen, so
                                                    // repeated broadcasts for the same file do not
                                                    // resend it. lastTrackPath holds the fileInfo
                                                    // string, not a path.
                                                    if (!fileInfo.equals(lastTrackPath)) {
                                                        if (FragmentPlayer.trackChangeHandler != null) {
                                                            FragmentPlayer.trackChangeHandler.obtainMessage(0, FragmentPlayer.currentTrack.currentTimeMs, FragmentPlayer.currentTrack.durationMs, FragmentPlayer.currentTrack.timeText).sendToTarget();
                                                        }
                                                        lastTrackPath = fileInfo;
                                                    }

                                                    // The favorite icon uses tabIndex and
                                                    // currentPosition, but this background task sets
                                                    // those later, after posting this runnable.
                                                    // Depending on timing, the runnable reads either the
                                                    // values from this broadcast or the ones from the
                                                    // previous broadcast.
                                                    Item item = (Item) MainActivity.itemsByPosition.get(tabIndex).get(currentPosition);
                                                    if (new TrackMover((Context) currentActivity).indexOfTrack(item.getPath(), MainActivity.itemsByPosition.get(Integer.valueOf(1))) >= 0) {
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

                                    // previousIndex must be saved before currentIndex is
                                    // overwritten.
                                    previousIndex = currentIndex;
                                    currentIndex = intent.getIntExtra("com.belnevo.musix.position", 0);
                                    Log.i("ServicePlayer:onReceive", "currentSongIndex " + currentIndex);

                                    final String albumImage = intent.getStringExtra("com.belnevo.musix.album_image");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (FragmentPlayer.albumArtView != null) {
                                                FragmentPlayer.albumArtView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Display display = ((WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                                        int thumbWidthOrig;
                                                        Point size = new Point();
                                                        display.getSize(size);
                                                        // Album art is loaded as a square whose side is the
                                                        // shorter display edge. For example, 1080x1920 gives
                                                        // 1080x1080, which fits in either orientation.
                                                        if (size.x < size.y) {
                                                            thumbWidthOrig = size.x;
                                                        } else {
                                                            thumbWidthOrig = size.y;
                                                        }

                                                        TagHelper.getInstance().loadAlbumArt(currentActivity, thumbWidthOrig, thumbWidthOrig, dataPath, albumImage, new TagHelper.ArtworkCallback() {
                                                            @Override
                                                            public void onArtwork(Bitmap bitmap, String pathFromDb, String path, int width, int height, long lastModified) {
                                                                updateAlbumArt(dataPath, albumImage, bitmap);
                                                            }
                                                        }, true);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    nextTrack = intent.getStringExtra("com.belnevo.musix.next_track");

                                    // A missing duration reads as 0, which still passes this check
                                    // and sets the max to 0. Only negative durations are skipped.
                                    if (intent.getIntExtra("com.belnevo.musix.duration", 0) >= 0) {
                                        durationMs = intent.getIntExtra("com.belnevo.musix.duration", 0);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // When the circular seek bar exists, the linear
                                                // bar's max is left unchanged.
                                                if (FragmentPlayer.circleSeekBar == null && FragmentPlayer.seekBar != null) {
                                                    FragmentPlayer.seekBar.setMax(durationMs);
                                                }
                                                if (FragmentPlayer.timeOllSoundView != null) {
                                                    FragmentPlayer.timeOllSoundView.setText(TimeUtils.formatDuration((long) durationMs));
                                                }
                                            }
                                        });
                                    }
                                    try {
                                        tabIndex = intent.getIntExtra("com.belnevo.musix.turn_id", 0);
                                        // The int rowid extra is widened into the long
                                        // lastPositionMs.
                                        lastPositionMs = intent.getIntExtra("com.belnevo.musix.rowid", 0);
                                    } catch (Exception e3) {
                                        Log.e("ServicePlayer:onReceive", "KEY_ROWID:::ERROR:::" + e3.toString());
                                    }

                                    // currentPosition copies currentIndex after every broadcast.
                                    currentPosition = currentIndex;
                                    Log.v("ServicePlayer:onReceive", "StartPlayer KEY_CURRENT_POSITION = " + currentPosition + "KEY_TURN_ID =" + tabIndex);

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
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            };
            try {
                registerReceiver(this.mediaReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * albumArtPending is cleared first. The caller passes the album_image extra as pathFromDb. A
     * null bitmap clears coverBitmap and the art path and hides the view.
     */
    private void updateAlbumArt(String filePath, String pathFromDb, final Bitmap bitmap) {
        MainActivity.albumArtPending = false;
        File fileAlbum = null;
        if (pathFromDb != null) {
            fileAlbum = new File(pathFromDb);
        }

        if (bitmap != null) {
            // && binds tighter than ||, so a redraw happens when the file differs from the last
            // one handled, or when a known art path changed. If albumImagePath is null, only a
            // file change triggers a redraw.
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
                        if (FragmentPlayer.albumArtView != null) {
                            AnimUtils.hideImage(MainActivity.this, FragmentPlayer.albumArtView, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // This must stay last, because the check above compares against the file from the previous
        // call.
        pendingName = filePath;
    }

    /**
     * If the view is visible and no rotation is pending (or the orientation is unchanged), it
     * slides down and the image is swapped 350 ms later. If the view is invisible, the swap is
     * posted with a 0 ms delay.
     */
    private void showAlbumArt(Bitmap bitmap) {
        final Bitmap fBit = bitmap;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // albumArtView must already be set when this runs, because it is read here before
                // any null check.
                boolean p = FragmentPlayer.albumArtView.getVisibility() == View.INVISIBLE;
                if (!p && (!FragmentPlayer.orientationChangePending || FragmentPlayer.lastOrientation == currentActivity.getResources().getConfiguration().orientation) && FragmentPlayer.albumArtView != null) {
                    AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(currentActivity, ResourceHelper.getAnimatorId("slide_down"));
                    anim.setTarget(FragmentPlayer.albumArtView);
                    anim.start();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first drops the old bitmap. A recycled bitmap is never set, so
                        // the view ends up visible but empty.
                        FragmentPlayer.albumArtView.setImageBitmap(null);
                        if (fBit != null && !fBit.isRecycled()) {
                            FragmentPlayer.albumArtView.setImageBitmap(fBit);
                        }
                        FragmentPlayer.albumArtView.setVisibility(View.VISIBLE);
                        // After a rotation, the view is put back at translation 0 without sliding,
                        // and the player bar is shown on the next frame. Otherwise it slides up
                        // and the bar is shown at once.
                        if (FragmentPlayer.orientationChangePending && FragmentPlayer.lastOrientation != currentActivity.getResources().getConfiguration().orientation) {
                            FragmentPlayer.albumArtView.setTranslationY(0f);
                            FragmentPlayer.albumArtView.post(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerBar();
                                    albumArtPending = false;
                                }
                            });
                        } else {
                            if (FragmentPlayer.albumArtView != null) {
                                AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(currentActivity, ResourceHelper.getAnimatorId("slide_up"));
                                anim.setTarget(FragmentPlayer.albumArtView);
                                anim.start();
                            }
                            showPlayerBar();
                            albumArtPending = false;
                        }
                        // The rotation flag is cleared and the current orientation recorded, so
                        // the next call compares against this one.
                        FragmentPlayer.orientationChangePending = false;
                        FragmentPlayer.lastOrientation = currentActivity.getResources().getConfiguration().orientation;
                    }
                }, p ? 0 : 350);
                // coverBitmap is set and message 4 is sent right away, before the delayed swap
                // above has run.
                coverBitmap = fBit;
                if (FragmentPlayer.updateHandler != null) {
                    FragmentPlayer.updateHandler.sendEmptyMessage(4);
                }
            }
        });
    }

    /**
     * The bar is shown 500 ms later and visibility is checked again then, so pendingRunnable runs
     * only if nothing else made the layout visible first. If the layout is already visible on
     * entry, the flags are left untouched.
     */
    public static void showPlayerBar() {
        if (overlayLayout.getVisibility() != View.VISIBLE) {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one; overlayLayout must be set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (overlayLayout.getVisibility() != View.VISIBLE) {
                        overlayLayout.setVisibility(View.VISIBLE);
                        if (pendingRunnable != null) {
                            pendingRunnable.run();
                        }
                    }
                    playerBarShown = true;
                    playerBarHiding = false;
                }
            }, 500);
        }
    }

    private void restoreSkinDialog() {
        // The skin dialog is refreshed only if it is still attached under its tag.
        if (fragmentManager.findFragmentByTag("tag_skin_select_dialog") != null) {
            ((SkinSelectorDialog) fragmentManager.findFragmentByTag("tag_skin_select_dialog")).refreshSkins();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are ignored while permissionPending or isScanPending is set.
        if (!MainActivity.permissionPending && !MainActivity.isScanPending) {
            switch (requestCode) {
                case 112:
                    Log.d("RequestPermissions", "ActivityMain");
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        try {
                            service.notifyChange();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // On grant, this activity is scheduled to relaunch 1 s later through
                        // AlarmManager, and then the process is killed. The next process therefore
                        // starts with the permission already in place.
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

                        // On denial, the activity finishes and the update broadcast is sent before
                        // the process is killed.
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

    @Override
    public void onResume() {
        // This is cleared before anything else, so it is also cleared on the early return below.
        isCreating = false;

        try {
            // If super.onResume throws, the rest is skipped: no receiver, sensor, intent handling
            // or volume setup happens on this resume.
            super.onResume();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        // Проверка разрешения и запрос, если нет
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // Request code 112 must match the case in onRequestPermissionsResult. The request is
            // repeated on every resume while write access is not granted.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    112);
        }

        try {
            registerServiceReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is consumed once, whether or not writing settings is allowed.
        if (isHandlingTouch) {
            if (Settings.System.canWrite(this)) {
                setAsRingtone();
            }
            isHandlingTouch = false;
        }
        // for draw over other apps overlay pop up
        if (MainActivity.overlayRequestPending) {
            // The flag is cleared before the checks, so the overlay is tried once per request even
            // if it is not allowed.
            MainActivity.overlayRequestPending = false;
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
        startLoader();

        // fragmentManager is reassigned only after restoreSkinDialog has used it, so it must
        // already be set before the first resume.
        fragmentManager = getSupportFragmentManager();
        startStandOutWindow();

        playerReady = true;

        // The listener is registered on every resume while isSensorMode is set, and
        // isSensorRegistered records that.
        if (MainActivity.isSensorMode) {
            this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            this.isSensorRegistered = true;
        }
        // lastTrackId is compared as a millisecond timestamp. More than 5000 ms away shows the
        // rate dialog (when getShowDateId() >= 0) and saves true; a shorter gap saves false.
        // Resetting it to -1 makes this run once per value.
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
        CPager.enabled = true;

        if (pager != null) {
            pager.setCurrentItem(viewPagerPosition);
        }

        Log.i(MainActivity.logTag, "onResume() KEY_CURRENT_POSITION = " + MainActivity.currentPosition);

        try {
            this.currentIntent = getIntent();
            Log.i("intent", "onResume() Action = " + currentIntent.getAction());
            if (this.currentIntent != null) {
                String action = this.currentIntent.getAction();
                // Only VIEW intents with a file scheme open a track. The action is then cleared so
                // a later resume with the same intent does not open it again.
                if (action != null && action.equals("android.intent.action.VIEW") && currentIntent.getScheme() != null && currentIntent.getScheme().equals("file")) {
                    String decPath = currentIntent.getData().getPath();
                    Log.i("intent", "encpath = " + decPath);

                    new MediaScanner(this).openTrackByPath(decPath);
                }
                getIntent().setAction(null);
            }
        } catch (Exception e2) {
            Log.e("intent", "error:::" + e2.toString());
        }
        if (MainActivity.isLoaded) {
            try {
                if (MainActivity.service != null) {
                    // Once loading is done, the service cursor replaces currentPosition.
                    currentPosition = service.getCursor();
                }
                DragDropAdapter ddAdapter = NowPlayingFragment.queueAdapter;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (rightVolumeBar != null) {
            // Both bars span 0 to the music stream maximum and start at its current level.
            rightVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            rightVolumeBar.setProgressAndThumb(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            rightVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        }

        if (leftVolumeBar != null) {
            leftVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            leftVolumeBar.setProgressAndThumb(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            leftVolumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        }

        restoreFragmentFlags();

        // next() is called on every resume while a service is set. The timer starts only if the
        // service reports ready, and a RemoteException triggers a reconnect.
        if (service != null) {
            try {
                service.next();
                if (service.isReady()) {
                    FragmentPlayer.startTimer();
                }
            } catch (RemoteException e3) {
                e3.printStackTrace();
                reconnectService();
            }
        }
    }

    public interface Callback {
        void onFinished();
    }

    /**
     * On any change, both volume bars are reset to the current music stream volume.
     */
    public class VolumeObserver extends ContentObserver {
        Context context;
        boolean pending;
        int changeCount = 0;

        public VolumeObserver(Context paramContext, Handler handler) {
            super(handler);
            this.context = paramContext;
            this.pending = false;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (rightVolumeBar != null) {
                rightVolumeBar.setProgressAndThumb(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            if (leftVolumeBar != null) {
                leftVolumeBar.setProgressAndThumb(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }
}
