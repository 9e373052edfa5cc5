/*
 * Checks that the all-tracks page orders its rows by the sort stored in CachedPrefs. The fixture's
 * three songs are written first, and the sort is saved and flushed before the page is shown. The
 * titles are then read back from the page's static list view while the main looper runs.
 */
package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.preference.CachedPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's "all tracks" page (AudioLibFragment2, page 1) lists the songs in the saved sort. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrowseTracksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads the titles of the rows below the header. It returns an empty list while the page has
     * no list view or adapter yet, so it can be polled before loading ends.
     */
    private static List<String> titles() {
        ListView list = AudioLibFragment2.listView == null ? null : AudioLibFragment2.listView.getRefreshableView();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = adapter == null ? 0 : list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
            titles.add(((Item) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void allTracksAreListedInTheSavedSort() throws Exception {
        LibraryFixture library = new LibraryFixture(temp.newFolder("music"));
        // sort by track name (2), descending (17)
        CachedPrefs prefs = CachedPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.putInt(AppConstants.audiolibSortKeys[3], 2);
        prefs.putInt(AppConstants.audiolibSortKeys[1], 17);
        prefs.flush();

        library.show(1, new AudioLibFragment2());
        // Descending by title gives Two, then Three (w sorts after h), then One.
        List<String> expected = Arrays.asList("Two", "Three", "One");
        LibraryFixture.settle(() -> titles().equals(expected));

        assertEquals(expected, titles());
    }
}
