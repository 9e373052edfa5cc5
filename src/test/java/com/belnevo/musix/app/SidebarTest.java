package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sidebar off the player page: play/pause, next and previous drive the player service. */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * A tap on a sidebar button at a user's pace: the service ignores a pause within 500 ms of the last action
     * and a previous within 1 s of the last one, and a track change is done a while after it starts.
     */
    private static void tap(String name) throws InterruptedException {
        AppHost.settle(1000);
        Thread.sleep(1100);
        AppHost.activity.findViewById(ResourceHelper.getViewId(name)).performClick();
    }

    @Test
    public void offThePlayerPageTheSidebarPausesAndSkips() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        AppHost.playFromSongs(0);
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        assertEquals("Quiet Street", AppHost.player.getTrackName());

        tap("right_panel_iv_play");
        assertTrue(AppHost.waitFor(() -> !AppHost.player.isPlaying(), 5000));
        tap("right_panel_iv_play");
        assertTrue(AppHost.waitFor(() -> AppHost.player.isPlaying(), 5000));

        tap("right_panel_iv_next");
        assertTrue(AppHost.waitFor(() -> "Morning Light".equals(AppHost.player.getTrackName()), 5000));
        tap("right_panel_iv_previous");
        assertTrue(AppHost.waitFor(() -> "Quiet Street".equals(AppHost.player.getTrackName()), 5000));
    }
}
