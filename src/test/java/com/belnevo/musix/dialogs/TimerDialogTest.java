package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sleep timer, opened as the menu and the player's timer button open it
 * (MainActivity.playerController.showTimerDialog()).
 */
@RunWith(RobolectricTestRunner.class)
public class TimerDialogTest {

    @Test
    public void aPresetStartsTheServiceTimerAndStopClearsIt() throws Exception {
        DialogHost host = new DialogHost();
        host.controller.showTimerDialog();
        DialogHost.settle();
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_timer_dialog") instanceof TimerDialogFragment);

        // While idle the second quick label is the 10 minute preset; start hands it to the service.
        host.view("tag_timer_dialog", "timer_plus_5").performClick();
        DialogHost.settle();
        Button start = (Button) host.view("tag_timer_dialog", "button2");
        start.performClick();
        DialogHost.settle();
        assertEquals(600, host.service.getSleepTimerLast());
        long left = host.service.getSleepTimerTime() - System.currentTimeMillis();
        assertTrue("timer ends in about 10 minutes: " + left, left > 590000 && left <= 600000);
        assertEquals(RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId("timer_stop")),
                start.getText().toString());

        // A running timer turns the labels into "+N min": +5 extends the service's timer.
        host.view("tag_timer_dialog", "timer_plus_5").performClick();
        left = host.service.getSleepTimerTime() - System.currentTimeMillis();
        assertTrue("extended by 5 minutes: " + left, left > 890000 && left <= 900000);

        start.performClick();
        DialogHost.settle();
        assertEquals(-1L, host.service.getSleepTimerTime());
    }
}
