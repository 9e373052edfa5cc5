/*
 * Robolectric tests of the pull-to-sort list on a real activity window. Touch events go in through
 * dispatchTouchEvent, and listeners record each pull state and count sort requests. A pull that
 * takes the list past its header moves the states through pull, release and refreshing, and fires
 * one sort. refreshList then returns the list to reset. A shorter pull springs back, and a
 * disabled list ignores the drag entirely.
 */
package com.belnevo.musix.pulltosort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belnevo.musix.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library lists' pull-to-sort: a pull down from the top past the header opens the sort (the
 * screens' RefreshListener), a shorter pull springs back, and refreshList ends the sort pull.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PullToSortTest {

    /**
     * A fresh list for each test, built in setUp.
     */
    private PullToSortListViewAudioLib list;
    /**
     * Each state the pull listener reports, in order. The tests compare the whole sequence.
     */
    private final List<PullToSortBase.PullState> states = new ArrayList<>();
    /**
     * Number of onRefresh calls, meaning sort requests.
     */
    private int sortRequests;

    @Before
    public void setUp() {
        // ResourceHelper must be set up before the list is built, presumably because the list
        // takes its resources through it.
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        // A list takes touches only while attached to a window.
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullToSortListViewAudioLib(context);
        context.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        List<String> rows = new ArrayList<>();
        // Forty rows give the list content under its header while the drag runs.
        for (int i = 0; i < 40; i++) {
            rows.add("Track " + i);
        }
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        list.setOnRefreshListener(new PullToSortBase.RefreshListener() {
            @Override
            public void onRefresh(PullToSortBase refreshView) {
                sortRequests++;
            }
        });
        list.setOnPullEventListener(new PullToSortBase.PullEventListener() {
            @Override
            public void onPullEvent(PullToSortBase refreshView, PullToSortBase.PullState state, PullToSortBase.PullMode direction) {
                states.add(state);
            }
        });
        layout();
    }

    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Runs what the first pass posted before measuring and laying out again at the same 480 by
        // 800 size, so the header size is settled before any drag.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Drags from y=100 down through the given points, then lifts the finger at the last one. */
    private void drag(float... ys) {
        long down = SystemClock.uptimeMillis();
        // Every event shares the same down time. Moves and the lift use the current uptime, so
        // they form one gesture starting at y=100.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (float y : ys) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, ys[ys.length - 1], 0));
        // 500 ms of looper time lets the spring-back or scroll-to-header animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void pullPastTheHeaderOpensTheSortAndRefreshListEndsIt() {
        assertTrue(list.getHeaderSize() > 0);
        // The header is about 48 px; a pull moves the list half the finger's distance.
        drag(150, 160, 100 + 2 * (list.getHeaderSize() + 60));

        // Worked example: with a 48 px header the drag ends at 100 + 2 * (48 + 60) = 316. The
        // finger travels 216 px, so the list moves 108 px, 60 past the header, and the pull
        // reaches the release-then-refresh states.
        assertEquals(Arrays.asList(PullToSortBase.PullState.PULL_TO_SORT,
                PullToSortBase.PullState.RELEASE_TO_SORT,
                PullToSortBase.PullState.REFRESHING), states);
        assertEquals(1, sortRequests);
        // While the sort popup is up the header stays in sight.
        assertEquals(-list.getHeaderSize(), list.getScrollY());

        // refreshList ends the sort pull. After 500 ms of animation the state is reset and the
        // scroll is back at 0.
        list.refreshList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PullToSortBase.PullState.RESET, list.getState());
        assertEquals(0, list.getScrollY());
    }

    @Test
    public void shortPullSpringsBackWithoutSorting() {
        // The finger travels 70 px, so the list moves about 35 px, short of the header. The pull
        // stays in the pull state and then resets.
        drag(150, 160, 170);

        assertEquals(Arrays.asList(PullToSortBase.PullState.PULL_TO_SORT,
                PullToSortBase.PullState.RESET), states);
        assertEquals(0, sortRequests);
        assertEquals(0, list.getScrollY());
    }

    @Test
    public void disabledListIsNotPulled() {
        // The mode is changed after setup, so the list is laid out again before the drag.
        list.setMode(PullToSortBase.PullMode.DISABLED);
        layout();
        // A 300 px drag would pass the header easily, so the empty state list shows the mode alone
        // blocks the pull.
        drag(150, 160, 400);

        assertTrue(states.isEmpty());
        assertEquals(0, sortRequests);
        assertEquals(0, list.getScrollY());
    }
}
