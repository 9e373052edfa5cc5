/*
 * Runs a Runnable at a wall-clock time in milliseconds, choosing the path by the delay. A time now
 * or past runs at once on the caller's thread. A delay over 65 seconds arms an AlarmManager
 * broadcast, which a runtime-registered receiver routes back through a random integer slot key. A
 * shorter delay is posted on a main-looper Handler under a partial wake lock. cancel() and the
 * receiver share maps of slot keys, target times and PendingIntents, and the receiver is dropped
 * once no slot holds a runnable. With the boolean flag set, the alarm fires three minutes early
 * and the receiver re-schedules the rest, which then lands on the Handler path.
 */
package com.belnevo.musix.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class AlarmScheduler {
    public static String TAG = AlarmScheduler.class.getSimpleName();
    private Context context;
    /**
     * Shared instance made by the first getInstance call, which keeps that call's context; later
     * calls ignore their argument.
     */
    static AlarmScheduler instance = null;
    /**
     * Runnables posted on the Handler and still pending; the posted wrapper runs its runnable only
     * while it is listed here.
     */
    private ArrayList<Runnable> handlerRunnables = new ArrayList<Runnable>();
    /**
     * Slot key to runnable; a cleared slot keeps its key with a null value until every slot is
     * null, so nextAlarmIndex cannot hand out a key whose broadcast may still arrive.
     */
    private HashMap<Integer, Runnable> alarmRunnables = new HashMap<Integer, Runnable>();
    /**
     * Slot key to the target wall-clock time, read by the receiver to tell whether the alarm came
     * early.
     */
    private HashMap<Integer, Long> alarmTimes = new HashMap<Integer, Long>();
    /**
     * Runnable to its PendingIntent, kept so cancel() can cancel the armed alarm.
     */
    private HashMap<Runnable, PendingIntent> alarmIntents = new HashMap<Runnable, PendingIntent>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    BroadcastReceiver alarmReceiver = null;
    AlarmManager alarmManager = null;

    public AlarmScheduler(Context context) {
        this.context = context;
    }
    public static AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmScheduler(context);
        }
        return instance;
    }

    /**
     * Cancels a runnable scheduled on either path, checking the Handler list first; a runnable
     * that already ran, ran at once or was never scheduled is ignored.
     */
    public void cancel(Runnable toCancel) {
        if (handlerRunnables.contains(toCancel)) {
            // The post in schedule uses the runnable as its token, so this removes the wrapper
            // posted for it.
            handler.removeCallbacksAndMessages(toCancel);
            handlerRunnables.remove(toCancel);
            Log.d(TAG, "Removing handler scheduled runnable");
        } else if (alarmRunnables.containsValue(toCancel)) {
            // alarmManager is assigned in schedule before any alarm is armed.
            AlarmManager am = alarmManager;
            am.cancel(alarmIntents.get(toCancel));
            alarmIntents.remove(toCancel);
            int idx = -1;
            // Finds the slot key by identity; idx stays -1 when no slot holds the runnable.
            for (int key : alarmRunnables.keySet()) {
                if (alarmRunnables.get(key) == toCancel) {
                    idx = key;
                    break;
                }
            }
            if (idx >= 0) {
                clearAlarmSlot(idx);
                Log.d(TAG, "Removing alarm manager scheduled runnable at idx "+idx);
            } else {
                Log.d(TAG, "Removing alarm manager scheduled failed");
            }
        }
    }

    /**
     * Nulls the alarm slot. Once no slot holds a runnable, the maps start afresh and the receiver
     * is unregistered.
     */
    private void clearAlarmSlot(int idx) {
        alarmRunnables.put(idx, null);
        alarmTimes.put(idx, null);
        boolean nullsOnly = true;
        for (Runnable r : alarmRunnables.values()) {
            if (r != null) { nullsOnly = false; break; }
        }
        if (nullsOnly) {
            // Fresh maps drop the null-valued keys that were blocking reuse.
            alarmRunnables = new HashMap<Integer, Runnable>();
            alarmTimes = new HashMap<Integer, Long>();
            // Errors from unregistering are swallowed and the field is still cleared, so the next
            // alarm registers a new receiver.
            if (alarmReceiver != null) try {
                context.unregisterReceiver(alarmReceiver);
            } catch (RuntimeException e) {}
            alarmReceiver = null;
        }
    }

    /**
     * Same as the three-argument form with the flag off.
     */
    public void schedule(Runnable runnable, long triggerAtMillis) {
        schedule(runnable, triggerAtMillis, false);
    }

    /**
     * Draws keys in [0, Integer.MAX_VALUE) until one is unused, so keys are never negative and the
     * -1 default read by the receiver never matches a slot.
     */
    private int nextAlarmIndex() {
        int idx;
        do {
            idx = random.nextInt(Integer.MAX_VALUE);
        } while (alarmRunnables.containsKey(idx));
        return idx;
    }

    /**
     * The wall-clock delay becomes an elapsed-realtime alarm or an uptime post, so clock changes
     * after this call do not move the run.
     */
    public void schedule(Runnable runnable, final long triggerAtMillis, boolean applyFix51) {
        long time = System.currentTimeMillis();
        long deltaT = triggerAtMillis - time;
        Log.d(TAG, "Echoing scheduled runnable "+triggerAtMillis+"-"+time+"="+deltaT);
        // Nothing is stored on this path, so cancel() cannot stop a runnable whose time has
        // already come.
        if (deltaT <= 0) {
            runnable.run();
            Log.d(TAG, "Running scheduled runnable on init. dT = "+deltaT);
            return;
        }
        if (applyFix51) deltaT -= 180000; //ignore 3 minutes
        // Threshold in ms. Example without the flag: 30 000 ms ahead goes to the Handler and 120
        // 000 to AlarmManager. With the flag: 600 000 becomes 420 000 and arms an alarm, while 200
        // 000 becomes 20 000 and takes the Handler path.
        if (deltaT > 65000) {
            if (alarmReceiver == null) {
                alarmReceiver = new WakefulBroadcastReceiver() {
                    // The receiver serves every alarm until it is unregistered, so each alarm
                    // carries its own applyFix51 in its intent, which decides how it is handled on
                    // receipt.
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int runnableIdx = intent.getIntExtra("com.mobinen.musix.TIMER_ALARM.RUNNABLE", -1);
                        boolean alarmFix51 = intent.getBooleanExtra("com.mobinen.musix.TIMER_ALARM.FIX51", false);
                        Runnable scheduled = alarmRunnables.containsKey(runnableIdx) ? alarmRunnables.get(runnableIdx) : null;
                        if (scheduled != null) {
                            // Read before clearAlarmSlot nulls the entry.
                            long saveTriggerAtMillis = alarmTimes.get(runnableIdx);
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
                            // The timeout releases the lock by itself after 5 s, keeping the CPU
                            // up while the runnable runs or is re-scheduled.
                            wakeLock.acquire(5000L);
                            // The slot is freed before running, so cancel() no longer finds the
                            // runnable and the runnable may schedule itself again.
                            clearAlarmSlot(runnableIdx);
                            alarmIntents.remove(scheduled);
                            Log.d(TAG, "Running alarm manager scheduled fix51 = "+alarmFix51+" time difference = "+(saveTriggerAtMillis - System.currentTimeMillis()));
                            // Arriving more than a second early under the flag re-schedules for
                            // the rest. About 180 000 ms remain, which the flag lowers to about 0,
                            // so the call takes the Handler path and gets the three minutes back.
                            if (alarmFix51 && System.currentTimeMillis() < (saveTriggerAtMillis - 1000)) {
                                Log.d(TAG, "Running alarm manager scheduled again to fix 5.1 at "+System.currentTimeMillis());
                                schedule(scheduled, saveTriggerAtMillis, true);
                            } else {
                                Log.d(TAG, "Running alarm manager scheduled runnable at "+System.currentTimeMillis());
                                scheduled.run();
                            }
                        }

                    }
                };
                // Registered with an action filter only; onReceive runs on the main thread.
                context.registerReceiver(alarmReceiver, new IntentFilter("com.mobinen.musix.TIMER_ALARM"));
            }
            Intent intent = new Intent("com.mobinen.musix.TIMER_ALARM");
            int idx = nextAlarmIndex();
            alarmRunnables.put(idx, runnable);
            alarmTimes.put(idx, triggerAtMillis);
            Log.d(TAG, "Scheduled written "+triggerAtMillis+" at idx "+idx);
            int writtenIdx = -1;
            // Confirms that the new key maps to this runnable; writtenIdx stays -1 otherwise.
            for (int key : alarmRunnables.keySet()) {
                if (key == idx && alarmRunnables.get(key) == runnable) {
                    writtenIdx = key;
                    break;
                }
            }
            if (writtenIdx >= 0) {
                intent.putExtra("com.mobinen.musix.TIMER_ALARM.RUNNABLE", writtenIdx);
                intent.putExtra("com.mobinen.musix.TIMER_ALARM.FIX51", applyFix51);
                // Using the slot key as request code keeps each PendingIntent distinct, since
                // extras alone do not tell PendingIntents apart and FLAG_UPDATE_CURRENT would
                // otherwise rewrite one shared intent.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, writtenIdx, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmIntents.put(runnable, alarmPendingIntent);
                if (alarmManager == null)
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // From KitKat on, set() may be deferred and batched, so setExact keeps the time;
                // ELAPSED_REALTIME_WAKEUP counts sleep time and wakes the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + deltaT, alarmPendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + deltaT, alarmPendingIntent);
                }
                Log.d(TAG, "Adding alarm manager scheduled runnable. dT = " + deltaT+" fix51 = "+applyFix51);
            } else {
                Log.d(TAG, "Adding alarm manager scheduled runnable failed, no runnable in map");
            }
        } else {
            // Puts back the three minutes removed above, so the Handler waits the full delay;
            // example: 200 000 ms becomes 20 000 and then 200 000 again.
            if (applyFix51) deltaT += 180000;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
            // uptimeMillis stops during deep sleep, so this lock, held for the delay plus 5 s,
            // keeps the post on time.
            wakeLock.acquire(5000L + deltaT);
            handler.postAtTime(new Runnable() {
                Runnable scheduled = runnable;
                @Override
                public void run() {
                    // Runs only if still listed, so removal by cancel() also suppresses the run.
                    if (handlerRunnables.contains(scheduled)) {
                        handlerRunnables.remove(scheduled);
                        Log.d(TAG, "Running handler scheduled runnable " + scheduled + " at "+System.currentTimeMillis());
                        scheduled.run();
                    }
                }
            }, runnable, SystemClock.uptimeMillis() + deltaT);
            handlerRunnables.add(runnable);
            Log.d(TAG, "Adding handler scheduled runnable "+runnable+". dT = "+deltaT);
        }
    }
}
