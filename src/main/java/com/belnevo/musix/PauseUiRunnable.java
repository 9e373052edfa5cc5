/*
 * On the UI thread after a pause broadcast, it switches the player to its play button, logs the
 * event and sends message 9 to the visualizer handler.
 */
package com.belnevo.musix;

import android.util.Log;

import com.belnevo.musix.player.FragmentPlayer;

class PauseUiRunnable implements Runnable
{
    final PlaybackBroadcastListener listener;

    PauseUiRunnable(PlaybackBroadcastListener listener) { this.listener = listener; }

    @Override
    public void run()
    {
        // Sidebar icons are rebound only when the pager is not on page 1 or the overlay is
        // visible.
        if (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()) {
            MainActivity.leftPlaySkin.bind("sidebar_btn_play");
            MainActivity.leftPlayTheme.bind("sidebar_btn_play");
        }
        FragmentPlayer.showPlayButton(listener.activity.getApplicationContext());
        Log.i(MainActivity.logTag, "receiver pause");
        if (FragmentPlayer.visualizerHandler != null) {
            FragmentPlayer.visualizerHandler.sendEmptyMessage(9);
        }
    }
}
