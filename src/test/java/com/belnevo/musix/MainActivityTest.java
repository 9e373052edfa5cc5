/*
 * Tests static helpers of MainActivity by plugging Recorder handlers into its static handler
 * fields and reading back what they received. Those fields and mode flags are static and outlive
 * each test, so tearDown resets them. Other tests cover the overlay check and its menu, the single
 * message sent for quick repeated reconnects, and which third of the device id is stored.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.belnevo.musix.g.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Keeps what a handler is sent, as MainActivity's lists and player fragment would get it. */
    private static class Recorder extends Handler {
        /**
         * Each msg.obj in order of arrival; a test casts the entries to the array type it expects.
         */
        final List<Object> received = new ArrayList<Object>();

        Recorder() {
            // Bound to the main looper, a Recorder handles nothing until the test idles that
            // looper's shadow.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            received.add(msg.obj);
        }
    }

    @Before
    public void setUp() {
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).get();
        // buildActivity without setup creates the activity but runs no lifecycle; static code
        // reading currentActivity finds this instance.
        MainActivity.currentActivity = activity;
    }

    @After
    public void tearDown() {
        MainActivity.equalizerShown = MainActivity.inTagMode = MainActivity.flagQ = false;
        MainActivity.inResetMode = MainActivity.inEditMode = false;
        MainActivity.mainHandler2 = MainActivity.playerHandler2 = null;
        MainActivity.mainHandler3 = MainActivity.playlistHandler = null;
        MainActivity.backgroundHandler = null;
    }

    private static void waitFor(Recorder recorder, int count) throws InterruptedException {
        // The messages are sent from a thread of their own, then handled on the main looper.
        for (int i = 0; i < 100 && recorder.received.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sortMessagesReachTheListOfTheirRoute() throws InterruptedException {
        Recorder tracks = new Recorder(), groups = new Recorder(), inside = new Recorder(), queue = new Recorder();
        MainActivity.mainHandler2 = tracks;
        MainActivity.playerHandler2 = groups;
        MainActivity.mainHandler3 = inside;
        MainActivity.playlistHandler = queue;

        // The three arguments choose the route: (0,0,0) reaches mainHandler2, (0,0,3) reaches
        // playerHandler2, and (0,2,0) reaches mainHandler3.
        MainActivity.sendPlayerMessageFor(0, 0, 0);
        waitFor(tracks, 1);
        MainActivity.sendPlayerMessageFor(0, 0, 3);
        waitFor(groups, 1);
        MainActivity.sendPlayerMessageFor(0, 2, 0);
        waitFor(inside, 1);
        MainActivity.dispatchPlayerMessage(2, 0, 0, 5, 16);
        waitFor(queue, 1);

        // The track list gets 9 followed by two -1 values.
        assertArrayEquals(new int[] { 9, -1, -1 }, (int[]) tracks.received.get(0));
        assertEquals(1, groups.received.size());
        assertEquals(1, inside.received.size());
        // The queue gets an extra 0 before the sort field and order.
        assertArrayEquals(new int[] { 9, 0, 5, 16 }, (int[]) queue.received.get(0));
        // Still one message: none of the other sends reached the track list.
        assertEquals(1, tracks.received.size());
    }

    @Test
    public void visualizerSettingsCountAsAnOverlay() {
        assertFalse(MainActivity.isOverlayVisible());
        MainActivity.flagQ = true;
        assertTrue(MainActivity.isOverlayVisible());

        // Over an overlay the menu offers only reset, help and exit, on any page.
        ArrayList<MenuItem> items = activity.buildMenuItems(1, true);
        assertEquals(3, items.size());
        assertEquals(ResourceHelper.getStringId("menu_reset_settings"), items.get(0).getId());
        assertEquals(ResourceHelper.getStringId("menu_audiolib_exit"), items.get(2).getId());
    }

    @Test
    public void reconnectAsksTheUiHandlerOnceForQuickRepeats() throws InterruptedException {
        Recorder ui = new Recorder();
        MainActivity.backgroundHandler = ui;
        Thread.sleep(600);
        // Two calls with no pause between them yield only one message, holding the single Integer
        // 24.
        MainActivity.reconnectService();
        MainActivity.reconnectService();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ui.received.size());
        assertArrayEquals(new Integer[] { 24 }, (Integer[]) ui.received.get(0));
    }

    @Test
    public void setupKeyIndexTellsWhichThirdOfTheDeviceIdIsStored() {
        // A fixed ANDROID_ID gives the stored thirds a known source.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        // Nothing stored yet: the first third is stored and found.
        assertEquals(0, MainActivity.getSetupKeyIndex());
        MainActivity.storeSetupKeyMiddle();
        assertEquals(1, MainActivity.getSetupKeyIndex());
        MainActivity.storeSetupKeyEnd();
        assertEquals(2, MainActivity.getSetupKeyIndex());
    }
}
