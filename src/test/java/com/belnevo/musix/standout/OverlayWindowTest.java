package com.belnevo.musix.standout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.ResourceHelper;

import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.standout.ui.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The floating player window: shown and closed the way the service and MainActivity ask for it,
 * moved by dragging its body, showing the track the service broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayWindowTest {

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

    @Test
    public void showsMovesAndClosesTheWindow() {
        Application app = RuntimeEnvironment.getApplication();
        // The window binds to the player service.
        ServicePlayer player = Robolectric.buildService(ServicePlayer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
                player.onBind(new Intent(app, ServicePlayer.class)));
        shadowOf(app).clearStartedServices();
        ServiceController<OverlayWindow> controller = Robolectric.buildService(OverlayWindow.class).create();
        OverlayWindow service = controller.get();

        StandOutWindow.a(app, OverlayWindow.class, 0, null);
        deliver(controller);
        Window window = service.r(0);
        assertNotNull(window);

        // No window manager lays the window out here: do it at its own size.
        window.measure(android.view.View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().height, android.view.View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getLayoutParams().width, window.getLayoutParams().height);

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
}
