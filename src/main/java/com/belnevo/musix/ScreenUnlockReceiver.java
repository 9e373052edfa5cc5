/*
 * On screen unlock, sends a message carrying Integer[]{21} to MainActivity's event handler on the
 * main thread, reposting the attempt every 100 ms until that handler exists; the shutdown action
 * is accepted but ignored.
 */
package com.belnevo.musix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ScreenUnlockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// Posting to the main looper lets onReceive return at once and runs each retry on the
			// UI thread.
			final Handler handler = new Handler(Looper.getMainLooper()); 
		    final Runnable r = new Runnable() {
	    		@Override
	    		public void run() {	    	
	    			// retry until the event handler is available
	    			if (MainActivity.eventHandler!=null) {
						Message m = new Message();
						m.obj = new Integer[] {21};
						MainActivity.eventHandler.sendMessage(m);
	    			} else {
	    				handler.postDelayed(this,100);
	    			}
	    		}
		    };
		    handler.post(r);
		} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {

		}
	}
}
