/*
 * A ScrollView whose top and bottom overscroll glow uses the app's over_scroll color and is
 * recolored on theme changes. The constructor wraps the context in OverScrollContextWrapper to
 * tint the platform glow drawables, and on Lollipop and later setEdgeEffectColor also replaces the
 * view's EdgeEffect fields with colored ones.
 */
package com.belnevo.musix.overscroll;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.lang.reflect.Field;

public class EdgeEffectScrollView extends ScrollView
{
    public EdgeEffectScrollView(Context context)
    {
        this(context, null);
    }

    public EdgeEffectScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public EdgeEffectScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        // From here getContext() returns the wrapper, as the cast in setEdgeEffectColor requires.
        super(new OverScrollContextWrapper(context), attrs, defStyle);
        setupOverScroll(context, attrs, defStyle);
    }

    private void setupOverScroll(Context context, AttributeSet attrs, int defStyle)
    {
        setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
        // Reapplies the color each time ThemeBinder reports a theme change.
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
     * Called from the constructor and from the theme listener; below Lollipop only the wrapper's
     * tint applies.
     */
    @Override
    public void setEdgeEffectColor(int color)
    {
        ((OverScrollContextWrapper) getContext()).setTintColor(color);
        // replace the private edge glow fields via reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Any reflection failure is printed and ignored; the top field may already be replaced
            // when the bottom lookup fails.
            try
            {
                EdgeEffect top = new EdgeEffect(getContext());
                top.setColor(color);
                EdgeEffect bottom = new EdgeEffect(getContext());
                bottom.setColor(color);
                Field edgeEffectTopField = ScrollView.class.getDeclaredField("mEdgeGlowTop");
                edgeEffectTopField.setAccessible(true);
                edgeEffectTopField.set(this, top);
                Field edgeEffectBottomField = ScrollView.class.getDeclaredField("mEdgeGlowBottom");
                edgeEffectBottomField.setAccessible(true);
                edgeEffectBottomField.set(this, bottom);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
