/*
 * Notifies the now-playing queue adapter of a data change on the thread that runs it; it only
 * holds the listener.
 */
package com.belnevo.musix;

import com.belnevo.musix.turn.NowPlayingFragment;

class RefreshAdapterRunnable implements Runnable
{
    final PlaybackBroadcastListener owner;

    RefreshAdapterRunnable(PlaybackBroadcastListener owner) { this.owner = owner; }

    @Override
    public void run() {
        NowPlayingFragment.queueAdapter.notifyDataSetChanged();
    }
}
