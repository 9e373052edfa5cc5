/*
 * Checks that ServiceDatabase saves the player queue and gives it back in the order it was saved,
 * keeps that queue when an empty one is saved, and counts listens per file path. Writes go to the
 * database's writer thread through execute, so each check first calls drain, which queues a latch
 * countdown behind the earlier work and waits for it. The track helper builds each queue entry as
 * a map of string keys.
 */
package com.belnevo.musix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// The lite Application class is not in the build yet (see the README).
@Config(application = android.app.Application.class)
public class ServiceDatabaseTest {

    /**
     * Every value is a string, including the row number and the time, because the queue entries
     * are string-to-string maps.
     */
    private static HashMap<String, String> track(String row, String path, String title) {
        HashMap<String, String> item = new HashMap<>();
        item.put("row", row);
        item.put("soundUri", path);
        item.put("trackName", title);
        item.put("artistName", "Artist");
        item.put("albomName", "Album");
        item.put("time", "1000");
        return item;
    }

    /** Waits until the database's single writer thread has run everything queued before. */
    private static void drain(ServiceDatabase db) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The countdown runs only after all work queued earlier has finished, since the writer
        // runs its tasks in order.
        db.execute(done::countDown);
        // await gives up after 5 s without failing the test; the assertions after it then catch an
        // unfinished write.
        done.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void queueIsKeptAndRestoredInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceDatabase db = ServiceDatabase.getInstance(context);
        ArrayList<HashMap<String, String>> queue = new ArrayList<>();
        // The row numbers are saved in the order 7 then 3, so a restore that sorted by row would
        // give "a" first; the checks below expect the order of saving.
        queue.add(track("7", "/music/b.mp3", "B"));
        queue.add(track("3", "/music/a.mp3", "A"));
        db.replacePlaylist(queue);
        drain(db);

        ArrayList<HashMap<String, String>> restored = db.getPlaylist();
        assertEquals(2, restored.size());
        assertEquals("/music/b.mp3", restored.get(0).get("soundUri"));
        assertEquals("A", restored.get(1).get("trackName"));
        // track() never sets "shuffle", so this value is added by getPlaylist when it restores the
        // queue.
        assertEquals("1", restored.get(1).get("shuffle"));

        // An empty queue rolls back, so the saved one survives.
        db.replacePlaylist(new ArrayList<HashMap<String, String>>());
        drain(db);
        assertEquals(2, db.getPlaylist().size());

        // Two listens of the same path must add up to a count of 2 in the map that
        // takeMostListened returns, keyed by path.
        db.incrementListeningCount("/music/a.mp3");
        db.incrementListeningCount("/music/a.mp3");
        drain(db);
        assertEquals(Integer.valueOf(2), db.takeMostListened().get("/music/a.mp3"));
    }
}
