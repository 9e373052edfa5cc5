/*
 * Runs volume fades on TrackPlayer one at a time. crossFade, fadeIn and fadeOut each append a job
 * to queue and call runNext, which starts the head job only when none is busy and handler is null.
 * A job ticks on a main-looper Handler every delay ms for counts 0 to 20. At count 21 it finishes
 * by removing itself, running its callback, clearing busy and handler and starting the next job.
 * Ticks compare handler with the one captured at the job's start, so cancel() or a later job stops
 * them. Each public call holds the caller's lock around this shared state.
 */
package com.belnevo.musix.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;

public class CrossfadeController {

    public final String tag = this.getClass().getCanonicalName();
    public static CrossfadeController instance;
    /**
     * Context from the first getInstance call, used here only to reach PowerManager.
     */
    static Context appContext;
    /**
     * Target volume shared by all jobs; crossFade reads it when its job starts, fadeIn on every
     * tick.
     */
    public static float volumeLeft = 1.00f;
    public static float volumeRight = 1.00f;
    private float lastLeft = -1.0f;
    private float lastRight = -1.0f;
    /**
     * Non-null while a job runs; runNext sets it, fadeIn and fadeOut replace it with their own,
     * and it is nulled when a job finishes or is cancelled.
     */
    Handler handler;
    /**
     * Incoming player of a crossFade cut short by a queued job; the next fadeIn silences, pauses
     * and resets it.
     */
    MediaPlayer previousPlayer = null;
    /**
     * Pending jobs; the head is the running one, removed only by its own finish or by skipHead.
     */
    public ArrayList<Runnable> queue = new ArrayList<Runnable>();
    /**
     * True from a job's start until its finish; together with handler it keeps runNext from
     * starting a second job.
     */
    boolean busy = false;
    /**
     * Read only by crossFade ticks, and reset by every crossFade call.
     */
    boolean cancelled = false;

    public static CrossfadeController getInstance(Context context){
        if (instance == null) {
            instance = new CrossfadeController();
            appContext = context;
        }
        return instance;
    }

    /**
     * Drops all queued jobs without running their callbacks; running ticks then see handler
     * changed and stop without touching volumes.
     */
    public void cancel(Object lock) {
        synchronized (lock) {
            cancelled = true;
            queue = new ArrayList<Runnable>();
            handler = null;
            busy = false;
        }
    }

    /**
     * Drops the head entry, which has nothing to fade, and starts the next one. Called with the
     * lock held.
     */
    private void skipHead() {
        queue.remove(0);
        handler = null;
        busy = false;
        runNext();
    }

    /**
     * Synchronized on this, not on the caller's lock, which every caller already holds. Called
     * after each append and each finish, so a job added while another runs waits for it.
     */
    final synchronized void runNext() {
        if (queue.size() > 0 && !busy && handler == null) {
            handler = new Handler(Looper.getMainLooper());
            Runnable next = queue.get(0);
            // The job runs inside runNext, so a job with a missing player that goes through
            // skipHead starts the following job in the same call chain.
            next.run();
        }
    }

    /**
     * Fades incoming up and outgoing down in equal linear steps; outgoing is reset at the end
     * unless another job is waiting.
     */
    public void crossFade(final TrackPlayer outgoing,
                                       final TrackPlayer incoming,
                                       final int delay,
                                       final Runnable callback,
                                       final Object lock) {
        synchronized (lock) {
        Log.d(tag, toString() + " crossFade starting");
        cancelled = false;
        queue.add(new Runnable(){
            @Override
            public void run() {
                synchronized (lock) {
                    busy = true;
                    // Captures the handler runNext created; the ticks stop once it is replaced or
                    // nulled.
                    final Handler ownHandler = handler;
                    // A job with a missing player is dropped and the queue moves on, without a
                    // callback.
                    if (outgoing == null || incoming == null) {
                        skipHead();
                        return;
                    }
                    previousPlayer = null;
                    final int numSteps = 20;
                    // Example with volumeLeft 1.0: each step is 1/21 ≈ 0.048, so incoming reaches
                    // ≈ 0.952 at count 20 before the finish sets 1.0.
                    final float leftStep = volumeLeft / ((float)numSteps + 1.0f);
                    final float rightStep = volumeRight / ((float)numSteps + 1.0f);
                    // Outgoing falls from its recorded volume; from 1.0 it is ≈ 0.952 at count 0
                    // and 0 at count 20.
                    final float outLeft = outgoing.getVolumeLeft() / ((float)numSteps + 1.0f);
                    final float outRight = outgoing.getVolumeRight() / ((float)numSteps + 1.0f);
                    try {
                        // Incoming starts silent; errors from a player in the wrong state are
                        // ignored here and on every tick.
                        incoming.setVolume(0,0);
                    } catch (IllegalStateException e) {
                    }

                    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
                    // The timeout covers the first delay, all ticks and the finishing tick plus
                    // one second. Example: delay 100 ms gives 22*100 + 1000 = 3200 ms.
                    wakeLock.acquire(((numSteps + 2) * delay) + 1000);
                    Log.d(tag, this.toString() + " crossFade prepared");
                    // The first tick runs after delay ms at count 0, leaving incoming silent and
                    // outgoing at 20/21 of its level.
                    handler.postDelayed(new Runnable() {
                        int count = 0;
                        @Override
                        public void run() {
                            synchronized (lock) {
                                float VLUP = leftStep * (float) count;
                                float VRUP = rightStep * (float)count;
                                float VLDN = outLeft * (float)(numSteps-count);
                                float VRDN = outRight * (float)(numSteps-count);
                                // Returning without reposting ends the chain.
                                if (cancelled || handler != ownHandler) {
                                    Log.d(tag, "Exiting crossfade by disable");
                                    return;
                                }
                                // Ticks continue only while this job is alone in queue; a newly
                                // queued job ends the fade at the next tick through the finishing
                                // branch.
                                if (count <= numSteps && queue.size() <= 1) {
                                    Log.d(tag, toString() + " crossFade VLUP="+VLUP + " VRUP="+VRUP+" VLDN="+VLDN +" VRDN="+VRDN+" count="+count);
                                    if (incoming != null)
                                        try {
                                            incoming.setVolume(VLUP, VRUP);
                                        }catch(IllegalStateException e){}
                                    if (outgoing != null)
                                        try {
                                            outgoing.setVolume(VLDN, VRDN);
                                        }catch(IllegalStateException e){}
                                    handler.postDelayed(this, delay);

                                } else {
                                    Log.d(tag, toString() + " crossFade finishing " + (queue.size() > 1 ? "interrupted" : "normally") + " count=" + count);
                                    // Cut short: incoming keeps its current level, outgoing is
                                    // left as it is, and incoming is kept in previousPlayer for
                                    // the next fadeIn to clear.
                                    if (queue.size() > 1) {
                                        if (incoming != null)
                                            try {
                                                incoming.setVolume(VLUP,VRUP);
                                            }catch(IllegalStateException e){}
                                        previousPlayer = incoming;
                                    }
                                    if (incoming != null && queue.size() == 1)
                                        try {
                                            incoming.setVolume(volumeLeft,volumeRight);
                                        }catch(IllegalStateException e){}
                                    // Finished normally: outgoing is silenced, paused if playing
                                    // and reset.
                                    if (outgoing != null && queue.size() == 1) {
                                        try {
                                            outgoing.setVolume(0, 0);
                                            if (outgoing.isPlaying())
                                                outgoing.pause();
                                            outgoing.reset();
                                        }catch(IllegalStateException e){}
                                    }
                                    Log.d(tag, toString() + " crossFade removing this");
                                    queue.remove(0);
                                    Log.d(tag, toString() + " crossFade running post");
                                    // The callback runs before busy and handler clear, so any job
                                    // it queues waits for the runNext below.
                                    if (callback != null) callback.run();
                                    busy = false;
                                    // Nulling handler lets runNext start the next job and also
                                    // marks this job's ticks as stale.
                                    handler = null;
                                    Log.d(tag, toString() + " crossFade running next");
                                    runNext();
                                }
                                count++;
                            }
                        }
                    },delay);
                }
            }
        });
        runNext();
        }
    }

    /**
     * Fades player from silence to the target volume along a square curve, first clearing any
     * player left by an interrupted crossFade.
     */
    public void fadeIn(final TrackPlayer player,
                       final int delay,
                       final Runnable callback,
                       final Object lock){
        synchronized (lock) {
        Log.d(tag, toString() + " fadeIn start");
        queue.add(new Runnable(){
            @Override
            public void run() {
                synchronized (lock) {
                    busy = true;
                    if (player == null) {
                        skipHead();
                        return;
                    }
                    // Player kept from a crossFade cut short by the queue; it is silenced, paused
                    // and reset before this fade begins.
                    if (previousPlayer != null) {
                        try {
                            previousPlayer.setVolume(0, 0);
                            if (previousPlayer.isPlaying())
                                previousPlayer.pause();
                            previousPlayer.reset();
                        }catch(IllegalStateException e){}
                    }
                    previousPlayer = null;
                    final int numSteps = 20;
                    try {
                        player.setVolume(0,0);
                    } catch (IllegalStateException e) {
                    }
                    // Replaces the handler set by runNext; the ticks are tied to this new one.
                    handler = new Handler(Looper.getMainLooper());
                    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
                    wakeLock.acquire(((numSteps + 2) * delay) + 1000);
                    Log.d(tag, this.toString() + " fadeIn created");
                    final Handler ownHandler = handler;
                    handler.postDelayed(new Runnable() {
                        int count = 0;
                        @Override
                        public void run() {
                            synchronized (lock) {
                                // cancel() or a later job changing handler ends the chain here.
                                if (handler != ownHandler) return;
                                // volumeLeft scales (count/21)^2. Example with 1.0: count 10
                                // gives ≈ 0.227 and count 20 gives ≈ 0.907. With 0.5, count 20
                                // gives ≈ 0.454. The finishing branch sets the exact target.
                                float VL = (float) (volumeLeft * Math.pow((float) count / ((float) numSteps + 1.0f), 2));
                                float VR = (float) (volumeRight * Math.pow((float) count / ((float) numSteps + 1.0f), 2));
                                if (count <= numSteps) {
                                    Log.d(tag, this.toString() + " fadeIn VL=" + VL + " VR=" + VR + " count=" + count);
                                    if (player != null) {
                                        try {
                                            player.setVolume(VL, VR);
                                        } catch (IllegalStateException e) {
                                        }
                                    }
                                    handler.postDelayed(this, delay);
                                } else {
                                    Log.d(tag, this.toString() + " fadeIn finishing, count=" + count);
                                    if (player != null) {
                                        try {
                                            player.setVolume(volumeLeft, volumeRight);
                                        } catch (IllegalStateException e) {
                                        }
                                    }
                                    // The head is this job, because runNext only ever starts the
                                    // head.
                                    queue.remove(0);
                                    if (callback != null) callback.run();
                                    busy = false;
                                    handler = null;
                                    runNext();
                                }
                                count++;
                            }
                        }
                    },delay);
                }
            }
        });
        runNext();
        }
    }

    /**
     * Fades player from its recorded volume to silence along a square curve, then pauses it
     * without a reset, so playback can resume.
     */
    public void fadeOut(final TrackPlayer player,
                        final int delay,
                        final Runnable callback,
                        final Object lock){
        synchronized (lock) {
        Log.d(tag, toString() + " fadeOut start");
        queue.add(new Runnable(){
            @Override
            public void run() {
                synchronized (lock) {
                    busy = true;
                    if (player == null) {
                        skipHead();
                        return;
                    }
                    final int numSteps = 20;
                    // Recorded by TrackPlayer.setVolume, so the fade starts from the last level
                    // set, such as one left by an earlier fade.
                    final float fromLeft = player.getVolumeLeft();
                    final float fromRight = player.getVolumeRight();
                    handler = new Handler(Looper.getMainLooper());
                    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
                    wakeLock.acquire(((numSteps + 2) * delay) + 1000);
                    Log.d(tag, this.toString() + " fadeOut created");
                    final Handler ownHandler = handler;
                    final TrackPlayer target = player;
                    handler.postDelayed(new Runnable() {
                        int count = 0;
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (handler != ownHandler) return;
                                // Example with fromLeft 1.0: count 0 gives (20/21)^2 ≈ 0.907,
                                // count 10 gives ≈ 0.227 and count 20 gives 0.
                                float VL = (float) (fromLeft * Math.pow((float) (numSteps - count) / ((float) numSteps + 1.0f), 2));
                                float VR = (float) (fromRight * Math.pow((float) (numSteps - count) / ((float) numSteps + 1.0f), 2));
                                if (count <= numSteps) {

                                    Log.d(tag, toString() + " fadeOut VL=" + VL + " VR=" + VR + " count=" + count);
                                    if (target != null)
                                        try {
                                            target.setVolume(VL, VR);
                                        } catch (IllegalStateException e) {
                                        }
                                    if (handler != null) handler.postDelayed(this, delay);
                                } else {
                                    Log.d(tag, toString() + " fadeOut finishing, count=" + count);
                                    if (target != null) {
                                        try {
                                            // Silence and pause keep the data source, unlike the
                                            // reset that ends a crossFade.
                                            target.setVolume(0, 0);
                                            if (target.isPlaying())
                                                target.pause();
                                        } catch (IllegalStateException e) {
                                        }
                                    }
                                    queue.remove(0);
                                    if (callback != null) callback.run();
                                    busy = false;
                                    handler = null;
                                    runNext();
                                }
                                count++;
                            }
                        }
                    },delay);
                }
            }
        });
        runNext();
        }
    }
}
