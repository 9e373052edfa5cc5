/*
 * Draws text filled with a diagonal gradient that slides back and forth, plus a spinner icon at
 * the left and right edges that moves from the vertical middle up to the top and back.
 * resumeAnimation starts two loops: a ValueAnimator whose values become vShift, the icons' y
 * offset, and a Handler-posted runnable that shifts the gradient stops every 40 ms and rebuilds
 * shader. onDraw sets shader on the shared paint before drawing the icons and the text.
 * stopAnimation ends both loops and uses valueAnimator without a null check, so resumeAnimation
 * must have run first.
 */
package com.belnevo.musix.lockscreen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;

import java.util.concurrent.TimeUnit;

public class SlideTextView extends FontTextView
{
    Shader shader;
    Bitmap spinner_ic;
    ValueAnimator valueAnimator;
    /**
     * Added to every gradient stop per tick; its sign flips when the stops pass -1 or 2, so the
     * gradient sweeps one way and then back.
     */
    float positionStep = 0.07f;
    Handler updateHandler = null;
    /**
     * Does the stop shifting and shader rebuild on a new worker thread, so the one-second sleep at
     * each reversal happens off the handler's thread.
     */
    Runnable updateGradientRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Captured now so the worker can later check that stopAnimation or a new
            // resumeAnimation hasn't replaced the handler.
            final Handler handler = updateHandler;
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked before the shift: with step 0.07 the last stop goes from 1 past 2
                    // after 15 ticks, so the next tick reverses the step, waits one second, then
                    // moves the stops back.
                    if (positions[0] <= -1f || positions[(positions.length - 1)] >= 2f) {
                        positionStep *= -1;
                        try
                        {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    for (int i = 0; i < positions.length; i++)
                    {
                        positions[i] += positionStep;
                    }

                    // The gradient line runs from (-width, -height) to (width, height), twice the
                    // view's size, with the view at its center.
                    shader = new LinearGradient(-getWidth(), -getHeight(), getWidth(), getHeight(), colors, positions, Shader.TileMode.CLAMP);
                    postInvalidate();
                    // Reposts only while updateHandler is still the captured handler, so the loop
                    // ends once stopAnimation clears the field under this same lock.
                    synchronized (SlideTextView.this)
                    {
                        if (handler != null && updateHandler == handler)
                        {
                            handler.postDelayed(updateGradientRunnable, 40);
                        }
                    }
                }
            });
            t.start();
        }
    };
    int vShift = 0;
    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            vShift = (int) animation.getAnimatedValue();
            postInvalidate();
        }
    };
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The animator plays forward, then once in reverse; restarting it here repeats the
            // bounce until stopAnimation removes this listener.
            valueAnimator.start();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };
    /**
     * The bright stops at 0, 0.5 and 1 take the text color after setTextColor; the dark stops form
     * the moving bands.
     */
    int[] colors = { Color.WHITE, Color.DKGRAY, Color.WHITE, Color.GRAY, Color.WHITE };
    float[] positions = { 0f, 0.3f, 0.5f, 0.8f, 1f };

    public SlideTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public SlideTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SlideTextView(Context context)
    {
        super(context);
        init();
    }

    void init()
    {
        // Width and height are still 0 here; the gradient runnable rebuilds the shader with the
        // real size.
        shader = new LinearGradient(-getWidth(), -getHeight(), getWidth(), getHeight(), colors, positions, Shader.TileMode.CLAMP);
        BitmapDrawable bmpDrawable = ((BitmapDrawable) (ResourceHelper.getDrawable2("spinner_ic_open")));
        spinner_ic = bmpDrawable.getBitmap();
        spinner_ic = rotateBitmap(spinner_ic, 180f);
        // The icons start at the icon's height until the animator takes over.
        vShift = spinner_ic.getHeight();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (valueAnimator != null)
        {
            // Re-aims the bounce at the new center.
            valueAnimator.setIntValues((int) getMiddle(), 0);
        }
    }

    public void setTextColor(int color)
    {
        super.setTextColor(color);
        // Only the next shader rebuild uses the new colors.
        colors = new int[] { color, Color.DKGRAY, color, Color.GRAY, color };
    }

    private float getMiddle()
    {
        // Centers the icon in the padded area, then adds the vertical_sb_shift4 dimension. E.g.
        // height 100, padding 10 and 10, icon 20: 80/2 + 10 - 10 = 40, plus the dimension.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop() - spinner_ic.getHeight() / 2 +
                getResources().getDimension(ResourceHelper.getDimenId("vertical_sb_shift4"));
    }

    void stopAnimation()
    {
        // Listeners come off before cancel, because cancel calls onAnimationEnd, which would
        // otherwise start the animator again.
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.removeAllListeners();
        valueAnimator.cancel();
        synchronized (this)
        {
            if (updateHandler != null)
            {
                updateHandler.removeCallbacks(updateGradientRunnable);
            }
            updateHandler = null;
        }
    }

    void resumeAnimation()
    {
        valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setRepeatCount(1);
        valueAnimator.setStartDelay(200);
        valueAnimator.addListener(animatorListener);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setIntValues((int) getMiddle(), 0);
        valueAnimator.addUpdateListener(updateListener);
        valueAnimator.start();

        // Binds to the calling thread's Looper, so this must run on a thread that has one, such as
        // the UI thread.
        updateHandler = new Handler();
        updateHandler.post(updateGradientRunnable);
    }

    protected void onDraw(Canvas canvas)
    {
        getPaint().setShader(shader);
        // Both icons share vShift and the gradient paint; super.onDraw then draws the text over
        // them.
        canvas.drawBitmap(spinner_ic, 0, vShift, getPaint());
        canvas.drawBitmap(spinner_ic, getWidth() - spinner_ic.getWidth(), vShift, getPaint());
        super.onDraw(canvas);
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
