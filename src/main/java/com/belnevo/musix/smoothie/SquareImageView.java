/*
 * Makes each cell a square: the superclass measures as usual, then the height is set to the
 * measured width.
 */
package com.belnevo.musix.smoothie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as high as it is wide (the album and cover grids' cells).
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The offered height is ignored; a cell measured 120 wide is 120 by 120 even if its parent
        // offered 200 in height.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
