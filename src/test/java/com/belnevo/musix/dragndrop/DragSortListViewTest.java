package com.belnevo.musix.dragndrop;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragSortListViewTest {

    private static final int ROW = 100;
    private DragSortListView list;
    private final ArrayList<int[]> drops = new ArrayList<>();

    @Before
    public void layOutList() {
        Context context = RuntimeEnvironment.getApplication();
        list = new DragSortListView(context);
        // One header row, as the queue list has; drops must count adapter rows only.
        TextView header = new TextView(context);
        header.setLayoutParams(new AbsListView.LayoutParams(480, ROW));
        list.addHeaderView(header);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"))) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setLayoutParams(new AbsListView.LayoutParams(480, ROW));
                return v;
            }
        });
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                drops.add(new int[]{from, to});
            }
        });
        // In the app the list sits in its pull-to-sort container.
        FrameLayout parent = new FrameLayout(context);
        parent.addView(list, new FrameLayout.LayoutParams(480, 800));
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 800);
        // The handle is the right 80 px of a row.
        list.setRestrictX(400, 480);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rowDraggedByItsHandleIsDroppedWhereReleased() {
        // Row "b" (adapter 1, list 2) is carried to the row of "e" (adapter 4).
        touch(MotionEvent.ACTION_DOWN, 440, 2 * ROW + 50);
        touch(MotionEvent.ACTION_MOVE, 440, 3 * ROW + 50);
        touch(MotionEvent.ACTION_MOVE, 440, 5 * ROW + 50);
        touch(MotionEvent.ACTION_UP, 440, 5 * ROW + 50);

        assertEquals(1, drops.size());
        assertEquals(1, drops.get(0)[0]);
        assertEquals(4, drops.get(0)[1]);

        // Carried upwards, the row lands on "a" and not on itself.
        touch(MotionEvent.ACTION_DOWN, 440, 4 * ROW + 50);
        touch(MotionEvent.ACTION_MOVE, 440, 3 * ROW + 50);
        touch(MotionEvent.ACTION_MOVE, 440, ROW + 50);
        touch(MotionEvent.ACTION_UP, 440, ROW + 50);
        assertEquals(3, drops.get(1)[0]);
        assertEquals(0, drops.get(1)[1]);
    }

    @Test
    public void dragsStartOnlyFromTheHandleAndBelowTheLastRowDropAtTheEnd() {
        // Outside the handle the row scrolls or clicks; nothing is dropped.
        touch(MotionEvent.ACTION_DOWN, 100, ROW + 50);
        touch(MotionEvent.ACTION_MOVE, 100, 4 * ROW + 50);
        touch(MotionEvent.ACTION_UP, 100, 4 * ROW + 50);
        // A tap on the handle without moving is a click, not a drag.
        touch(MotionEvent.ACTION_DOWN, 440, ROW + 50);
        touch(MotionEvent.ACTION_UP, 440, ROW + 50);
        assertEquals(0, drops.size());

        // Released under the last row, the row goes to the end.
        touch(MotionEvent.ACTION_DOWN, 440, ROW + 50);
        touch(MotionEvent.ACTION_MOVE, 440, 3 * ROW);
        touch(MotionEvent.ACTION_UP, 440, 780);
        assertEquals(1, drops.size());
        assertEquals(0, drops.get(0)[0]);
        assertEquals(4, drops.get(0)[1]);
    }
}
