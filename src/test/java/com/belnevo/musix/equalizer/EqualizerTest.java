/*
 * Opens EqualizerFragment in a hosted activity and drives its buttons, then checks what lands in
 * the stored EqualizerSettings and in the MediaDatabase preset table. After each action, settle
 * advances the main looper by 600 ms so posted and delayed work has run before anything is
 * asserted. FragmentPlayer.pendingFlag is set true in setUp and false in the pro test. That flag
 * decides whether saving a preset opens the name dialog or the pro dialog. band1Of scans the
 * presets by NAME and returns EQ_1, or -1 when no row has that name.
 */
package com.belnevo.musix.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.player.FragmentPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * The equalizer screen as MainActivity opens it (tag fragmentEqualizer), with the lite player
 * service started and bound: presets chosen, saved and deleted, and what reaches the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EqualizerTest {

    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // MainActivity.playerController is replaced by a DialogManager bound to this activity
        // before any fragment opens.
        activity = AppHost.hostScreen();
        MainActivity.playerController = new DialogManager(activity);
        FragmentPlayer.pendingFlag = true;
        settle();
    }

    private static void settle() {
        // idleFor runs every main-looper task that falls due within the 600 ms, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
    }

    private EqualizerFragment open() {
        EqualizerFragment fragment = EqualizerFragment.newInstance();
        // The fragment goes into the platform fragment manager under android.R.id.content with the
        // tag fragmentEqualizer.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "fragmentEqualizer").commit();
        // executePendingTransactions commits the add at once, so getView() is already set when
        // open returns.
        activity.getFragmentManager().executePendingTransactions();
        settle();
        return fragment;
    }

    private void click(EqualizerFragment fragment, String id) {
        fragment.getView().findViewById(ResourceHelper.getViewId(id)).performClick();
        settle();
    }

    private static String shownPreset(EqualizerFragment fragment) {
        return ((TextView) fragment.getView().findViewById(ResourceHelper.getViewId("spinner_tv")))
                .getText().toString();
    }

    @Test
    public void theNextPresetIsAppliedByThePlayer() {
        // Bass 700, treble 900 and balance 3 stand saved; "Default" (row 1) is current.
        new EqualizerSettings().save(activity, 550, 0, 0, 0, 0, 0, 0, 0, 0, 700, 900, 3, 1);
        EqualizerFragment fragment = open();
        // The screen's own delayed save is kept from running, so what is saved below is what the
        // player service stored of the values it was given.
        fragment.updateHandler = new Handler();

        click(fragment, "eq_next");

        assertEquals("Acoustic", shownPreset(fragment));
        EqualizerSettings stored = new EqualizerSettings();
        stored.restore(activity);
        // Acoustic's first band is 1504 on the bar (1000 is flat) with the pre-amp at 550 (+50).
        assertEquals(1504 - 1000 + 50, stored.band1);
        // The eighth band follows the same rule: 1431 − 1000 + 50 = 481.
        assertEquals(1431 - 1000 + 50, stored.band8);
        // Bass, treble (height) and balance carry over unchanged from the settings saved before
        // opening.
        assertEquals(700, stored.bass);
        assertEquals(900, stored.height);
        assertEquals(3, stored.balance);
    }

    @Test
    public void savingAPresetNeedsPro() {
        // The flag is cleared before opening, so the save click goes to the pro dialog.
        FragmentPlayer.pendingFlag = false;
        EqualizerFragment fragment = open();

        click(fragment, "eq_save_settings");

        // The pro dialog is looked up in MainActivity.fragmentManager, while the name dialog is
        // looked up in the activity's own fragment manager.
        assertNotNull(MainActivity.fragmentManager.findFragmentByTag("tag_equ_pro_dialog"));
        assertNull(activity.getFragmentManager().findFragmentByTag("fragment_edit_name"));
    }

    @Test
    public void aNamedPresetIsStoredAndSelectedAndANameInUseIsOverwritten() {
        EqualizerFragment fragment = open();
        click(fragment, "eq_save_settings");
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fragment_edit_name"));

        // The band is moved before the name is chosen, so the stored EQ_1 is 1800.
        fragment.band1SeekBar.setProgressAndThumb(1800);
        fragment.onNameChosen("Mine");
        settle();

        assertEquals("Mine", shownPreset(fragment));
        assertEquals(1800, band1Of("Mine"));
        // The row count is kept so that the second save under the same name can be compared
        // against it.
        int rows = MediaDatabase.getInstance(activity).getEqualizerPresets().getCount();

        fragment.band1SeekBar.setProgressAndThumb(400);
        fragment.onNameChosen("Mine");
        settle();

        // An unchanged count with the new value means the row for "Mine" was overwritten in place.
        assertEquals(rows, MediaDatabase.getInstance(activity).getEqualizerPresets().getCount());
        assertEquals(400, band1Of("Mine"));
    }

    @Test
    public void onlyOtherPresetsThanDefaultAndManualAreDeletedAfterConfirming() {
        EqualizerFragment fragment = open();
        assertEquals("Default", shownPreset(fragment));

        click(fragment, "eq_delete_settings");
        // On Default, delete opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());

        click(fragment, "eq_next");
        assertEquals("Acoustic", shownPreset(fragment));
        click(fragment, "eq_delete_settings");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // button2 is the confirming button of the dialog.
        confirm.findViewById(ResourceHelper.getViewId("button2")).performClick();
        settle();

        // -1 means that no row named Acoustic is left.
        assertEquals(-1, band1Of("Acoustic"));
        assertTrue(band1Of("Default") > 0);
    }

    private int band1Of(String name) {
        Cursor cursor = MediaDatabase.getInstance(activity).getEqualizerPresets();
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("NAME")).equals(name)) {
                    return cursor.getInt(cursor.getColumnIndex("EQ_1"));
                }
            }
            return -1;
        } finally {
            // The finally block closes the cursor on the found return and on the -1 return alike.
            cursor.close();
        }
    }

    @Test
    public void theVolumeBarKeepsTheSizeOfItsSlot() {
        VolumePB bar = new VolumePB(activity);
        // Exact specs of 20 by 200 must come back unchanged as the measured size.
        bar.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(20, bar.getMeasuredWidth());
        assertEquals(200, bar.getMeasuredHeight());
    }
}
