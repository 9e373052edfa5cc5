/*
 * Sorts one playlist tab, keyed TURN, through SortHelper and checks the row order, the sort stored
 * on the turn's PlInfo and the calls to the listener. setUp registers a single PlInfo for TURN and
 * an empty itemsByPage; each test then stores its rows under TURN. sort() makes a fresh helper
 * whose listener records each reported type in told. It starts the sort and idles the main looper
 * until a new report arrives, the tab is empty or 5 seconds pass.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.turn.FragmentTurn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A playlist tab sorted through SortHelper: the rows, the turn's stored sort, the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SortHelperTest {

    /**
     * Used both as the itemsByPage key and as the turn id of the one PlInfo.
     */
    private static final int TURN = 7;
    private Application app;
    /**
     * Types reported by onSortChanged, collected over every sort() call in a test.
     */
    private final List<Integer> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ResourceHelper.init(app);
        AppHost.newDatabase();
        MainActivity.itemsByPage = new HashMap<>();
        MainActivity.currentPlaylistId = 0;
        MainActivity.queueTabPosition = 0;
        FragmentTurn.turnInfos = new ArrayList<>();
        FragmentTurn.turnInfos.add(new FragmentTurn.PlInfo(TURN, app));
    }

    @After
    public void tearDown() {
        MainActivity.itemsByPage = null;
    }

    /** A queue row as the field model holds it: song id, title, path, artist; row id in duration. */
    private static Item track(long id, String title, String path, String artist) {
        return new Item(id, title, 0, 0, path, 1000, title, artist, "Album", 100 + id, 0, 0, 0, 0, 0, 0,
                (int) id, (int) id, 0, "");
    }

    /**
     * Paths of TURN's rows in their current order, used to read the sort result.
     */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Item item : MainActivity.itemsByPage.get(TURN)) {
            paths.add(item.getPath());
        }
        return paths;
    }

    private void sort(int sortBy, int sortOrder) {
        SortHelper helper = new SortHelper(app);
        helper.setListener(new SortHelper.SortListener() {
            @Override
            public void onSortChanged(int type) {
                told.add(type);
            }
        });
        // Count before this sort, so the loop waits only for a report from this call.
        int before = told.size();
        helper.startSortAt(sortBy, sortOrder, TURN, -1);
        // the sort runs on a background task and reports on the main thread
        long end = System.currentTimeMillis() + 5000;
        // Exits on a new report, on an empty tab (which never reports, as emptyPlaylistIsNotSorted
        // shows) or after 5 s; after a timeout, the assertions fail instead of the test hanging.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (told.size() == before && MainActivity.itemsByPage.get(TURN).size() > 0
                && System.currentTimeMillis() < end);
    }

    @Test
    public void playlistIsSortedAndTheSortKeptOnTheTurn() {
        ArrayList<Item> rows = new ArrayList<>();
        rows.add(track(1, "Beta", "/m/c.mp3", "Zed"));
        rows.add(track(2, "alpha", "/m/b.mp3", "Amy"));
        rows.add(track(3, "Gamma", "/m/a.mp3", "Amy"));
        MainActivity.itemsByPage.put(TURN, rows);

        // track name, descending (any order other than 16)
        sort(2, 17);
        // Titles are compared regardless of case: ascending would be alpha, Beta, Gamma, so
        // descending gives Gamma (a), Beta (c), alpha (b).
        assertEquals(java.util.Arrays.asList("/m/a.mp3", "/m/c.mp3", "/m/b.mp3"), paths());
        FragmentTurn.PlInfo info = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(TURN));
        // The sort key and order are stored on the turn's PlInfo.
        assertEquals(2, info.getSortBy());
        assertEquals(17, info.getSortOrder());

        // artist ascending: the tie between the two Amy rows goes by path
        sort(1, 16);
        // Amy rows b and a tie on artist and are ordered by path, a then b, followed by Zed's c.
        assertEquals(java.util.Arrays.asList("/m/a.mp3", "/m/b.mp3", "/m/c.mp3"), paths());
        // Each of the two sorts reported type 1 exactly once.
        assertEquals(java.util.Arrays.asList(1, 1), told);
    }

    @Test
    public void emptyPlaylistIsNotSorted() {
        MainActivity.itemsByPage.put(TURN, new ArrayList<Item>());
        sort(1, 17);
        assertEquals(0, told.size());
        // The turn keeps the sortBy of 9 that it had after setUp.
        assertEquals(9, FragmentTurn.turnInfos.get(0).getSortBy());
    }
}
