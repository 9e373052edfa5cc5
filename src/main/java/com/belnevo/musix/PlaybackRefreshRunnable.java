/*
 * PlayTrackRunnable posts this to the UI thread. It redraws the queue adapter if states changed,
 * schedules a refresh after 200 ms, and shows pause icons when the current playlist has tracks.
 */
package com.belnevo.musix;

import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.NowPlayingFragment;

class PlaybackRefreshRunnable implements Runnable
{
    final PlayTrackRunnable parent;

    PlaybackRefreshRunnable(PlayTrackRunnable parent) { this.parent = parent; }

    @Override
    public void run()
    {
        if (NowPlayingFragment.queueAdapter != null) {
            if (parent.queueChanged) {
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
            }
        }
        if (NowPlayingFragment.queueAdapter != null) {
            NowPlayingFragment.queueAdapter.refreshDelayed(200);
        }
        // The size check keeps currentPlaylistId inside itemsByPage, and an empty playlist leaves
        // the play icons in place.
        if (MainActivity.itemsByPage != null &&
            MainActivity.itemsByPage.size() > MainActivity.currentPlaylistId &&
            MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size() > 0) {
            if (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()) {
                MainActivity.leftPlaySkin.bind("sidebar_btn_pause");
                MainActivity.leftPlayTheme.bind("sidebar_btn_pause");
            }
            FragmentPlayer.showPauseButton();
        }
    }
}
