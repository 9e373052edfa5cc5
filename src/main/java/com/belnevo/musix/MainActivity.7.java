package com.belnevo.musix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.database.AlbumArtLoader;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.ItemListDialog;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.Fragment1;
import com.belnevo.musix.equalizer.EqualizerFragment;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.AboutFragment;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.SettingsFragment;
import com.belnevo.musix.preference.TransformationsSettingsFragment;
import com.belnevo.musix.standout.OverlayWindow;
import com.belnevo.musix.standout.StandOutWindow;
import com.belnevo.musix.swap.CPager;
import com.belnevo.musix.visualizator.OscilloscopeSettingsFragment;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment2;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment3;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity {
    public interface Callback {
        public void onCallback();
    }

    public static String nextTrack = null;
    public static CPager pager;
    public static int currentPageIndex = 0;
    public static int currentPlaylistIndex = 0;
    public static int viewPagerPosition = 1;
    public static String[] labels;
    public static String[] paths;
    public static String[] artists;
    public static String[] albums;
    public static Activity currentActivity;
    public static FrameLayout mainContainer;
    public static boolean equalizerShown = false;
    public static boolean inTagMode = false;
    public static boolean flagQ = false;
    public static boolean inResetMode = false;
    public static boolean inEditMode = false;
    public static boolean flag = false;

    public static boolean aboutShown = false;

    public static int counterV = 0;
    public static int counterY = 0;
    public static int backStackDepth = 0;

    public static String currentPath = null;
    public static String currentTrackTitle = null;
    public static int currentPlaylistId = 0;
    public static int currentPosition = 0;

    public static int queueTabPosition = 0;
    public static boolean pendingRestore = false;

    public static boolean deleteDialogOpen = false;
    public static ArrayList<Long> deleteIds = new ArrayList<Long>();
    public static ArrayList<MenuItem> mediaItems = null;

    public static UpdateService playerService = null;
    public ServiceConnection serviceConnection;
    public BroadcastReceiver mediaReceiver;
    private boolean isServiceBound = false;

    private boolean isSensorRegistered = false;
    boolean loading = false;

    private static boolean needsLoad = true;
    public static boolean isLoaded = false;

    public static Handler mainHandler = null;
    public static Handler helpHandler = null;
    public static boolean resumed = false;
    private static MessageToast pendingLoader = null;

    public static Finishable onDestroyCallback;
    private AlbumArtLoader bitmapCache;
    MediaScanReceiver mediaScanReceiver = new MediaScanReceiver();
    private boolean isReconnecting = false;
    private IntentReceiver phoneReceiver = new IntentReceiver();
    private boolean receiverRegistered = false;
    private SensorManager sensorManager;
    public static RelativeLayout leftPanel;

    public static RelativeLayout layoutRoot;
    public static ItemLists backgroundLoader;


    private VolumeObserver volumeObserver;

    /**
     * Shows the first-launch help dialog once the activity is resumed. The "musix_first_launch"
     * flag is cleared before the dialog is built, so the dialog is not offered again even if it is
     * dismissed without pressing the button.
     */
    private void showFirstLaunchDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable toastRunnable = new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms until onResume has set resumed, because the dialog needs a
                // live, attached activity.
                if (!MainActivity.resumed) {
                    handler.postDelayed(this, 100);
                    return;
                }

                CachedPrefs cachedPrefs = CachedPrefs.getInstance(MainActivity.currentActivity);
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
                                // The help screen opens only from the positive button.
                                showHelpFragment();
                            }
                        });
                BaseDialog dialog = builder.create();
                dialog.show();
            }
        };

        // While not resumed, the first check is posted rather than run inline; the runnable then
        // reposts itself until resumed.
        if (!resumed)
            handler.post(toastRunnable);
        else
            toastRunnable.run();

    }

    /**
     * Rebuilds the static overlay flags from fragments the system restored by tag. It runs once
     * per pending restore because the pending flag is cleared first.
     */
    private void restoreFragmentFlags() {
        if (fragmentsRestorePending) {
            fragmentsRestorePending = false;

            // Array order matters: the index of each tag selects which flag is set below, for
            // example index 3 sets equalizerShown and index 6 sets flag.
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

            // Help stays visible only if its fragment survived; the main container is reopened
            // only while isOverlayVisible reports an overlay.
            if (flag) {
                helpLayout.setVisibility(View.VISIBLE);
            }
            if (isOverlayVisible())
                mainContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Persists pager, queue tab, playlist and track position, and flushes at once. onPause and
     * onStop both call this, so the values survive a process kill.
     */
    private void saveQueueState() {
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);

        cachedPrefs.putInt("saveQueueTabHostPosition", MainActivity.queueTabPosition);
        cachedPrefs.putInt("savedViewPagerPosition", MainActivity.viewPagerPosition);
        cachedPrefs.putInt("savedPlayerPlaylist", MainActivity.currentPlaylistId);
        cachedPrefs.putInt("savedPlayerPosition", MainActivity.currentPosition);

        Log.i("LOG_TAG", "onPause PLAYER_CURRENT_TRACK_POSITION = " + MainActivity.currentPosition);

        cachedPrefs.flush();
    }


    /**
     * Sets the service timeout to 500 only when it reports itself available. A RemoteException
     * leaves playback untouched.
     */
    protected void pausePlayback() {
        if (playerService != null) {
            try {
                if (playerService.isAvailable())
                    playerService.setTimeout(500);
            } catch (RemoteException e) {

            }
        }
    }

    protected void startStandOutWindow() {
        StandOutWindow.a(this, OverlayWindow.class);
    }

    /**
     * layoutReady is cleared before super.onPause so player layout code stops treating the view as
     * ready.
     */
    @Override
    public void onPause() {
        FragmentPlayer.layoutReady = false;
        super.onPause();
        // While resumed is false, onBackPressed ignores presses and the first-launch dialog keeps
        // waiting.
        resumed = false;
        if (isSensorRegistered) {
            sensorManager.unregisterListener(sensorListener);
            isSensorRegistered = false;
        }

        Log.i(logTag, "onPause()");

        saveQueueState();


        try {
            FragmentPlayer.stopTimer();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            // pendingRestore is cleared before the update runs, so one request triggers one update
            // even though onDestroy repeats this step.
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
                    playerService.stopService2();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // detach from the service...
        try {
            // isServiceBound guards the unbind, so the repeated blocks in onStop and onDestroy do
            // nothing after the first one succeeds. serviceConnection is nulled with it.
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

    @Override
    protected void onStop() {
        FragmentPlayer.layoutReady = false;
        // Playback is not paused while the activity is still being created.
        if (!isCreating) pausePlayback();
        super.onStop();

        saveQueueState();

        try {


            if (playerService != null) {
                try {
                    playerService.stopService2();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed remote call here triggers a reconnect instead of being ignored as
                    // it is in onPause.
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
        // The observer is unregistered here and again in onDestroy; both are guarded only by the
        // null check.
        if (volumeObserver != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            contentResolver.unregisterContentObserver(volumeObserver);
        }
    }


    /**
     * Teardown order: receivers, then service, timer, bitmap cache, pending database writes,
     * statics, and last the one-shot destroy callback.
     */
    @Override
    public void onDestroy() {
        FragmentPlayer.layoutReady = false;
        BootScheduler.getInstance(this).clearInstance();
        if (rootLayout != null) rootLayout.setVisibility(View.GONE);
        super.onDestroy();
        Log.i(logTag, "onDestroy()");

        // Unregister failures are swallowed because this receiver may never have been registered.
        if (backgroundLoader != null && backgroundLoader.broadcastReceiver != null) {
            try {
                unregisterReceiver(backgroundLoader.broadcastReceiver);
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
                    playerService.stopService2();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    reconnectService();
                }
            }
            // playerService is nulled even if stopService2 failed, so later lifecycle calls skip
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
        try {
            // Pending database writes run on a new thread so onDestroy does not block. They read
            // the static pendingRestore and deleteIds after this method returns.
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

        pendingLoader = null;
        isLoaded = false;
        resumed = false;
        CachedPrefs.clearInstance();
        if (volumeObserver != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            contentResolver.unregisterContentObserver(volumeObserver);
        }

        // The callback is nulled after it runs, so it fires once.
        if (onDestroyCallback != null) {
            onDestroyCallback.onDismiss2();
            onDestroyCallback = null;
        }

    }

    /**
     * Back handling depends on the pager page (0, 1 or 2) and on which overlay flag is set. Only
     * one overlay handler runs, chosen by the if/else order. Presses are ignored while not
     * resumed, so no fragment transaction runs after state has been saved.
     */
    @Override
    public void onBackPressed() {
        // This local flag hides the static field of the same name and only decides whether the
        // back stack is popped.
        boolean flag = true;
        if (resumed) {

            deleteDialogOpen = false;
            final int currentItem = pager.getCurrentItem();
            android.app.FragmentManager fragmentManager = getFragmentManager();
            Log.d(logTag, "onBackPressed: " + currentItem);
            if (currentItem == 0) {
                if (isOverlayVisible()) {
                    if (inTagMode) {
                        // The tag screen can veto the pop: a false return keeps the fragment on
                        // screen.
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
                    Fragment1.showIn(this);
                    // Outside search mode the default back behaviour runs. Search is exited only
                    // when both playlist and page indices are 0.
                    if (!AudioLibFragment.getSearchMode()) super.onBackPressed();
                    else if (currentPlaylistIndex == 0 && currentPageIndex == 0)
                        AudioLibFragment.exitSearch();
                    HelpFragment.restartMarkers();
                }
            } else if (currentItem == 1) {
                if (isOverlayVisible()) updateOtherButtons();
                else
                    updateControlButtons();
                if (isOverlayVisible()) {
                    // On page 1 the equalizer is checked before the other overlays, unlike pages 0
                    // and 2.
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
                    // With no overlay open on pages 1 and 2, back finishes the activity.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // needsLoad is set so the next creation reloads data. The bundle keys mirror those
            // written by saveQueueState.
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
            super.onSaveInstanceState(outState);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides mainContainer after the "animation_time" delay so the closing animation can finish
     * first.
     */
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
                            // Skips the hide if an overlay was opened during the delay.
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
        resumed = true;
        Log.i(logTag, "onRestoreInstanceState:::");
        // Tracks are loaded before the saved indices are applied.
        loadAllTracks((Context) this);
        if (savedInstanceState != null) {

            try {
                // Missing keys fall back to page 1 and playlist 0. The preset times fall back to
                // 0.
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

    /**
     * The count is stored as the Base64 of its decimal text. A missing value becomes 1; otherwise
     * the stored number plus 1 is written. Stored text that is not a number makes parseInt throw
     * NumberFormatException.
     */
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

    public static void clearSetupErrorCount() {
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        // Writes a fixed single-byte value in the same Base64 form that getSetupErrorCount decodes
        // and parses.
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


    /**
     * The three storeSetupKey methods each store one third of ANDROID_ID under "setup_ok". For a
     * 16-character id the cut points are (int)(16/3.0f) = 5 and (int)(10.67) = 10, giving [0,5),
     * [5,10) and [10,16).
     */
    public static void storeSetupKeyMiddle() {
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring((int) (androidId.length() / 3.0f), (int) (androidId.length() / 3.0f * 2)).getBytes(), Base64.DEFAULT));
        cachedPrefs.flush();
    }

    public static void storeSetupKeyEnd() {
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring((int) (androidId.length() / 3.0f * 2)).getBytes(), Base64.DEFAULT));
        cachedPrefs.flush();
    }

    public static void storeSetupKeyStart() {
        String androidId = Secure.getString(currentActivity.getContentResolver(), Secure.ANDROID_ID);
        CachedPrefs cachedPrefs = CachedPrefs.getInstance(currentActivity);
        cachedPrefs.putString("setup_ok", Base64.encodeToString(androidId.substring(0, (int) (androidId.length() / 3.0f)).getBytes(), Base64.DEFAULT));
        cachedPrefs.flush();
    }

    /**
     * Returns which third of ANDROID_ID (0, 1 or 2) is currently stored, or -1 if none matches. If
     * nothing is stored yet, the first third is saved first, so a first call returns 0.
     */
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
            // Uses the same float cut points as the store methods. A match also depends on
            // encoding with the same Base64.DEFAULT flags, which append a line break, on both
            // sides.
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
        // Result 10001 goes to backgroundLoader first, and super runs only if that does not
        // consume it. With no loader the result is dropped.
        if (requestCode == 10001) {
            if (backgroundLoader != null) {
                if (!backgroundLoader.loading(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                ItemListDialog.cancelPendingExit();
            }
        } else if (requestCode == 6518) {
            // A missing intent or URI ends handling with no callback run.
            if(data != null) {
                Uri treeUri = data.getData();
                if (treeUri == null) {
                    return;
                }
                // Persistable URI grants need API 19, so on older devices nothing below runs,
                // including the stored callback.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    currentActivity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    android.app.Fragment fragment = getFragmentManager().findFragmentByTag("mInfoTrackFragment");
                    if (fragment instanceof InfoTrackFragment) {
                        InfoTrackFragment infoTrackFragment = (InfoTrackFragment) fragment;
                        infoTrackFragment.reapplyState();
                    }

                    // The callback for 6518 runs 500 ms later on the main thread and is removed
                    // afterwards, so each registration fires once.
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

    public void removeActivityResultCallback(int id) {
        if (actionsById.containsKey(id)) {
            actionsById.remove(id);
        }
    }

    /**
     * A later registration for the same id replaces the earlier one.
     */
    public void addActivityResultCallback(int id, ActionCallback callback) {
        actionsById.put(id, callback);
    }

    private HashMap<Integer, ActionCallback> actionsById = new HashMap<Integer, ActionCallback>();


    public interface ActionCallback {
        void onAction();
    }

    protected static RelativeLayout rootLayout;


    public static RelativeLayout helpLayout;
    private static boolean fragmentsRestorePending = false;
    static final String logTag = MainActivity.class.getSimpleName();
    static boolean isCreating = false;


    public class VolumeObserver extends ContentObserver {
        int changeCount = 0;
        Context context;
        boolean pending;

        public VolumeObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
            pending = false;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * On any observed change both sliders are set to the current STREAM_MUSIC volume.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (leftVolumeSlider != null) {
                leftVolumeSlider.setProgressAndThumb(audioManager  // Current volume
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            if (rightVolumeSlider != null) {
                rightVolumeSlider.setProgressAndThumb(audioManager  // Current volume
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    private class MediaScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                Log.d(MainActivity.logTag, "Media Scanner Started");
            }
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                Log.d(MainActivity.logTag, "Media Scanner Finished - trying to update our DB");
                // A finished system scan starts a background rescan of the app's own database with
                // appContext, so it does not depend on this activity instance.
                MediaScanner mediaScanner = new MediaScanner(MainActivity.appContext);
                mediaScanner.startBackgroundScan(5);
            }
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
                Log.d(MainActivity.logTag, "Media Scanner File " + intent.getData().toString());
            }
        }
    }


}
