/*
 * Lazily created singleton that announces a playback state change as a broadcast intent carrying
 * the app's label and package, the state code and the track metadata. The Context passed on the
 * first getInstance call is kept, and later calls return that same instance whatever context they
 * pass.
 */
package com.belnevo.musix.h;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ScrobbleBroadcaster {

    private ScrobbleBroadcaster(Context context) {
        this.context=context;
    }

    static ScrobbleBroadcaster instance;

    Context context;

    public static ScrobbleBroadcaster getInstance(Context context){
        if (instance==null){
            instance=new ScrobbleBroadcaster(context);
        }
        return instance;
    }

    /**
     * Maps a state index to the same code, so callers index it directly; an index outside 0 to 3
     * throws ArrayIndexOutOfBoundsException at the lookup.
     */
    public static final int[] stateCodes={0, 1, 2, 3};

    public void sendPlayStateBroadcast(int newState, String artist, String album, String track, int duration){
        if (context!=null) {
            Intent intent = new Intent("com.adam.aslfms.notify.playstatechanged");
            // Sent as the app name when the package lookup fails and information stays null.
            String appName = "(unknown)";
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo information = null;
            try {
                information = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
            }
            if (information!=null) {
                appName = (String) packageManager.getApplicationLabel(information);
            }

            intent.putExtra("app-name", appName);
            intent.putExtra("app-package", context.getApplicationInfo().packageName);
            intent.putExtra("state", newState);
            intent.putExtra("artist", artist);
            intent.putExtra("album", album);
            intent.putExtra("track", track);
            // Integer division truncates toward zero: 215900 becomes 215.
            intent.putExtra("duration", (duration / 1000));

            context.sendBroadcast(intent);
        }
    }
}
