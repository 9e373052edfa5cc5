package com.belnevo.musix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.belnevo.musix.lite.RemoteMediaControlReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The lite player service, started and bound, plays a queue that is handed to it through the
 * binder the way MainActivity hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends PlayerServiceHarness {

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

        // With the music volume up, a click of the headset's button (handed to the app's media button receiver)
        // pauses once the beep (on by default) has played.
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            new RemoteMediaControlReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        idleFor(1000);
        settle();
        assertFalse(service.isPlaying());
    }
}
