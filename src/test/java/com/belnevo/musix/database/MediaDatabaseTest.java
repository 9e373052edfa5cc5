/*
 * Each test resets MediaDatabase's static instance and firstRun fields so getInstance builds a
 * fresh database, then drives it only through its methods. song() builds a full songs row with
 * path "/music/<title>.mp3" whose id also sets duration and track, addSongs inserts rows in one
 * call, and titles drains and closes a cursor. The cases cover the default queue and favorites
 * turns, playlist create, rename, copy and delete, positions within a turn, queue replacement
 * against appending, the queue's origin, smart lists, play counts and lookup by path.
 */
package com.belnevo.musix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
// The lite Application class is not in the build yet (see the README).
@Config(application = android.app.Application.class)
public class MediaDatabaseTest {

    private Context context;
    private MediaDatabase db;

    @Before
    public void freshDatabase() throws Exception {
        // The helper is a process-wide singleton that builds its tables once; every test gets a
        // new one over the new application's data directory.
        for (String name : new String[]{"instance", "firstRun"}) {
            // getDeclaredField reaches the fields whatever their access, and setAccessible lets
            // the test write them; firstRun goes back to TRUE and instance to null.
            Field field = MediaDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("firstRun") ? Boolean.TRUE : null);
        }
        context = RuntimeEnvironment.getApplication();
        db = MediaDatabase.getInstance(context);
    }

    /**
     * Only fileDate, listens and recentlyPlayed vary between songs; album_id 5 links each song to
     * the albums_tbl row inserted in the ordering test.
     */
    private static ContentValues song(long id, String title, long fileDate, int listens, long recentlyPlayed) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("title", title);
        cv.put("artist_id", 3);
        cv.put("album_id", 5);
        cv.put("_data", "/music/" + title + ".mp3");
        cv.put("duration", 1000 * id);
        cv.put("_display_name", title + ".mp3");
        cv.put("artist", "Artist");
        cv.put("album", "Album");
        cv.put("favorite", 0);
        cv.put("date_added", 100);
        cv.put("file_date", fileDate);
        cv.put("listing_count", listens);
        cv.put("recently_played", recentlyPlayed);
        cv.put("year", 2001);
        cv.put("track", (int) id);
        return cv;
    }

    private void addSongs(ContentValues... songs) {
        ArrayList<ContentValues> list = new ArrayList<>();
        for (ContentValues cv : songs) list.add(cv);
        db.insertSongs(list);
    }

    /**
     * The column index is looked up by name, and the cursor is closed here so callers need not.
     */
    private static ArrayList<String> titles(Cursor cursor) {
        ArrayList<String> result = new ArrayList<>();
        while (cursor.moveToNext()) result.add(cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();
        return result;
    }

    @Test
    public void newDatabaseHasTheSchemaWithQueueAndFavorites() {
        assertTrue(db.hasFullSchema());
        // Two turns exist: the queue at 0 and favorites at 1, named from the "queue_name" and
        // "favorites" string resources.
        assertEquals(2, db.getTurnCount());
        assertEquals(context.getString(context.getResources().getIdentifier("queue_name", "string", context.getPackageName())),
                db.getTurnName(0));
        assertEquals(context.getString(context.getResources().getIdentifier("favorites", "string", context.getPackageName())),
                db.getTurnName(1));
        Cursor open = db.getOpenTurns();
        assertEquals(2, open.getCount());
        open.close();
    }

    @Test
    public void playlistIsCreatedRenamedCopiedAndDeleted() {
        // insertTurn returns the new turn's id, used by every later call.
        int rock = db.insertTurn("Rock", "t0", "t0", 0, 1);
        assertTrue(db.turnExists("Rock"));
        // New turns go after the queue (order 0) and favorites (order 1).
        assertEquals(2, db.getTurnOrder(rock));

        // updateTurn reports one changed row; the old name no longer exists afterwards.
        assertEquals(1, db.updateTurn(rock, "Jazz", "t1"));
        assertEquals("Jazz", db.getTurnName(rock));
        assertFalse(db.turnExists("Rock"));

        addSongs(song(1, "A", 10, 0, 0), song(2, "B", 20, 0, 0));
        db.insertTurnSupport(new long[]{1, 2}, rock, new int[]{1, 2}, 0, 0);
        // A copy is a new turn holding the same songs (CopyPlaylistDialog + AddTracksTask).
        int copy = db.insertTurn("Jazz 1", "t2", "t2", 0, 1);
        db.insertTurnSupport(new long[]{1, 2}, copy, new int[]{1, 2}, 0, 0);
        assertEquals(titles(db.getTurnSongs(rock)), titles(db.getTurnSongs(copy)));
        // The copy is ordered 3, after queue, favorites and the first playlist.
        assertEquals(3, db.getTurnOrder(copy));

        db.deleteTurn(rock);
        assertFalse(db.turnExists("Jazz"));
        assertTrue(db.turnExists("Jazz 1"));
    }

    @Test
    public void tracksAreAddedInPositionOrderAndRearranged() {
        addSongs(song(1, "A", 10, 0, 0), song(2, "B", 20, 0, 0), song(3, "C", 30, 0, 0));
        ContentValues album = new ContentValues();
        album.put("_id", 5);
        album.put("album", "Album");
        album.put("album_art", "/art/5.jpg");
        db.getDatabase().insert("albums_tbl", null, album);
        int turn = db.insertTurn("Mix", "t", "t", 0, 1);

        // Song ids 3, 1, 2 get positions 2, 1, 3, so reading by position gives A, C, B; rows come
        // back in input order, so rows[1] belongs to song 1, the first by position.
        long[] rows = db.insertTurnSupport(new long[]{3, 1, 2}, turn, new int[]{2, 1, 3}, 0, 0);
        Cursor songs = db.getTurnSongs(turn);
        assertTrue(songs.moveToFirst());
        // album_art comes from albums_tbl through the songs' album_id 5.
        assertEquals("/art/5.jpg", songs.getString(songs.getColumnIndex("album_art")));
        assertEquals(rows[1], songs.getLong(songs.getColumnIndex("turn_support_id")));
        songs.close();
        assertEquals("[A, C, B]", titles(db.getTurnSongs(turn)).toString());
        // 3 is the largest position given.
        assertEquals(3, db.getMaxTurnPosition(turn));

        // Arranging rewrites positions by song id.
        db.updateTurnSupportPositions(new long[]{2, 3, 1}, new int[]{0, 1, 2}, turn);
        assertEquals("[B, C, A]", titles(db.getTurnSongs(turn)).toString());

        // Status and play flags are written by queue row id.
        db.updateTurnSupportPlay(new long[]{rows[0]}, new int[]{1}, new int[]{4}, 1);
        Cursor c = db.getTurnSongs(turn);
        c.moveToPosition(1);
        assertEquals("C", c.getString(c.getColumnIndex("title")));
        assertEquals(4, c.getInt(c.getColumnIndex("status")));
        assertEquals(1, c.getInt(c.getColumnIndex("play")));
        c.close();

        db.removeAllTracksFromQueue(turn);
        assertEquals(0, titles(db.getTurnSongs(turn)).size());
    }

    @Test
    public void queueIsReplacedButOtherTurnsAreAppended() {
        addSongs(song(1, "A", 10, 0, 0), song(2, "B", 20, 0, 0));
        // For turn 0 the second call replaces the first, leaving only B.
        db.setTurnSongs(false, 0, new long[]{1}, 0, new int[]{0}, 0, 0);
        db.setTurnSongs(false, 0, new long[]{2}, 0, new int[]{0}, 0, 0);
        assertEquals("[B]", titles(db.getTurnSongs(0)).toString());

        int turn = db.insertTurn("Mix", "t", "t", 0, 1);
        // For any other turn, the calls append, so A at position 0 and B at 1 both stay.
        db.setTurnSongs(false, 0, new long[]{1}, turn, new int[]{0}, 0, 0);
        db.setTurnSongs(false, 0, new long[]{2}, turn, new int[]{1}, 0, 0);
        assertEquals("[A, B]", titles(db.getTurnSongs(turn)).toString());
    }

    @Test
    public void queueRemembersWhereItCameFrom() {
        db.setTurnFrom(0, 5, -1, "/music/rock");
        Object[] from = db.getTurnFrom(0);
        assertEquals(5, from[0]);
        assertEquals("/music/rock", from[1]);

        db.setTurnFrom(0, 2, 17, null);
        // With no path given, the second slot returns the id 17 as text.
        assertEquals("17", db.getTurnFrom(0)[1]);

        db.resetTurnFrom(0);
        assertEquals(0, db.getTurnFrom(0)[0]);
    }

    @Test
    public void smartListsPickTheirSongs() {
        addSongs(song(1, "Old", 10, 0, 0), song(2, "New", 30, 7, 200), song(3, "Mid", 20, 2, 300));
        // File dates 30, 20 and 10 give newest first.
        assertEquals("[New, Mid, Old]", titles(db.getSongsByFileDate()).toString());
        // Most played needs more than five plays.
        assertEquals("[New]", titles(db.getMostListenedSongs()).toString());
        // Played times 300 and 200 order Mid before New; Old, never played, is left out.
        assertEquals("[Mid, New]", titles(db.getRecentlyPlayedSongs()).toString());
        // Only Old has zero listens.
        assertEquals("[Old]", titles(db.getUnlistenedSongs()).toString());
    }

    @Test
    public void playingCountsAndDatesTheSong() {
        addSongs(song(1, "A", 10, 0, 0), song(2, "B", 20, 0, 0));
        // Six plays pass the "more than five" cut for A, while B's single play does not; B's later
        // played time puts it first.
        for (int i = 0; i < 6; i++) db.incrementListingCount("/music/A.mp3");
        db.updateRecentlyPlayed("/music/A.mp3", "500");
        db.incrementListingCount("/music/B.mp3");
        db.updateRecentlyPlayed("/music/B.mp3", "600");

        assertEquals("[A]", titles(db.getMostListenedSongs()).toString());
        assertEquals("[B, A]", titles(db.getRecentlyPlayedSongs()).toString());
        assertEquals(0, titles(db.getUnlistenedSongs()).size());
    }

    @Test
    public void songsAreFoundByPath() {
        addSongs(song(1, "A", 10, 0, 0), song(2, "B", 20, 0, 0));
        assertEquals(2, db.getSongIdByPath("/music/B.mp3"));
        // A path that is not in the library gives -1.
        assertEquals(-1, db.getSongIdByPath("/music/none.mp3"));
        Cursor c = db.getSongByPath("/music/A.mp3");
        assertTrue(c.moveToFirst());
        assertEquals("A", c.getString(c.getColumnIndex("title")));
        c.close();
    }
}
