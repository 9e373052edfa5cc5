package com.belnevo.musix.lockscreen;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.player.UpdateService;

/**
 * Player controls of the lock screen and the floating window, on the player service's binder.
 * Rewind and fast-forward scans step the position every 200 ms by MiscUtils.getScanDelay (the
 * longer the scan, the bigger the step) until stopFast.
 */
public class LSPlayer {

    private final UpdateService service;
    private final Handler scanHandler = new Handler(Looper.getMainLooper());
    private int scanCount = 0;

    public boolean ffwding = false;
    public boolean rewinding = false;

    private final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            if (!ffwding && !rewinding) {
                return;
            }
            scanCount++;
            try {
                int step = MiscUtils.getScanDelay(scanCount);
                int position = service.getPosition() + (ffwding ? step : -step);
                service.scrollToPosition(position < 0 ? 0 : position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            scanHandler.postDelayed(this, 200);
        }
    };

    public LSPlayer(UpdateService service) {
        this.service = service;
    }

    public boolean isPlaying() {
        try {
            return service != null && service.isPlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Pauses when playing, otherwise plays the current track from where it stands. False when
     * the queue is empty or the service is gone.
     */
    public boolean play() {
        try {
            if (service == null || !service.hasTracks()) {
                return false;
            }
            if (service.isPlaying()) {
                service.pause();
            } else {
                service.playFrom(service.getCurrentIndex(), service.getPlaybackPosition());
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void prev() {
        try {
            service.playPrevious();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void next() {
        try {
            service.playNext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            service.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void rew() {
        startScan(false);
    }

    public void ffwd() {
        startScan(true);
    }

    private void startScan(boolean forward) {
        scanHandler.removeCallbacks(scanTick);
        ffwding = forward;
        rewinding = !forward;
        scanCount = 0;
        scanHandler.post(scanTick);
    }

    /** Ends a scan; the service then reports the track at its new position. */
    public void stopFast() {
        if (!ffwding && !rewinding) {
            return;
        }
        ffwding = false;
        rewinding = false;
        scanHandler.removeCallbacks(scanTick);
        try {
            service.refreshTrack();
            service.resetScrolling();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void seek(int ms) {
        try {
            service.scrollToPosition(ms);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int trackPos() {
        try {
            return service.getPosition();
        } catch (RemoteException e) {
            return 0;
        }
    }
}
