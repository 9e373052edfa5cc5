package com.belnevo.musix.equalizer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * ProgressBar laid out on its side: sizes and measure specs reach the base class swapped.
 */
public class VolumePB extends ProgressBar {

    public VolumePB(Context context) {
        super(context);
    }

    public VolumePB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumePB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in the seek bars, the size the base computed from the swapped specs is swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
