/*
 * Checks the two paths of AlarmScheduler with a run counter: a 30 s delay is kept on the main
 * looper, where cancel drops it and no alarm is set, while a ten-minute delay sets an AlarmManager
 * alarm whose PendingIntent, sent by hand, runs the task once and no more.
 */
package com.belnevo.musix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sleep timer's scheduler: up to 65 s it waits on the main looper, longer delays go through
 * AlarmManager and its runtime receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmSchedulerTest {

    @Test
    public void shortDelayRunsOnTheLooperUnlessCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmScheduler scheduler = new AlarmScheduler(context);
        final AtomicInteger runs = new AtomicInteger();
        Runnable kept = runs::incrementAndGet;
        Runnable cancelled = () -> runs.addAndGet(100);

        scheduler.schedule(kept, System.currentTimeMillis() + 30000);
        scheduler.schedule(cancelled, System.currentTimeMillis() + 30000);
        scheduler.cancel(cancelled);
        // Neither short task set an alarm, the cancelled one included.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // 29 s of looper time is short of the 30 s target; 2 more pass it, and a count of 1, not
        // 101, shows only the kept task ran.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, runs.get());
    }

    @Test
    public void longDelayFiresThroughAlarmManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmScheduler scheduler = new AlarmScheduler(context);
        final AtomicInteger runs = new AtomicInteger();

        scheduler.schedule(runs::incrementAndGet, System.currentTimeMillis() + 10 * 60 * 1000);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(0, runs.get());

        // Sending the pending intent by hand delivers it to the runtime receiver; the idle below
        // runs that receiver on the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());

        // Fired once: a second delivery finds its slot cleared.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
    }
}
