/*
 * Turns Bluetooth headset state broadcasts into connect and disconnect reports for the player
 * service, handing coded messages to the service's static callback. onReceive does nothing while
 * the cached service_exited setting is true, then uses the connected and firstEvent fields to let
 * through only changes of state, with the first event passing in either direction. The notify
 * methods update those fields themselves, so they can also be called directly.
 */
package com.belnevo.musix.headset;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.preference.CachedSettings;

public class BluetoothHeadsetReceiver extends BroadcastReceiver
{
    private String tag = BluetoothHeadsetReceiver.class.getSimpleName();
    public boolean connected = false;
    public boolean firstEvent = true;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if(!CachedSettings.getInstance(context).getBoolean("com.belnevo.musix.action.service_exited", false))  
    	{
    		if(intent.hasExtra(BluetoothHeadset.EXTRA_STATE))
    		{
        		// Passes only when a connection is recorded or nothing has been seen yet, so
        		// repeated disconnects after the first are dropped; the -1 default never equals
        		// STATE_DISCONNECTED.
        		if((connected || firstEvent) && intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_DISCONNECTED)
		        {
		            notifyDisconnected(context);
		        } 
		        else if(!connected || firstEvent) 
		        {        	
		        	// Intermediate states such as connecting or disconnecting fall through without
		        	// effect.
		        	if(intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0) == BluetoothHeadset.STATE_CONNECTED)
		        	{
			            notifyConnected(context);
		        	}
		        }
    		}
    	}
    }
    
    public void notifyConnected(Context context)
    {
    	connected = true; 
    	// tell the Service
        if(MusicPlayerService.messageCallback != null)
        {
        	// The message carries a code and 0 as an Integer array in obj; handleMessage is
        	// invoked directly, so it runs before this method continues.
        	Message message = new Message();
        	message.obj = new Integer[]{112, 0};
        	MusicPlayerService.messageCallback.handleMessage(message);
        }
        Log.v(tag, "State = BT Headset connected");
        // Cleared here so later events are filtered by connected alone.
        firstEvent = false;
        if(MusicPlayerService.messageCallback != null)
        {
        	Message message = new Message();
        	// A second code goes out after the connected code, and the callback null check is
        	// repeated for it.
        	message.obj = new Integer[]{10, 0};
        	MusicPlayerService.messageCallback.handleMessage(message);
        }
    }
    
    public void notifyDisconnected(Context context)
    {
    	connected = false;
        // tell the Service
        if(MusicPlayerService.messageCallback != null)
        {
        	Message message = new Message();
        	message.obj = new Integer[]{101, 0};
        	MusicPlayerService.messageCallback.handleMessage(message);
        }
        Log.v(tag, "State = BT Headset disconnected");
        firstEvent = false;
    }
}
