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

/** Paging to the player page turns the sidebar's play button into the shuffle switch. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void onThePlayerPageTheSidebarShufflesInsteadOfPausing() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        AppHost.playFromSongs(0);
        MainActivity.pager.setCurrentItem(2);
        AppHost.settle(300);
        MainActivity.pager.setCurrentItem(1);
        AppHost.settle(500);
        assertEquals(1, MainActivity.viewPagerPosition);
        boolean shuffle = AppHost.player.isShuffle();

        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_play")).performClick();
        AppHost.settle(500);

        assertEquals(!shuffle, AppHost.player.isShuffle());
        assertTrue(AppHost.player.isPlaying());
    }
}
