/*
 * Opens ColorPickerDialogFragment from a hosted Page fragment and checks what reaches the Page's
 * callback. setCallbackFragmentWithId gives the picker its asker, an id and a start colour, and
 * the dialog shows that colour on both panels. A drag on the picker view changes the new panel
 * only, and the OK button passes the colour, the changed flag and the id to onColorSelected. Each
 * test builds a new activity and page in setUp.
 */
package com.belnevo.musix.colorpickerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.colorpickerview.dialog.ColorPickerDialogFragment;
import com.belnevo.musix.colorpickerview.view.ColorPanelView;
import com.belnevo.musix.colorpickerview.view.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The colour picker as the visualizer settings open it: the old colour on one panel, the picked
 * one on the other, and OK reporting the pick to the settings page that asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorPickerTest {

    /**
     * Records the last callback so tests can check it; called tells whether a report arrived at
     * all.
     */
    public static class Page extends Fragment implements ColorPickerDialogFragment.ColorSelectionCallback {
        int color, targetId;
        boolean changed, called;

        @Override
        public void onColorSelected(int color, boolean hasBeenChanged, int targetId) {
            this.color = color;
            this.changed = hasBeenChanged;
            this.targetId = targetId;
            called = true;
        }
    }

    private FragmentActivity activity;
    private Page page;

    @Before
    public void setUp() {
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = new Page();
        // Added without a view, under a tag, so it can be the picker's callback target without a
        // container.
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
    }

    /**
     * The picker goes on the framework fragment manager while the Page sits on the support one.
     * Pending transactions are run and the looper idled so the dialog exists before it is
     * returned.
     */
    private Dialog show(int color) {
        ColorPickerDialogFragment picker = ColorPickerDialogFragment.newInstance();
        picker.setCallbackFragmentWithId(page, 42, color);
        picker.show(activity.getFragmentManager(), "colorPickerTag");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getDialog();
    }

    /** A finger put down at (x, y) and drawn to (toX, toY). */
    private static void drag(ColorPickerView view, float x, float y, float toX, float toY) {
        // The three events share one down time and are stamped 10 ms apart, making one gesture of
        // down, a single move and up.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aPickedColourIsReportedWithTheAskersId() {
        Dialog dialog = show(Color.RED);
        ColorPickerView view = (ColorPickerView) dialog.findViewById(ResourceHelper.getViewId("color_picker_view"));
        ColorPanelView oldPanel = (ColorPanelView) dialog.findViewById(ResourceHelper.getViewId("color_panel_old"));
        ColorPanelView newPanel = (ColorPanelView) dialog.findViewById(ResourceHelper.getViewId("color_panel_new"));
        assertEquals(Color.RED, oldPanel.getColor());
        assertEquals(Color.RED, newPanel.getColor());

        // Lays the view out at 400 by 300 so the touch coordinates fall on its drawn areas.
        view.layout(0, 0, 400, 300);
        // Drawn past the bottom left of the square: no saturation, no brightness.
        drag(view, 30, 280, 0, 300);

        assertEquals(newPanel.getColor(), view.getColor());
        assertEquals(Color.BLACK, view.getColor());
        assertEquals(Color.RED, oldPanel.getColor());

        // button2 is the OK button here; clicking it reports the pick and closes the dialog.
        dialog.findViewById(ResourceHelper.getViewId("button2")).performClick();

        assertTrue(page.called);
        assertEquals(Color.BLACK, page.color);
        assertTrue(page.changed);
        assertEquals(42, page.targetId);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okWithoutAPickReportsTheSameColourUnchanged() {
        // No drag happens, so the reported colour is the start colour and the changed flag stays
        // false.
        Dialog dialog = show(0xFF3366CC);

        dialog.findViewById(ResourceHelper.getViewId("button2")).performClick();

        assertEquals(0xFF3366CC, page.color);
        assertFalse(page.changed);
    }
}
