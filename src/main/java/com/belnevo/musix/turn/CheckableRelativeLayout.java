/*
 * A RelativeLayout that acts as a single Checkable row. After inflation it gathers every Checkable
 * view below it, and setChecked pushes the new state to each of them. It also swaps the
 * drag_handle image between the list_item_select and list_item drawables, then notifies the
 * listener. toggle goes through setChecked, so it takes the same path.
 */
package com.belnevo.musix.turn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked;
    private OnCheckedChangeListener checkedListener;
    /**
     * Filled only in onFinishInflate, so Checkable views added to the layout from code afterwards
     * are not updated by setChecked.
     */
    private List<Checkable> checkableViews;

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState(attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState(attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The field is set before children and listener are touched, so a listener that calls
        // isChecked sees the new value.
        this.checked = checked;
        for (Checkable c : checkableViews) {
            c.setChecked(checked);

         ((ImageView)findViewById(ResourceIds.getViewId("drag_handle"))).setImageDrawable(checked ? getResources().getDrawable(ResourceIds.getDrawableId("list_item_select")):getResources().getDrawable(ResourceIds.getDrawableId("list_item")));

        }

        ((ImageView)findViewById(ResourceIds.getViewId("drag_handle"))).setImageDrawable(checked ? getResources().getDrawable(ResourceIds.getDrawableId("list_item_select")):getResources().getDrawable(ResourceIds.getDrawableId("list_item")));

        // Fires on every call, even when the state did not change, for example setChecked(true)
        // twice.
        if (checkedListener != null) {
            checkedListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts from the direct children, so the layout itself is never added to its own list.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            collectCheckables(getChildAt(i));
        }
    }

    /**
     * attrs is not read here. Both constructors call this, so the list exists before
     * onFinishInflate adds to it.
     */
    private void initState(AttributeSet attrs) {
        this.checked = false;
        this.checkableViews = new ArrayList<Checkable>(5);
    }

    // Recursively gathers every Checkable view in the hierarchy.
    private void collectCheckables(View child) {
        if (child instanceof Checkable) {
            // A view that is both Checkable and a ViewGroup is added and still searched, so nested
            // Checkables inside it are also collected.
            this.checkableViews.add((Checkable) child);
        }
        if (child instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child;
            final int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                collectCheckables(parent.getChildAt(i));
            }
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableRelativeLayout v, boolean isChecked);
    }
}
