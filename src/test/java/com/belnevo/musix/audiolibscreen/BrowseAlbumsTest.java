/*
 * Shows the albums page (page 3) of AudioLibFragment2 through LibraryFixture, under a plain
 * Application instead of the app's own. It polls the grid adapter's album names until two appear,
 * then checks them and their order.
 */
package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's albums page (AudioLibFragment2, page 3): a cover grid of the albums. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrowseAlbumsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static List<String> albums() {
        // gridView is static and stays null until the fragment builds its grid, so albums() then
        // returns an empty list, which the settle condition can poll safely.
        ListAdapter adapter = AudioLibFragment2.gridView == null ? null : AudioLibFragment2.gridView.getRefreshableView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            // Each grid item is a Cursor positioned on its row, and the name is read from its
            // album column.
            names.add(c.getString(c.getColumnIndex("album")));
        }
        return names;
    }

    @Test
    public void albumsAreShownInTheGrid() throws Exception {
        LibraryFixture library = new LibraryFixture(temp.newFolder("music"));
        library.show(3, new AudioLibFragment2());
        LibraryFixture.settle(() -> albums().size() == 2);

        // The order is the order the adapter's cursor gives, so any change to the album sorting
        // changes this expectation.
        assertEquals(Arrays.asList("First", "Second"), albums());
    }
}
