/*
 * Receives media button broadcasts and hands each one, with its context, to the inherited
 * handleMediaButton.
 */
package com.belnevo.musix.lite;

import android.content.Context;
import android.content.Intent;

import com.belnevo.musix.MediaButtonReceiver;

public class RemoteMediaControlReceiver extends MediaButtonReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		handleMediaButton(context, intent);
	}

}
