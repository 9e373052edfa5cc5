/*
 * Wraps every adapter it is given so that each row bound by the grid is reported to a
 * SmoothieManager, and feeds that manager the grid's scroll-state changes. The constructor puts
 * its own forwarding scroll listener in place, so a caller's listener is only stored and called
 * after the manager. The manager can be set or replaced at any time, because each use checks it
 * for null. getAdapter hands back the caller's adapter, not the wrapper.
 */
package com.belnevo.musix.smoothie;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose rows get their items (album covers) through a SmoothieManager, loaded off the UI
 * thread. Without a manager it is a plain GridView.
 */
public class AsyncGridView extends GridView {

    /**
     * Null until setItemManager is called; until then rows bind and scroll as in a plain GridView.
     */
    private SmoothieManager itemManager;
    /**
     * The caller's listener; the grid's real listener slot holds the forwarder installed in the
     * constructor.
     */
    private OnScrollListener scrollListener;
    private ListAdapter adapter;

    public AsyncGridView(Context context) {
        this(context, null);
    }

    public AsyncGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls the superclass directly because the override below only stores the listener. Each
        // scroll-state change reaches the manager first and the caller's listener second.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (itemManager != null) {
                    itemManager.onScrollStateChanged(view, scrollState);
                }
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setItemManager(SmoothieManager itemManager) {
        this.itemManager = itemManager;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Leaves the internal forwarder in place; passing null only stops events from reaching a
        // caller.
        scrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // A null adapter is passed through unwrapped. Each call builds a new wrapper around the
        // new adapter.
        super.setAdapter(adapter == null ? null : new ManagedAdapter(adapter));
    }

    /** The adapter that was set, not the wrapper that hands its rows to the manager. */
    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Passes everything to the adapter that was set and tells the manager of each bound row. */
    private class ManagedAdapter implements ListAdapter {
        private final ListAdapter wrapped;

        ManagedAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = wrapped.getView(position, convertView, parent);
            // Runs after the wrapped adapter has filled the view, so the manager can show a cached
            // item in it at once. A null view is not reported.
            if (itemManager != null && view != null) {
                itemManager.onItemBound(wrapped, view, position);
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return wrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return wrapped.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the wrapped adapter, so its change notifications reach the
            // grid without passing through the wrapper.
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrapped.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return wrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return wrapped.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return wrapped.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return wrapped.isEmpty();
        }
    }
}
