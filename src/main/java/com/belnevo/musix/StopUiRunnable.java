/*
 * On the UI thread after a stop broadcast, it restores the play icons, stops the player timer and
 * logs the event.
 */
package com.belnevo.musix;

import android.util.Log;

import com.belnevo.musix.player.FragmentPlayer;

class StopUiRunnable implements Runnable
{
    final PlaybackBroadcastListener listener;

    StopUiRunnable(PlaybackBroadcastListener listener) { this.listener = listener; }

    @Override
    public void run()
    {
        if (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()) {
            MainActivity.leftPlaySkin.bind("sidebar_btn_play");
            MainActivity.leftPlayTheme.bind("sidebar_btn_play");
        }
        // While stopRequested is true, the play button is not shown.
        if (!FragmentPlayer.stopRequested) {
            FragmentPlayer.showPlayButton(listener.activity.getApplicationContext());
        }
        FragmentPlayer.stopTimer();
        Log.i(MainActivity.logTag, "receiver stop");
    }
}
