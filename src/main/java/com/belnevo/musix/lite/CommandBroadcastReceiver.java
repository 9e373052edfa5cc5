/*
 * A lite-package receiver that inherits all behaviour from IntentReceiver unchanged.
 */
package com.belnevo.musix.lite;

import com.belnevo.musix.IntentReceiver;

public class CommandBroadcastReceiver extends IntentReceiver {

}
