/*
 * MediaPlayer that records the last volumes passed to setVolume, which CrossfadeController reads
 * so fades start from the current level.
 */
package com.belnevo.musix.player;

import android.media.MediaPlayer;
import android.util.Log;

public class TrackPlayer extends MediaPlayer {

    float volumeLeft = 1.0f;
    float volumeRight = 1.0f;

    public TrackPlayer() {
        super();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Stored before the platform call, so the values are kept even if that call fails; a
        // SecurityException is only printed.
        volumeLeft = leftVolume;
        volumeRight = rightVolume;
        Log.d("MediaPlayerVolumed","VMPL VL:"+volumeLeft+" VR:"+volumeRight);
        try {
            super.setVolume(leftVolume, rightVolume);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public float getVolumeLeft() {
        return volumeLeft;
    }

    public float getVolumeRight() {
        return volumeRight;
    }
}
