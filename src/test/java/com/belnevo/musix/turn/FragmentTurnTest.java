/*
 * Checks that FragmentTurn.loadTurns builds its static tab list from the open turns in
 * MediaDatabase. The test expects the built-in turns 0 and 1 first, then the others in their
 * stored order, each with its stored sort, and a turn stored as closed left out.
 */
package com.belnevo.musix.turn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belnevo.musix.database.MediaDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FragmentTurnTest {

    /**
     * turnInfos is static, so tabs loaded here would otherwise still be there in the next test run
     * in the same process.
     */
    @After
    public void noTabs() {
        FragmentTurn.turnInfos.clear();
    }

    @Test
    public void openTurnsBecomeTabsInTheirOrderWithTheirSort() throws Exception {
        // Clearing the cached instance and setting firstRun to true makes getInstance below build
        // a new database, as on the app's first run.
        for (String name : new String[]{"instance", "firstRun"}) {
            Field field = MediaDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("firstRun") ? Boolean.TRUE : null);
        }
        Context context = RuntimeEnvironment.getApplication();
        MediaDatabase db = MediaDatabase.getInstance(context);
        int rock = db.insertTurn("Rock", "t", "t", 0, 1);
        // Its last argument is 0 where the open turns pass 1, and the test expects no tab for it.
        int closed = db.insertTurn("Old", "t", "t", 0, 0);
        int jazz = db.insertTurn("Jazz", "t", "t", 0, 1);
        db.setTurnSortOrder(jazz, 2, 17);
        // Jazz is arranged before Rock.
        db.setTurnOrder(jazz, 2);
        db.setTurnOrder(rock, 3);

        // The test expects four tabs: ids 0 and 1, then jazz at index 2 and rock at index 3.
        FragmentTurn.loadTurns(context);

        assertEquals(4, FragmentTurn.turnInfos.size());
        assertEquals(0, FragmentTurn.getTurnIdAt(0));
        assertEquals(1, FragmentTurn.getTurnIdAt(1));
        assertEquals(2, FragmentTurn.indexOfTurn(jazz));
        assertEquals(3, FragmentTurn.indexOfTurn(rock));
        assertEquals(-1, FragmentTurn.indexOfTurn(closed));
        assertEquals(2, FragmentTurn.turnInfos.get(2).getSortBy());
        assertEquals(17, FragmentTurn.turnInfos.get(2).getSortOrder());
        // The queue and favorites have no stored sort yet: title, ascending, written back.
        assertEquals(1, FragmentTurn.turnInfos.get(0).getSortBy());
        assertEquals(16, FragmentTurn.turnInfos.get(0).getSortOrder());
        // Reads the first open turn back from the database, to check the default sort was stored
        // and not only held in the tab list.
        android.database.Cursor turns = db.getOpenTurns();
        turns.moveToFirst();
        assertEquals(1, turns.getInt(turns.getColumnIndex("turn_inside_sort_by")));
        turns.close();
    }
}
