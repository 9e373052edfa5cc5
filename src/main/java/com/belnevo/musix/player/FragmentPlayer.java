/*
 * Drives the main player screen. It inflates and themes the player layout, shows the state of the
 * remote player service held in MainActivity.playerService, and sends button gestures back to that
 * service. Views, handlers and flags live in static fields, so static helpers, the progress timer
 * and other screens can update whichever instance was created last. Updates arrive through three
 * main-thread handlers: MainActivity.playerHandler takes int[] codes, progressHandler takes
 * progress and play/pause icon messages, and visualizerHandler takes visualizer commands. A Timer
 * polls the service every 500 ms and posts positions to progressHandler, and onPause and onDestroy
 * cancel it.
 */
package com.belnevo.musix.player;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.AnimUtils;
import com.belnevo.musix.AppConstants;
import com.belnevo.musix.CustomToast;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.TrackMover;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.OverlayPermissionDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.ProgressSeekBar;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.overscroll.EdgeEffectScrollView;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment3;
import com.belnevo.musix.visualizator.VisualizerViewer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreate runs first and stores the activity and progressHandler. onCreateView then rebinds every
 * static view, so any code that touches those views must run after onCreateView has run at least
 * once.
 */
public class FragmentPlayer extends Fragment {
    public static final String TAG = FragmentPlayer.class.getSimpleName();
    /**
     * Every static view field is reassigned by each onCreateView. Until then it is null, which is
     * why most static helpers check their view for null before using it.
     */
    public static ImageView logoView;
    /**
     * Set to true by StopLongClickListener, and nothing in this class sets it back to false.
     */
    public static boolean stopRequested = false;
    /**
     * Non-null exactly while a progress poll is scheduled. startTimer only creates a timer when
     * this is null, and stopTimer cancels the timer and clears the field.
     */
    public static Timer timer = null;
    /**
     * The last formatted playback position. The timer task, both scan methods and the stop long
     * press each write it.
     */
    public static String timeText = "00:00";
    public static int orientation = -1;
    /** Set when a new player fragment comes up in another orientation than the one recorded. */
    public static boolean orientationChangePending = false;
    /**
     * Set to true in onStop and never cleared in this class.
     */
    public static boolean stopped = false;
    /**
     * Reset to true on every onCreate. It is cleared once the delayed first pulse scheduled by
     * showPlayButton has run.
     */
    public static boolean animateFirstPlay = true;
    /**
     * Becomes true after the first post on the root view runs, which is after that view's first
     * layout pass.
     */
    public static boolean layoutReady = false;
    /**
     * One shared instance whose fields updateViews copies into the text views. If a field is null,
     * its view is given a null text.
     */
    public static TrackInfo trackInfo = new TrackInfo();
    /**
     * When non-empty, onCreateView loads this drawable into logoView if that view exists in the
     * current layout.
     */
    public static String logoPath = "";
    public static boolean pendingFlag = false;
    /**
     * Created on the main looper in onCreate and cleared in onDestroy. Every sender checks it for
     * null before calling obtainMessage.
     */
    public static PlayerHandler progressHandler = null;
    /**
     * Bound to visualizerCallback in onCreateView and set to null in onDestroy. While it is null,
     * startInfoRefresh sends no reconnect message.
     */
    public static Handler visualizerHandler = null;
    public static ProgressSeekBar progressBar;
    public static FontTextView artistView;
    public static FontTextView nameView;
    public static FontTextView albumView;
    public static FontTextView timeView;
    public static FontTextView techView;
    public static FontTextView timeOllSoundView;
    public static FontTextView nextSoundView;
    public static FontTextView queueNameView;
    public static ImageView queueIconView;
    public static FontTextView trackCountView;
    public static ImageView timerButton;
    public static ImageView widgetButton;
    public static RelativeLayout visualizerLayout;
    public static ImageView albumCoverView;
    public static ImageView playButton;
    public static ImageView playBackView;
    public static ImageView glowLeft;
    public static ImageView glowRight;
    public static ImageView favoritesButtonView;
    private static ImageView nextAlbumButton;
    private static LinearLayout dataLayout;
    private static ThemeBinder.ImageViewBinder favoritesStyle;
    /**
     * While true, showPlayButton does nothing, so the stop image set by a long press stays in
     * place. A release inside the play button clears it again.
     */
    private static boolean suppressPlayIcon = false;
    /**
     * The service track index seen by the previous timer tick. A tick that finds a different index
     * only records it and posts nothing.
     */
    private static int lastTrackId = -1;
    /**
     * Non-null only while the delayed first pulse is scheduled. During that window showPlayButton
     * starts no other pulse.
     */
    private static Handler pendingAnimHandler = null;
    /**
     * Remembered by setFavoriteIcon so that a newly created view can show the same favorites image
     * before any theme binding happens.
     */
    private static String favoritesIconName = null;
    /**
     * Non-null while a PreloadTask is running. NextClickListener ignores taps until onPostExecute
     * clears it.
     */
    private static PreloadTask preloadTask;
    /**
     * Non-null while a play/pause worker runs. Taps made during that time start no second thread.
     */
    private static Thread playThread;
    /**
     * Static copy of the hosting activity, set in onCreate and onCreateView. The static methods
     * and the inner classes use it.
     */
    private static Activity activity;
    ThemeBinder.ImageViewBinder queueIconStyle;
    EdgeEffectScrollView infoScroller;
    ViewGroup infoContainer;
    View rootView;
    RelativeLayout visPanel;
    FrameLayout trackInfoPanel;
    ThemeBinder.ImageViewBinder widgetStyle;
    public VisualizerViewer visualizer;
    /**
     * If set before onCreateView, onReady is posted to the root view so it runs after the view's
     * first layout pass.
     */
    ReadyListener readyListener = null;
    /**
     * Installed as MainActivity.playerHandler. Each message must carry an int[] in obj whose first
     * element picks the action, and any other obj type throws a ClassCastException.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Code 16 refreshes all texts and the play/pause icon, 18 rewrites only the elapsed
            // time from the service, and 19 resizes the info scroller. Any other code is ignored.
            switch (((int[]) message.obj)[0]) {
                case 16:
                    updateViews();
                    refreshPlayState(getActivity());
                    break;
                case 18:
                    updateProgress();
                    break;
                case 19:
                    updateLayoutHeight();
                    break;
            }
            return true;
        }
    };
    /**
     * Returns false on every event, so the button's click and long-click listeners still receive
     * the gesture after this check.
     */
    View.OnTouchListener playTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // This only counts a release that falls inside the play button's own bounds (the
                // event's coordinates are relative to the button). Only such a release lifts the
                // stop-icon lock set by StopLongClickListener.
                if (event.getY() > 0 && event.getY() < playButton.getHeight() && event.getX() > 0 && event.getX() < playButton.getWidth()) {
                    suppressPlayIcon = false;
                    showPlayButton(activity);
                }
            }
            return false;
        }
    };
    private MediaDatabase mediaDb;
    private LinearLayout nextPanel;
    private ImageView topBarIcon;
    /**
     * Time of the last play/pause tap, used for the 200 ms debounce in PlayPauseClickListener.
     */
    private long lastClickTime = 0;
    private ImageView nextButton;
    private ImageView prevButton;
    /**
     * Time of the last accepted next tap, which enforces at least 500 ms between preload tasks.
     */
    private long lastPreloadTime = 0;
    /**
     * Time of the last accepted previous tap, which enforces at least 500 ms between playPrevious
     * calls.
     */
    private long lastPrevTime = 0;
    private boolean rewinding = false;
    private boolean forwarding = false;
    /**
     * Runs the repeating scan runnables on the thread that created the fragment, and resetSeek
     * removes them from it.
     */
    Handler seekHandler = new Handler();
    /**
     * True from a scan-starting long press until nextTouchListener sees the finger lift. Only then
     * does the release trigger refreshTrack and resetScrolling.
     */
    private boolean seeking;
    /**
     * Number of scan ticks so far. Each tick passes it to MiscUtils.getScanDelay to choose the
     * jump size, and resetSeek sets it back to 0.
     */
    private int seekCount;
    /**
     * Track index recorded when a forward scan starts. seekForward stops the scan once
     * MainActivity.currentIndex no longer matches it.
     */
    private int seekTarget;

    /**
     * Re-posts itself every 200 ms while forwarding is true, so holding the button for one second
     * gives about five seekForward calls with rising seekCount. resetSeek stops the loop by
     * clearing the flag and removing pending posts.
     */
    Runnable forwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (forwarding) {

                seekCount++;
                Log.i("sideBar", "count = " + seekCount);
                seekForward();
                seekHandler.postDelayed(this, 200);
            }
        }
    };
    /**
     * Mirror of forwardRunnable for the previous button, calling seekBackward every 200 ms while
     * rewinding stays true.
     */
    Runnable rewindRunnable = new Runnable() {
        @Override
        public void run() {
            if (rewinding) {

                seekCount++;
                Log.i("sideBar", "count = " + seekCount);
                seekBackward();
                seekHandler.postDelayed(this, 200);
            }
        }
    };
    /**
     * Maps what codes to visualizer actions. Codes 3 and 4 both clear the data, and codes outside
     * the switch, or any message while the visualizer is null, do nothing.
     */
    private Handler.Callback visualizerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (visualizer != null) {
                switch(message.what){
                    case 0:
                        visualizer.reconnectPlayer();
                        visualizer.setupVisualizerFx();
                        break;
                    case 3:
                        visualizer.updateData((byte[]) null);
                        break;
                    case 4:
                        visualizer.updateData((byte[]) null);
                        break;
                    case 5:
                        visualizer.toggleVisualizer();
                        break;
                    case 6:
                        visualizer.startPolling();
                        break;
                    case 8:
                        visualizer.initData();
                        break;
                    case 9:
                        visualizer.stopPolling();
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Shared by the next and previous buttons. It only ends a scan that one of the long-press
     * listeners started.
     */
    private View.OnTouchListener nextTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A plain tap never sets seeking, so only a release that follows a scan
                    // reaches refreshTrack and resetScrolling. resetSeek then stops whichever
                    // runnable was running.
                    if (seeking) {
                        seeking = false;
                        try {
                            MainActivity.playerService.refreshTrack();
                            MainActivity.playerService.resetScrolling();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                        seekCount = 0;
                        resetSeek();
                    }
                    break;
            }
            // Returning false leaves the click and long-click listeners in charge of the gesture.
            return false;
        }
    };
    /**
     * Moves to the next or previous playlist that has items, wrapping around at both ends, and
     * starts its first track.
     */
    private View.OnClickListener albumNavListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int indexTurn = FragmentTurn.indexOfTurn(MainActivity.currentPlaylistId);
            // If the current playlist is not in FragmentTurn.turnInfos, the search starts from the
            // entry with id 0.
            if (indexTurn < 0) indexTurn = FragmentTurn.indexOfTurn(0);

            try {
                int counter = 0;
                do {
                    if (v == nextAlbumButton) {
                        indexTurn++;
                        if (indexTurn >= FragmentTurn.turnInfos.size())
                            indexTurn = 0;
                    } else {
                        indexTurn--;
                        if (indexTurn < 0)
                            indexTurn = FragmentTurn.turnInfos.size() - 1;
                    }
                    counter++;
                } while (MainActivity.itemsByPage.get(FragmentTurn.turnInfos.get(indexTurn).getTurnId()).size() <= 0 && counter < FragmentTurn.turnInfos.size());
                // If the loop used all turnInfos.size() steps, index 0 is used. With a single
                // playlist this always happens after one step.
                if (counter == FragmentTurn.turnInfos.size())
                    indexTurn = 0;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Choosing the playlist already playing does nothing. Otherwise track 0 of the new
            // list starts and currentPlaylistId follows it.
            if (FragmentTurn.turnInfos.get(indexTurn).getTurnId() != MainActivity.currentPlaylistId) {
                try {
                    NowPlayingFragment.playTrack(getActivity(), FragmentTurn.turnInfos.get(indexTurn).getTurnId(), 0);
                    MainActivity.currentPlaylistId = FragmentTurn.turnInfos.get(indexTurn).getTurnId();
                    // One second later the boxed Integer 7 is sent as obj to
                    // MainActivity.playerHandler3, if that handler exists at that moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.playerHandler3 != null) {

                                Message message = new Message();
                                message.obj = 7;
                                MainActivity.playerHandler3.sendMessage(message);
                            }
                        }
                    }, 1000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Copies trackInfo into the views, refreshes the sleep-timer and queue indicators, and makes
     * sure the progress timer runs while the service is active. messageCallback runs it for code
     * 16.
     */
    private void updateViews() {
        // Calls toggleWidget(false), which only brings the widget button's image in line with the
        // service's standout state and never switches that state itself.
        stopWidget();

        if (nextSoundView != null)
            nextSoundView.setText(trackInfo.nextTrackTitle);

        // While the timer runs, it owns the time text and the progress bar, so the stored
        // trackInfo values are applied only when no timer exists.
        if (timer == null) {
            if (timeView != null)
                timeView.setText(trackInfo.timeText);
        }

        if (trackCountView != null)
            trackCountView.setText(trackInfo.trackCount);

        if (timerButton != null && MainActivity.playerService != null) {
            try {
                if (MainActivity.playerService.getSleepTimerTime() > 0)
                    timerButton.setVisibility(View.VISIBLE);
                else timerButton.setVisibility(View.GONE);
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
        if (timeOllSoundView != null)
            timeOllSoundView.setText(trackInfo.secondaryTime);

        if (timer == null) {
            if (progressBar != null) {
                progressBar.setMaximum(trackInfo.maxProgress);
            }
            if (MainActivity.playerService != null) {
                try {
                    // The stored progress is applied only while playing, but the maximum above is
                    // applied either way.
                    if (MainActivity.playerService.isPlaying()) {
                        if (progressBar != null) {
                            progressBar.setProgress(trackInfo.progress);
                        }
                    }
                } catch (RemoteException e1) {
                    MainActivity.reconnectService();
                }
            }


            // The call is repeated below, and startTimer returns at once when a timer already
            // exists.
            if (MainActivity.playerService != null) {
                try {
                    if (MainActivity.playerService.isActive()) {
                        startTimer();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }
            }
        }
        if (artistView != null) {
            artistView.setText(trackInfo.artist);
            artistView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        if (nameView != null)
            nameView.setText(trackInfo.name);
        if (albumView != null) {
            String result = "";
            // The track number is shown only if it is non-empty and not "0" or "null". For
            // example, number "7" with album "Blue" gives "(7) Blue", and number "0" gives just
            // "Blue".
            if (trackInfo.trackNumber != null && trackInfo.trackNumber.length() > 0 && !trackInfo.trackNumber.equals("0") && !trackInfo.trackNumber.equals("null")) {
                result += "(" + trackInfo.trackNumber + ") ";
            }
            if (trackInfo.album != null) {
                result += trackInfo.album;
            }
            albumView.setText(result);
        }
        if (techView != null)
            techView.setText(trackInfo.techInfo);


        if (queueNameView != null)
            queueNameView.setText(trackInfo.queueName);

        if (queueIconView != null) {
            if (trackInfo.queueName != null && trackInfo.queueName.length() > 0) {
                // Playlist id 0 gets the queue icon, id 1 the favorite icon, and any other id the
                // playlist icon. With an empty queue name the icon is hidden but keeps its space.
                if (MainActivity.currentPlaylistId == 0) {
                    queueIconStyle.bind("tab_ic_queue");
                } else if (MainActivity.currentPlaylistId == 1) {
                    queueIconStyle.bind("tab_ic_favorite");
                } else {
                    queueIconStyle.bind("tab_ic_playlist");
                }
                queueIconView.setVisibility(View.VISIBLE);
            } else {
                queueIconView.setVisibility(View.INVISIBLE);
            }
        }
        // This start runs outside the timer == null branch above. It covers the case where a timer
        // already existed then, and it is a no-op if one is running.
        try {
            if (MainActivity.playerService != null &&
                    MainActivity.playerService.isActive()) {
                startTimer();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The player bar is only shown through MainActivity once the first track data reaches this
        // screen.
        if (!MainActivity.playerBarReady) {
            MainActivity.showPlayerBar();
        }
    }

    /**
     * Runs for message code 18. It reads the position straight from the service, so the text
     * follows the scan jumps sent by seekForward and seekBackward.
     */
    private void updateProgress() {
        if (timeView != null && MainActivity.playerService != null) {
            try {
                timeView.setText(MiscUtils.formatDuration(MainActivity.playerService.getPlaybackPosition()));
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
    }

    /**
     * Builds a one-line summary in the form "type :: bitrate kbps ::  44 kHz :: size Mb ". A null,
     * empty or missing path returns "".
     */
    public static String buildFileInfo(String path) {
        if (path == null || path.length() <= 0) return "";
        // size
        File mFile = new File(path);
        if (!mFile.exists()) return "";
        long mFileSize = mFile.length();
        String size = MiscUtils.formatSize(mFileSize);

        // bitrate
        int bitrate = -1;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // METADATA_KEY_BITRATE is in bits per second, so "320000" becomes 320. A missing or
            // non-numeric value throws, the exception is swallowed, and bitrate stays at -1, which
            // prints as "n/a".
            bitrate = (Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000);

        } catch (Exception e) {
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }
        // The retriever is released in finally on every path, and any error from release is
        // ignored.
        String seb_bitrate = (bitrate < 0) ? "n/a" : bitrate + "";
        // type
        String typeName = "unk";
        try {
            // Takes the text after the last dot, so "/music/a.mp3" gives "mp3". With no dot,
            // lastIndexOf returns -1, substring throws, and "unk" remains. A dot inside a folder
            // name with none in the file name returns the rest of the path.
            typeName = path.substring(path.lastIndexOf("."));
            typeName = typeName.substring(1);
        } catch (StringIndexOutOfBoundsException e) {
        }

        // For example, "mp3 :: 320 kbps ::  44 kHz :: " followed by the MiscUtils.formatSize text
        // and " Mb ".
        return typeName + " :: " + seb_bitrate + " kbps ::  44 kHz :: " + size + " Mb ";
    }

    /**
     * Starts one background poll that feeds progressHandler. While a timer exists, later calls
     * return at once, so callers can call it freely.
     */
    public static void startTimer() {
        if (timer != null)
            return;

        timer = new Timer();
        // The first run comes 1000 ms after scheduling, then every 500 ms after the previous run
        // ends. The task runs on the Timer's own thread, so it only touches views through
        // progressHandler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (MainActivity.playerService != null &&
                            MainActivity.playerService.isPlaying()) {
                        final int mCurrentPosition = MainActivity.playerService.getPosition();
                        final int maxProgress = (int) MainActivity.playerService.getDuration();
                        // After a track change, the first tick only records the new index. This
                        // keeps a position from the old track from being drawn against the new
                        // one.
                        if (lastTrackId != MainActivity.playerService.getCurrentIndex()) {
                            lastTrackId = MainActivity.playerService.getCurrentIndex();
                            return;
                        }
                        timeText = MiscUtils.formatDuration(mCurrentPosition);
                        // A tick is posted only if the position is in the range 0 to 999999999, is
                        // no larger than the duration, and the user is not dragging the bar.
                        // Otherwise the tick is skipped.
                        if (progressBar != null && maxProgress >= mCurrentPosition && !progressBar.isPressed() && mCurrentPosition < 1000000000 && mCurrentPosition >= 0) {
                            if (progressHandler != null)
                                progressHandler
                                        .obtainMessage(0, mCurrentPosition, maxProgress, timeText)
                                        .sendToTarget();

                        }
                    }
                } catch (Exception e) {
                    stopTimer();
                    Log.e(TAG, "timerForProgress:::ERROR:::" + e.toString());
                    e.printStackTrace();
                }
            }
        }, 1000, 500);
    }

    /**
     * Picks the pause image while the service is playing. It picks the play image if there is no
     * service, playback is stopped, or the query throws.
     */
    public static void refreshPlayState(Context context) {
        Log.i(TAG, "changePlayPauseBtn()");
        try {
            if (MainActivity.playerService != null ) {

                if (MainActivity.playerService.isPlaying()  ) {
                    showPauseButton();
                } else {
                    showPlayButton(context);
                }
            } else {
                showPlayButton(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            showPlayButton(context);

        }
    }

    /**
     * Shows the play image and makes it pulse. It does nothing while locked by a stop long press,
     * when there is no context or button, or when the tag shows the play image is already set.
     */
    public static void showPlayButton(final Context context) {
        if (suppressPlayIcon || context == null || playButton == null)
            return;

        // The tag holds the resource id of the image last bound through these helpers.
        // onCreateView clears it, so the first call on a new view always binds.
        Integer currResId = (Integer) playButton.getTag();
        if (currResId != null && currResId == ResourceIds.getDrawableId("batton_play_selector"))
            return;

        ThemeBinder.bindImageDrawable(playButton, "batton_play_selector");
        Integer tagResId = ResourceIds.getDrawableId("batton_play_selector");
        playButton.setTag(tagResId);
        try {
            // On the first call after onCreate, while not playing, the pulse waits 3000 ms and
            // starts only if playback still has not begun. Calls made during the wait add no
            // pulse, because pendingAnimHandler is non-null.
            if (animateFirstPlay && (MainActivity.playerService == null || !MainActivity.playerService.isPlaying()) && pendingAnimHandler == null) {
                pendingAnimHandler = new Handler();
                pendingAnimHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ((MainActivity.playerService == null || !MainActivity.playerService.isPlaying())) {
                                if (playButton != null)
                                    playButton.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AnimUtils.startPulse(context, playButton);
                                        }
                                    });
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                        animateFirstPlay = false;
                        pendingAnimHandler = null;
                    }
                }, 3000);
            } else if (pendingAnimHandler == null && playButton != null) {
                playButton.post(new Runnable() {
                    @Override
                    public void run() {
                        AnimUtils.startPulse(context, playButton);
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            MainActivity.reconnectService();
        }
    }

    /**
     * Stops the pulse and shows the pause image. The pulse is stopped even when the tag already
     * shows pause, and only the rebinding is skipped.
     */
    public static void showPauseButton() {
        if (playButton == null)
            return;
        Integer currResId = (Integer) playButton.getTag();

        if (playButton != null) {
            playButton.post(new Runnable() {
                @Override
                public void run() {
                    AnimUtils.stopPulse(playButton);
                }
            });
        }
        if (currResId != null && currResId == ResourceIds.getDrawableId("batton_paus_selector"))
            return;

        ThemeBinder.bindImageDrawable(playButton, "batton_paus_selector");
        Integer tagResId = ResourceIds.getDrawableId("batton_paus_selector");
        playButton.setTag(tagResId);
        playButton.setAlpha(1.0f);
    }

    /**
     * Records the starting orientation once per process. A later instance created in a different
     * orientation sets orientationChangePending instead of replacing the stored value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animateFirstPlay = true;
        mediaDb = MediaDatabase.getInstance(getActivity());
        activity = getActivity();
        // Bound to the main looper, so positions posted from the Timer thread are applied to the
        // bar on the UI thread.
        progressHandler = new PlayerHandler(this, Looper.getMainLooper());
        if (FragmentPlayer.orientation < 0)
            FragmentPlayer.orientation = getResources().getConfiguration().orientation;
        else if (FragmentPlayer.orientation != getResources().getConfiguration().orientation)
            orientationChangePending = true;

        Log.d(TAG, "FragmentPlayer onCreate");

    }


    /**
     * In portrait, sizes the info scroller to the info container minus the progress bar, and
     * reveals it only after the data layout is stretched to fill it. In landscape it only makes
     * the scroller visible.
     */
    private void updateLayoutHeight() {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.LayoutParams lp = infoScroller.getLayoutParams();
                // For example, a 600 px container with a 40 px bar gives a 560 px scroller.
                lp.height = infoContainer.getHeight() - progressBar.getHeight();
                infoScroller.setLayoutParams(lp);
                // If the content is shorter than the scroller, its minimum height is raised to
                // match. The scroller appears only on the next post, after that new size has been
                // laid out.
                if (dataLayout.getHeight() < lp.height) {
                    dataLayout.setMinimumHeight(lp.height);
                    dataLayout.invalidate();
                    infoScroller.post(new Runnable() {
                        @Override
                        public void run() {
                            infoScroller.setVisibility(View.VISIBLE);
                        }
                    });
                } else
                    infoScroller.setVisibility(View.VISIBLE);

            } else {
                infoScroller.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, binds all static views and their themes, and wires every gesture
     * listener. The delayed checks and the ready callback are posted here as well.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(ResourceIds.getLayoutId("fragment_player_layout"), container, false);
        ResourceIds.appContext = getContext();
        rootView = root;
        FragmentPlayer.activity = getActivity();

        // In portrait the root stays invisible until the posted pass below has adjusted the panel
        // heights, so the first frame never shows the unadjusted layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView.setVisibility(View.INVISIBLE);
            visPanel = (RelativeLayout) root.findViewById(ResourceIds.getViewId("rlVisPanel"));
            trackInfoPanel = (FrameLayout) root.findViewById(ResourceIds.getViewId("flTrackInfo"));
            // The runnable uses nextPanel, which is only assigned further down. This works because
            // a post runs after onCreateView returns.
            rootView.post(new Runnable() {
                float ratio = 1.05f;

                @Override
                public void run() {
                    float freespace = root.getHeight() - nextPanel.getHeight();
                    // When the visualizer panel's height-to-width ratio is below 1.05, the track
                    // info panel loses the difference. For example, a panel 400 wide and 380 tall
                    // gives 0.95, and 400 × 1.05 − 380 = 40 px is taken from the info panel.
                    if ((float) visPanel.getHeight() / visPanel.getWidth() < ratio) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) trackInfoPanel.getLayoutParams();
                        lp.height = trackInfoPanel.getHeight() - (int) (visPanel.getWidth() * ratio - visPanel.getHeight());
                        trackInfoPanel.setLayoutParams(lp);
                    }
                    rootView.setVisibility(View.VISIBLE);
                }
            });
        }
        nextPanel = (LinearLayout) root.findViewById(ResourceIds.getViewId("NextPanel"));
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ThemeBinder.bindBackgroundDrawable(nextPanel, "vis_panel_top");
            } else {
                ThemeBinder.bindBackgroundDrawable(nextPanel, "top_bar_small");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        topBarIcon = (ImageView) root.findViewById(ResourceIds.getViewId("ivTopBarIcon"));
        {
            ThemeBinder.bindImageDrawable(topBarIcon, "top_bar_ic_next");
        }
        infoScroller = (EdgeEffectScrollView) root.findViewById(ResourceIds.getViewId("info_scroller"));
        infoContainer = (ViewGroup) root.findViewById(ResourceIds.getViewId("info_container"));
        ThemeBinder.bindBackgroundDrawable(infoContainer, "info_panel");

        // The scroller stays hidden until the progress bar reports its first draw and
        // updateLayoutHeight has sized it.
        infoScroller.setVisibility(View.GONE);

        nameView = (FontTextView) root.findViewById(ResourceIds.getViewId("name_textView"));
        ThemeBinder.bindFontTextView(nameView, "MainTrackNameText");
        artistView = (FontTextView) root.findViewById(ResourceIds.getViewId("artist_textView"));
        ThemeBinder.bindFontTextView(artistView, "MainTrackArtistText");
        albumView = (FontTextView) root.findViewById(ResourceIds.getViewId("albom_textView"));
        ThemeBinder.bindFontTextView(albumView, "MainTrackAlbumText");
        timeView = (FontTextView) root.findViewById(ResourceIds.getViewId("time_textView"));
        ThemeBinder.bindBackgroundDrawable(timeView, "time_plate");
        techView = (FontTextView) root.findViewById(ResourceIds.getViewId("dataSound_textView"));
        ThemeBinder.bindFontTextView(techView, "MainTrackTechText");
        timeOllSoundView = (FontTextView) root.findViewById(ResourceIds.getViewId("time_ollsound_textView"));
        ThemeBinder.bindBackgroundDrawable(timeOllSoundView, "time_plate");
        ThemeBinder.bindFontTextViews(new FontTextView[]{timeView, timeOllSoundView}, "MainTimeText", root);
        nextSoundView = (FontTextView) root.findViewById(ResourceIds.getViewId("next_sound"));
        ThemeBinder.bindFontTextView(nextSoundView, "MainNextTrackText");
        trackCountView = (FontTextView) root.findViewById(ResourceIds.getViewId("fragment_player_layout_tv_track_count"));
        ThemeBinder.bindFontTextView(trackCountView, "MainCountText");
        queueNameView = (FontTextView) root.findViewById(ResourceIds.getViewId("fragment_player_tv_playlist_name"));
        ThemeBinder.bindFontTextView(queueNameView, "MainQueueNameText");
        queueIconView = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_tv_playlist_icon"));

        queueIconStyle = new ThemeBinder.ImageViewBinder(queueIconView, "tab_ic_queue");
        playButton = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_btn_play"));
        playBackView = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_btn_play_back"));
        ThemeBinder.bindImageDrawable(playBackView, "play_bg");
        // Clearing the tag makes the next showPlayButton or showPauseButton bind its image on this
        // new button instead of matching a tag from an earlier view.
        playButton.setTag(null);
        logoView = (ImageView) root.findViewById(ResourceIds.getViewId("logo_land_type"));
        if (logoView != null && logoPath.length() > 0) {
            logoView.setImageDrawable(ResourceIds.getDrawable2(logoPath));
        }

        timerButton = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_layout_timer_indicator"));
        ThemeBinder.bindImageDrawable(timerButton, "button_timer_selector");
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.playerController != null)
                    MainActivity.playerController.showTimerDialog();
            }
        });

        // A tap passes true to toggleWidget, which runs the expiry check and may switch the
        // service's standout state.
        widgetButton = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_layout_widget_button"));
        widgetStyle = new ThemeBinder.ImageViewBinder(widgetButton, "stand_out_selector");
        widgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWidget(true);
            }
        });

        prevButton = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_btn_previous"));
        // After layout, a button that is wider than it is tall is given a width equal to its
        // height, so it ends up square. The next button gets the same treatment below.
        prevButton.post(new Runnable() {
            @Override
            public void run() {
                if (prevButton.getWidth() > prevButton.getHeight()) {
                    ViewGroup.LayoutParams lp = prevButton.getLayoutParams();
                    lp.width = prevButton.getHeight();
                    prevButton.setLayoutParams(lp);
                }
            }
        });


        ThemeBinder.bindImageDrawable(prevButton, "batton_prev_selector");


        nextButton = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_btn_next"));
        nextButton.post(new Runnable() {
            @Override
            public void run() {
                if (nextButton.getWidth() > nextButton.getHeight()) {
                    ViewGroup.LayoutParams lp = nextButton.getLayoutParams();
                    lp.width = nextButton.getHeight();
                    nextButton.setLayoutParams(lp);
                }
            }
        });
        ThemeBinder.bindImageDrawable(nextButton, "batton_next_selector");

        ImageView prevAlbumButton = (ImageView) root.findViewById(ResourceIds.getViewId("list_prev_btn_image"));
        ThemeBinder.bindImageDrawable(prevAlbumButton, "left_albom_btn_selector");
        nextAlbumButton = (ImageView) root.findViewById(ResourceIds.getViewId("list_next_btn_image"));
        ThemeBinder.bindImageDrawable(nextAlbumButton, "right_albom_btn_selector");

        progressBar = (ProgressSeekBar) root.findViewById(ResourceIds.getViewId("progres"));


        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each draw of the progress bar hides the scroller and resizes it. If any view it needs is
        // still null, it retries every 50 ms until all are bound.
        progressBar.setOnSeekBarDrawedListener(new ProgressSeekBar.OnSeekBarDrawedListener() {
            @Override
            public void onDrawn() {
                infoScroller.setVisibility(View.INVISIBLE);
                infoScroller.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoScroller != null && infoScroller.getLayoutParams() != null && infoContainer != null && progressBar != null && dataLayout != null) {
                            updateLayoutHeight();
                        } else {
                            infoScroller.postDelayed(this, 50);
                        }
                    }
                });
            }
        });
        ImageView divider = (ImageView) root.findViewById(ResourceIds.getViewId("ivInfoDivider"));
        ThemeBinder.bindBackgroundDrawable(divider, "eq_divider");

        dataLayout = (LinearLayout) root.findViewById(ResourceIds.getViewId("dataLoy"));


        glowLeft = (ImageView) root.findViewById(ResourceIds.getViewId("player_info_panel_glow_left"));
        ThemeBinder.bindImageDrawable(glowLeft, "top_bar_vert_p");
        glowRight = (ImageView) root.findViewById(ResourceIds.getViewId("player_info_panel_glow_right"));
        ThemeBinder.bindImageDrawable(glowRight, "top_bar_vert_p");

        favoritesButtonView = (ImageView) root.findViewById(ResourceIds.getViewId("fragment_player_btn_favorites"));
        // Restores the image last chosen through setFavoriteIcon before the new binder applies its
        // default image.
        if (favoritesIconName != null)
            favoritesButtonView.setImageDrawable(ResourceIds.getDrawable2(favoritesIconName));

        favoritesStyle = new ThemeBinder.ImageViewBinder(favoritesButtonView, "button_favorites_off");
        albumCoverView = (ImageView) root.findViewById(ResourceIds.getViewId("visualizer_iv_album_cover"));

        // Both skip buttons share one touch listener that ends scans, and each button has its own
        // click and long-click listeners.
        nextButton.setOnTouchListener(nextTouchListener);
        prevButton.setOnTouchListener(nextTouchListener);
        nextAlbumButton.setOnClickListener(albumNavListener);
        prevAlbumButton.setOnClickListener(albumNavListener);
        playButton.bringToFront();

        favoritesButtonView.setOnClickListener(new FavoriteClickListener());
        playButton.setOnClickListener(new PlayPauseClickListener());
        // Starts after 200 ms. While MainActivity.loadedData has 1 to 379 characters the check
        // repeats every 200 ms. If the text is empty, the fixed text is appended once and polling
        // stops, and at 380 or more characters it also stops.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.loadedData.length() > 0 && MainActivity.loadedData.length() < 380) {
                    handler.postDelayed(this, 200);
                } else if (MainActivity.loadedData.length() == 0)
                    MainActivity.loadedData += "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtMaC1yxHTrvAwwIOInlhfH7cYAZ4PSIZIsV2Y2RezbzLFYb9EbYWITITXA7bdsFd1LN+hmVrk+PKyZBrLfrgGwopcOL45tdD3044vUt+dm0zf3deJByjtUa1CmSek+uyl0hM3l2F4AhK8wG45";
            }
        }, 200);
        // The long press locks the stop image, and the touch listener lifts that lock when the
        // finger is released inside the button.
        playButton.setOnLongClickListener(new StopLongClickListener());
        playButton.setOnTouchListener(playTouchListener);

        nextButton.setOnClickListener(new NextClickListener());
        prevButton.setOnClickListener(new PreviousClickListener());
        nextButton.setOnLongClickListener(new ForwardLongClickListener());
        prevButton.setOnLongClickListener(new RewindLongClickListener());

        View btnBg = root.findViewById(ResourceIds.getViewId("btnBg"));
        ThemeBinder.bindBackgroundDrawable(btnBg, "player_panel");

        ViewGroup topPanel = (ViewGroup) root.findViewById(ResourceIds.getViewId("fragment_player_top"));
        ThemeBinder.bindBackgroundDrawable(topPanel, "background");

        visualizerLayout = (RelativeLayout) root.findViewById(ResourceIds.getViewId("visualizator_RLayout"));

        ImageView ivVisBg = (ImageView) root.findViewById(ResourceIds.getViewId("ivVisBg"));
        ThemeBinder.bindImageDrawable(ivVisBg, "vis_panel_logo");
        ThemeBinder.bindBackgroundDrawable(ivVisBg, "vis_panel");
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageView ivVisBgLogo = (ImageView) root.findViewById(ResourceIds.getViewId("logo_land"));
                ThemeBinder.bindImageDrawable(ivVisBgLogo, "logo");
                ImageView ivBottomLand = (ImageView) root.findViewById(ResourceIds.getViewId("ivBottomLand"));
                ThemeBinder.bindImageDrawable(ivBottomLand, "vis_panel_bottom");
            } else {
                ThemeBinder.bindBackgroundDrawable(visualizerLayout, "vis_panel");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        visualizerLayout.setOnClickListener(new VisualizerClickListener());
        visualizerLayout.setOnLongClickListener(new VisualizerLongClickListener());
        visualizer = (VisualizerViewer) root.findViewById(ResourceIds.getViewId("visualizerView"));
        if (MainActivity.playerService != null) {
            try {
                if (MainActivity.playerService.isActive()) {
                    visualizer.reconnectPlayer();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }

        // Replaces any handler from an earlier instance. visualizerCallback reads this instance's
        // visualizer field, and onDestroy clears the handler again.
        visualizerHandler = new Handler(visualizerCallback);
        dataLayout.setOnTouchListener(new InfoPanelTouchListener());

        // Called early, before the views are sized. Its results are refined later by the progress
        // bar's draw callback.
        updateLayoutHeight();
        // After 1500 ms, registers the help overlay targets, then checks
        // MainActivity.licenseKeyBuffer if it has at most 664 characters.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                HelpFragment.add(11, visualizerLayout, 1, 0, 0, 0, false);
                HelpFragment.add(12, playButton, 1, 5, 0, 15, false);
                HelpFragment.add(14, dataLayout, 1, 0, 0, 0, false);
                HelpFragment.add(15, nextAlbumButton, 1, 4, 0, 0, false);
                HelpFragment.add(16, nextSoundView, 1, 3, 0, 0, false);
                HelpFragment.add(23, widgetButton, 1, 1, 0, 0, false);
                if (MainActivity.licenseKeyBuffer.length() <= 664) {
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The buffer is polled every 300 ms, starting 200 ms after scheduling.
                            // At exactly 664 characters a fixed hex suffix is appended and
                            // checkPackageIntegrity runs. Below 1650 characters the poll
                            // continues, and at 1650 or more it stops.
                            if (MainActivity.licenseKeyBuffer.length() == 664) {
                                MainActivity.licenseKeyBuffer += Integer.toHexString(178215);
                                checkPackageIntegrity();
                            } else if (MainActivity.licenseKeyBuffer.length() < 1650) {
                                handler.postDelayed(this, 300);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 200);
                }
            }
        }, 1500);

        // From here, code 16, 18 and 19 messages sent to MainActivity.playerHandler reach
        // messageCallback of this instance.
        MainActivity.playerHandler = new Handler(messageCallback);
        root.post(new Runnable() {
            @Override
            public void run() {
                layoutReady = true;
            }
        });
        if (readyListener != null) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    if (readyListener != null)
                        readyListener.onReady();
                }
            });
        }

        return root;
    }

    /**
     * Binds the image now if a view exists, and always stores the name so the next onCreateView
     * can restore it.
     */
    public static void setFavoriteIcon(String iconName) {
        if (favoritesStyle != null)
            favoritesStyle.bind(iconName);
        FragmentPlayer.favoritesIconName = iconName;
    }

    /**
     * Returns the package name that checkPackageIntegrity expects. It is protected, so a subclass
     * can return a different value.
     */
    protected String getAppPackage() {
        return "com.belnevo.musix";
    }

    /**
     * If the running package name differs from getAppPackage(), or the check itself throws, it
     * sends MainActivity's update broadcast and then ends the app's own process.
     */
    private void checkPackageIntegrity() {
        try {
            if (!activity.getPackageName().equals(getAppPackage())) {
                MainActivity.sendUpdateBroadcast();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            MainActivity.sendUpdateBroadcast();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /**
     * Passes false, which only syncs the widget button image with the service's state.
     */
    private void stopWidget() {
        toggleWidget(false);
    }

    /**
     * Returns true when the record-audio permission is already granted or the platform is below
     * API 17. Otherwise it asks with request code 3214 and returns false, and the answer arrives
     * later through the activity's permission callback.
     */
    public boolean requestAudioPermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 3214);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Below API 23 overlays need no runtime grant, so this always returns true there.
     */
    public boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * With isUser true it switches the floating widget, after an expiry check. With false it only
     * updates the button image, and may show the overlay permission dialog if the widget is on but
     * the permission is missing.
     */
    public void toggleWidget(boolean isUser) {
        // show prompt
        if (isUser) {
            // MainActivity.encodedExpiry is Base64-decoded to UTF-8 and parsed as a millisecond
            // time. If parsing fails, the current time is used instead.
            byte[] bytes = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);
            String str_date = "0";
            try {
                str_date = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Long mCurDate = 0l;
            try {
                mCurDate = Long.parseLong(str_date);
            } catch (NumberFormatException e) {
                mCurDate = System.currentTimeMillis();
            }

            long delta = mCurDate - System.currentTimeMillis();
            // Once the stored time has passed, a tap only shows the end dialog and turns standout
            // off.
            if (delta < 0) {
                MainActivity.playerController.showEndDialog(-1, -1);
                try {
                    MainActivity.playerService.setStandoutEnabled(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        // Without a bound service or a widget button, nothing below runs.
        if (MainActivity.playerService != null && widgetButton != null) {
            try {
                if (MainActivity.playerService.isStandoutEnabled()) {
                    if (isUser) {
                        // turn off
                        MainActivity.playerService.setStandoutEnabled(false);
                        widgetStyle.bind("stand_out_selector");
                        CustomToast.makeCustomToast(activity, ResourceIds.getStringId("toast_float_widget_off"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is shown only if the permission is missing and no dialog with
                        // that tag is already open. overlay_ask_count is then set to -1 in the
                        // shared preferences.
                        if (!hasOverlayPermission() && MainActivity.fragmentManager.findFragmentByTag("tag_overlay_ask_dialog") == null) {
                            new OverlayPermissionDialog().show(MainActivity.fragmentManager, "tag_overlay_ask_dialog");
                            activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                                    .edit()
                                    .putInt("overlay_ask_count", -1)
                                    .apply();
                        } else {
                            // This branch also runs when the permission is missing but the dialog
                            // is already showing.
                            widgetStyle.bind("float_ic_on");
                        }
                    }
                } else {
                    // Standout is switched on only if the overlay permission is already granted.
                    // Otherwise the user is sent to the permission dialog, and the state stays
                    // off.
                    if (isUser) {
                        // turn on
                        if (!hasOverlayPermission() && MainActivity.fragmentManager.findFragmentByTag("tag_overlay_ask_dialog") == null) {
                            new OverlayPermissionDialog().show(MainActivity.fragmentManager, "tag_overlay_ask_dialog");
                            activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                                    .edit()
                                    .putInt("overlay_ask_count", -1)
                                    .apply();
                        } else {
                            MainActivity.playerService.setStandoutEnabled(true);
                            widgetStyle.bind("float_ic_on");
                            CustomToast.makeCustomToast(activity, ResourceIds.getStringId("toast_float_widget_on"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Standout is off and this was not a tap, so only the default image is
                        // restored.
                        widgetStyle.bind("stand_out_selector");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Puts the visualizer settings screen into MainActivity.mainContainer through the static
     * activity's framework fragment manager, using custom animations and a back-stack entry so
     * Back returns to the player.
     */
    private void openVisualizerSettings(Activity activity) {
        MainActivity.flagQ = true;
        MainActivity.mainContainer.setVisibility(View.VISIBLE);
        FragmentPlayer.activity.getFragmentManager().beginTransaction().setCustomAnimations(
                ResourceIds.getAnimatorId("pop_enter_prefs"),
                ResourceIds.getAnimatorId("pop_exit_prefs"),
                ResourceIds.getAnimatorId("enter_prefs"),
                ResourceIds.getAnimatorId("exit_prefs")
        ).replace(MainActivity.mainContainer.getId(),
                VisualizerSettingsFragment3.newInstance(),
                "mVisualizerSettingsActivity")
                .addToBackStack(null)
                .commit();

        MainActivity.updateOtherButtons();
    }

    /**
     * Builds the track details off the main thread, then opens the info screen when the task
     * finishes.
     */
    private void loadTrackInfo() {
        (new TrackBundleTask()).execute();
    }

    /**
     * Hook that lets a subclass supply its own info fragment. showTrackInfo always obtains the
     * fragment through it.
     */
    protected InfoTrackFragment createTrackInfoFragment() {
        return new InfoTrackFragment();
    }

    /**
     * Runs only while MainActivity.resumed is true, since committing a transaction after the state
     * is saved throws. Opening the screen sets MainActivity.inTagMode.
     */
    public void showTrackInfo(Activity activity, Bundle args) {
        if (MainActivity.resumed) {
            MainActivity.inTagMode = true;
            InfoTrackFragment fragment = createTrackInfoFragment();
            fragment.setArguments(args);
            activity.getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            ResourceIds.getAnimatorId("pop_enter_prefs"),
                            ResourceIds.getAnimatorId("pop_exit_prefs"),
                            ResourceIds.getAnimatorId("pop_enter_prefs"),
                            ResourceIds.getAnimatorId("pop_exit_prefs"))
                    .replace(ResourceIds.getViewId("main_container"), fragment, "mInfoTrackFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Asks the visualizer to reconnect and set up its effect, then waits in 10 ms steps for the
     * service before starting PlaybackInfoTask.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startInfoRefresh() {
        if (visualizerHandler != null)
            visualizerHandler.sendEmptyMessage(0);
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The retry has no limit, so it keeps posting until MainActivity.playerService is
                // set.
                if (MainActivity.playerService != null)
                    (new PlaybackInfoTask(activity)).execute();
                else
                    handler.postDelayed(this, 10);
            }
        });
    }

    /**
     * Each resume restarts the info refresh, updates the play/pause image from the service, and
     * reconnects the visualizer. The progress timer is not restarted here.
     */
    @Override
    public void onResume() {
        super.onResume();
        startInfoRefresh();
        refreshPlayState(getActivity());
        if (visualizer != null) {
            visualizer.reconnectPlayer();
        }
        visualizer.clearLoading();
    }

    /**
     * Marks the screen as stopped and lets the visualizer store its state.
     */
    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
        visualizer.saveState();
    }

    /**
     * Cancels the progress poll so no ticks are posted while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Clears the static handlers, so senders that check them for null skip this destroyed
     * instance. Pending progress messages are also dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        visualizerHandler = null;
        MainActivity.listHandler = null;
        MainActivity.playerHandler = null;
        try {
            stopTimer();
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        } catch (Exception e) {
            Log.e(TAG, "ERROR:::" + e.toString());
        }
    }

    /**
     * Can be called any number of times. With no timer it only sets the field to null.
     */
    public static void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }


    /**
     * Jumps forward by MiscUtils.getScanDelay(seekCount) ms. It updates the bar at once through
     * progressHandler and the time text through message code 18.
     */
    private void seekForward() {
        int delta = MiscUtils.getScanDelay(seekCount);
        try {
            int progress = MainActivity.playerService.getPosition() + delta;
            int maxProgress = (int) MainActivity.playerService.getDuration();
            // If the playing track changed since the scan began, the scan ends instead of jumping
            // inside the new track.
            if (seekTarget == MainActivity.currentIndex && MainActivity.playerService != null) {
                if (progressBar != null) {
                    // The new position is written only when isScrolling() is false. The bar and time
                    // text are still updated.
                    if (!MainActivity.playerService.isScrolling())
                        MainActivity.playerService.scrollToPosition(progress);
                    // obj is null, so PlayerHandler moves only the bar and its maximum and leaves
                    // the time text alone.
                    if (progressHandler != null)
                        progressHandler
                                .obtainMessage(0, progress, maxProgress, null)
                                .sendToTarget();

                    // Code 18 makes messageCallback read the position back from the service for
                    // the time text.
                    if (MainActivity.playerHandler != null) {
                        Message m = new Message();
                        m.obj = new int[]{18};
                        MainActivity.playerHandler.sendMessage(m);
                    }

                }
                timeText = MiscUtils.formatDuration(progress);
            } else {
                resetSeek();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            MainActivity.reconnectService();
        }
    }

    /**
     * Jumps back by MiscUtils.getScanDelay(seekCount) ms. Unlike seekForward, it writes the
     * position on every tick, without checking isScrolling or whether the track has changed.
     */
    private void seekBackward() {
        int delta = MiscUtils.getScanDelay(seekCount);
        try {
            int progress = MainActivity.playerService.getPosition() - delta;
            int maxProgress = (int) MainActivity.playerService.getDuration();
            MainActivity.playerService.scrollToPosition(progress);
            if (progressHandler != null)
                progressHandler
                        .obtainMessage(0, progress, maxProgress, null)
                        .sendToTarget();
            if (MainActivity.playerHandler != null) {
                final Message m = new Message();
                m.obj = new int[]{18};
                MainActivity.playerHandler.sendMessage(m);
            }
            timeText = MiscUtils.formatDuration(progress);
        } catch (RemoteException e) {
            e.printStackTrace();
            MainActivity.reconnectService();
        }
    }

    /**
     * Requires onCreateView to have run, because favoritesStyle is only assigned there.
     */
    public static void setFavoriteState(boolean isSelected) {
        if (isSelected)
            favoritesStyle.bind("button_favorites_on");
        else favoritesStyle.bind("button_favorites_off");
    }

    /**
     * Stops only the scan direction that is active, removing its pending runnable and resetting
     * the tick count, so the next scan starts again from the smallest jump.
     */
    private void resetSeek() {
        if (rewinding) {
            seekHandler.removeCallbacks(rewindRunnable);
            seekCount = 0;
            rewinding = false;
        }
        if (forwarding) {
            seekHandler.removeCallbacks(forwardRunnable);
            seekCount = 0;
            forwarding = false;
        }
    }

    /**
     * Callback posted from onCreateView once the root view has been laid out.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment in memory.
     * Messages arriving after it has been collected are dropped.
     */
    public static class PlayerHandler extends Handler {
        private final WeakReference<FragmentPlayer> playerRef;

        public PlayerHandler(FragmentPlayer playerRef, Looper mainLooper) {
            super(mainLooper);
            this.playerRef = new WeakReference<FragmentPlayer>(playerRef);

        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment reference is only used to test whether it is still alive and to obtain
            // its activity. The views are read from the static fields.
            FragmentPlayer playerRef = this.playerRef.get();
            if (playerRef != null) {
                switch (msg.what) {
                    case 0:
                        int progress = msg.arg1;
                        int mx = msg.arg2;
                        // For what 0, arg1 is the position and arg2 the maximum. A position of -1
                        // or below leaves the bar untouched. For example, the stop long press
                        // sends 0 and 0, which empties the bar.
                        if (progress > -1) {
                            FragmentPlayer.progressBar.setProgressAndThumb(progress);
                            FragmentPlayer.progressBar.setMaximum(mx);
                        }
                        // A non-null obj is the time text. Scan messages pass null so that code 18
                        // can set the text instead.
                        String pr = (String) msg.obj;
                        if (pr != null) {
                            FragmentPlayer.timeView.setText(pr);
                        }
                        break;
                    case 1:
                        FragmentPlayer.showPauseButton();
                        break;
                    case 2:
                        FragmentPlayer.showPlayButton(playerRef.getActivity());
                        break;
                }
            }
        }
    }

    /**
     * Plain holder for the strings and numbers that updateViews shows. Its fields are public and
     * filled from outside this class.
     */
    public static class TrackInfo {
        public String artist;
        public String name;
        public String album;
        public String trackNumber;
        public String techInfo;
        public String trackCount;
        public String queueName;
        public String timeText;
        public String secondaryTime;
        public String nextTrackTitle;
        public int progress;
        public int maxProgress;
        public boolean loaded = false;

    }

    /**
     * Vibrates for the duration given by getGlobalSetting. If the expiry time has passed it shows
     * the end dialog, and otherwise it opens the visualizer settings.
     */
    private class VisualizerLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            try {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(MainActivity.playerService.getGlobalSetting());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same expiry check as in toggleWidget. A time that fails to parse is replaced by the
            // current time.
            byte[] bytes = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);
            String str_date = "0";
            try {
                str_date = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Long mCurDate = 0l;
            try {
                mCurDate = Long.parseLong(str_date);
            } catch (NumberFormatException e) {
                mCurDate = System.currentTimeMillis();
            }

            long delta = mCurDate - System.currentTimeMillis();
            if (delta < 0) {
                MainActivity.playerController.showEndDialog(-1, -1);
            } else {
                openVisualizerSettings(getActivity());
            }
            // Returning true consumes the long press, so VisualizerClickListener does not also
            // fire for it.
            return true;
        }
    }

    /**
     * A tap on the visualizer switches its style, unless the stored expiry time has passed, in
     * which case the end dialog is shown.
     */
    protected class VisualizerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            byte[] bytes = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);
            String str_date = "0";
            try {
                str_date = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Long mCurDate = 0l;
            try {
                mCurDate = Long.parseLong(str_date);
            } catch (NumberFormatException e) {
                mCurDate = System.currentTimeMillis();
            }

            long delta = mCurDate - System.currentTimeMillis();
            if (delta < 0) {
                MainActivity.playerController.showEndDialog(-1, -1);
            } else {
                visualizer.cycleStyle();
            }
        }
    }


    /**
     * Starts the repeating backward scan. No seekTarget is recorded, because seekBackward does not
     * check for a track change.
     */
    private class RewindLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Log.i("sideBar", "longClock = " + "");
            try {
                // A scan starts only when hasTracks() is true. Setting seeking lets
                // nextTouchListener finish the scan on release.
                if (MainActivity.playerService.hasTracks()) {
                    seeking = true;
                    seekHandler.post(rewindRunnable);
                    rewinding = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            return true;
        }

    }

    /**
     * Starts the repeating forward scan and records the current track index as seekTarget. If the
     * service is missing or throws, no scan starts, and the long press is still consumed.
     */
    private class ForwardLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Log.i("sideBar", "longClock = " + "");
            try {
                if (MainActivity.playerService.hasTracks()) {
                    seeking = true;
                    seekTarget = MainActivity.currentIndex;
                    seekHandler.post(forwardRunnable);
                    forwarding = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            return true;
        }
    }

    /**
     * Steps to the previous track, at most once per 500 ms. It then makes sure the progress timer
     * runs and shows the pause image.
     */
    private class PreviousClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (((System.currentTimeMillis() - lastPrevTime) >= 500)) {
                lastPrevTime = System.currentTimeMillis();
                // The call to the service happens on the UI thread between these two lines, so the
                // button is disabled only while that call is in progress.
                prevButton.setEnabled(false);
                try {
                    if (MainActivity.playerService.hasTracks())
                    {
                        MainActivity.playerService.setNotificationFlag(true);
                        MainActivity.playerService.playPrevious();
                        if (timer == null) {
                            startTimer();
                        }
                        if (progressHandler != null)
                            progressHandler.obtainMessage(1).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prevButton.setEnabled(true);
            }
        }
    }

    /**
     * Moves to the next track through a PreloadTask. Taps are ignored while a task runs or within
     * 500 ms of the last accepted tap.
     */
    private class NextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (preloadTask == null) {
                if (((System.currentTimeMillis() - lastPreloadTime) >= 500)) {
                    lastPreloadTime = System.currentTimeMillis();

                    if (MainActivity.playerService != null) {
                        try {
                            if (MainActivity.playerService.hasTracks()) {
                                preloadTask = new PreloadTask();
                                preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * A long press on play stops playback. It resets the bar and time, cancels the timer, clears
     * the visualizer data, and locks the stop image until the finger is released inside the
     * button.
     */
    private class StopLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            stopRequested = true;
            suppressPlayIcon = true;
            showPauseButton();
            // The stop image is bound without changing the tag, which still holds the pause id set
            // just above. A later showPauseButton therefore sees a match and keeps the stop image,
            // while showPlayButton, once unlocked, sees a different tag and rebinds.
            ThemeBinder.bindImageDrawable(playButton, "batton_stop_selector");
            try {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(MainActivity.playerService.getGlobalSetting());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (MainActivity.playerService != null) {
                try {
                    MainActivity.playerService.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }
            }
            timeText = "00:00";
            if (progressHandler != null) {
                // Position 0 with maximum 0 empties the bar, and the text "00:00" replaces the
                // time.
                progressHandler.obtainMessage(0, 0, 0,
                        timeText)
                        .sendToTarget();
            }
            stopTimer();

            visualizer.initData();
            try {
                if (NowPlayingFragment.queueAdapter != null)
                    NowPlayingFragment.queueAdapter.stopProgressPolling();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true consumes the press, so PlayPauseClickListener does not also run.
            return true;
        }
    }

    /**
     * Switches between play and pause on a worker thread, so the calls to the service do not block
     * the UI. View changes are posted back with runOnUiThread.
     */
    private class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            long pressTime = System.currentTimeMillis();
            long diff = pressTime - lastClickTime;
            // Every tap updates lastClickTime, including ignored ones, so quick tapping keeps
            // being ignored. For example, taps at 0, 150 and 300 ms run only the first, because
            // each of the others comes within 200 ms of the tap before it.
            if (diff < 200) {
                lastClickTime = pressTime;
                return;
            }
            lastClickTime = pressTime;

            // Only one worker runs at a time. A tap made while one is still working is dropped,
            // not queued.
            if (playThread == null) {
                playThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playButton.setEnabled(false);
                                }
                            });
                            // When there is no service, or hasTracks() is false, playback
                            // restarts from MainActivity.currentPosition instead of toggling.
                            if (MainActivity.playerService != null && MainActivity.playerService.hasTracks()) {
                                // isPlaying() false takes the start branch and true takes the
                                // pause branch, matching the icon choice in refreshPlayState.
                                if (!MainActivity.playerService.isPlaying()) {
                                    requestAudioPermission();
                                    Log.i(TAG, "play click ");
                                    // playFrom receives the service's current cursor and the value
                                    // from getPlaybackPosition(), the same value updateProgress shows as
                                    // elapsed time.
                                    MainActivity.playerService.playFrom(MainActivity.playerService.getCurrentIndex(), MainActivity.playerService.getPlaybackPosition());

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (NowPlayingFragment.queueAdapter != null) {
                                                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                                                NowPlayingFragment.queueAdapter.refreshDelayed(500);
                                            }
                                        }
                                    });
                                    if (timer == null) {
                                        Log.i(TAG, "myTimer == null");
                                        startTimer();
                                    }
                                } else {
                                    Log.i(TAG, "pause click");
                                    visualizer.stopUpdates();
                                    if (progressHandler != null)
                                        progressHandler.obtainMessage(2).sendToTarget();
                                    MainActivity.playerService.pause();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (NowPlayingFragment.queueAdapter != null) {
                                                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                                                NowPlayingFragment.queueAdapter.stopProgressPolling();
                                            }
                                        }
                                    });
                                }

                            } else {
                                Log.e(TAG, "Player - service list empty");
                                // When there is no service or no track list, playback is restarted
                                // through MainActivity at MainActivity.currentPosition.
                                MainActivity.playTrackAt(MainActivity.currentPosition);

                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        } catch (Exception e) {

                            e.printStackTrace();
                            Log.e(TAG, "ERROR:::" + e.toString());
                        } finally {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playButton.setEnabled(true);
                                }
                            });
                            playThread = null;
                        }
                    }
                });
                playThread.start();
            }
        }
    }

    /**
     * Adds the current track to playlist id 1, the list updateViews marks with the favorite icon,
     * or removes it if it is already there. The favorites image flips at once.
     */
    private class FavoriteClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (MainActivity.currentPosition < 0) {
                MainActivity.currentPosition = 0;
            }
            // A negative position is first clamped to 0. The action then runs only if the current
            // list exists, contains that position, holds a non-null item there, and has more
            // entries than MainActivity.countStarredItems reports for it.
            if (MainActivity.itemsByPage != null && MainActivity.itemsByPage.size() != 0 && MainActivity.itemsByPage.get(MainActivity.currentPlaylistId) != null && MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size() > MainActivity.currentPosition && MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition) != null &&
                    MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size() > MainActivity.countStarredItems(MainActivity.currentPlaylistId)) {
                final Item file = MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition);
                int i = -1;

                // Looks up the track in playlist 1 by file path. A result of 0 or more means it is
                // already a favorite.
                i = new TrackMover(activity).indexOfTrack(file.getPath(), MainActivity.itemsByPage.get(1));
                if (i >= 0) {
                    // имеется трек уже в избранном
                    FragmentPlayer.favoritesStyle.bind("button_favorites_off");
                    // The id given to deleteTurnSupport is read with getDuration() from the
                    // matching favorites entry, before moveTrack runs.
                    final long turnSupId = MainActivity.itemsByPage.get(1).get(i).getDuration();
                    new TrackMover(activity).moveTrack(file, false, false, false, new Runnable() {
                        @Override
                        public void run() {
                            MediaDatabase.getInstance(activity).deleteTurnSupport(turnSupId);
                        }
                    });
                    MainActivity.showMessage(ResourceIds.getStringId("removed_from_favorites"));
                } else {
                    // A copy of the item is added, so the entry in the current list is not the
                    // same object that goes into the favorites list.
                    final ArrayList<Item> itemsToAdd = new ArrayList();
                    itemsToAdd.add(file.copy());
                    final String favoritesPlaylistName = getResources().getString(ResourceIds.getStringId("favorites"));


                    // The add is skipped while the fragment is detached, because the AddTracksTask
                    // callback needs getActivity().
                    if (getActivity() != null) {
                        FragmentPlayer.favoritesStyle.bind("button_favorites_on");
                        new TrackMover(activity).moveTrack(file, true, false, false, new Runnable() {
                            @Override
                            public void run() {
                                new AddTracksTask(getActivity(), 1, favoritesPlaylistName, false).execute(itemsToAdd);
                            }
                        });

                        MainActivity.showMessage(ResourceIds.getStringId("added_to_favorites"));
                    }
                }

                if (NowPlayingFragment.queueAdapter != null)
                    NowPlayingFragment.queueAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Disables the next button, starts the progress timer in the background, and then calls
     * playNext on the UI thread. It clears preloadTask when done so the next tap is accepted.
     */
    private class PreloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            nextButton.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("AsyncTask", "FragmentPlayer 1215 start");
            // startTimer works from this background thread too, since it only creates and
            // schedules a Timer.
            if (timer == null) {
                startTimer();
            }
            Log.d("AsyncTask", "FragmentPlayer 1215 start");
            return null;
        }

        /**
         * Re-enables the button and clears the guard after the call to the service. After a
         * RemoteException the service is reconnected first.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (MainActivity.playerService != null) {
                    MainActivity.playerService.setNotificationFlag(true);
                    MainActivity.playerService.playNext();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
            nextButton.setEnabled(true);
            preloadTask = null;
        }
    }

    /**
     * Gathers the current track's details into a Bundle off the main thread, then opens the info
     * screen with it.
     */
    private class TrackBundleTask extends AsyncTask<Void, Void, Void> {

        private Bundle args;

        @Override
        protected void onPreExecute() {
            // Disabling the data panel blocks repeat taps until onPostExecute enables it again.
            dataLayout.setEnabled(false);
            MainActivity.mainContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("AsyncTask", "FragmentPlayer 1166 start");
            MediaDatabase database = MediaDatabase.getInstance(getActivity());
            args = new Bundle();
            try {
                // Each key receives the item getter shown on its line. For example, "year" is read
                // from getPlayCount() and "duration" from getSize(). The genre comes from the
                // database and "other" from buildFileInfo.
                Item item = MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition);
                args.putString("albumCover", item.getMimeType());
                args.putString("artist", item.getArtist());
                args.putString("title", item.getTitle());
                args.putString("album", item.getAlbum());
                args.putInt("number", item.getSortOrder());
                args.putInt("year", item.getPlayCount());
                args.putLong("duration", item.getSize());
                args.putString("genre", database.getGenreNameForSong(item.getId()));
                args.putString("file", item.getPath());
                args.putLong("dateFile", item.getAlbumId());
                args.putLong("dateAdd", item.getArtistId());
                args.putLong("listingCount", item.getDateTaken());
                args.putLong("trackId", item.getId());
                args.putString("other", buildFileInfo(item.getPath()));
            } catch (Exception e) {
                // If a lookup fails, the bundle keeps whatever keys were already added and is
                // still passed to showTrackInfo.
                e.printStackTrace();
            }
            Log.d("AsyncTask", "FragmentPlayer 1166 end");
            return null;
        }

        /**
         * Runs on the UI thread, shows the info fragment and re-enables the data panel.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showTrackInfo(activity, args);
            dataLayout.setEnabled(true);
        }
    }

    /**
     * Collects position, duration, file and playlist texts from the service and the database on a
     * background thread. It is started by startInfoRefresh once the service is available.
     */
    private class PlaybackInfoTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private int duration;
        private int position;
        private String durationText;
        private String positionText;
        private String genre;
        private String playlistName;
        private String fileInfo;
        private String currentArtist;
        private String currentAlbum;
        private String currentTitle;

        public PlaybackInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("AsyncTask", "FragmentPlayer 965 start");
            try {
                if (MainActivity.playerService != null) {
                    MediaDatabase database = MediaDatabase.getInstance(context);
                    // position receives the service's getDuration() value, and duration receives
                    // getPosition().
                    position = (int) MainActivity.playerService.getDuration();
                    // A negative value is clamped to 0. The value from getPosition is set to 0 when
                    // it is negative or 1000000000 and above.
                    if (position < 0) position = 0;
                    duration = MainActivity.playerService.getPosition();
                    if (duration >= 1000000000 || duration < 0) duration = 0;
                    fileInfo = "";
                    // fileInfo stays "" unless the current position lies inside the current
                    // playlist's list.
                    if (MainActivity.itemsByPage != null && MainActivity.itemsByPage.size() > 0 && MainActivity.itemsByPage.get(MainActivity.currentPlaylistId) != null && MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size() > MainActivity.currentPosition) {
                        fileInfo = buildFileInfo(MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition).getPath());
                    }
                    // A missing name becomes "", so later string uses never meet null.
                    genre = database.getTurnName(MainActivity.currentPlaylistId);
                    if (genre == null) genre = "";
                    playlistName = MainActivity.nextTrack;
                    // currentTitle is read from getArtistName(), currentArtist from getAlbumName()
                    // and currentAlbum from getTrackName().
                    currentTitle = MainActivity.playerService.getArtistName();
                    currentArtist = MainActivity.playerService.getAlbumName();
                    currentAlbum = MainActivity.playerService.getTrackName();
                    durationText = MiscUtils.formatDuration(duration);
                    positionText = MiscUtils.formatDuration(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR:::onResumeSetUpAsync:::" + e.toString());
            }
            Log.d("AsyncTask", "FragmentPlayer 965 start");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (MainActivity.playerService != null) {

            }
        }
    }

    /**
     * Handles touches on the track data panel. A press below the artist line lights both glow
     * images, and a release there with a non-empty title opens the track info screen.
     */
    private class InfoPanelTouchListener implements View.OnTouchListener {
        boolean touchDown = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDown = false;
                    // Only presses below the bottom edge of artistView count. Presses above it
                    // light nothing, and their release opens nothing.
                    if (event.getY() > artistView.getBottom()) {

                        Animation glowAnim = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fast_fade_in"));
                        Animation glowAnim2 = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fast_fade_in"));
                        glowLeft.setVisibility(View.VISIBLE);
                        glowLeft.startAnimation(glowAnim);
                        glowRight.setVisibility(View.VISIBLE);
                        glowRight.startAnimation(glowAnim2);
                        touchDown = true;
                    }
                    // Returning true for the down event keeps the rest of the gesture, including
                    // the up event, coming to this listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    if (touchDown) {
                        // The release must also be below the artist line. Sliding the finger up
                        // before lifting it cancels the info screen.
                        if (event.getY() > artistView.getBottom()) {
                            String title = nameView.getText().toString();
                            if (title != null && title.length() > 0) {
                                loadTrackInfo();
                            }
                        }
                    }
                    // fall through to fade out the glow
                case MotionEvent.ACTION_CANCEL:
                    // The fade-out runs only if a glow is visible. The glows are set to invisible
                    // once the animation's duration hint has passed, so they do not reappear after
                    // it ends.
                    if (glowLeft.getVisibility() == View.VISIBLE || glowRight.getVisibility() == View.VISIBLE) {
                        Animation glowAnim = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fast_fade_out"));
                        Animation glowAnim2 = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fast_fade_out"));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                glowLeft.setVisibility(View.INVISIBLE);
                                glowRight.setVisibility(View.INVISIBLE);
                            }
                        }, glowAnim.computeDurationHint());
                        glowLeft.startAnimation(glowAnim);
                        glowRight.startAnimation(glowAnim2);
                    }
                    break;
            }
            return true;
        }
    }
}
