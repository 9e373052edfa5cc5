/*
 * Tests of the player's longer-lived state, driven through the bound service from the harness:
 * sleep timer, scrobble broadcasts, queue restore after restart, play-history counts, skin
 * switching, and the exit broadcast. Most tests hand over a queue and start a track first. They
 * then move time on with idleFor or settle, and read state back over the binder or from the app's
 * broadcasts and cached settings. Several tests restart the service, so what they check must have
 * been saved before the destroy.
 */
package com.belnevo.musix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.h.ScrobbleBroadcaster;
import com.belnevo.musix.h.ScrobbleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Sleep timer, scrobbling, the kept queue, play history, skin switch and exit, as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStateTest extends PlayerServiceHarness {

    @Test
    public void sleepTimerPausesAtItsEnd() throws Exception {
        giveQueue();
        play(0);
        // The assertions treat the argument as seconds: the timer lies in the future now, and is
        // gone after the looper runs 11 s.
        service.startSleepTimer(10, false);
        assertTrue(service.getSleepTimerTime() > System.currentTimeMillis());
        idleFor(11000);
        settle();
        assertFalse(service.isPlaying());
        // Once the timer fires it reads -1, the same value clearSleepTimer leaves.
        assertEquals(-1L, service.getSleepTimerTime());
    }

    @Test
    public void aSleepTimerSetBeforeARestartStillEndsAfterIt() throws Exception {
        giveQueue();
        play(0);
        // The timer is set before the restart, and the new service must still fire it at its
        // original end. The 31 s idle covers the 30 s given.
        service.startSleepTimer(30, false);

        restart();
        play(0);
        idleFor(31000);
        settle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void sleepTimerExtendedOrClearedLetsPlayOnAndCanStartPlayAtItsEnd() throws Exception {
        giveQueue();
        play(0);
        service.startSleepTimer(10, false);
        // An extension of 60 pushes the end past now + 60 s, so the 11 s idle does not pause
        // playback.
        service.extendSleepTimer(60);
        idleFor(11000);
        assertTrue(service.isPlaying());
        assertTrue(service.getSleepTimerTime() > System.currentTimeMillis() + 60000);
        service.clearSleepTimer();
        assertEquals(-1L, service.getSleepTimerTime());
        // With the timer cleared, a further 61 s, past the extended end, still leaves the track
        // playing.
        idleFor(61000);
        assertTrue(service.isPlaying());

        service.pause();
        settle();
        // The true flag turns the timer into a start timer. From a paused state, its end resumes
        // playback instead of pausing.
        service.startSleepTimer(5, true);
        assertTrue(service.isSleepTimerPlay());
        idleFor(6000);
        settle();
        assertTrue(service.isPlaying());
    }

    /**
     * Scans every broadcast the application has sent and keeps the last one with the scrobble
     * action. Returns null if none was sent.
     */
    private static Intent lastScrobble() {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.adam.aslfms.notify.playstatechanged".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void aTrackChangeIsBroadcastToTheScrobbler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The scrobbler singletons keep the context of the first test that made them.
        for (Class<?> type : new Class<?>[]{ScrobbleManager.class, ScrobbleBroadcaster.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        giveQueue();
        // Mode 1 turns scrobble broadcasts on. Mode 0 at the end turns them off again.
        service.setScrobbleMode(1);
        play(0);
        Thread.sleep(1000);
        service.playNext();
        settle();
        Intent last = lastScrobble();
        assertEquals("Two", last.getStringExtra("track"));
        assertEquals("Artist", last.getStringExtra("artist"));
        // State 0 marks a track that has just started, and state 2 below marks a pause. Duration
        // is sent in seconds: 180000 / 1000 = 180.
        assertEquals(0, last.getIntExtra("state", -1));
        assertEquals(DURATION / 1000, last.getIntExtra("duration", -1));
        assertEquals(context.getPackageName(), last.getStringExtra("app-package"));

        service.pause();
        settle();
        assertEquals(2, lastScrobble().getIntExtra("state", -1));
        service.setScrobbleMode(0);
    }

    @Test
    public void theQueueAndTrackAreRestoredWhenTheServiceStartsAgain() throws Exception {
        giveQueue();
        play(1);
        service.scrollToPosition(30000);
        settle();

        restart();
        assertEquals(3, service.getPlaylistSize());
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Two", service.getTrackName());
        // A 2500 ms tolerance allows for the real and looper time that settle and restart spend
        // around the saved position.
        assertEquals(30000, service.getPosition(), 2500);
    }

    @Test
    public void playsAreCountedInTheHistoryUntilTaken() throws Exception {
        giveQueue();
        // Both loops drain what earlier plays recorded until the service answers with an empty
        // first field. The checks below then see only this test's plays.
        while (!"".equals(service.getHistoryCounts()[0])) {
            // takes what earlier plays counted
        }
        while (!"".equals(service.getHistoryNames()[1])) {
            // and dated
        }
        play(2);
        // Playing index 2 twice, half a second apart, shows up as one entry: the path, with a
        // count of "2".
        Thread.sleep(600);
        play(2);
        String[] counted = service.getHistoryCounts();
        assertEquals(PATHS[2], counted[0]);
        assertEquals("2", counted[1]);
        // Counts are handed out once. The next call, made straight after, finds nothing left.
        assertEquals("", service.getHistoryCounts()[0]);

        // Each played track's date is taken once, one track a call.
        play(0);
        Set<String> dated = new HashSet<>();
        // Each call takes one dated track. Two calls yield both played paths in some order, and a
        // third call returns empty.
        for (int i = 0; i < 2; i++) {
            String[] taken = service.getHistoryNames();
            assertFalse(taken[1].isEmpty());
            dated.add(taken[0]);
        }
        assertEquals(new HashSet<>(Arrays.asList(PATHS[0], PATHS[2])), dated);
        assertEquals("", service.getHistoryNames()[0]);
    }

    @Test
    public void aSkinSwitchIsKeptAndTakesTheSkinsResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        giveQueue();
        // The skin package is both saved to cached settings and loaded into ResourceHelper. The
        // idle gives the debounced save time to run.
        service.loadSkin("com.belnevo.musix.skin.night");
        settle();
        idleFor(1000);
        assertEquals("com.belnevo.musix.skin.night",
                CachedSettings.getInstance(context).getString(AppConstants.skinPkgPrefKey, null));
        assertEquals("com.belnevo.musix.skin.night", ResourceHelper.getRemotePackage());

        // A restarted service takes the kept skin.
        ResourceHelper.setRemoteSource(context.getPackageName(), null);
        restart();
        assertEquals("com.belnevo.musix.skin.night", ResourceHelper.getRemotePackage());
        // Switches back to the app's own package so the night skin held by ResourceHelper's static
        // state does not carry into other tests.
        service.loadSkin(context.getPackageName());
        settle();
        idleFor(1000);
    }

    @Test
    public void exitStopsPlayingAndMarksTheServiceExited() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        giveQueue();
        play(0);
        idleFor(2000);
        // Sends the UI-update broadcast with action code 3, which the assertions treat as exit:
        // playback stops and the exited flag is saved.
        context.sendBroadcast(new Intent(AppConstants.getUiUpdateAction())
                .putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 3));
        settle();
        assertFalse(service.isPlaying());
        assertTrue(CachedSettings.getInstance(context).getBoolean("com.belnevo.musix.action.service_exited", false));

        // After exit the headset buttons no longer start playback.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY)));
        settle();
        assertFalse(service.isPlaying());
    }
}
