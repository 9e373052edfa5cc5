/*
 * Holds the colour as hue, saturation and value floats plus a separate alpha byte; setColor splits
 * a colour into them, touches change either the hue or the saturation and value, and onDraw paints
 * both areas from the current floats. onSizeChanged has to run first: it lays out both rectangles
 * and builds the hue gradient, and until then the rectangles are empty, so onDraw draws nothing
 * and every touch falls outside. Each touch rebuilds color from the floats with the kept alpha and
 * reports it to the listener, while setColor reports only when asked.
 */
package com.belnevo.musix.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An HSV colour picker: a saturation/value square with a hue bar on its right. The alpha of the
 * colour given to setColor is kept as it is.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int TRACK_NONE = 0, TRACK_SAT_VAL = 1, TRACK_HUE = 2;

    private final float density;
    private final Paint satValPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();

    private OnColorChangedListener listener;
    private int alpha = 0xFF;
    /**
     * Hue runs from 0 to 360, with 360 at the top of the bar; both ends are the same red.
     */
    private float hue = 360f, sat = 0f, val = 0f;
    // The colour as given or as last picked, so a colour set and read back comes out unchanged.
    private int color = 0xFF000000;
    /**
     * The area an ACTION_DOWN landed in; later moves keep editing that area even when the finger
     * leaves it, since the fractions are clamped.
     */
    private int tracking = TRACK_NONE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2f * density);
        trackerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // colorToHSV drops the alpha, so it is kept apart and put back whenever a touch rebuilds
        // the colour.
        alpha = Color.alpha(color);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        this.color = color;
        if (callback && listener != null) {
            listener.onColorChanged(color);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float pad = 8f * density;
        float hueWidth = 30f * density;
        float left = getPaddingLeft() + pad, top = getPaddingTop() + pad;
        float right = w - getPaddingRight() - pad, bottom = h - getPaddingBottom() - pad;
        // The hue bar is 30 dp wide at the right edge and the square takes the rest, 8 dp from the
        // bar; e.g. w = 400 at density 1 with no padding gives the bar 362..392 and the square
        // 8..354. Math.max keeps a too narrow square at zero width instead of inverted.
        hueRect.set(right - hueWidth, top, right, bottom);
        satValRect.set(left, top, Math.max(left, hueRect.left - pad), bottom);
        int[] hues = new int[361];
        for (int i = 0; i <= 360; i++) {
            // Stop i holds hue 360 - i, so the gradient runs from 360 at the top to 0 at the
            // bottom, the same mapping the tracker and touches use.
            hues[i] = Color.HSVToColor(new float[]{360 - i, 1f, 1f});
        }
        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing while the layout is empty, before onSizeChanged or on a view too small for
        // the square.
        if (satValRect.width() <= 0 || satValRect.height() <= 0) {
            return;
        }
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader valShader = new LinearGradient(0, satValRect.top, 0, satValRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(satValRect.left, 0, satValRect.right, 0,
                Color.WHITE, pure, Shader.TileMode.CLAMP);
        // White-to-black downward times white-to-pure-hue rightward: the top right corner is the
        // pure hue, the top left white and the whole bottom edge black, as saturation and value
        // give.
        satValPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, satValPaint);
        float x = satValRect.left + sat * satValRect.width();
        // Value 1 is the top of the square: sat 0.5, val 0.25 on a square from 8 to 354 puts the
        // circle at x = 181, three quarters of the way down.
        float y = satValRect.top + (1f - val) * satValRect.height();
        canvas.drawCircle(x, y, 6f * density, trackerPaint);

        canvas.drawRect(hueRect, huePaint);
        // Hue 90 on a bar 384 px tall from top 8 gives hy = 8 + 270 / 360 * 384 = 296.
        float hy = hueRect.top + (360f - hue) / 360f * hueRect.height();
        canvas.drawRect(hueRect.left - density, hy - 2f * density, hueRect.right + density,
                hy + 2f * density, trackerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hueRect.contains(x, y)) {
                    tracking = TRACK_HUE;
                } else if (satValRect.contains(x, y)) {
                    tracking = TRACK_SAT_VAL;
                } else {
                    tracking = TRACK_NONE;
                    // Returning false for a down outside both areas makes the view receive none of
                    // that gesture's later events.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = TRACK_NONE;
                return true;
            default:
                return true;
        }
        // ACTION_DOWN also reaches this point, so a single tap already picks a colour.
        if (tracking == TRACK_HUE) {
            float p = clamp((y - hueRect.top) / hueRect.height());
            // The top of the bar (p = 0) gives 360 and the bottom (p = 1) gives 0.
            hue = 360f - p * 360f;
        } else if (tracking == TRACK_SAT_VAL) {
            sat = clamp((x - satValRect.left) / satValRect.width());
            val = 1f - clamp((y - satValRect.top) / satValRect.height());
        }
        // The rebuilt colour keeps the alpha last passed to setColor, opaque by default.
        color = Color.HSVToColor(alpha, new float[]{hue, sat, val});
        if (listener != null) {
            listener.onColorChanged(color);
        }
        invalidate();
        return true;
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
