/*
 * Background work for a play broadcast. It resets every item in the current playlist to state 0.
 * When that playlist is the queue tab, it moves currentPosition and currentIndex to the item with
 * the broadcast row id. The current item is marked state 1, and the rows are written through
 * updateDatabaseRows. Then it posts PlaybackRefreshRunnable, which reads queueChanged, to the UI
 * thread and sends message 9 to the visualizer handler.
 */
package com.belnevo.musix;

import android.util.Log;

import com.belnevo.musix.player.FragmentPlayer;

class PlayTrackRunnable implements Runnable
{
    final PlaybackBroadcastListener listener;
    final int rowId;
    /**
     * Package-visible so PlaybackRefreshRunnable can read it. It is set on the background thread
     * before that runnable is posted.
     */
    boolean queueChanged;

    PlayTrackRunnable(PlaybackBroadcastListener listener, int rowId) {
        this.listener = listener;
        this.rowId = rowId;
    }

    @Override
    public void run()
    {
        if (MainActivity.itemsByPage != null) {
            try {
                int size = MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size();
                for (int index = 0; index < size; index++) {
                    if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(index).getState() != 0) {
                        MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(index).setState(0);
                        if (MainActivity.queueTabPosition == MainActivity.currentPlaylistId) {
                            queueChanged = true;
                        }
                    }
                    // Unlike pause, the row id is matched only when the current playlist is the
                    // queue tab. Otherwise the previous currentPosition item gets state 1.
                    if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(index).getRowId() == rowId &&
                        MainActivity.currentPlaylistId == MainActivity.queueTabPosition) {
                        MainActivity.currentPosition = index;
                        MainActivity.currentIndex = index;
                    }
                }
                if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition).getState() != 1) {
                    MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition).setState(1);
                    if (MainActivity.queueTabPosition == MainActivity.currentPlaylistId) {
                        queueChanged = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Runs even if the list walk above threw; a failure here is only logged.
                MainActivity.updateDatabaseRows(listener.activity);
            } catch (Exception ex) {
                Log.e(MainActivity.logTag, "ERROR::: Accessing DB error");
            }
        }

        // Posted even when itemsByPage is null, so the UI still refreshes.
        listener.activity.runOnUiThread(new PlaybackRefreshRunnable(this));

        if (FragmentPlayer.visualizerHandler != null) {
            FragmentPlayer.visualizerHandler.sendEmptyMessage(9);
        }
        Log.i(MainActivity.logTag, "receiver play");
    }
}
