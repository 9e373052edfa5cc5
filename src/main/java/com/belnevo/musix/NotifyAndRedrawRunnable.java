/*
 * PauseTrackRunnable posts this to the UI thread when a pause changed queue item states, and it
 * notifies the now-playing queue adapter of the new states.
 */
package com.belnevo.musix;

import com.belnevo.musix.turn.NowPlayingFragment;

class NotifyAndRedrawRunnable implements Runnable
{
    final PauseTrackRunnable parent;

    NotifyAndRedrawRunnable(PauseTrackRunnable parent) { this.parent = parent; }

    @Override
    public void run() {
        NowPlayingFragment.queueAdapter.notifyDataSetChanged();
        NowPlayingFragment.queueAdapter.notifyDataSetChanged();
    }
}
