/*
 * Singleton that picks a scrobbler from the saved "scrobbler" setting and forwards track changes
 * to it. onTrackChanged resolves the type on first use and caches it in scrobblerType, and
 * setScrobblerType updates both that cache and the stored setting. Only type 1 does anything,
 * handing the state and metadata to ScrobbleBroadcaster; any other type, 0 included, sends
 * nothing.
 */
package com.belnevo.musix.h;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.preference.CachedSettings;

public class ScrobbleManager {

    private ScrobbleManager(Context context){
        this.context=context;
    }

    public static ScrobbleManager getInstance(Context context){
        if (instance==null){
            instance=new ScrobbleManager(context);
        }
        return instance;
    }

    static ScrobbleManager instance;
    Context context;
    /**
     * -1 marks the type as not yet read, which makes onTrackChanged call getScrobblerType once.
     */
    private int scrobblerType=-1;

    public void onTrackChanged(int state, String artist, String album, String title, int duration, int secondaryProgress){
        if (scrobblerType<0){
            scrobblerType=getScrobblerType();
        }
        switch (scrobblerType){

            case 1:
                ScrobbleBroadcaster.getInstance(context).sendPlayStateBroadcast(
                        ScrobbleBroadcaster.stateCodes[state],
                        artist,
                        album,
                        title,
                        duration
                );
                break;
        }
    }

    public int getScrobblerType(){
        int res=0;
        try{
            res=CachedSettings.getInstance(context).getInt("scrobbler", 0);
            // falls back to no scrobbler when the selected scrobbler app is not installed
            if (res!=0){
                    // The stored setting indexes the package-name array, so a setting of 1 looks
                    // up the package at index 1; only the lookup's exception matters here, and its
                    // result is discarded.
                    context.getPackageManager().getApplicationInfo(
                            context.getResources().getStringArray(ResourceHelper.getArrayId("preference_array_scrobbling_package"))[res],
                            0
                    );
            }
        }catch (PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
            res=0;
        }
        return res;
    }

    public void setScrobblerType(int scrobblerType) {
        this.scrobblerType = scrobblerType;
        CachedSettings.getInstance(context).putInt("scrobbler", scrobblerType);
        CachedSettings.getInstance(context).apply();
    }
}
