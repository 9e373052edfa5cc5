/*
 * Rebuilds turns, all tracks and the queue on the background thread after a track-change
 * broadcast. On the UI thread it then optionally restarts playback, always sends service updates,
 * and can show the scan dialog with the added and removed counts. The flags and counts are copied
 * from the broadcast extras by the listener.
 */
package com.belnevo.musix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.belnevo.musix.turn.FragmentTurn;

class TracksUpdateTask extends AsyncTask<Void, Void, Void>
{
    final PlaybackBroadcastListener listener;
    final boolean serviceUpdate;
    final boolean restartPlayer;
    final boolean audiolibScreen;
    final boolean showDialog;
    final int addedCount;
    final int removedCount;

    TracksUpdateTask(PlaybackBroadcastListener listener, boolean serviceUpdate, boolean restartPlayer,
                     boolean audiolibScreen, boolean showDialog, int addedCount, int removedCount) {
        this.listener = listener;
        this.serviceUpdate = serviceUpdate;
        this.restartPlayer = restartPlayer;
        this.audiolibScreen = audiolibScreen;
        this.showDialog = showDialog;
        this.addedCount = addedCount;
        this.removedCount = removedCount;
    }

    @Override
    protected Void doInBackground(Void... unused)
    {
        Log.d("AsyncTask", "ActivityMain 2866 start");
        // Uses MainActivity.currentActivity rather than the listener's activity, and loads turns,
        // then tracks, then the queue, in that order.
        FragmentTurn.loadTurns(MainActivity.currentActivity);
        MainActivity.loadAllTracks((Context) MainActivity.currentActivity);
        MainActivity.prepareQueue((Context) MainActivity.currentActivity);
        Log.d("AsyncTask", "ActivityMain 2866 end");
        return null;
    }

    @Override
    protected void onPostExecute(Void unused)
    {
        // A service update restarts playback. It then either resumes through TrackMover or points
        // the service at currentPosition and prepares it.
        if (serviceUpdate)
        {
            MainActivity.restartPlayback();
            if (restartPlayer)
            {
                new TrackMover().resumePlayback();
            }
            else
            {
                try
                {
                    MainActivity.playerService.setCurrentIndex(MainActivity.currentPosition);
                    MainActivity.playerService.prepare();
                }
                catch (RemoteException ex)
                {
                    ex.printStackTrace();
                    MainActivity.reconnectService();
                }
            }
        }
        // Sent on every run, whether or not a service update was requested.
        MainActivity.sendServiceUpdates(audiolibScreen);
        if (showDialog) {
            listener.activity.showScanDialog(addedCount, removedCount);
        }
    }
}
