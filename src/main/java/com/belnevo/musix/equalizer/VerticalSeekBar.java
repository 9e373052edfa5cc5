/*
 * Turns a SeekBar vertical. Measurement and size changes swap the two axes, and onDraw paints the
 * base bar in a rotated, squashed frame, then draws a themed nine-patch background and a fill that
 * grows up from the bottom. Touches turn the finger's y into progress, snap it near the middle and
 * report it to a single listener kept here instead of on the base class. backgroundDrawable and
 * fillDrawable are assigned only in the theme change callback registered in init, and onDraw uses
 * both.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class VerticalSeekBar extends SeekBar {

    /**
     * Both are set to 0 in init, and they limit how short or tall the fill may be.
     */
    int startPadding;
    int endPadding;
    int fillHeight = 0;

    /**
     * Replaces the base listener. Touch handling calls it without a null check, so it must be set
     * before the bar receives touches.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;
    private NinePatchDrawable backgroundDrawable;
    private NinePatchDrawable fillDrawable;
    /**
     * The last progress reported from a touch. A new value is reported only when it differs from
     * this one.
     */
    private int lastProgress = 0;
    private int touchProgress = 0;

    public VerticalSeekBar(Context context) {
        super(context);
        init(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Measured as a horizontal bar, then width and height are swapped.
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class gets the swapped size, to match the swapped measurement.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    private void init(Context context) {
        startPadding = 0;
        endPadding = 0;

        // This local shadows the listener field. It is registered with both ThemeBinder and
        // ResourceHelper, and it reloads the two nine-patches and redraws when called.
        ResourceHelper.ChangeListener changeListener = new ResourceHelper.ChangeListener() {
            @Override
            public void getPositiveButton() {
                backgroundDrawable = (NinePatchDrawable) ResourceHelper.getDrawable2("seekbar_vertical_bg");
                fillDrawable = (NinePatchDrawable) ResourceHelper.getDrawable2("seekbar_vertical_fill");
                invalidate();
            }

        };
        ThemeBinder.bindWindowListener(this, changeListener);
        ResourceHelper.registerChangeListener(changeListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base SeekBar is drawn inside a saved, rotated, scaled and shifted canvas that is
        // restored before the custom drawables, so those are drawn in the view's own coordinates.
        canvas.save();
        canvas.rotate(-90);
        canvas.scale(1, .3f);
        canvas.translate(-getHeight(), -5f);

        super.onDraw(canvas);
        canvas.restore();

        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        backgroundDrawable.draw(canvas);

        // Fill height is proportional to progress: progress 50, max 100 and height 400 give 200.
        // It is then raised to at least width minus startPadding and lowered to at most height
        // minus endPadding, so at width 40 a progress of 5 (fill 20) draws 40.
        fillHeight = getProgress() * getHeight() / getMax();
        if (fillHeight < getWidth() - startPadding)
            fillHeight = getWidth() - startPadding;
        if (fillHeight > getHeight() - endPadding)
            fillHeight = getHeight() - endPadding;
        // The fill runs from height minus fillHeight down to height minus endPadding, so it grows
        // up from the bottom.
        fillDrawable.setBounds(0, getHeight() - fillHeight, getWidth(), getHeight() - endPadding);
        fillDrawable.draw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = true;
        // A disabled bar returns false, so the event is not consumed.
        if (!isEnabled())
            result = false;
        else {
            // The top edge maps to max and the bottom to 0: with max 100 and height 400, y 100
            // gives 100 minus 25, which is 75. The clamp on the next line keeps touches outside
            // the view in range.
            touchProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
            touchProgress = Math.max(0, Math.min(getMax(), touchProgress));

            // Snap to the middle position when close to it
            if (Math.abs(getMax() / 2 + getMax() / 20 - touchProgress) < getMax() / 20)
                touchProgress = getMax() / 2 + getMax() / 20;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Tracking start is reported on every press, and a progress change is reported
                    // only if the press lands on a new value.
                    changeListener.onStartTrackingTouch(this);
                    if (touchProgress != lastProgress) {
                        lastProgress = touchProgress;
                        setProgress(touchProgress);
                        changeListener.onProgressChanged(this, touchProgress, true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchProgress != lastProgress) {
                        lastProgress = touchProgress;
                        setProgress(touchProgress);
                        changeListener.onProgressChanged(this, touchProgress, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release and cancel both end tracking, and neither changes progress.
                    changeListener.onStopTrackingTouch(this);
                    break;
            }
        }
        return result;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Progress never drops below 0 and never exceeds max.
        if (progress < 0)
            progress = 0;
        // A value below 0 becomes 0 and a value above max becomes max before it reaches the base
        // class.
        super.setProgress(progress > getMax() ? getMax() : progress);
    }

    /**
     * Only applies the clamped setProgress, with no listener call.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
    }

}
