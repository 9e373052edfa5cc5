/*
 * Robolectric test of the album grid's cover loading through SmoothieManager and a test
 * BaseImageLoader. The loader treats the adapter item as the key, serves covers from a map, and
 * "loads" missing ones by building a string and storing it. Each displayed cover is tagged on the
 * cell view and recorded with its source. The test checks that a cover already in memory shows
 * while the grid binds, and that a missing cover arrives from a worker thread. It also checks that
 * cells bound during a fling get their covers once touch and idle scroll states follow.
 */
package com.belnevo.musix.smoothie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The album grid's covers: a cover in memory is shown at once, others are loaded off the UI thread
 * and shown in the cell that still shows that album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncGridViewTest {

    /** Keys are the album names; "loading" a cover yields "cover of <album>" and keeps it in memory. */
    static class CoverLoader extends BaseImageLoader {
        /**
         * Loads run on the manager's worker threads while the UI thread reads, so the map is
         * concurrent.
         */
        final Map<Object, Object> memory = new ConcurrentHashMap<>();
        /**
         * Written from display calls and polled by the test, so access is synchronized.
         */
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Object getItemKey(Adapter adapter, int position) {
            // The key is the adapter item itself, here the album name.
            return adapter.getItem(position);
        }

        @Override
        public Object loadFromMemory(Object key) {
            return memory.get(key);
        }

        @Override
        public Object loadItem(Object key) {
            // Storing the built cover means any later bind of the same album is served from
            // memory.
            Object cover = "cover of " + key;
            memory.put(key, cover);
            return cover;
        }

        @Override
        public void displayItem(View view, Object item, boolean fromMemory) {
            ((TextView) view).setTag(item);
            // Records the cover with where it came from, so the test can tell a memory hit from a
            // load.
            shown.add(item + (fromMemory ? " (memory)" : " (loaded)"));
        }
    }

    @Test
    public void coversComeFromMemoryOrAreLoadedOffTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoverLoader loader = new CoverLoader();
        // Album A is placed in memory in advance, while Album B must be loaded.
        loader.memory.put("Album A", "cover of Album A");
        // Cache is off and two worker threads are used, so cover B comes only from loadItem on a
        // worker.
        SmoothieManager manager = new SmoothieManager.Builder(loader).setCacheEnabled(false).setThreadCount(2).build();

        AsyncGridView grid = new AsyncGridView(activity, null);
        grid.setNumColumns(2);
        grid.setItemManager(manager);
        ArrayAdapter<String> albums = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("Album A", "Album B"));
        grid.setAdapter(albums);
        activity.setContentView(grid, new ViewGroup.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();

        // The grid hands back the adapter it was given.
        assertTrue(grid.getAdapter() == albums);
        assertTrue(loader.shown.contains("cover of Album A (memory)"));
        // Polls for up to 300 * 10 ms = 3 s of real time, idling the looper on each round so the
        // worker's posted display can run.
        for (int i = 0; i < 300 && !loader.shown.contains("cover of Album B (loaded)"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loader.shown.contains("cover of Album B (loaded)"));
        // With two columns, child 1 is Album B's cell, and its tag proves the loaded cover went to
        // that cell.
        assertEquals("cover of Album B", grid.getChildAt(1).getTag());

        // Cells bound during a fling wait; a finger stops the fling (touch scroll) and lifts (idle).
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scrolling.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // The new adapter is bound while the state is fling, so its cells wait for covers.
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("Album C", "Album D")));
        shadowOf(Looper.getMainLooper()).idle();
        // Touch scroll and then idle mimic a finger stopping the fling and lifting. After that the
        // waiting cells get their covers.
        scrolling.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scrolling.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        for (int i = 0; i < 300 && !loader.shown.contains("cover of Album D (loaded)"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("cover of Album D", grid.getChildAt(1).getTag());
    }
}
