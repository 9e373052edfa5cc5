package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library home (AudioLibFragment): the category buttons show the counts of the app's database
 * (songs, artists, albums, genres, scanned folders, playlists).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryHomeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void categoryButtonsShowTheLibraryCounts() throws Exception {
        final LibraryFixture library = new LibraryFixture(temp.newFolder("music"));
        int playlists = 4 + library.db.getTurnCount();

        library.show(0, new AudioLibFragment());
        LibraryFixture.settle(() -> "3".equals(library.homeCount("song")));

        assertEquals("3", library.homeCount("song"));
        assertEquals("2", library.homeCount("artist"));
        assertEquals("2", library.homeCount("album"));
        assertEquals("1", library.homeCount("genre"));
        // the scanned folder and its two subfolders
        assertEquals("3", library.homeCount("folder"));
        assertEquals(String.valueOf(playlists), library.homeCount("playlist"));
    }
}
