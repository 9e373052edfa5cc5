/*
 * A HorizontalScrollView whose left and right overscroll glow takes the app's over_scroll color
 * and follows theme changes. The constructor wraps the context in OverScrollContextWrapper, which
 * tints the platform glow drawables, and setEdgeEffectColor also swaps in freshly colored
 * EdgeEffect objects on Lollipop and later.
 */
package com.belnevo.musix.overscroll;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EdgeEffect;
import android.widget.HorizontalScrollView;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.lang.reflect.Field;

public class EdgeEffectHorizontalScrollView extends HorizontalScrollView
{
    public EdgeEffectHorizontalScrollView(Context context)
    {
        this(context, null);
    }

    public EdgeEffectHorizontalScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public EdgeEffectHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        // From here getContext() returns the wrapper, which the cast in setEdgeEffectColor depends
        // on.
        super(new OverScrollContextWrapper(context), attrs, defStyle);
        setupOverScroll(context, attrs, defStyle);
    }

    private void setupOverScroll(Context context, AttributeSet attrs, int defStyle)
    {
        setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
        // Reapplies the color each time ThemeBinder reports a theme change through this listener.
        ThemeBinder.bindWindowListener(this, new ResourceHelper.ChangeListener()
        {
            @Override
            public void getPositiveButton()
            {
                setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
            }
        });
    }

    /**
     * Runs first from the constructor, then on each theme change; below Lollipop only the
     * wrapper's tint colors the glow.
     */
    @Override
    public void setEdgeEffectColor(int color)
    {
        ((OverScrollContextWrapper) getContext()).setTintColor(color);
        // replace the private edge glow fields via reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A missing or inaccessible field only prints the exception, leaving the wrapper's
            // tint as the coloring; the left field may already be replaced when the right one
            // fails.
            try
            {
                EdgeEffect left = new EdgeEffect(getContext());
                left.setColor(color);
                EdgeEffect right = new EdgeEffect(getContext());
                right.setColor(color);
                Field edgeEffectLeftField = HorizontalScrollView.class.getDeclaredField("mEdgeGlowLeft");
                edgeEffectLeftField.setAccessible(true);
                edgeEffectLeftField.set(this, left);
                Field edgeEffectRightField = HorizontalScrollView.class.getDeclaredField("mEdgeGlowRight");
                edgeEffectRightField.setAccessible(true);
                edgeEffectRightField.set(this, right);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
