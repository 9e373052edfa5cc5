/*
 * Runs on the shared background executor after a pause broadcast. It stops the player timer,
 * resets every item in the current playlist to state 0, and moves currentPosition and currentIndex
 * to the item whose row id matches. That item is then set to state 2. If the current playlist is
 * the queue tab and any state changed, a NotifyAndRedrawRunnable is posted to the UI thread.
 */
package com.belnevo.musix;

import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.NowPlayingFragment;

class PauseTrackRunnable implements Runnable
{
    final PlaybackBroadcastListener listener;
    final int rowId;
    /**
     * Set only when the current playlist is the queue tab, so other playlists never trigger an
     * adapter redraw.
     */
    private boolean queueChanged;

    PauseTrackRunnable(PlaybackBroadcastListener listener, int rowId) {
        this.listener = listener;
        this.rowId = rowId;
    }

    @Override
    public void run()
    {
        try {
            FragmentPlayer.stopTimer();
            int size = MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size();
            for (int index = 0; index < size; index++) {
                if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(index).getState() != 0) {
                    MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(index).setState(0);
                    if (MainActivity.queueTabPosition == MainActivity.currentPlaylistId) {
                        queueChanged = true;
                    }
                }
                // If no row id matches, for example the -1 default, currentPosition keeps its
                // previous value and that item gets state 2.
                if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(index).getRowId() == rowId) {
                    MainActivity.currentPosition = index;
                    MainActivity.currentIndex = index;
                }
            }
            if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition).getState() != 2) {
                MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition).setState(2);
                if (MainActivity.queueTabPosition == MainActivity.currentPlaylistId) {
                    queueChanged = true;
                }
            }
            if (NowPlayingFragment.queueAdapter != null && queueChanged) {
                listener.activity.runOnUiThread(new NotifyAndRedrawRunnable(this));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
