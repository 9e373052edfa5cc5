/*
 * A stop that changes a track state in the queue tab posts this to the UI thread, where it redraws
 * the now-playing queue adapter; it only holds the listener.
 */
package com.belnevo.musix;

import com.belnevo.musix.turn.NowPlayingFragment;

class NotifyAdapterRunnable implements Runnable
{
    final PlaybackBroadcastListener listener;

    NotifyAdapterRunnable(PlaybackBroadcastListener listener) { this.listener = listener; }

    @Override
    public void run() {
        NowPlayingFragment.queueAdapter.notifyDataSetChanged();
    }
}
