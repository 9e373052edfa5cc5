/*
 * Drives PlaybackBroadcastListener with hand-built UI-update intents and checks the player
 * position and the state of each row in the current playlist. setUp stores three items as page 0
 * of MainActivity's static map and sets the static playlist, tab and position fields to 0;
 * tearDown clears the map and the loaded flag. Each broadcast call gives an intent straight to
 * onReceived, then waits for the listener's worker executor and idles the main looper, so the
 * assertions see finished work.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belnevo.musix.dragndrop.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

/** The service's play/pause/stop broadcasts mark the playing row of the current playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackBroadcastListenerTest {

    /**
     * Built on an activity instance that Robolectric creates without running any lifecycle
     * callbacks.
     */
    private PlaybackBroadcastListener listener;
    /**
     * The same list object stored under key 0 in itemsByPage, so states() sees whatever the
     * listener writes to its items.
     */
    private ArrayList<Item> queue;

    @Before
    public void setUp() throws Exception {
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        AppHost.newDatabase();
        queue = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // song id i, queue row 100 + i
            queue.add(new Item(i, "Song " + i, 0, 0, "/m/" + i + ".mp3", 1000, "", "", "", 100 + i, 0, 0, 0, 0,
                    0, 0, i, i, 0, ""));
        }
        MainActivity.itemsByPage = new HashMap<>();
        MainActivity.itemsByPage.put(0, queue);
        MainActivity.currentPlaylistId = 0;
        MainActivity.queueTabPosition = 0;
        MainActivity.currentPosition = 0;
        MainActivity.viewPagerPosition = 1;
        // Broadcasts are acted on only while this is true; the second test clears it to check that
        // they are ignored.
        MainActivity.isLoaded = true;
        listener = new PlaybackBroadcastListener(Robolectric.buildActivity(MainActivity.class).get());
    }

    @After
    public void tearDown() {
        MainActivity.itemsByPage = null;
        MainActivity.isLoaded = false;
    }

    /**
     * The action codes in these tests are 1 for play, 0 for pause and 2 for stop; position is the
     * row index and rowId is the queue row id the items were built with.
     */
    private void broadcast(int action, int position, int rowId) throws InterruptedException {
        Intent intent = new Intent(AppConstants.getUiUpdateAction());
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", action);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position", position);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position.rowid", rowId);
        // Calls the receiver directly, so no system broadcast delivery is involved.
        listener.onReceived(RuntimeEnvironment.getApplication(), intent);
        // play and pause walk the list on one worker thread, in arrival order: wait for it to get here
        try {
            ((java.util.concurrent.ExecutorService) org.robolectric.util.ReflectionHelpers.getStaticField(
                    PlaybackBroadcastListener.class, "trackStateExecutor")).submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            // A worker that has not drained within 10 seconds fails the test instead of leaving it
            // hanging.
            throw new AssertionError(e);
        }
        // Runs whatever the worker posted to the main thread before the caller reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row states in queue order; for example, after a play at position 2 this gives {0, 0, 1}.
     */
    private int[] states() {
        int[] states = new int[queue.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = queue.get(i).getState();
        }
        return states;
    }

    @Test
    public void playPauseAndStopMarkTheRow() throws Exception {
        // Play of row 102: currentPosition becomes 2, and only the third row is marked 1.
        broadcast(1, 2, 102);
        assertEquals(2, MainActivity.currentPosition);
        assertEquals("[0, 0, 1]", java.util.Arrays.toString(states()));

        // Pause of the same row turns its state from 1 to 2.
        broadcast(0, 2, 102);
        assertEquals("[0, 0, 2]", java.util.Arrays.toString(states()));

        // Play moving to row 0 marks that row 1 and resets the previously playing third row to 0.
        broadcast(1, 0, 100);
        assertEquals(0, MainActivity.currentPosition);
        assertEquals("[1, 0, 0]", java.util.Arrays.toString(states()));

        // stop marks the row at the broadcast position as stopped (2), leaving the others
        broadcast(2, 0, 100);
        assertEquals("[2, 0, 0]", java.util.Arrays.toString(states()));
    }

    @Test
    public void broadcastsBeforeTheScreenIsLoadedAreIgnored() throws Exception {
        // With the flag cleared, the play leaves currentPosition at 0 from setUp and every row at
        // 0.
        MainActivity.isLoaded = false;
        broadcast(1, 2, 102);
        assertEquals(0, MainActivity.currentPosition);
        assertEquals("[0, 0, 0]", java.util.Arrays.toString(states()));
    }
}
