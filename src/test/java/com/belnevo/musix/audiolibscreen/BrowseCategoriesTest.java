package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.dragndrop.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's category pages, opened from the library home's buttons: a row of the artists,
 * genres or playlists list opens the tracks it stands for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrowseCategoriesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LibraryFixture library;

    /** The library home as the app shows it, then the user taps a category button. */
    private ListView openCategory(String button) throws Exception {
        library = new LibraryFixture(temp.newFolder("music"));
        MainActivity.currentPath = null;
        MainActivity.currentTag = null;
        // what MainActivity's onCreate makes: the carried selections of the library's lists
        MainActivity.playlistItems = new ArrayList<>();
        MainActivity.mediaEntries = new ArrayList<>();
        library.show(0, new Fragment1());
        LibraryFixture.settle(() -> AudioLibFragment.trackList != null && "3".equals(library.homeCount("song")));
        library.activity.findViewById(ResourceHelper.getViewId("audiolib_ll_btn_" + button)).performClick();
        LibraryFixture.settle(() -> rows(list()).size() > 0);
        return list();
    }

    private static ListView list() {
        return AudioLibFragment2.listView == null ? null : AudioLibFragment2.listView.getRefreshableView();
    }

    /** The names the rows under the list's header stand for (a cursor row's column 1, or the row's text). */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = list == null ? 0 : list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            Object row = adapter.getItem(i);
            texts.add(row instanceof android.database.Cursor ? ((android.database.Cursor) row).getString(1) : String.valueOf(row));
        }
        return texts;
    }

    /** Taps the row at index (under the header) and returns the titles the opened track list shows. */
    private static List<String> tapAndReadTracks(ListView list, int index) throws Exception {
        ArtistAlbumLibraryFragment.trackAdapter = null;
        shadowOf(list).performItemClick(index + list.getHeaderViewsCount());
        LibraryFixture.settle(() -> ArtistAlbumLibraryFragment.trackAdapter != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; ArtistAlbumLibraryFragment.trackAdapter != null && i < ArtistAlbumLibraryFragment.trackAdapter.getCount(); i++) {
            titles.add(((Item) ArtistAlbumLibraryFragment.trackAdapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void anArtistRowOpensTheArtistsTracks() throws Exception {
        ListView artists = openCategory("artist");
        assertEquals(Arrays.asList("Ann", "Bob"), rows(artists));

        assertEquals(Arrays.asList("One", "Two"), sorted(tapAndReadTracks(artists, 0)));
    }

    @Test
    public void aGenreRowOpensTheGenresTracks() throws Exception {
        ListView genres = openCategory("genre");
        assertEquals(Arrays.asList("Rock"), rows(genres));

        assertEquals(Arrays.asList("Three", "Two"), sorted(tapAndReadTracks(genres, 0)));
    }

    /** The playlists page lists the four smart lists before the saved playlists; each opens its own query. */
    @Test
    public void theSmartPlaylistsOpenTheirTracks() throws Exception {
        ListView lists = openCategory("playlists");
        SQLiteDatabase sql = library.db.getDatabase();
        // One played 9 times, Three twice, Two never
        play(sql, "One", 9);
        play(sql, "Three", 2);
        assertEquals(Arrays.asList("New tracks", "Most played", "Recently played", "Never played", "Queue", "Favourites"), rows(lists));

        // (compared in name order: each list shows its rows in the playlists' saved sort)
        String[][] expected = {{"One", "Three", "Two"}, {"One"}, {"One", "Three"}, {"Two"}};
        for (int i = 0; i < 4; i++) {
            assertEquals("row " + i, Arrays.asList(expected[i]), sorted(tapAndReadTracks(lists, i)));
            library.activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private static void play(SQLiteDatabase sql, String title, int count) {
        ContentValues cv = new ContentValues();
        cv.put("listing_count", count);
        sql.update("songs_tbl", cv, "title = ?", new String[]{title});
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
