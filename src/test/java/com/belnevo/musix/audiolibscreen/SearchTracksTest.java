/*
 * Drives the library home's search on the three-song fixture. Once the home's song count shows 3,
 * enterSearch and the text set on searchField filter AudioLibFragment.trackList. The typed text is
 * kept in MainActivity.currentTrackTitle until exitSearch clears it.
 */
package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.dragndrop.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The library home's search: typing filters all tracks as the user types; clearing it ends the search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchTracksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Collects the titles under the track list's header and sorts them, so the check does not
     * depend on the order the filter returns rows in.
     */
    private static List<String> results() {
        ListAdapter adapter = AudioLibFragment.trackList.getRefreshableView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = AudioLibFragment.trackList.getRefreshableView().getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
            titles.add(((Item) adapter.getItem(i)).getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void typedTextFiltersTheTracks() throws Exception {
        LibraryFixture library = new LibraryFixture(temp.newFolder("music"));
        library.show(0, new AudioLibFragment());
        // Waits until the home has finished its first load, shown by its song count reading 3,
        // before the search starts.
        LibraryFixture.settle(() -> "3".equals(library.homeCount("song")));

        AudioLibFragment.enterSearch();
        AudioLibFragment.searchField.setText("thr");
        List<String> three = Arrays.asList("Three");
        // settle polls for up to 5 s; "thr" matches only the title Three.
        LibraryFixture.settle(() -> results().equals(three));

        assertEquals(three, results());
        assertEquals(View.VISIBLE, AudioLibFragment.trackList.getVisibility());
        assertEquals("thr", MainActivity.currentTrackTitle);

        // "t" is in "Two", "Three" and in nothing of "One"
        AudioLibFragment.searchField.setText("t");
        List<String> two = Arrays.asList("Three", "Two");
        LibraryFixture.settle(() -> results().equals(two));
        assertEquals(two, results());

        AudioLibFragment.exitSearch();
        assertEquals(null, MainActivity.currentTrackTitle);
    }
}
