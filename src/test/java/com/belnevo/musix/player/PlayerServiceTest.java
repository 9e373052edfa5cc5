package com.belnevo.musix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.belnevo.musix.lite.player.ServicePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * The lite player service, started and bound, plays a queue that is handed to it through the
 * binder the way MainActivity hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private static final String[] PATHS = {"/music/one.mp3", "/music/two.mp3", "/music/three.mp3"};
    private static final int DURATION = 180000;

    private UpdateService service;

    @Before
    public void startService() {
        for (String path : PATHS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        ServiceController<ServicePlayer> controller = Robolectric.buildService(ServicePlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), ServicePlayer.class)).create().startCommand(0, 1);
        IBinder binder = controller.get().onBind(controller.getIntent());
        service = UpdateService.Stub.asInterface(binder);
        settle();
    }

    /** Lets the service's 500 ms debounce pass and runs what the main looper has queued. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void giveQueue() throws Exception {
        service.addPlaylistChunk(-1, null, null, null, null, null, null, null);
        service.playList(PATHS,
                new String[]{"Album", "Album", "Album"},
                new String[]{"One", "Two", "Three"},
                new String[]{"Artist", "Artist", "Artist"},
                new String[]{"", "", ""},
                new long[]{1, 2, 3},
                new int[]{DURATION, DURATION, DURATION});
        settle();
    }

    @Test
    public void playsNextPausesAndSeeksTheQueueItIsGiven() throws Exception {
        giveQueue();
        assertEquals(3, service.getPlaylistSize());

        service.playFrom(0, 0);
        settle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentIndex());
        assertEquals("One", service.getTrackName());

        service.playNext();
        settle();
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Two", service.getTrackName());
        assertTrue(service.isPlaying());

        service.pause();
        settle();
        assertFalse(service.isPlaying());

        service.scrollToPosition(60000);
        settle();
        assertEquals(60000, service.getPosition());
    }

    /** Plays the last track to its end in the given repeat mode. */
    private void finishLastTrack(int repeatMode) throws Exception {
        service.setRepeatMode(repeatMode);
        service.playFrom(2, 0);
        settle();
        assertEquals(2, service.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(DURATION + 1000, TimeUnit.MILLISECONDS);
        settle();
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastTrack() throws Exception {
        giveQueue();

        // 1: the queue stops at its end.
        finishLastTrack(1);
        assertFalse(service.isPlaying());
        assertEquals(2, service.getCurrentIndex());

        // 0: the queue starts over.
        finishLastTrack(0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentIndex());

        // 2: the track plays again.
        finishLastTrack(2);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getCurrentIndex());
    }

    @Test
    public void headsetsPauseWhenUnpluggedAndResumeWhenPluggedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        giveQueue();
        service.playFrom(0, 0);
        settle();
        assertTrue(service.isPlaying());

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settle();
        assertFalse(service.isPlaying());
        // A wired connect counts only 2 s after the receiver was registered.
        Thread.sleep(2000);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        settle();
        assertTrue(service.isPlaying());

        Intent bluetooth = new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        context.sendBroadcast(new Intent(bluetooth)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        settle();
        assertFalse(service.isPlaying());
        context.sendBroadcast(new Intent(bluetooth)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        settle();
        assertTrue(service.isPlaying());
    }
}
