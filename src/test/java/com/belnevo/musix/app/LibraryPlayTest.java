/*
 * Runs the app's first launch over a temporary Music folder, then checks the library's counts, the
 * order of its songs list and the playback of tapped songs. AppHost performs the launch, the
 * waiting and the player access; text() reads a TextView of the current activity by its resource
 * name.
 */
package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.dragndrop.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The started lite app: the first launch's scan fills the library, and a song tapped there plays. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPlayTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static String text(String viewName) {
        return ((TextView) AppHost.activity.findViewById(ResourceHelper.getViewId(viewName))).getText().toString();
    }

    @Test
    public void theLibraryListsTheScannedTracksAndATappedOnePlays() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        // The scan finishes after launch, so the song count is polled for up to 5 s; the artist
        // and album counts are then read directly.
        assertTrue(AppHost.waitFor(() -> "3".equals(text("audiolib_tv_song_count")), 5000));
        assertEquals("2", text("audiolib_tv_artist_count"));
        assertEquals("2", text("audiolib_tv_album_count"));

        // Returns the songs ListView; the assertions below show that the song at index 0 is the
        // one playing.
        ListView songs = AppHost.playFromSongs(0);

        // sorted by artist: Sample Singer, then The Examples (in file name order)
        List<String> titles = new ArrayList<String>();
        // Header and footer rows are skipped, so only Item rows are read.
        for (int i = songs.getHeaderViewsCount(); i < songs.getCount() - songs.getFooterViewsCount(); i++) {
            titles.add(((Item) songs.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("Quiet Street", "Morning Light", "Evening Rain"), titles);
        assertTrue(AppHost.player.isPlaying());
        assertEquals("Quiet Street", AppHost.player.getTrackName());

        // paused, a tap on another track plays that one
        Thread.sleep(600);
        AppHost.player.pause();
        AppHost.settle(1000);
        Thread.sleep(600);
        assertFalse(AppHost.player.isPlaying());
        // The position is offset by the header count, so index 1 is the second track, Morning
        // Light.
        shadowOf(songs).performItemClick(1 + songs.getHeaderViewsCount());
        // Waits up to 10 s until both the track name and the playing state have changed.
        assertTrue(AppHost.waitFor(() -> "Morning Light".equals(AppHost.player.getTrackName()) && AppHost.player.isPlaying(), 10000));
    }
}
