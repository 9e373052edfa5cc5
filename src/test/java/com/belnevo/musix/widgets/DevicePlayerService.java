package com.belnevo.musix.widgets;

import android.content.Intent;

import com.belnevo.musix.lite.player.ServicePlayer;

/**
 * The lite player service as a device runs it. Android copies a broadcast's intent when it is
 * sent; Robolectric hands the sent object itself to the receivers later, after the service has
 * already reused it for the next broadcast (track data for the UI, then for the widgets).
 */
public class DevicePlayerService extends ServicePlayer {
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
