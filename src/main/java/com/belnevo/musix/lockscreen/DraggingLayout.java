/*
 * Tracks a horizontal drag through the touch-intercept and touch callbacks. onInterceptTouchEvent
 * records the down point and claims the gesture once it moves sideways past the touch slop.
 * onTouchEvent then shifts and fades every child by the horizontal distance, and release animates
 * the children off screen or back. The down point, finger point and dragging flag are shared by
 * these methods and by dispatchDraw, which paints the guide circle and line. The host, found by
 * casting the context, hears when the swipe starts, when the animation starts and ends, and when
 * the screen closes.
 */
package com.belnevo.musix.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * The lock screen's root. A sideways swipe drags the screen's content along, with a circle drawn
 * where the finger is; let go past a third of the width and the lock screen closes (to the left:
 * closed; to the right: the player opens), otherwise the content slides back.
 */
public class DraggingLayout extends RelativeLayout {

    /**
     * Implemented by the Context that hosts this layout; host() finds it by casting, so a context
     * that doesn't implement it gets no callbacks at all.
     */
    public interface LockScreenHost {
        /**
         * openMain is true for a release to the right (positive dx) and false for one to the left.
         */
        void closeLockScreen(boolean openMain);

        /**
         * Called by release before the children start animating.
         */
        void startAnimation();

        /**
         * Called from onInterceptTouchEvent when a sideways move passes the slop test.
         */
        void startSwype();

        /**
         * Called when the first child's release animation ends, before closeLockScreen.
         */
        void stopAnimation();
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int touchSlop;
    /**
     * Distance a drag must cover to close; it stays 0 until a width is known.
     */
    private float threshold;
    /**
     * Down point of the current gesture; every offset, the circle and the line are measured from
     * it.
     */
    private float downX;
    private float downY;
    private float touchX;
    private float touchY;
    /**
     * True from the moment the gesture is claimed until release; dispatchDraw draws only while it
     * holds.
     */
    private boolean dragging = false;

    public DraggingLayout(Context context) {
        super(context);
        init(context);
    }

    public DraggingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraggingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAlpha(160);
        setWillNotDraw(false);
    }

    /** Measures the swipe: a third of the width closes the screen. */
    public void initLayout() {
        // A width of 1080 gives a threshold of 360.
        threshold = getWidth() / 3f;
        circlePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        dragging = false;
        // An offset of 0 also sets every child's alpha back to 1.
        setContentOffset(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        threshold = w / 3f;
    }

    private LockScreenHost host() {
        return getContext() instanceof LockScreenHost ? (LockScreenHost) getContext() : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                // Claims only moves more sideways than vertical: with a slop of 24, dx 30 and dy
                // 10 starts a drag, while dx 30 and dy 40 leaves the gesture to the children.
                if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    if (host() != null) {
                        host().startSwype();
                    }
                }
                break;
        }
        // Returning true takes the rest of the gesture from the children, which then receive a
        // cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the gesture when no child took the down, so later moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // Moves that arrive before a drag is claimed run the slop test here; once
                    // dragging is true, this step is skipped.
                    onInterceptTouchEvent(event);
                    return true;
                }
                touchX = event.getX();
                touchY = event.getY();
                setContentOffset(touchX - downX);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel releases like a lift, using the cancel event's x.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    invalidate();
                    release(event.getX() - downX);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void release(final float dx) {
        // Before any width is known the threshold is 0, and the guard makes the content slide back
        // instead of closing. With a width of 1080, dx -400 closes to the left (target -1080, then
        // closeLockScreen(false)), while dx 200 slides back to 0.
        final boolean close = threshold > 0 && Math.abs(dx) >= threshold;
        float target = close ? Math.signum(dx) * getWidth() : 0;
        if (host() != null) {
            host().startAnimation();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.animate().translationX(target).alpha(close ? 0f : 1f).setDuration(200)
                    .setListener(i > 0 ? null : new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The host is looked up again when the animation ends.
                            LockScreenHost host = host();
                            if (host == null) {
                                return;
                            }
                            host.stopAnimation();
                            if (close) {
                                host.closeLockScreen(dx > 0);
                            }
                        }
                    });
        }
    }

    private void setContentOffset(float dx) {
        // Alpha falls as the drag grows: with a width of 1080, dx 270 gives 0.75, and a drag of
        // the full width or more gives 0.
        float fade = getWidth() > 0 ? 1f - Math.min(1f, Math.abs(dx) / getWidth()) : 1f;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(dx);
            getChildAt(i).setAlpha(fade);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging) {
            // The circle, centred on the down point, grows with the horizontal distance and is
            // capped at the threshold.
            float radius = Math.min(threshold, Math.abs(touchX - downX));
            canvas.drawCircle(downX, downY, radius, circlePaint);
            canvas.drawLine(downX, downY, touchX, touchY, circlePaint);
        }
    }
}
