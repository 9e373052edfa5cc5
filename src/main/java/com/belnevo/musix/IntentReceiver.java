package com.belnevo.musix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {

    /**
     * The listener is static, so setting it on any instance affects every receiver: the manifest's
     * receiver, a new instance per broadcast, reaches the screen's listener through it. A receiver
     * with a listener of its own (the player service's) overrides onReceive. Broadcasts are ignored
     * until it is set.
     */
    private static ReceiveListener listener;

    public void setListener(ReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (this.listener != null) {
            listener.onReceived(context, intent);
        }
    }

    public interface ReceiveListener {
        void onReceived(Context context, Intent intent);
    }
}
