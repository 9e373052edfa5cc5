/*
 * Implements the floating player window on top of StandOutWindow, with each subclass supplying its
 * layout and a padding hook. a(int, FrameLayout) inflates and themes the views, registers
 * uiReceiver for track-data broadcasts and binds to MusicPlayerService; once connected, initPlayer
 * wraps the static playerService in an LSPlayer that the touch code drives. Broadcast extras flow
 * into updateUI, which fills the texts, swaps the play/pause image, requests album art and
 * restarts the progress ticker. Raw touches go through a(MotionEvent), which hit-tests buttons on
 * down, acts on release, cancels after 10 px of movement and resizes from the bottom-right corner.
 * Size, position and four offset fields are saved to CachedSettings and read back when the layout
 * params are built.
 */
package com.belnevo.musix.standout;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.AnimUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.lockscreen.CoverLoader;
import com.belnevo.musix.lockscreen.LSPlayer;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.standout.ui.Window;
import com.belnevo.musix.visualizator.LockScreenVisualizer;

/**
 * Base for the floating player window. Subclasses supply the layout and react to padding changes.
 * This class wires the views, binds to MusicPlayerService, applies track-data broadcasts, and
 * handles raw touches for the buttons, seeking and resizing.
 */
abstract public class StandoutPlayerWindow extends StandOutWindow {

    /**
     * Log tag taken from the runtime class, so each subclass logs under its own simple name.
     */
    public final String tag = getClass().getSimpleName();

    /**
     * Package-private because its parent's top is also used as the vertical origin of the progress
     * bar when touch coordinates are converted to window space.
     */
    FontTextView trackNumberText;

    private View closeMask;
    /**
     * Set to this service in a(); updateUI reads the display size through it.
     */
    Context context;
    private FontTextView artistText;
    private FontTextView trackText;
    private ProgressBar progressBar;
    private ImageView nextView;
    private ImageView playPauseView;
    private ImageView prevView;
    /**
     * At most one of these two is set in a(), depending on the exact class of the album-art view;
     * updateUI only loads art into albumArtView.
     */
    private CircularImageView circularAlbumArtView;
    private ImageView albumArtView;
    private ImageView closeView;

    /**
     * Null until the service connection calls initPlayer, so every use below checks it first.
     */
    LSPlayer player;

    /**
     * The press being tracked, in window coordinates. It is cleared on release, on a move of 10 px
     * or more and on multi-touch, and the delayed long-press runnables compare it by identity with
     * the press that scheduled them.
     */
    TouchPoint touchDown;
    /**
     * Window width and height captured when a resize starts; each move event adds the drag amount
     * to these, not to the current size.
     */
    int startWidth;
    int startHeight;

    /**
     * Written by the connection callbacks to mirror whether the service is connected.
     */
    private boolean serviceBound = false;
    private boolean updatesRunning = false;
    private LockScreenVisualizer visualizer;
    private ServiceConnection serviceConnection;
    /**
     * Each binder pairs a view with a theme image name; bind(name) swaps the image shown for
     * pressed and released states.
     */
    ThemeBinder.ImageViewBinder playButton;
    ThemeBinder.ImageViewBinder nextButton;
    ThemeBinder.ImageViewBinder prevButton;
    ThemeBinder.ImageViewBinder closeButton;
    /**
     * Holds the most recent update received while uiReady is false; a later broadcast replaces it,
     * so only one is kept.
     */
    Runnable pendingUpdate;
    /**
     * Static, so it is shared by every window instance; a() sets it to true.
     */
    public static boolean uiReady = false;

    boolean helpShown = false;

    /**
     * Stays -1 until a() records the id handed to it; the resize and close code pass it to r and
     * n.
     */
    int windowId = -1;

    /**
     * The layout must contain the album-art view and the standout_track_sb progress bar, since a()
     * dereferences both without a null check.
     */
    abstract int getLayoutId();

    /**
     * Mutable x/y pair; identity, not value, is what the long-press check relies on.
     */
    class TouchPoint {
        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x = 0;
        public float y = 0;
    }

    /**
     * Non-null only while a resize drag is in progress; while set, move events resize the window
     * instead of hit-testing buttons.
     */
    TouchPoint dragStart = null;
    /**
     * One timestamp shared by prev, next, play, open-app and visualizer taps: any of these within
     * 500 ms of the last accepted one is ignored, e.g. a next tap 300 ms after a play tap does
     * nothing.
     */
    long lastSkipTime = 0;

    /**
     * Registered in a() with a filter for the send-data action plus the close-lockscreen action.
     */
    BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, final Intent intent) {
            // The filter also admits the close-lockscreen action, but only the track-data action is
            // acted on here.
            if (intent != null && intent.getAction().equals(AppConstants.getSendDataToUiAction())) {
                if (uiReady)
                    updateUI(intent.getExtras());
                else
                    pendingUpdate = new Runnable() {
                        // The extras are read when the broadcast arrives, so the deferred update
                        // applies that broadcast's data.
                        Bundle extras = intent.getExtras();

                        @Override
                        public void run() {
                            updateUI(extras);
                        }
                    };
            }
        }
    };

    @Override
    public String b() {
        return null;
    }

    @Override
    public int c() {
        // Platform close icon from android.R.
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    @Override
    public void a(int id, FrameLayout frame) {
        // Resetting currentArt makes the first updateUI request album art even when its path
        // matches what an earlier window showed.
        windowId = id;
        context = this;
        currentArt = null;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the frame itself, so the lookups below search
        // the whole frame.
        View view = inflater.inflate(getLayoutId(), frame, true);

        ThemeBinder.bindBackgroundDrawable(
                view.findViewById(ResourceHelper.getViewId("standout_background"))
                , "float_shadow");

        ThemeBinder.bindBackgroundColor(
                view.findViewById(ResourceHelper.getViewId("standout_album_art_size"))
                , "standout_square_bg");

        ThemeBinder.bindImageDrawable(
                (ImageView) view.findViewById(ResourceHelper.getViewId("ivCoverShadow"))
                , "float_cover_shadow");

        ThemeBinder.bindImageDrawable(
                (ImageView) view.findViewById(ResourceHelper.getViewId("ivResize"))
                , "float_resize");

        artistText = (FontTextView) view.findViewById(ResourceHelper.getViewId("standout_artist_tv"));
        ThemeBinder.bindFontTextView(artistText, "StandoutArtistText");

        trackText = (FontTextView) view.findViewById(ResourceHelper.getViewId("standout_track_tv"));
        ThemeBinder.bindFontTextView(trackText, "StandoutTrackText");

        trackNumberText = (FontTextView) view.findViewById(ResourceHelper.getViewId("standout_track_number_tv"));
        ThemeBinder.bindFontTextView(trackNumberText, "StandoutNumText");
        ThemeBinder.bindBackgroundDrawable((View)trackNumberText, "widget_number_bg");

        prevView = (ImageView) view.findViewById(ResourceHelper.getViewId("standout_previous_btn"));
        prevButton = new ThemeBinder.ImageViewBinder(prevView,"float_btn_previous");

        playPauseView = (ImageView) view.findViewById(ResourceHelper.getViewId("standout_play_pause_btn"));
        playButton = new ThemeBinder.ImageViewBinder(playPauseView,"float_btn_play");

        nextView = (ImageView) view.findViewById(ResourceHelper.getViewId("standout_next_btn"));
        nextButton = new ThemeBinder.ImageViewBinder(nextView,"float_btn_next");

        closeView = (ImageView) view.findViewById(ResourceHelper.getViewId("standout_close_btn"));
        closeButton = new ThemeBinder.ImageViewBinder(closeView,"float_btn_close");

        View aa = view.findViewById(ResourceHelper.getViewId("standout_album_art_iv"));
        // Exact class equality is used rather than instanceof, so a view of any other class, even
        // a further subclass, leaves both fields null and no art is set.
        if (aa.getClass() == ImageView.class) {
            albumArtView = (ImageView) aa;
        } else if (aa.getClass() == CircularImageView.class) {
            circularAlbumArtView = (CircularImageView) aa;
        }

        progressBar = (ProgressBar) view.findViewById(ResourceHelper.getViewId("standout_track_sb"));
        ThemeBinder.bindProgressDrawable(progressBar,"standout_track_progress");
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            boolean touching;

            public boolean onTouch(final View seekbar, MotionEvent event) {

                // The right tenth of the bar belongs to the resize handle
                if (event.getX() >= (seekbar.getWidth()*0.9) && !touching) {
                    // Returning false leaves the touch unconsumed so it can reach the window's own
                    // handler, which starts a resize in that corner. Once a seek is under way,
                    // touching skips this check so dragging into the zone keeps seeking.
                    return false;
                }

                // Maps the touch x onto the bar's range, e.g. max 200000, width 400 and x 100 give
                // 50000.
                final float x = progressBar.getMax() * event.getX() / seekbar.getWidth();
                int curr = (int) x;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        touching = true;
                        // Seeking is capped at 90 % of the track, e.g. max 200000 caps at 180000.
                        if (x / progressBar.getMax() < 0.9f) {
                            currentPosition = curr;
                        } else {
                            currentPosition = (int) (progressBar.getMax() * 0.9f);
                        }

                        // Each down and move seeks the player at once, then moves the bar without
                        // waiting for a broadcast.
                        if (player != null) player.seek(currentPosition);
                        progressBar.setProgress(currentPosition);
                        break;
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        try {
                            // Release only asks the service for refreshTrack; a RemoteException
                            // there is dropped.
                            if (playerService != null) playerService.refreshTrack();
                        } catch (RemoteException e) {
                        }
                        break;
                }
                // Every touch outside the resize zone is consumed, so the window never sees it.
                return true;
            }
        });

        visualizer = (LockScreenVisualizer) view.findViewById(ResourceHelper.getViewId("standout_visualizer"));

        closeMask = view.findViewById(ResourceHelper.getViewId("standout_close_mask"));

        final View sizeView = view.findViewById(ResourceHelper.getViewId("standout_album_art_size"));
        // Posted so it runs after layout, when the size view's bounds are measured. The offsets go
        // into f, g, h and i of r(id)'s layout params, e.g. left 12, width 176 and right 188 give
        // f = 12 and g = |176 − 188| = 12.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (sizeView != null && r(id) != null) {
                    r(id).getLayoutParams().f = sizeView.getLeft();
                    r(id).getLayoutParams().g = Math.abs(sizeView.getWidth() - sizeView.getRight());

                    r(id).getLayoutParams().h = sizeView.getTop();
                    r(id).getLayoutParams().i = Math.abs(sizeView.getHeight() - sizeView.getBottom());

                    // Subclass hook, called only after the four offsets have been written.
                    onWindowPaddingChanged(r(id));
                }
                // Needs measured positions, which is why it runs inside this post and again from
                // i().
                updateControlsVisibility();
            }
        });

        IntentFilter iF = new IntentFilter(AppConstants.getSendDataToUiAction());
        iF.addAction("com.belnevo.musix.action.close_lockscreen");
        // Broadcasts are delivered to uiReceiver from here on; the filter admits two actions.
        registerReceiver(uiReceiver, iF);


        uiReady = true;

        // Binding is asynchronous, so player stays null until onServiceConnected runs initPlayer.
        bindPlayerService();

        // Created on the thread running a(), so progressUpdater runs on that looper;
        // startProgressUpdates and stopProgressUpdates depend on this field.
        progressHandler = new Handler();

        // playerService is static, so this passes whatever value it holds at this point, possibly
        // null; initPlayer calls resumeVisualizer again once the connection exists.
        if (visualizer != null)
            visualizer.post(new Runnable() {

                public void run() {
                    visualizer.initData();
                    visualizer.resumeVisualizer(playerService);
                    visualizer.startUpdates();
                    visualizer.clearLoading();
                }
            });

        if (coverLoader != null)
            coverLoader.actualImgPth = null;

        super.f();
        uiReady = true;

        boolean stand_out_help = CachedSettings.getInstance(context).getBoolean("standout_help", false);
        if (!stand_out_help) {

        }

        // The flag is stored and applied before StandOutWindow.a is called, so the help call is
        // made only on the first window ever created.
        stand_out_help = CachedSettings.getInstance(context).getBoolean("standout_help", false);
        if (!stand_out_help) {
            CachedSettings.getInstance(context).putBoolean("standout_help", true);
            CachedSettings.getInstance(context).apply();
            StandOutWindow.a(context, getClass(), id, view);
        }

    }

    @Override
    public boolean d() {
        return false;
    }

    /**
     * Converts the view's bounds to window coordinates by adding its own, its parent's and its
     * grandparent's left/top, so it needs exactly two View ancestors above the button. For
     * example, offsets 0, 20 and 40 with width 48 give a hit for x strictly between 60 and 108;
     * edges don't count. post runs synchronously on a hit, and a null view is a no-op.
     */
    private void checkTouchHit(final TouchPoint down, View view, Runnable post) {
        if (view == null)
            return;
        int left = ((View) view.getParent()).getLeft() + ((View) view.getParent().getParent()).getLeft();
        int top = ((View) view.getParent()).getTop() + ((View) view.getParent().getParent()).getTop();

        left += view.getLeft();
        top += view.getTop();

        int width = view.getWidth();
        int height = view.getHeight();

        if (down.x > left && down.x < left + width && down.y > top && down.y < top + height) {
            if (post != null)
                post.run();
        }
    }

    @Override
    public boolean a(MotionEvent event) {

        // A second finger drops the press and any resize, restores released button images and
        // stops any fast seek under way.
        if (event.getPointerCount() != 1) {
            touchDown = null;
            dragStart = null;
            if (playPauseView != null && player != null) {
                if (player.isPlaying())
                    playButton.bind("float_pause");
                else
                    playButton.bind("float_play");
            }
            if (prevView != null && player != null) {
                prevButton.bind("float_rw");
                if (player.rewinding) {
                    player.stopFast();
                }
            }
            if (nextView != null && player != null) {
                nextButton.bind("float_ff");
                if (player.ffwding) {
                    player.stopFast();
                }
            }

            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new press first stops any fast seek left running.
                if (player != null && (player.ffwding || player.rewinding)) {
                    player.stopFast();
                }
                touchDown = new TouchPoint(event.getX(), event.getY());
                // Captured as final so the delayed runnables can tell whether touchDown is still
                // this press.
                final TouchPoint press = touchDown;

                checkTouchHit(touchDown, closeView, new Runnable() {
                    @Override
                    public void run() {
                        closeButton.bind("float_close_p");
                    }
                });

                checkTouchHit(touchDown, prevView, new Runnable() {
                    @Override
                    public void run() {
                        prevButton.bind("float_rw_p");

                        Handler h = new Handler(Looper.getMainLooper());
                        // Long press: after 500 ms the rewind starts only if touchDown is still
                        // this press. Release, or a move of 10 px or more, clears touchDown and so
                        // suppresses it, and a new press replaces it.
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null && touchDown == press) {
                                    player.rew();
                                    prevView.playSoundEffect(0);
                                }
                            }
                        }, 500);

                    }
                });
                checkTouchHit(touchDown, nextView, new Runnable() {
                    @Override
                    public void run() {
                        nextButton.bind("float_ff_p");

                        Handler h = new Handler(Looper.getMainLooper());
                        // Same long-press rule as rewind, starting fast-forward instead.
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null && touchDown == press) {
                                    player.ffwd();
                                    nextView.playSoundEffect(0);
                                }
                            }
                        }, 500);

                    }
                });
                checkTouchHit(touchDown, playPauseView, new Runnable() {
                    @Override
                    public void run() {
                        // The pressed image follows the current play state; nothing is bound when
                        // there is no player.
                        if (player != null && player.isPlaying())
                            playButton.bind("float_pause_p");
                        else if (player != null)
                            playButton.bind("float_play_p");
                    }
                });

                // A touch at the bottom right corner starts resizing the window
                if (progressBar != null && (touchDown.y > progressBar.getTop()  + ((View)trackNumberText.getParent()).getTop()) && touchDown.x > progressBar.getRight() - (progressBar.getWidth()*0.1f)) {
                    // Resize zone: below the progress bar's top in window space and within its
                    // right tenth, e.g. right 380 and width 300 need x above 350.
                    dragStart = touchDown;

                    if (getApplicationContext() != null) {
                        try {
                            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            // The vibration length comes from the service; any exception,
                            // including one from a null playerService, is printed and the resize
                            // still starts.
                            v.vibrate(playerService.getGlobalSetting());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Base size for the resize arithmetic in the move branch.
                    startHeight = r(windowId).getLayoutParams().height;
                    startWidth = r(windowId).getLayoutParams().width;
                    return true;
                }

                break;
            // Cancel is treated like release, so a cancelled press that moved less than 10 px
            // still fires its button action.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs only for a press that was not cancelled by movement and was not a resize.
                if (touchDown != null && dragStart == null) {
                    checkTouchHit(touchDown, closeView, new Runnable() {
                        @Override
                        public void run() {
                            closeButton.bind("float_close");
                            // This class's g() stores stand_out_enabled as false and calls
                            // refreshTrack before n runs.
                            g();

                            try {
                                // An IllegalArgumentException from n is printed, and the click
                                // sound still plays.
                                n(windowId);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            closeView.playSoundEffect(0);
                        }
                    });
                    checkTouchHit(touchDown, prevView, new Runnable() {
                        @Override
                        public void run() {
                            prevButton.bind("float_rw");

                            if (System.currentTimeMillis() - lastSkipTime > 500) {
                                lastSkipTime = System.currentTimeMillis();

                                if (player != null) {
                                    // Releasing after a long press stops the rewind it started
                                    // rather than skipping back, e.g. held 800 ms, rewind began at
                                    // 500 ms, release calls stopFast.
                                    if (player.rewinding)
                                        player.stopFast();
                                    else
                                        player.prev();
                                }

                                prevView.playSoundEffect(0);
                            }
                        }
                    });
                    checkTouchHit(touchDown, nextView, new Runnable() {
                        @Override
                        public void run() {
                            nextButton.bind("float_ff");

                            if (System.currentTimeMillis() - lastSkipTime > 500) {
                                lastSkipTime = System.currentTimeMillis();
                                if (player != null) {
                                    // Same rule as prev: a release that ends a fast-forward stops
                                    // it instead of skipping.
                                    if (player.ffwding)
                                        player.stopFast();
                                    else
                                        player.next();
                                }

                                nextView.playSoundEffect(0);
                            }
                        }
                    });
                    checkTouchHit(touchDown, playPauseView, new Runnable() {
                        @Override
                        public void run() {
                            // The image is picked from the state before play() is called, showing
                            // play if it was playing, and it is set even when the 500 ms guard
                            // suppresses play().
                            if (player != null && player.isPlaying())
                                playButton.bind("float_play");
                            else
                                playButton.bind("float_pause");

                            if (System.currentTimeMillis() - lastSkipTime > 500) {
                                lastSkipTime = System.currentTimeMillis();
                                if (player != null)
                                    player.play();

                                playPauseView.playSoundEffect(0);
                            }
                        }
                    });


                    // A tap above the controls opens the app
                    if (playPauseView != null &&  (touchDown.y < playPauseView.getTop()  + ((View)playPauseView.getParent()).getTop() + ((View)playPauseView.getParent().getParent()).getTop()) && (touchDown.x < closeView.getLeft())) {
                        if (System.currentTimeMillis() - lastSkipTime > 500) {
                            lastSkipTime = System.currentTimeMillis();
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            playPauseView.playSoundEffect(0);
                        }
                    }


                    // A tap between the controls and the progress bar switches the visualizer
                    if (trackNumberText != null && playPauseView != null && progressBar != null) {
                        // pr is the bar's top in window space and pp the play button's bottom; the
                        // band between them is the visualizer tap area, e.g. pp 300 and pr 360
                        // accept y from 301 to 359.
                        int pr = progressBar.getTop() + ((View)trackNumberText.getParent()).getTop();
                        int pp = playPauseView.getBottom() + ((View)playPauseView.getParent()).getTop() + ((View)playPauseView.getParent().getParent()).getTop();

                        // The track number is GONE when updateControlsVisibility finds the window
                        // too small, which disables this tap.
                        if ((trackNumberText.getVisibility() == View.VISIBLE) && (touchDown.y < pr) && touchDown.y > pp) {
                            if (visualizer != null) {

                                if (System.currentTimeMillis() - lastSkipTime > 500) {
                                    lastSkipTime = System.currentTimeMillis();
                                    visualizer.cycleStyle();
                                    visualizer.playSoundEffect(0);
                                }
                            }
                        }
                    }

                    // Clearing the press here keeps the pending long-press runnables from firing
                    // after release.
                    touchDown = null;

                }
                // Every release or cancel ends a resize.
                dragStart = null;
                break;

            case MotionEvent.ACTION_MOVE:

                if (touchDown != null && dragStart == null) {
                    // Any movement, even under 10 px, restores the close image, so the window
                    // can't be closed by a press that moved.
                    checkTouchHit(touchDown, closeView, new Runnable() {
                        @Override
                        public void run() {
                            closeButton.bind("float_close");
                        }
                    });

                    // Moving 10 px or more abandons the press: images are restored, fast seek
                    // stops, and nulling touchDown drops both the long-press and the release
                    // action.
                    if ((Math.abs(touchDown.x - event.getX()) >= 10)
                            ||
                            (Math.abs(touchDown.y - event.getY()) >= 10)) {

                        checkTouchHit(touchDown, prevView, new Runnable() {
                            @Override
                            public void run() {
                                prevButton.bind("float_rw");
                                if (player != null && player.rewinding)
                                    player.stopFast();
                            }
                        });
                        checkTouchHit(touchDown, nextView, new Runnable() {
                            @Override
                            public void run() {
                                nextButton.bind("float_ff");
                                if (player != null && player.ffwding)
                                    player.stopFast();
                            }
                        });
                        checkTouchHit(touchDown, playPauseView, new Runnable() {
                            @Override
                            public void run() {
                                if (player != null && player.isPlaying())
                                    playButton.bind("float_pause");
                                else
                                    playButton.bind("float_play");
                            }
                        });

                        touchDown = null;
                    }
                    // A tracked press never reaches the resize branch, which only handles moves
                    // once dragStart is set.
                    break;
                }

                if (dragStart != null) {
                    float currX = event.getX();
                    float currY = event.getY();

                    float dX = currX - dragStart.x;
                    float dY = currY - dragStart.y;

                    // The average of the x and y drag is added to both sides, so the width–height
                    // difference stays fixed, e.g. 400×400 dragged by 60 and 20 becomes 440×440.
                    float modifier = (dX + dY) / 2;

                    int newX = (int) (startWidth + modifier);
                    int newY = (int) (((modifier) + startHeight));

                    r(windowId).a().a(
                            newX, newY
                    ).a();

                    return true;

                }
        }
        return false;
    }

    private void bindPlayerService() {
        // BIND_AUTO_CREATE starts the service if it isn't running; the connection object is kept
        // in serviceConnection.
        synchronized (this) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // playerService is static, so a disconnect here clears it for every window
                    // instance.
                    playerService = null;
                    serviceBound = false;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    // The binder is wrapped in the AIDL proxy before initPlayer uses it.
                    playerService = UpdateService.Stub.asInterface(service);
                    serviceBound = true;
                    initPlayer();
                }
            };

            bindService(new Intent(this, MusicPlayerService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds the LSPlayer over the connected service, asks it to resume and refresh, and seeds the
     * ticker's position. A RemoteException in any call is printed and the remaining steps are
     * skipped, though player is already assigned if only a later call failed.
     */
    private void initPlayer() {
        try {
            player = new LSPlayer(playerService);
            playerService.resumeService();
            playerService.refreshTrack();

            currentPosition = player.trackPos();
            if (visualizer != null) {
                visualizer.resumeVisualizer(playerService);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Static, so every window instance and the visualizer share the one connection's proxy.
     */
    public static UpdateService playerService = null;

    @Override
    public void e() {
        // The close mask is shown before the superclass call and hidden in f(); a() calls
        // super.f() directly, which leaves the mask as it is.
        if (closeMask != null)
            closeMask.setVisibility(View.VISIBLE);
        super.e();
    }

    @Override
    public void f() {
        if (closeMask != null)
            closeMask.setVisibility(View.GONE);

        super.f();
    }

    @Override
    public void a(StandOutLayoutParams p) {
        // Saves size, position and the four offset fields under the keys that a(int, Window) reads
        // back; h, i, f, g map to t_p, b_p, l_p, r_p, and a single apply at the end writes them
        // together.
        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_width", p.width);
        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_height", p.height);

        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_x", p.x);
        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_y", p.y);

        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_t_p", p.h);
        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_b_p", p.i);

        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_l_p", p.f);
        CachedSettings.getInstance(getApplicationContext()).putInt("stand_out_r_p", p.g);

        CachedSettings.getInstance(getApplicationContext()).apply();
    }

    @Override
    public void g() {
        // Stored before refreshTrack. refreshTrack is skipped when no service is bound.
        CachedSettings.getInstance(getApplicationContext()).putBoolean("stand_out_enabled", false);
        CachedSettings.getInstance(getApplicationContext()).apply();

        if (playerService != null)
            try {
                playerService.refreshTrack();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public int getStatusBarHeight() {
        // 0 when the platform's status_bar_height dimension isn't found.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public StandOutLayoutParams a(int id, Window window) {
        final WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = manager.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        // Unsaved size defaults to 200 dp square.
        int w = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_width", (int) MiscUtils.dpToPx(200, getApplicationContext()));
        int h = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_height", (int) MiscUtils.dpToPx(200, getApplicationContext()));

        // With no saved x, Integer.MIN_VALUE is passed on unchanged, since the clamp below only
        // pulls windows back from the right.
        int x = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_x", Integer.MIN_VALUE);
        // Unsaved y puts the window above screen centre, e.g. at density 2 a 1920 px screen gives
        // 960 − 400 − 50 = 510.
        int y = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_y", size.y / 2 - h - (int) MiscUtils.dpToPx(25, getApplicationContext()));

        int t_p = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_t_p", 0);
        int b_p = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_b_p", 0);

        int l_p = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_l_p", 0);
        int r_p = CachedSettings.getInstance(getApplicationContext()).getInt("stand_out_r_p", 0);

        int statusbarHeight = getStatusBarHeight();
        // Keeps the right edge, less r_p, on screen, e.g. screen 1080, w 600, r_p 20, x 700: 700 +
        // 600 − 20 = 1280 > 1080, so x becomes 500.
        if (x + w - r_p > size.x) {
            x = size.x - w + r_p;
        }

        // Same clamp for the bottom edge, also allowing for the status bar height.
        if (y + h - b_p + statusbarHeight > size.y) {
            y = size.y - h + b_p - statusbarHeight;
        }

        StandOutLayoutParams params = new StandOutLayoutParams(id, w, h, x, y);
        params.h = t_p;
        params.i = b_p;
        params.f = l_p;
        params.g = r_p;

        return params;
    }

    @Override
    public int a(int id) {
        // Adds six flag constants from a_2 to the superclass flags.
        return super.a(id)
                | com.belnevo.musix.standout.a.a_2.f
                | com.belnevo.musix.standout.a.a_2.o
                | com.belnevo.musix.standout.a.a_2.n
                | com.belnevo.musix.standout.a.a_2.m
                | com.belnevo.musix.standout.a.a_2.k
                | com.belnevo.musix.standout.a.a_2.l;
    }

    /**
     * When the title's bottom reaches the play button's vertical middle, the window is treated as
     * too small: texts and skip buttons are hidden and the track number is removed. It expects
     * artistText, trackNumberText, prevView and nextView to exist whenever trackText and
     * playPauseView do.
     */
    private void updateControlsVisibility() {
        if (trackText != null && playPauseView != null) {
            if (trackText.getBottom() >= playPauseView.getTop() + playPauseView.getHeight() / 2) {
                trackText.setVisibility(View.INVISIBLE);

                artistText.setVisibility(View.INVISIBLE);
                trackNumberText.setVisibility(View.GONE);

                prevView.setVisibility(View.INVISIBLE);
                nextView.setVisibility(View.INVISIBLE);
            } else {
                trackText.setVisibility(View.VISIBLE);

                artistText.setVisibility(View.VISIBLE);
                trackNumberText.setVisibility(View.VISIBLE);

                prevView.setVisibility(View.VISIBLE);
                nextView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void i() {
        updateControlsVisibility();
    }

    @Override
    public void a(int id, Window window, View view, MotionEvent event) {

    }

    /**
     * Called from the post in a() once f, g, h and i have been set from the size view.
     */
    abstract public void onWindowPaddingChanged(Window window);

    /**
     * Same units as the duration extra; the ticker adds 1000 per one-second tick, so milliseconds.
     */
    private int currentPosition;
    private int duration;

    private Handler progressHandler;

    /**
     * During normal play the position is advanced locally by 1000 each second; during fast seeking
     * it is read from the player every 200 ms. Rescheduling stops once the position reaches
     * duration, e.g. duration 5000 and position 4500 become 5500, so the bar is not updated and
     * the chain ends.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (!player.ffwding && !player.rewinding)
                    currentPosition += 1000;
                else
                    currentPosition = player.trackPos();

                if (currentPosition < duration) {
                    if (progressBar != null)
                        progressBar.setProgress(currentPosition);

                    if (timeText != null) {
                        timeText.setText(MiscUtils.formatDuration((long) currentPosition));
                    }

                    if (!player.ffwding && !player.rewinding)
                        progressHandler.postDelayed(progressUpdater, 1000);
                    else
                        progressHandler.postDelayed(progressUpdater, 200);
                }

            }
        }
    };
    private FontTextView timeText;

    /**
     * Removing any queued tick first keeps a single chain running; normal play waits a second
     * before the first tick, while fast seeking or no player ticks at once. progressHandler must
     * already exist, which a() ensures.
     */
    void startProgressUpdates() {
        stopProgressUpdates();

        if (player != null && !player.ffwding && !player.rewinding)
            progressHandler.postDelayed(progressUpdater, 1000);
        else
            progressHandler.post(progressUpdater);
    }

    void stopProgressUpdates() {
        if (progressHandler != null && progressUpdater != null)
            progressHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Paths of the last art request, compared against each update so unchanged art isn't reloaded.
     */
    private String currentArt = null;
    private String currentData = null;

    CoverLoader coverLoader;

    private void updateUI(Bundle extras) {
        Log.d(tag, "updateUI");

        if (extras == null)
            return;

        if (artistText != null)
            artistText.setText(extras.getString("com.belnevo.musix.artist"));

        if (trackText != null)
            trackText.setText(extras.getString("com.belnevo.musix.title"));

        if (trackNumberText != null) {
            // The extra is zero-based, so position 0 with size 12 shows 1/12; a size of 0 or a
            // missing one shows --/--.
            int position = extras.getInt("com.belnevo.musix.position", 0)+1;
            int playlistSize = extras.getInt("com.belnevo.musix.playlist_size", 0);

            if (playlistSize != 0) {
                trackNumberText.setText(position + "/" + playlistSize);
            } else
                trackNumberText.setText("--/--");
        }

        try {
            if (playPauseView != null) {
                // Starting or stopping the ticker follows the service's play state; a
                // RemoteException stops it and shows the pause image.
                if (playerService != null && playerService.isPlaying()) {
                    startProgressUpdates();
                    playButton.bind("float_btn_pause");
                } else {
                    stopProgressUpdates();
                    playButton.bind("float_btn_play");
                }
            }
        } catch (RemoteException e) {
            stopProgressUpdates();
            playButton.bind("float_btn_pause");
            e.printStackTrace();
        }

        if (albumArtView != null) {
            String imagePath = extras.getString("com.belnevo.musix.album_image");
            String dataPath = extras.getString("com.belnevo.musix.data", "");

            // Art is requested again when either path changed or when the image path is null, so a
            // track without an image path reloads on every update.
            if (imagePath == null || currentArt == null || !imagePath.equals(currentArt) || !dataPath.equals(currentData)) {
                Display disp = ((android.view.WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point outSize = new Point();
                disp.getSize(outSize);

                // Requests a square of the screen's shorter side, e.g. 1080×1920 gives 1080×1080.
                int width = outSize.x < outSize.y ? outSize.x : outSize.y;
                int height = width;

                TagHelper.getInstance().loadAlbumArt(
                        context,
                        width,
                        height,
                        dataPath,
                        imagePath,
                        new TagHelper.ArtworkCallback() {
                            @Override
                            public void onArtworkLoaded(Bitmap bitmap, String actualArt, String actualData, int actualWidth, int actualHeight, long createTime) {
                                AnimUtils.setImageAnimated(getApplicationContext(), albumArtView, bitmap);
                            }
                        },
                        true);
            }

            // Recorded when the request is made, not when it finishes, so a failed load isn't
            // retried for the same paths.
            currentArt = imagePath;
            currentData = dataPath;
        }

        duration = extras.getInt("com.belnevo.musix.duration", 0);
        currentPosition = extras.getInt("com.belnevo.musix.current_time", 0);

        // With no usable duration the bar keeps its old max, but currentPosition was already
        // updated and the ticker's next tick ends its chain.
        if (duration <= 0)
            return;

        if (progressBar != null) {
            progressBar.setMax(duration);
            progressBar.setProgress(currentPosition);
        }
    }
}
