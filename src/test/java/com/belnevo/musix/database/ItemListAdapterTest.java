/*
 * Exercises ItemListAdapter over three in-memory tracks: its filter, matched case-insensitively on
 * title or artist, and the selected list taken from each item's flags. search drives the filter as
 * a listener-based call and pumps the main looper until the count arrives.
 */
package com.belnevo.musix.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Filter;

import com.belnevo.musix.dragndrop.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemListAdapterTest {

    private ItemListAdapter adapter;

    /**
     * Every field but id, title, artist and flags is fixed; the title also forms the path and file
     * name.
     */
    private static Item track(long id, String title, String artist, int flags) {
        return new Item(id, title, 1, 2, "/music/" + title + ".mp3", 1000, title + ".mp3", artist, "Album",
                0L, flags, 0, 0, 2001, 10L, 20L, (int) id, 1, 0L, null);
    }

    @Before
    public void library() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Item> items = new ArrayList<>();
        items.add(track(1, "Song One", "The Band", 0));
        // Flags 1 makes "Other" the one selected item.
        items.add(track(2, "Other", "Singer", 1));
        items.add(track(3, "Band Aid", "Crew", 0));
        adapter = new ItemListAdapter(context, items);
    }

    /** Runs the filter as the search field does and waits for its result on the main thread. */
    private int search(String text) {
        // -1 marks "no result yet", since a real count is never negative; it is returned unchanged
        // on timeout.
        final int[] count = {-1};
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int c) {
                count[0] = c;
            }
        });
        long end = SystemClock.uptimeMillis() + 5000;
        // Filter results are published on the main looper, so it is idled until the listener fires
        // or 5 s pass.
        while (count[0] < 0 && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return count[0];
    }

    @Test
    public void searchMatchesTitleOrArtistIgnoringCase() {
        // "band" matches "Song One" by its artist "The Band" and "Band Aid" by title, kept in list
        // order.
        assertEquals(2, search("band"));
        assertEquals("Song One", adapter.getVisibleItems().get(0).getTitle());
        assertEquals("Band Aid", adapter.getVisibleItems().get(1).getTitle());
        assertEquals(1, search("SINGER"));
        assertEquals(0, search("jazz"));
        // An empty search shows everything again.
        assertEquals(3, search(""));
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void selectionCarriedInTheItemsIsKept() {
        assertEquals(1, adapter.getSelectedItems().size());
        assertEquals("Other", adapter.getSelectedItems().get(0).getTitle());
    }
}
