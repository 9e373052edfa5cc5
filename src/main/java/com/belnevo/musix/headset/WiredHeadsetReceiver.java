/*
 * Turns wired headset plug broadcasts into connect and disconnect reports for the player service
 * through its static message callback. onReceive skips all work while the cached service_exited
 * setting is true and reads the standard "state" extra, 0 for unplugged and 1 for plugged. The
 * connected and firstEvent fields let through only changes of state, and a connect is further
 * gated on 2000 ms having passed since lastConnectTime.
 */
package com.belnevo.musix.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.preference.CachedSettings;

public class WiredHeadsetReceiver extends BroadcastReceiver
{
    private String tag = WiredHeadsetReceiver.class.getSimpleName();
    public boolean connected = false;
    public boolean firstEvent = true;
    /**
     * Public and not assigned anywhere in this class; notifyConnected compares the current time
     * against it.
     */
    public long lastConnectTime = Long.MAX_VALUE;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if(!CachedSettings.getInstance(context).getBoolean("com.belnevo.musix.action.service_exited", false))  
    	{
    		if(intent.hasExtra("state"))
    		{
        		// A missing value cannot reach here because hasExtra is checked first, so 0 means
        		// an explicit unplug; repeated unplugs after the first are dropped.
        		if((connected || firstEvent) && intent.getIntExtra("state", 0) == 0)
		        {
		            notifyDisconnected(context);
		        } 
		        else if(!connected || firstEvent) 
		        {        	
		        	if(intent.getIntExtra("state", 0) == 1)
		        	{
			            notifyConnected(context);
		        	}
		        }
    		}
    	}
    }
    
    public void notifyDisconnected(Context context)
    {
    	connected = false;
        // tell the Service
        if(MusicPlayerService.messageCallback != null)
        {
        	Message message = new Message();
        	// Sends code 100 with 0 as the Integer array in obj, by calling handleMessage
        	// directly.
        	message.obj = new Integer[]{100, 0};
        	MusicPlayerService.messageCallback.handleMessage(message);
        }
        Log.v(tag, "State = Headset disconnected");
        firstEvent = false;
    }
    
    public void notifyConnected(Context context)
    {
    	// Proceeds only when now minus lastConnectTime is at least 2000 ms, e.g. 2500 - 1000 =
    	// 1500 skips; while the field holds Long.MAX_VALUE the difference is negative, so the
    	// block is skipped.
    	if((System.currentTimeMillis() - lastConnectTime) >= 2000)
    	{
        	connected = true;
            // tell the Service
            if(MusicPlayerService.messageCallback != null)
            {
            	Message message = new Message();
            	message.obj = new Integer[]{111, 0};
            	MusicPlayerService.messageCallback.handleMessage(message);
            }
            Log.v(tag, "State = Headset connected");
            // Set only inside the gate, so a skipped connect leaves firstEvent and connected as
            // they were and the next event still passes the filters.
            firstEvent = false;
    	}
    }
}
