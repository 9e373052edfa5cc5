/*
 * Starts the lite player service under Robolectric, binds it under the full player's class so the
 * lock screen connects to it, gives it a two-track queue from a temporary album folder that also
 * holds a cover image, then opens the lock-screen activity and drives it with clicks, raw touches
 * and swipes. Each shared helper advances the paused main looper, and settle also sleeps in real
 * time because the service debounces actions on the wall clock; settleUntil polls for a state
 * instead of waiting a fixed time. Each test reads views by resource name and compares what the
 * screen shows with what the service reports.
 */
package com.belnevo.musix.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.widgets.DevicePlayerService;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.visualizator.LockScreenVisualizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The lock-screen player, started the way the full player service starts it on screen-off, bound
 * to the lite player service that plays a queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private UpdateService service;
    private String[] paths;

    @Before
    public void playQueue() throws Exception {
        // The swipe hint of the lock screen bobs for as long as the screen shows; frames then come
        // with the clock only, or the looper would never idle.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        File album = temp.newFolder("Album");
        paths = new String[]{new File(album, "one.mp3").getPath(), new File(album, "two.mp3").getPath()};
        for (String path : paths) {
            new FileOutputStream(path).close();
            // ShadowMediaPlayer needs media info for every data source it is asked to prepare;
            // 180000 is the duration in ms, matching the lengths passed to playList, and 0 the
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        // The red cover.png beside the tracks is the folder cover that
        // showsTheFolderCoverOverItsBlurredCopy expects to find.
        try (FileOutputStream out = new FileOutputStream(new File(album, "cover.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // startCommand(0, 1) passes no flags and start id 1, so the service is started as well as
        // bound below.
        ServiceController<DevicePlayerService> controller = Robolectric.buildService(DevicePlayerService.class,
                new Intent(app, DevicePlayerService.class)).create().startCommand(0, 1);
        // onBind is called directly and its binder wrapped by the AIDL stub, so the test talks to
        // the service through the same interface its clients use.
        IBinder binder = controller.get().onBind(controller.getIntent());
        service = UpdateService.Stub.asInterface(binder);
        // The lock screen binds the player service by its full-version class.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), binder);
        // Called with -1 and all nulls before the queue is sent; PlayerControlsTest makes the same
        // call before playList.
        service.addPlaylistChunk(-1, null, null, null, null, null, null, null);
        service.playList(paths, new String[]{"Album", "Album"}, new String[]{"One", "Two"},
                new String[]{"Artist", "Artist"}, new String[]{"", ""}, new long[]{1, 2}, new int[]{180000, 180000});
        // Playback is under way before any test opens the lock screen; the 600 ms settle lets the
        // debounced start take effect.
        service.playFrom(0, 0);
        settle(600);
    }

    private static void settle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        // The service's 500 ms debounce of player actions runs on the wall clock.
        Thread.sleep(600);
        // After the real wait, whatever the debounced action posted to the main looper is run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the player service reports the state, for up to 5 s. */
    private static void settleUntil(Callable<Boolean> state) throws Exception {
        // At most 25 rounds of 200 ms looper time plus 100 ms real sleep, ending early once the
        // state holds; it never fails by itself, so the assertion after each call is what catches
        // a state never reached.
        for (int i = 0; i < 25 && !state.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private ActivityController<LockScreen> showLockScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // NEW_TASK matches a start from a service context; setup runs the activity through create,
        // start, resume and visible.
        ActivityController<LockScreen> controller = Robolectric.buildActivity(LockScreen.class,
                new Intent(app, LockScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        settle(600);
        return controller;
    }

    private static String text(LockScreen screen, String id) {
        return ((TextView) screen.findViewById(ResourceHelper.getViewId(id))).getText().toString();
    }

    @Test
    public void showsTheTrackAndDrivesThePlayer() throws Exception {
        LockScreen screen = showLockScreen().get();
        assertEquals("One", text(screen, "title_tv"));
        assertEquals("Artist", text(screen, "artist_tv"));
        // The count reads current position plus one over the queue length: index 0 of 2 shows 1/2.
        assertEquals("1/2", text(screen, "count_tv"));

        screen.findViewById(ResourceHelper.getViewId("play_btn")).performClick();
        // The first click pauses the playing track; the 1000 ms settle outlasts the 500 ms
        // debounce.
        settle(1000);
        assertFalse(service.isPlaying());
        screen.findViewById(ResourceHelper.getViewId("play_btn")).performClick();
        settleUntil(() -> service.isPlaying());
        assertTrue(service.isPlaying());
        // Waits out the debounce window so the next click is not swallowed.
        settle(600);

        screen.findViewById(ResourceHelper.getViewId("next_btn")).performClick();
        settleUntil(() -> "Two".equals(text(screen, "title_tv")));
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Two", text(screen, "title_tv"));
        assertEquals("2/2", text(screen, "count_tv"));

        // A tap on the cover turns the visualizer to its next style, which the service keeps.
        LockScreenVisualizer visualizer = screen.findViewById(ResourceHelper.getViewId("visualizer"));
        int style = visualizer.visStyle;
        screen.findViewById(ResourceHelper.getViewId("cover_fl")).performClick();
        assertNotEquals(style, visualizer.visStyle);
        // The new style is also stored in the service, whose loadVisualizerTab returns it.
        assertEquals(visualizer.visStyle, service.loadVisualizerTab());

        // A finger's long press on play stops, and its release does not play; the next tap plays.
        settle(600);
        View play = screen.findViewById(ResourceHelper.getViewId("play_btn"));
        touch(play, MotionEvent.ACTION_DOWN, play.getWidth() / 2f, play.getHeight() / 2f);
        // Holding past ViewConfiguration's long-press timeout makes the touch a long press, not a
        // tap.
        settle(ViewConfiguration.getLongPressTimeout() + 100); // held a while past the long-press timeout
        touch(play, MotionEvent.ACTION_UP, play.getWidth() / 2f, play.getHeight() / 2f);
        // Used here as a bounded wait: playing should stay false, so the loop normally runs its
        // full 5 s before the assertion.
        settleUntil(() -> service.isPlaying());
        assertFalse(service.isPlaying());
        play.performClick();
        settleUntil(() -> service.isPlaying());
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousTappedBeforeThePlayerAnswersIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resumed, its bind to the player service sent but not yet answered.
        LockScreen screen = Robolectric.buildActivity(LockScreen.class,
                new Intent(app, LockScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).create().start().resume().get();
        // The user taps previous as the screen shows, before the player service has answered.
        screen.findViewById(ResourceHelper.getViewId("prev_btn")).performClick();
        settle(600);
        // The tap changed nothing: still the first track, index 0.
        assertEquals(0, service.getCurrentIndex());
        assertEquals("One", text(screen, "title_tv"));
    }

    @Test
    public void showsTheFolderCoverOverItsBlurredCopy() throws Exception {
        LockScreen screen = showLockScreen().get();
        ImageView cover = screen.findViewById(ResourceHelper.getViewId("album_art"));
        ImageView background = screen.findViewById(ResourceHelper.getViewId("bg_lock"));
        // Polls up to 20 rounds until the background holds a TransitionDrawable, the cross-fade to
        // the blurred cover.
        for (int i = 0; i < 20 && !(background.getDrawable() instanceof TransitionDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, cover.getVisibility());
        TransitionDrawable fade = (TransitionDrawable) background.getDrawable();
        // Layer 1 is the layer the transition fades to.
        assertTrue(fade.getDrawable(1) instanceof BitmapDrawable);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lets the screen's animations run frame by frame (a paused choreographer draws one frame per
     * step of the clock).
     */
    private static void animate(long millis) {
        // One 16 ms step per frame, about 60 frames a second: 400 ms gives 25 frames.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void swipeClosesIt() throws Exception {
        ActivityController<LockScreen> controller = showLockScreen();
        View root = controller.get().findViewById(ResourceHelper.getViewId("root_lock"));
        int width = root.getWidth();
        assertTrue(width > 0);
        float y = root.getHeight() / 2f;
        // A short swipe slides back.
        View content = ((ViewGroup) root).getChildAt(0);
        // Worked numbers: down at 0.8 of the width, then moves to 0.65 and 0.6, so the content
        // follows by -0.2 of the width, under a third, and slides back on release.
        touch(root, MotionEvent.ACTION_DOWN, width * 0.8f, y);
        touch(root, MotionEvent.ACTION_MOVE, width * 0.65f, y);
        touch(root, MotionEvent.ACTION_MOVE, width * 0.6f, y);
        assertEquals(-width * 0.2f, content.getTranslationX(), 1f);
        touch(root, MotionEvent.ACTION_UP, width * 0.6f, y);
        animate(400);
        assertEquals(0f, content.getTranslationX(), 0f);
        assertFalse(controller.get().isFinishing());
        // A swipe over a third of the width closes it.
        touch(root, MotionEvent.ACTION_DOWN, width * 0.8f, y);
        // Down at 0.8 and on to 0.2 drags 0.6 of the width, over a third, so the release finishes
        // the activity.
        touch(root, MotionEvent.ACTION_MOVE, width * 0.5f, y);
        touch(root, MotionEvent.ACTION_MOVE, width * 0.2f, y);
        touch(root, MotionEvent.ACTION_UP, width * 0.2f, y);
        animate(400);
        assertTrue(controller.get().isFinishing());
    }
}
