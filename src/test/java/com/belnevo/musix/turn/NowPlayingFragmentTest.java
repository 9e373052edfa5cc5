/*
 * Tests the queue page's static plumbing without a running activity or player. The drop listener
 * should reorder the queue, MainActivity's player arrays and the service's queue.
 * createPlayerArrays should fill those arrays from a queue and find the playing row. The player
 * service is a dynamic proxy of UpdateService, and the queue, tab list and arrays are static
 * fields that each test sets up and @After clears.
 */
package com.belnevo.musix.turn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.dragndrop.DragDropAdapter;
import com.belnevo.musix.dragndrop.DragSortListView;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NowPlayingFragmentTest {

    /**
     * The varying arguments are songId, title, duration, queueRow and flags; the path, file name,
     * artist, album and art path are built from the title, so "A" gives "/music/A.mp3" and
     * "/art/A.jpg".
     */
    private static Item row(long songId, String title, long duration, long queueRow, int flags) {
        return new Item(songId, title, 7, 9, "/music/" + title + ".mp3", duration, title + ".mp3", "Artist " + title,
                "Album " + title, queueRow, flags, 0, 0, 2001, 1000L, 2000L, 0, 1, 0L, "/art/" + title + ".jpg");
    }

    /**
     * Every field cleared here is static, so a service proxy or queue left by one test would reach
     * the next.
     */
    @After
    public void noService() {
        MainActivity.playerService = null;
        MainActivity.itemsByPage = null;
        MainActivity.labels = null;
        NowPlayingFragment.queueAdapter = null;
        FragmentPlayer.nextSoundView = null;
        MainActivity.pendingRestore = false;
        FragmentTurn.turnInfos.clear();
    }

    private static String titles(ArrayList<Item> items) {
        ArrayList<String> t = new ArrayList<>();
        for (Item item : items) t.add(item.getTitle());
        return t.toString();
    }

    @Test
    public void droppedRowMovesInTheQueueThePlayerArraysAndTheService() throws Exception {
        // Collects each moveTrack call as "from>to".
        final ArrayList<String> calls = new ArrayList<>();
        // The proxy answers getCurrentRowId with 0 and any String-returning method with "next";
        // every other call returns null.
        MainActivity.playerService = (UpdateService) Proxy.newProxyInstance(UpdateService.class.getClassLoader(),
                new Class[]{UpdateService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("moveTrack")) calls.add(args[0] + ">" + args[1]);
                    if (method.getName().equals("getCurrentRowId")) return Integer.valueOf(0);
                    return method.getReturnType() == String.class ? "next" : null;
                });
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Needed before getLayoutId below can resolve the row layout.
        ResourceIds.init(context);
        ArrayList<Item> queue = new ArrayList<>();
        queue.add(row(1, "A", 185000, 30, 0));
        queue.add(row(2, "B", 61000, 31, 0));
        queue.add(row(3, "C", 5000, 32, 0));
        MainActivity.itemsByPage = new HashMap<>();
        MainActivity.itemsByPage.put(0, queue);
        MainActivity.currentPlaylistId = 0;
        MainActivity.queueTabPosition = 0;
        FragmentTurn.turnInfos.clear();
        // The queue tab's entry starts with sort values 2 and 16; after the drop the test expects
        // its getSortBy to be 9.
        FragmentTurn.turnInfos.add(new FragmentTurn.PlInfo(2, 16, 0, context));
        NowPlayingFragment.mainActivity = null;
        NowPlayingFragment.queueAdapter = new DragDropAdapter<Item>(context,
                ResourceIds.getLayoutId("fragment_nowplaying_listview_item_layout"), queue);
        FragmentPlayer.nextSoundView = new FontTextView(context);
        // Fills the player arrays from the queue before the drop, so the drop has arrays to
        // reorder.
        NowPlayingFragment.createPlayerArrays(context, 0, 0);

        NowPlayingFragment fragment = new NowPlayingFragment();
        // dropListener is private, so it is read by reflection and called as the list would call
        // it after a drag. drop(0, 2) moves row 0 to index 2: [A, B, C] becomes [B, C, A].
        Field field = NowPlayingFragment.class.getDeclaredField("dropListener");
        field.setAccessible(true);
        ((DragSortListView.DropListener) field.get(fragment)).drop(0, 2);

        assertEquals("[B, C, A]", titles(MainActivity.itemsByPage.get(0)));
        // Each row's position is its new index.
        assertEquals(2, queue.get(2).getBitrate());
        assertArrayEquals(new String[]{"/music/B.mp3", "/music/C.mp3", "/music/A.mp3"}, MainActivity.labels);
        // durations holds the rows' queueRow values, so the order 30, 31, 32 becomes 31, 32, 30.
        assertArrayEquals(new long[]{31, 32, 30}, MainActivity.durations);
        // Exactly one moveTrack call reaches the service, with the same 0 and 2 as the drop.
        assertEquals("[0>2]", calls.toString());
        // A hand-made order: the queue tab leaves its sort for the manual pair.
        assertEquals(9, FragmentTurn.turnInfos.get(0).getSortBy());
        assertEquals(true, MainActivity.pendingRestore);
    }

    @Test
    public void queueIsHandedToThePlayerInServiceOrder() {
        // The player is only asked for its current row here.
        MainActivity.playerService = (UpdateService) Proxy.newProxyInstance(UpdateService.class.getClassLoader(),
                new Class[]{UpdateService.class}, (proxy, method, args) ->
                        method.getName().equals("getCurrentRowId") ? Integer.valueOf(31) : null);
        ArrayList<Item> queue = new ArrayList<>();
        queue.add(row(1, "A", 185000, 30, 0));
        // B's flags are 4 and C's are 1; the labels check below expects "" for B and a path for C.
        queue.add(row(2, "B", 61000, 31, 4));
        queue.add(row(3, "C", 5000, 32, 1));
        MainActivity.itemsByPage = new HashMap<>();
        MainActivity.itemsByPage.put(0, queue);

        // The proxy's current row id is 31, which is B's queueRow.
        int target = NowPlayingFragment.createPlayerArrays(RuntimeEnvironment.getApplication(), 2, 0);

        // uris, albums, titles, artists, covers, rows, times: what playListAt takes.
        assertArrayEquals(new String[]{"/music/A.mp3", "", "/music/C.mp3"}, MainActivity.labels);
        // artists is expected to get the album names, albums the titles, paths the artist names
        // and mediaIds the art paths.
        assertArrayEquals(new String[]{"Album A", "Album B", "Album C"}, MainActivity.artists);
        assertArrayEquals(new String[]{"A", "B", "C"}, MainActivity.albums);
        assertArrayEquals(new String[]{"Artist A", "Artist B", "Artist C"}, MainActivity.paths);
        assertArrayEquals(new String[]{"/art/A.jpg", "/art/B.jpg", "/art/C.jpg"}, MainActivity.mediaIds);
        // durations gets each row's queueRow, and trackIds each row's duration.
        assertArrayEquals(new long[]{30, 31, 32}, MainActivity.durations);
        assertArrayEquals(new int[]{185000, 61000, 5000}, MainActivity.trackIds);
        // The result equals 2, the value passed as the second argument here.
        assertEquals(2, target);
        // lastEventTime holds the row id the service reported as current.
        assertEquals(31, MainActivity.lastEventTime);
    }
}
