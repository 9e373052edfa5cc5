package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.SeekBar;

import com.belnevo.musix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crossfade dialog, opened as the settings' fade row opens it
 * (MainActivity.playerController.showCrossfadeDialog()).
 */
@RunWith(RobolectricTestRunner.class)
public class CrossfadeDialogTest {

    @Test
    public void lengthsAndSwitchesReachTheService() throws Exception {
        DialogHost host = new DialogHost();
        host.service.setCrossfade(true, 2000);
        host.controller.showCrossfadeDialog();
        DialogHost.settle();
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_crossfade_dialog") instanceof CrossfadeDialog);

        CheckBox crossfade = (CheckBox) host.view("tag_crossfade_dialog", "cbCrossFade");
        SeekBar length = (SeekBar) host.view("tag_crossfade_dialog", "sbFadeLength");
        // The dialog shows the service's state: 2000 ms is progress 3.
        assertTrue(crossfade.isChecked());
        assertEquals(3, length.getProgress());

        // The 10x box multiplies the length: 20 s.
        ((CheckBox) host.view("tag_crossfade_dialog", "cb10X")).performClick();
        assertEquals(20000, host.service.getCrossfadeLength());

        // Switching crossfade off and on again keeps the length the dialog shows.
        crossfade.performClick();
        assertFalse(host.service.isCrossfade());
        crossfade.performClick();
        assertTrue(host.service.isCrossfade());
        assertEquals(20000, host.service.getCrossfadeLength());

        // The manual-skip fade is set in 100 ms steps when the bar is let go.
        SeekBar manual = (SeekBar) host.view("tag_crossfade_dialog", "sbManFadeLength");
        manual.setProgress(12);
        shadowOf(manual).getOnSeekBarChangeListener().onStopTrackingTouch(manual);
        assertEquals(1200, host.service.getManualCrossfadeLength());

        ((CheckBox) host.view("tag_crossfade_dialog", "cbFadeOnPause")).performClick();
        assertTrue(host.service.isFadePlay());
    }
}
