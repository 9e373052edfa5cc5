/*
 * Turns headset and media-key broadcasts into calls on the static
 * MusicPlayerService.messageCallback, each carrying an Integer[] {code, 0} in Message.obj.
 * handleMediaButton filters in a fixed order: key-down events while
 * MusicPlayerService.progressActive is set, then the headset preference, the intent action, a
 * missing key event and finally unmapped key codes. A key that passes is folded to one of seven
 * media key codes and mostly acted on at ACTION_DOWN, though fast forward and rewind also send a
 * code on ACTION_UP. Play/pause presses can be counted over a 500 ms window through the static
 * MusicPlayerService.clickCount, so one, two or three presses pick different codes.
 */
package com.belnevo.musix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.belnevo.musix.player.MusicPlayerService;

/**
 * Maps media button broadcasts to {code, 0} messages for MusicPlayerService.messageCallback. Every path
 * except a missing key event consumes an ordered broadcast, so other receivers do not act on the
 * same key.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    private String tag = MediaButtonReceiver.class.getSimpleName();
    /**
     * Non-null only while a 500 ms count check posted by this instance is pending; while it is
     * set, further presses only raise the count, and the posted runnable puts it back to null.
     */
    public Handler clickHandler = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        handleMediaButton(context, intent);
    }

    protected void handleMediaButton(Context context, Intent intent){
        // Read before any filtering because the progressActive check below needs it; the string is
        // the value of Intent.EXTRA_KEY_EVENT, and the result may be null.
        KeyEvent ev = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");

        // Only key-down events are swallowed here; key-up events fall through, so releasing fast
        // forward or rewind still reaches the ACTION_UP branch and sends {9, 0}.
        if(MusicPlayerService.progressActive && ev != null && ev.getAction() == KeyEvent.ACTION_DOWN) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            return;
        }

        // MODE_MULTI_PROCESS makes the preferences reload if another process changed the file. The
        // key is looked up by resource name, and a missing value counts as enabled (default true).
        SharedPreferences sp = context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
        boolean enableHeadsetControl = sp.getBoolean(context.getResources().getString(ResourceHelper.getStringId("preference_key_headset_buttons")), true);

        if (!enableHeadsetControl) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            return;
        }

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            return;
        }

        if (ev == null) {
            return;
        }

        int keycode = ev.getKeyCode();

        Log.d(tag, "Receiver:::event keycode = " + ev.getKeyCode() + " action = " + ev.getAction());
        // map the received key code to the action handled below
        int sskeycode = 0;
        // Example: KEYCODE_HEADSETHOOK and the raw codes 4, 8 and 16 all become
        // KEYCODE_MEDIA_PLAY_PAUSE, PLAY and PAUSE keep their own code, and any key not listed
        // leaves sskeycode at 0.
        switch(keycode)
        {
            case 4:
            case 8:
            case 16:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sskeycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                sskeycode = keycode;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case 128:
                sskeycode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case 1:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sskeycode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            case 64:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                Log.d(tag, "KEYCODE_MEDIA_FAST_FORWARD");
                sskeycode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case 2:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                Log.d(tag, "KEYCODE_MEDIA_FAST_BACK");
                sskeycode = KeyEvent.KEYCODE_MEDIA_REWIND;
                break;
        }
        int action = ev.getAction();

        // 0 is the "no mapping" marker left by the switch; such keys send nothing.
        if (sskeycode == 0) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running for the callback and the 500 ms click timer;
        // acquire with a 5000 ms timeout releases it on its own, so no release call is made.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "");
        wl.acquire(5000);

        // Only key-down starts an action, so a normal press (down then up) sends one code; the up
        // half matters only for fast forward and rewind.
        if (action == KeyEvent.ACTION_DOWN)
        {
            switch(sskeycode)
            {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.d(tag, "MEDIA_PLAY");
                    if(MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {1, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.d(tag, "MEDIA_PAUSE");
                    if(MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {2, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // A second preference, also defaulting to true, chooses counted presses over
                    // an immediate single code.
                    boolean enableHeadsetControlDouble = sp.getBoolean(context.getResources().getString(ResourceHelper.getStringId("preference_key_headset_buttons_double")), true);
                    if(enableHeadsetControlDouble){
                        // count clicks and act on the total after a short delay
                        MusicPlayerService.clickCount++;

                        // Only the first press of a window posts the check. Trace: presses at 0,
                        // 200 and 400 ms all fall inside the window, the runnable sees 3 and sends
                        // {6, 0}.
                        if(clickHandler == null){
                            // new Handler() binds to the calling thread's looper, and onReceive
                            // runs on the main thread, so the runnable runs there too.
                            clickHandler = new Handler();
                            clickHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // One press sends {8, 0} like the uncounted path, two send {7,
                                    // 0} like KEYCODE_MEDIA_NEXT, three send {6, 0} like
                                    // KEYCODE_MEDIA_PREVIOUS, and four or more send nothing.
                                    if(MusicPlayerService.clickCount == 1){
                                        if(MusicPlayerService.messageCallback != null){
                                            Message msg = new Message();
                                            Integer[] values = {8, 0};
                                            msg.obj = values;
                                            MusicPlayerService.messageCallback.handleMessage(msg);
                                        }
                                    } else if(MusicPlayerService.clickCount == 2){
                                        if(MusicPlayerService.messageCallback != null){
                                            Message msg = new Message();
                                            Integer[] values = {7, 0};
                                            msg.obj = values;
                                            MusicPlayerService.messageCallback.handleMessage(msg);
                                        }
                                    } else if(MusicPlayerService.clickCount == 3){
                                        if(MusicPlayerService.messageCallback != null){
                                            Message msg = new Message();
                                            Integer[] values = {6, 0};
                                            msg.obj = values;
                                            MusicPlayerService.messageCallback.handleMessage(msg);
                                        }
                                    }

                                    // Reset on every outcome, counts above three included, so the
                                    // next press opens a fresh window.
                                    MusicPlayerService.clickCount = 0;
                                    clickHandler = null;
                                }
                            }, 500);
                        }
                    } else {
                        if(MusicPlayerService.messageCallback != null){
                            Message msg = new Message();
                            Integer[] values = {8, 0};
                            msg.obj = values;
                            MusicPlayerService.messageCallback.handleMessage(msg);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if(MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {7, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if(MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {6, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Log.d(tag, "Receiver:::MEDIA_FAST_FORWARD");
                    // Pressing sends {5, 0} or {4, 0}, and releasing either key sends {9, 0} in
                    // the branch below.
                    if(!MusicPlayerService.progressActive && MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {5, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.d(tag, "Receiver:::MEDIA_FAST_BACK");
                    if(!MusicPlayerService.progressActive && MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {4, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
            }
        }

        else if (action == KeyEvent.ACTION_UP)
        {
            switch(sskeycode)
            {
                // Releases of any other key send nothing but are still consumed below.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.d(tag, "Receiver:::MEDIA_FAST_UP");
                    if(MusicPlayerService.messageCallback != null){
                        Message msg = new Message();
                        Integer[] values = {9, 0};
                        msg.obj = values;
                        MusicPlayerService.messageCallback.handleMessage(msg);
                    }
                    break;
            }
        }

        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
