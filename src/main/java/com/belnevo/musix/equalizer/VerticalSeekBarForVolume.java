/*
 * A vertical volume SeekBar that keeps its own currentProgress, which drives the drawn fill, and
 * mirrors each setProgress into an optional ProgressBar and an optional second
 * VerticalSeekBarForVolume. Touch y becomes progress on move, release and cancel, while a press
 * only reports the value already held. Two bars that track each other do not loop. A.setProgress
 * calls B.setProgressAndThumb, which sets B.currentProgress and calls B.setProgress, and that
 * calls back into A.setProgressAndThumb, which stops because A.currentProgress already equals the
 * value. The nine-patch drawables come from the theme change callback, as in VerticalSeekBar.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class VerticalSeekBarForVolume extends SeekBar {

    int startPadding;
    int endPadding;
    /**
     * onDraw draws the fill from this value, not from getProgress, so the fill shows this initial
     * value until a touch or setProgressAndThumb changes it.
     */
    int currentProgress = 1100;
    int trackWidth;
    int fillHeight = 0;
    int scale;

    protected NinePatchDrawable backgroundDrawable;
    protected NinePatchDrawable fillDrawable;
    protected OnSeekBarChangeListener changeListener;

    /**
     * The last value passed to onProgressChanged. Each path reports only when the new value
     * differs from it.
     */
    protected int lastReportedProgress = 0;

    /**
     * Given the same progress on every setProgress and the same max on every setMax.
     */
    private ProgressBar additionalProgressBar;
    /**
     * Given every progress set on this bar through its setProgressAndThumb.
     */
    private VerticalSeekBarForVolume trackedSeekBar;

    public VerticalSeekBarForVolume(Context context) {
        super(context);
        init(context);
    }

    public VerticalSeekBarForVolume(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VerticalSeekBarForVolume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class gets the swapped size, to match the swapped measurement.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    protected void init(Context context) {
        startPadding = 0;
        endPadding = 0;

        // Reloads the two nine-patches and redraws whenever the theme callback fires. It is
        // registered with both ThemeBinder and ResourceHelper.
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

    // Measured as a horizontal bar, then width and height are swapped.
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        backgroundDrawable.draw(canvas);

        // The fill at progress 0 is trackWidth and grows in proportion to progress: height 400,
        // width 40 and max 100 give 220 at 50 and 400 at max. A max
        // of 0 never reaches the division.
        trackWidth = getWidth() - endPadding;
        // Values at or below 0 draw the minimum fill and values at or above max fill to the top,
        // so the proportional formula runs only for values strictly between 0 and max.
        if (currentProgress <= 0) {
            fillHeight = trackWidth;
        } else if (currentProgress >= getMax())
            fillHeight = getHeight() - startPadding;
        else {
            scale = (getHeight() - trackWidth) / getMax();
            fillHeight = (getHeight() - trackWidth) * currentProgress / getMax() + trackWidth;
        }

        // The fill starts at the bottom edge and rises fillHeight pixels.
        fillDrawable.setBounds(0, getHeight() - fillHeight, getWidth(), getHeight());
        fillDrawable.draw(canvas);
    }


    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Disabled bars return false and do not consume the event. Enabled bars return true for
        // every action.
        boolean result = false;
        if (!isEnabled())
            result = false;
        else {
            switch (event.getAction()) {
                // The press does not read y. It only reports currentProgress if that differs from
                // the last report, so a tap that never moves takes its value on release.
                case MotionEvent.ACTION_DOWN:
                    changeListener.onStartTrackingTouch(this);
                    setPressed(true);
                    setSelected(true);
                    if (currentProgress != lastReportedProgress) {
                        lastReportedProgress = currentProgress;
                        changeListener.onProgressChanged(this, currentProgress, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Same mapping as for moves: with max 100 and height 400, y 300 gives 100
                    // minus 75, which is 25, clamped to 0 through max.
                    int prog = getMax() - (int) (getMax() * event.getY() / getHeight());
                    if (prog < 0)
                        prog = 0;
                    if (prog > getMax())
                        prog = getMax();
                    currentProgress = prog;
                    // setProgress also pushes the value to the extra ProgressBar and the tracked
                    // bar. currentProgress is set first so that the tracked bar's call back
                    // returns early.
                    setProgress(prog);

                    if (prog != lastReportedProgress) {
                        lastReportedProgress = prog;
                        changeListener.onProgressChanged(this, prog, true);
                    }

                    changeListener.onStopTrackingTouch(this);
                    setPressed(false);
                    setSelected(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The base class handles the move first. The y-derived value below then
                    // replaces any progress it set.
                    super.onTouchEvent(event);

                    int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                    if (progress < 0)
                        progress = 0;
                    if (progress > getMax())
                        progress = getMax();
                    currentProgress = progress;
                    setProgress(progress);

                    if (progress != lastReportedProgress) {
                        lastReportedProgress = progress;
                        changeListener.onProgressChanged(this, progress, true);
                    }

                    // Re-runs the size handling for the current size after the progress change.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);

                    setPressed(true);
                    setSelected(true);
                    break;
                // CANCEL updates progress, reports a changed value and calls
                // onStopTrackingTouch.
                case MotionEvent.ACTION_CANCEL:
                    int pr = getMax() - (int) (getMax() * event.getY() / getHeight());
                    if (pr < 0)
                        pr = 0;
                    if (pr > getMax())
                        pr = getMax();
                    currentProgress = pr;
                    setProgress(pr);
                    super.onTouchEvent(event);

                    if (pr != lastReportedProgress) {
                        lastReportedProgress = pr;
                        changeListener.onProgressChanged(this, pr, true);
                    }

                    changeListener.onStopTrackingTouch(this);
                    setPressed(false);
                    setSelected(false);
                    break;
            }
            result = true;
        }

        return result;
    }

    /**
     * Only later setMax and setProgress calls reach this bar. Nothing is copied when it is
     * attached.
     */
    public void setAdditionalProgressBar(ProgressBar progressBar) {
        this.additionalProgressBar = progressBar;
    }

    public void setTrackedSeekBar(VerticalSeekBarForVolume trackedSeekBar) {
        this.trackedSeekBar = trackedSeekBar;
    }

    /**
     * The tracked bar gets setProgressAndThumb, which ignores a value equal to its
     * currentProgress. This ends the loop between two bars that track each other.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (additionalProgressBar != null) {
            additionalProgressBar.setProgress(progress);
        }
        if (trackedSeekBar != null) {
            trackedSeekBar.setProgressAndThumb(progress);
        }
    }

    @Override
    public synchronized void setMax(int max) {
        // Max is copied to the extra ProgressBar but not to the tracked bar.
        super.setMax(max);
        if (additionalProgressBar != null) {
            additionalProgressBar.setMax(max);
        }
    }

    public synchronized void setProgressAndThumb(int progress) {
        // The one-argument form treats the call as coming from a tracked bar, so the listener is
        // notified.
        setProgressAndThumb(progress, true);
    }

    public synchronized void setProgressAndThumb(int progress, boolean fromTrackedSeekBar) {
        // Equal values return at once, which is what ends the call back from a tracked bar.
        if (currentProgress != progress) {
            currentProgress = progress;

            // The expression equals progress, so the value reaches setProgress unchanged, and
            // setProgress forwards it to this bar's own tracked bar.
            setProgress(getMax() - (getMax() - progress));
            // The listener is told only when called from the tracked side and a listener is set.
            // lastReportedProgress is not updated on this path.
            if (fromTrackedSeekBar && changeListener != null) {
                changeListener.onProgressChanged(this, currentProgress, true);
            }

            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }

    /**
     * Alias for setMax, so the extra ProgressBar gets the new max too.
     */
    public synchronized void setMaximum(int maximum) {
        setMax(maximum);
    }

    public synchronized int getMaximum() {
        return getMax();
    }
}
