package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.equalizer.ProgressSeekBar;
import com.belnevo.musix.player.FragmentPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging to the player page turns the sidebar's play button into the shuffle switch; a tap on the page's seek bar
 * seeks within the track.
 */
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

        // A tap on the middle of the seek bar seeks there and stays on the track.
        int index = AppHost.player.getCurrentIndex();
        ProgressSeekBar bar = FragmentPlayer.progressBar;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        AppHost.settle(300);
        assertEquals(index, AppHost.player.getCurrentIndex());
        assertEquals(AppHost.player.getDuration() / 2, AppHost.player.getPosition(), 500);
    }
}
