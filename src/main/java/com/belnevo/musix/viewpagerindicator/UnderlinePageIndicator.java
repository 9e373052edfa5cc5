package com.belnevo.musix.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.belnevo.musix.swap.CPager;

/**
 * A line under the main pager that marks the current page and follows the finger while the
 * pages move. CPager is a carousel: its offset runs from -1 (toward the previous page) to 1
 * (toward the next one), and the line wraps round from the last page to the first. With fades
 * on, the line fades out once the pages come to rest.
 */
public class UnderlinePageIndicator extends View implements PageChangeListener {

    private static final int FADE_DELAY = 300;
    private static final int FADE_LENGTH = 400;
    private static final int FADE_FRAME = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float positionOffset;
    private boolean fades = true;
    private int selectedColor = 0xFF33B5E5;

    private final Runnable fader = new Runnable() {
        @Override
        public void run() {
            if (!fades) {
                return;
            }
            int alpha = Math.max(paint.getAlpha() - 0xFF * FADE_FRAME / FADE_LENGTH, 0);
            paint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_FRAME);
            }
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(selectedColor);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        paint.setColor(selectedColor);
        invalidate();
    }

    public void setFades(boolean fades) {
        if (fades != this.fades) {
            this.fades = fades;
            removeCallbacks(fader);
            if (fades) {
                postDelayed(fader, FADE_DELAY);
            } else {
                paint.setAlpha(Color.alpha(selectedColor));
                invalidate();
            }
        }
    }

    /** Follows pager; the indicator takes the pager's page listener and passes every event on to setOnPageChangeListener's listener. */
    public void setMyViewPager(CPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        positionOffset = 0f;
        invalidate();
    }

    /** The listener that is told of the pager's page changes after the indicator. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pager == null) {
            return;
        }
        int count = pager.getChildCount();
        if (count == 0) {
            return;
        }
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float pageWidth = width / count;
        float position = currentPage + positionOffset;
        if (position < 0) {
            position += count;
        }
        float start = left + pageWidth * position;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(start, top, Math.min(start + pageWidth, left + width), bottom, paint);
        if (start + pageWidth > left + width) {
            // The part past the last page comes in again over the first.
            canvas.drawRect(left, top, start + pageWidth - width, bottom, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        if (fades) {
            removeCallbacks(fader);
            paint.setAlpha(Color.alpha(selectedColor));
            postDelayed(fader, FADE_DELAY);
        }
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        positionOffset = 0f;
        if (fades) {
            removeCallbacks(fader);
            postDelayed(fader, FADE_DELAY);
        }
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
