/*
 * Paints the whole view in the border grey, then paints the held colour over it inset by
 * borderWidth on every side, so the grey shows only as a thin frame. setColor stores the colour
 * and invalidates, so the next onDraw shows it; getColor returns what was last set, black until
 * then.
 */
package com.belnevo.musix.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small rectangle showing one colour inside a thin border: the old and new colours of the
 * picker dialog, and the colour buttons of the visualizer and widget settings.
 */
public class ColorPanelView extends View {

    private static final int BORDER_COLOR = 0xFF6E6E6E;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF colorRect = new RectF();
    private final float borderWidth;

    private int color = Color.BLACK;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One dp in pixels, so the frame is 1 dp on any screen: 3 px at density 3.
        borderWidth = context.getResources().getDisplayMetrics().density;
        borderPaint.setColor(BORDER_COLOR);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        // The inner rectangle is the view shrunk by the border on each side: a 100 x 40 view at
        // density 2 gives (2, 2, 98, 38).
        colorRect.set(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);
        colorPaint.setColor(color);
        canvas.drawRect(colorRect, colorPaint);
    }
}
