package com.belnevo.musix.standout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.ResourceHelper;

import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.standout.ui.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/**
 * The floating player window: shown and closed the way the service and MainActivity ask for it,
 * moved by dragging its body, showing the track the service broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayWindowTest {

    private ServiceController<OverlayWindow> controller;

    @Before
    public void createWindowService() {
        controller = Robolectric.buildService(OverlayWindow.class).create();
    }

    /** The windows are kept in a static list: a window a test leaves shown is closed. */
    @After
    public void closeWindows() {
        StandOutWindow.a(RuntimeEnvironment.getApplication(), OverlayWindow.class);
        deliver(controller);
    }

    /** Runs the window service's pending start commands (the player service's are skipped). */
    private static void deliver(ServiceController<OverlayWindow> controller) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (OverlayWindow.class.getName().equals(started.getComponent().getClassName())) {
                controller.withIntent(started).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        event.setLocation(x, y);
        return event;
    }

    /** A finger at the middle of one of the window's views. */
    private static MotionEvent on(View view, int action) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (View v = view; !(v instanceof Window); v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return touch(action, x, y);
    }

    /** Shows the window, bound to the player service or not yet connected to it. */
    private Window show(boolean bound) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName player = new ComponentName(app, MusicPlayerService.class);
        if (bound) {
            ServicePlayer service = Robolectric.buildService(ServicePlayer.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(player, service.onBind(new Intent(app, ServicePlayer.class)));
        } else {
            shadowOf(app).declareComponentUnbindable(player);
        }
        shadowOf(app).clearStartedServices();
        StandOutWindow.a(app, OverlayWindow.class, 0, null);
        deliver(controller);
        Window window = controller.get().r(0);
        assertNotNull(window);

        // No window manager lays the window out here: do it at its own size.
        window.measure(android.view.View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().height, android.view.View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getLayoutParams().width, window.getLayoutParams().height);
        return window;
    }

    @Test
    public void showsMovesAndClosesTheWindow() {
        Application app = RuntimeEnvironment.getApplication();
        OverlayWindow service = controller.get();
        Window window = show(true);

        int x = window.getLayoutParams().x;
        int y = window.getLayoutParams().y;
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 150));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 45, 180));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 45, 180));
        assertEquals(x + 40, window.getLayoutParams().x);
        assertEquals(y + 30, window.getLayoutParams().y);

        // The service's track data reaches the window.
        app.sendBroadcast(new Intent(AppConstants.getSendDataToUiAction())
                .putExtra("com.belnevo.musix.artist", "Artist").putExtra("com.belnevo.musix.title", "One"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView artist = window.findViewById(ResourceHelper.getViewId("standout_artist_tv"));
        assertEquals("Artist", artist.getText().toString());

        // MainActivity closes it when it comes to the front.
        StandOutWindow.a(app, OverlayWindow.class);
        deliver(controller);
        assertNull(service.r(0));
    }

    @Test
    public void aSeekBeforeThePlayerConnectsMovesTheBar() {
        Window window = show(false);
        ProgressBar bar = window.findViewById(ResourceHelper.getViewId("standout_track_sb"));
        window.dispatchTouchEvent(on(bar, MotionEvent.ACTION_DOWN));
        window.dispatchTouchEvent(on(bar, MotionEvent.ACTION_UP));
        assertEquals(bar.getMax() / 2, bar.getProgress());
    }

    @Test
    public void aQuickTapOnPreviousStartsNoRewindOnTheNextPress() {
        Window window = show(true);
        View previous = window.findViewById(ResourceHelper.getViewId("standout_previous_btn"));
        View play = window.findViewById(ResourceHelper.getViewId("standout_play_pause_btn"));
        window.dispatchTouchEvent(on(previous, MotionEvent.ACTION_DOWN));
        window.dispatchTouchEvent(on(previous, MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

        // Play is pressed within the half second after the tap, and held past its end.
        window.dispatchTouchEvent(on(play, MotionEvent.ACTION_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(controller.get().player.rewinding);
        window.dispatchTouchEvent(on(play, MotionEvent.ACTION_UP));
    }
}
