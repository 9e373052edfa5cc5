/*
 * Draws decorations under and between its child title views: a full-width bottom line, a colored
 * indicator under the selected child, and short vertical dividers at each child's right edge
 * except the last. setScrollPosition records the selected index and a 0..1 offset toward the next
 * child, and onDraw uses both to slide and color-blend the indicator between the two. Colors come
 * from a custom TabColorizer when one is set, otherwise from the internal ColorArray; setting
 * explicit indicator or divider colors drops the custom one. Each setter invalidates, so the next
 * draw reflects the change.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout 
{

    private final int indicatorHeight;

    private final Paint indicatorPaint;
    private final Paint dividerPaint;

    private final int bottomLineHeight;
    private final int bottomLineColor;
    private final Paint bottomLinePaint;

    private final float dividerHeightRatio;
    
    private final ColorArray defaultColorizer;

    private int selectedIndex;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer colorizer;

    SlidingTabStrip(Context context) 
    {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this nothing here would be painted.
        setWillNotDraw(false);

        // Sizes below are dp scaled by density: at density 2 the bottom line is 4 px, the
        // indicator 6 px and the divider stroke 2 px.
        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        
        // Bottom line and default dividers reuse the theme's foreground RGB with a low alpha, so
        // they follow the theme.
        bottomLineColor = SlidingTabStrip.withAlpha(themeForegroundColor, (byte) 0x26);
        
        defaultColorizer = new ColorArray();
        defaultColorizer.setIndicatorColors(new int[] { 0x80FFAA00 });
        defaultColorizer.setDividerColors(new int[] { SlidingTabStrip.withAlpha(themeForegroundColor, (byte) 0x20) });

        bottomLineHeight = (int) (2 * density);
        bottomLinePaint = new Paint();
        bottomLinePaint.setColor(bottomLineColor);

        indicatorHeight = (int) (3 * density);
        indicatorPaint = new Paint();

        dividerHeightRatio = 0.5f;

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
        
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer)
    {
        colorizer = customColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors)
    {

        // With the custom colorizer cleared, onDraw falls back to the array just updated.
        colorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors)
    {
        colorizer = null;
        defaultColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * position must be a valid child index whenever children exist, since onDraw reads that child
     * directly; positionOffset is the 0..1 fraction of the way to the next child.
     */
    void setScrollPosition(int position, float positionOffset)
    {
        selectedIndex = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final int height = getHeight();
        final int childCount = getChildCount();
        // Ratio clamped to 0..1; at height 48 px and ratio 0.5 this is 24 px, so separatorTop
        // below is 12 and each divider runs from 12 to 36.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) 
        {
            View selectedTitle = getChildAt(selectedIndex);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedIndex);

            // Interpolates only when a next child exists; on the last tab the offset is ignored.
            if (positionOffset > 0f && selectedIndex < (getChildCount() - 1)) 
            {
                int nextColor = tabColorizer.getIndicatorColor(selectedIndex + 1);
                if (color != nextColor)
                {
                    // blendColors weights nextColor by the offset and returns an opaque color, so
                    // alpha is dropped only while blending.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedIndex + 1);
                // Linear blend of edges: current 0..100, next 100..220 and offset 0.25 give left
                // 25 and right 130.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // Drawn after the indicator, so it covers the indicator's lowest bottomLineHeight pixels.
        canvas.drawRect(0, height - bottomLineHeight, getWidth(), height, bottomLinePaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        for (int i = 0; i < childCount - 1; i++) 
        {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    private static int withAlpha(final int color, final byte alpha)
    {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int blendColors(int color1, int color2, float ratio)
    {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Positions wrap around the arrays, so with colors {A, B} position 3 gets B; each array needs
     * at least one color, or the modulo divides by zero.
     */
    private static class ColorArray implements SlidingTabLayout.TabColorizer
    {

        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position)
        {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) 
        {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors)
        {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors)
        {
            dividerColors = colors;
        }
    }
}
