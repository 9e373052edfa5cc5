/*
 * Hosts the cover grid and a loading spinner, and talks to its host through three optional
 * callbacks: touch state, load request and cover selection. After the view is built, a posted task
 * hides the grid, shows the spinner and asks the LoadListener to load, but only if a listener is
 * set by the time the task runs. Results come back through showCovers, which swaps the spinner for
 * the grid, installs a new CoverGridAdapter over the list and maps clicks back to the entries of
 * that list. showLoading returns the fragment to the spinner state.
 */
package com.belnevo.musix.covergrid;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.smoothie.AsyncGridView;

import java.util.ArrayList;

public class CoverGridFragment extends Fragment {

    /**
     * Receives true when a finger goes down on the grid, and false on release or cancel.
     */
    public interface TouchListener {
        void onTouchStateChanged(boolean touches);
    }

    public interface ItemClickListener {
        void onCoverSelected(ImageSearchHelper.ImageInfo coverInfo, View view);
    }

    public interface LoadListener {
        void onLoadRequested();
    }

    private ProgressBar loadingBar;
    /**
     * Becomes true the first time showCovers gets a non-empty list. Nothing here sets it back to
     * false.
     */
    public boolean hasItems = false;
    public AsyncGridView grid;
    Activity activity;
    TouchListener touchListener;
    public LoadListener loadListener;
    ItemClickListener itemClickListener;

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Takes no arguments, so the listeners have to be attached with the setters after creation.
     */
    public static CoverGridFragment newInstance() {
        CoverGridFragment fragment = new CoverGridFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured here, so the field is null until onCreate runs.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getLayoutId("info_track_cover_grid"), container, false);

        grid = view.findViewById(ResourceHelper.getViewId("images_grid"));
        // Reports press and release, and forwards the event to the grid itself so scrolling and
        // clicks still work. A cancelled gesture is reported as a release.
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Other actions, such as moves, report nothing, but they are still forwarded
                // below.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (touchListener != null) {
                            touchListener.onTouchStateChanged(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (touchListener != null) {
                            touchListener.onTouchStateChanged(false);
                        }
                        break;
                }

                view.onTouchEvent(motionEvent);
                // Returning true consumes the event, so the onTouchEvent call above is what lets
                // the grid scroll and react to clicks.
                return true;
            }
        });
        loadingBar = view.findViewById(ResourceHelper.getViewId("pb_loading"));
        ThemeBinder.bindIndeterminateDrawable(loadingBar, "custom_spinner");

        // Posted, so it runs on the UI thread after onCreateView returns, and a listener set just
        // after the view is created is still seen. With no listener, the grid and spinner keep
        // their layout states.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (loadListener != null) {
                    grid.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    loadListener.onLoadRequested();
                }
            }
        });

        return view;
    }

    /**
     * When success is false, nothing changes. When success is true but the list is null or empty,
     * the spinner is hidden and the grid shown without an adapter, and hasItems is not changed.
     */
    public void showCovers(boolean success, final ArrayList<ImageSearchHelper.ImageInfo> covers) {
        if (success) {
            try {
                grid.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                if (covers != null && covers.size() > 0) {
                    hasItems = true;
                    // Each call installs a new adapter over the given list, and the click handler
                    // below indexes that same list.
                    grid.setAdapter(new CoverGridAdapter(getActivity(), covers));
                    ((CoverGridAdapter) grid.getAdapter()).notifyDataSetChanged();

                    grid.invalidate();

                    this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            if (itemClickListener != null) {
                                // The clicked index i is used directly as an index into covers.
                                itemClickListener.onCoverSelected(covers.get(i), view);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception raised while swapping in the results is printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

    public void showLoading() {
        // Each view is checked for null, so before onCreateView has built them this call has no
        // effect.
        if (grid != null) {
            grid.setVisibility(View.INVISIBLE);
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
