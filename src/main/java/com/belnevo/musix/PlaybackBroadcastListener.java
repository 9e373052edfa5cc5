/*
 * Receives UI-update broadcasts and dispatches on their action extra once MainActivity is loaded.
 * Action 4 starts a TracksUpdateTask if any of the added, removed or moved counts is nonzero.
 * Play, pause and stop queue their list work on one static single-thread executor and post UI
 * changes through runOnUiThread. Action 3 unregisters the purchase receiver and finishes the
 * activity. Each runnable gets this listener to reach the activity.
 */
package com.belnevo.musix;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.NowPlayingFragment;

class PlaybackBroadcastListener implements IntentReceiver.ReceiveListener
{
    final MainActivity activity;

    /**
     * Static, so the executor is shared by every listener instance, and state changes apply in the
     * order the broadcasts arrived.
     */
    private static final ExecutorService trackStateExecutor = Executors.newSingleThreadExecutor();

    PlaybackBroadcastListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onReceived(Context context, Intent intent)
    {
        // Broadcasts that arrive before loading are dropped.
        if (MainActivity.isLoaded)
        {
            int position = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.position", -1);
            int rowId = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.position.rowid", -1);
            // A broadcast without an action extra gets 0 and is handled as a pause.
            int action = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 0);

            // tracks update
            if (action == 4)
            {
                int tracksAddedCount = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksAddedCount", 0);
                int tracksRemovedCount = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksRemovedCount", 0);
                int tracksMovedCount = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksMovedCount", 0);
                boolean showDialog = intent.getBooleanExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateShowDialog", true);
                boolean serviceUpdate = intent.getBooleanExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateServiceUpdate", false);
                boolean restartPlayer = intent.getBooleanExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateRestartPlayer", false);
                boolean audiolibScreen = intent.getBooleanExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateAudiolibScreen", false);

                // The moved count only decides whether the task starts; it is not passed on.
                if (tracksAddedCount != 0 || tracksRemovedCount != 0 || tracksMovedCount != 0) {
                    new TracksUpdateTask(this, serviceUpdate, restartPlayer, audiolibScreen, showDialog, tracksAddedCount, tracksRemovedCount).execute();
                }
            }
            // 1 = play, 0 = pause, 2 = stop, 3 = close the activity
            if (action == 1) {
                // The timer starts on the receiving thread, before the queued state work runs.
                FragmentPlayer.startTimer();
                // List walking and the database refresh run on a single background thread, one
                // broadcast at a time. UI changes are posted back through runOnUiThread.
                trackStateExecutor.execute(new PlayTrackRunnable(this, rowId));
            } else if (action == 0) {
                if (MainActivity.itemsByPage != null) {
                    trackStateExecutor.execute(new PauseTrackRunnable(this, rowId));
                }
                // Posted whether or not itemsByPage is null. It may run before the queued pause
                // work finishes.
                activity.runOnUiThread(new PauseUiRunnable(this));
            } else if (action == 2) {
                if (MainActivity.itemsByPage != null) {
                    // On the same thread as play and pause, after the ones that came before it.
                    trackStateExecutor.execute(new Runnable() {
                        public void run() {
                            boolean queueChanged = false;
                            try {
                                // position comes from the broadcast and defaults to -1. Any
                                // exception from this lookup is printed and skips the redraw.
                                if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(position).getState() != 2) {
                                    MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(position).setState(2);
                                    if (MainActivity.queueTabPosition == MainActivity.currentPlaylistId) {
                                        queueChanged = true;
                                    }
                                }
                                if (NowPlayingFragment.queueAdapter != null && queueChanged) {
                                    activity.runOnUiThread(new NotifyAdapterRunnable(PlaybackBroadcastListener.this));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                // The stop UI and the visualizer message run even when itemsByPage is null.
                activity.runOnUiThread(new StopUiRunnable(this));
                if (FragmentPlayer.visualizerHandler != null) {
                    FragmentPlayer.visualizerHandler.sendEmptyMessage(9);
                }
            } else if (action == 3) {
                MainActivity.isCreating = true;
                // Each step has its own try, so a failed unregister still lets the activity
                // finish.
                try {
                    activity.unregisterReceiver(MainActivity.backgroundLoader.purchaseReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    activity.finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
