package com.belnevo.musix.smoothie;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the items of an AsyncGridView's rows off the UI thread through a BaseImageLoader. A row
 * gets its item at once when the loader has it in memory; otherwise it is loaded on the thread pool
 * and shown if the row still shows the same item. While the grid flings nothing is loaded; when it
 * settles the visible rows are loaded and, with the cache enabled, the next cacheSize items are
 * loaded ahead into the loader's memory.
 */
public final class SmoothieManager {

    private final BaseImageLoader loader;
    private final boolean cacheEnabled;
    private final int cacheSize;
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The key each row view was last bound to. */
    private final Map<View, Object> boundKeys = new WeakHashMap<View, Object>();
    private boolean paused;

    private SmoothieManager(Builder builder) {
        loader = builder.loader;
        cacheEnabled = builder.cacheEnabled;
        cacheSize = builder.cacheSize;
        executor = Executors.newFixedThreadPool(Math.max(1, builder.threadCount));
    }

    /** A row view has been bound to the item at position. */
    void onItemBound(Adapter adapter, View view, int position) {
        final Object key = loader.getItemKey(adapter, position);
        boundKeys.put(view, key);
        if (key == null) {
            return;
        }
        Object item = loader.loadFromMemory(key);
        if (item != null) {
            loader.displayItem(view, item, true);
        } else if (!paused) {
            load(view, key);
        }
    }

    void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            paused = true;
        } else {
            boolean wasPaused = paused;
            // A touch that stops a fling keeps the pause until the grid is idle
            paused = paused && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (wasPaused) {
                    loadVisibleItems(view);
                }
                preloadItems(view);
            }
        }
    }

    private void loadVisibleItems(AbsListView view) {
        ListAdapter adapter = view.getAdapter();
        if (adapter == null) {
            return;
        }
        int first = view.getFirstVisiblePosition();
        for (int i = 0; i < view.getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount()) {
                onItemBound(adapter, view.getChildAt(i), position);
            }
        }
    }

    private void preloadItems(AbsListView view) {
        ListAdapter adapter = view.getAdapter();
        if (!cacheEnabled || adapter == null) {
            return;
        }
        int from = view.getLastVisiblePosition() + 1;
        int to = Math.min(adapter.getCount(), from + cacheSize);
        for (int position = from; position < to; position++) {
            final Object key = loader.getItemKey(adapter, position);
            if (key != null && loader.loadFromMemory(key) == null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loader.loadItem(key);
                    }
                });
            }
        }
    }

    private void load(final View view, final Object key) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object item = loader.loadItem(key);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(boundKeys.get(view))) {
                            loader.displayItem(view, item, false);
                        }
                    }
                });
            }
        });
    }

    public static final class Builder {
        private final BaseImageLoader loader;
        private boolean cacheEnabled = true;
        private int cacheSize = 4;
        private int threadCount = 2;

        public Builder(BaseImageLoader loader) {
            this.loader = loader;
        }

        /** Whether items after the visible ones are loaded ahead once the grid settles. */
        public Builder setCacheEnabled(boolean enabled) {
            cacheEnabled = enabled;
            return this;
        }

        /** How many items after the visible ones are loaded ahead. */
        public Builder setCacheSize(int size) {
            cacheSize = size;
            return this;
        }

        public Builder setThreadCount(int count) {
            threadCount = count;
            return this;
        }

        public SmoothieManager build() {
            return new SmoothieManager(this);
        }
    }
}
