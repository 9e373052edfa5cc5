/*
 * Tests NumberPicker, a list of 60 rows ROW pixels high, laid out exactly three rows tall so that
 * the middle row holds the chosen number. layout() measures the picker, lays it out and idles the
 * main looper so that position changes take effect. reportScrollState calls AbsListView's private
 * reportScrollStateChange by reflection to fake a touch scroll starting and ending. The listener
 * passed to setMyScrollListener records each scroll state it hears.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The sleep timer's wheel: the middle of three rows is the chosen number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NumberPickerTest {

    /**
     * A fixed row height in pixels, set through each row's layout params, so every position and
     * top can be worked out by hand.
     */
    private static final int ROW = 40;
    private NumberPicker picker;
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            numbers.add(String.valueOf(i));
        }
        picker = new NumberPicker(activity);
        // The resource id 0 is never used, because getView builds each row itself.
        picker.setAdapter(new ArrayAdapter<String>(activity, 0, numbers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(getContext());
                row.setText(getItem(position));
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
                return row;
            }
        });
        picker.setMyScrollListener(new NumberPicker.ScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                states.add(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // 200 pixels wide and 120 tall: exactly three rows.
        root.addView(picker, new FrameLayout.LayoutParams(200, ROW * 3));
        activity.setContentView(root);
        layout();
    }

    private void layout() {
        picker.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ROW * 3, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 200, ROW * 3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void reportScrollState(int state) throws Exception {
        Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);
        report.invoke(picker, state);
    }

    @Test
    public void chosenNumberSitsInTheMiddleRow() {
        picker.setCurrentNum(25);
        layout();
        // For 25, the first visible row is 24, so child 1, the middle one, shows "25".
        assertEquals(24, picker.getFirstVisiblePosition());
        assertEquals("25", ((TextView) picker.getChildAt(1)).getText().toString());
    }

    @Test
    public void wheelSettlesOnWholeRowsWhenAScrollEnds() throws Exception {
        picker.setCurrentNum(10);
        layout();
        reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertTrue(picker.isScrolling);
        // more than half of the top row scrolled away: the wheel moves on by one
        picker.scrollListBy(ROW * 2 / 3);
        layout();
        reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        layout();
        assertFalse(picker.isScrolling);
        assertEquals(10, picker.getFirstVisiblePosition());
        assertEquals(0, picker.getChildAt(0).getTop());

        // less than half: it goes back
        reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // ROW/3 is 13 pixels, less than half a row, so the wheel snaps back and row 10 stays
        // first.
        picker.scrollListBy(ROW / 3);
        layout();
        reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        layout();
        assertEquals(10, picker.getFirstVisiblePosition());
        assertEquals(0, picker.getChildAt(0).getTop());
        // the dialog's own listener hears every change
        assertEquals(4, states.size());
    }
}
