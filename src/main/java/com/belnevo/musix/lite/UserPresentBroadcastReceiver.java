/*
 * A lite-package receiver that keeps ScreenUnlockReceiver's behaviour without changes.
 */
package com.belnevo.musix.lite;

import com.belnevo.musix.ScreenUnlockReceiver;

public class UserPresentBroadcastReceiver extends ScreenUnlockReceiver {

}
