/*
 * Context wrapper that hands views a Resources subclass which, when asked for the platform's
 * overscroll edge and glow drawables, returns the app's own drawables tinted with the current
 * color. The platform ids are read once by reflection when the wrapper is built; getDrawable
 * compares each request against them, keeps the latest edge and glow drawables, and applies a
 * multiply color filter. setTintColor stores the color and retints whichever of those drawables
 * are already loaded, so color changes reach glows already handed out.
 */
package com.belnevo.musix.overscroll;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnevo.musix.ResourceHelper;

public class OverScrollContextWrapper extends ContextWrapper
{
    /**
     * Created once per wrapper and returned for every getResources call.
     */
    private PlatformResources resources;
    private int tintColor;
    /**
     * Only the most recently loaded edge and glow drawables are kept, so setTintColor retints just
     * those.
     */
    private Drawable edgeDrawable;
    private Drawable glowDrawable;

    public OverScrollContextWrapper(Context base)
    {
        this(base, 0);
    }

    public OverScrollContextWrapper(Context base, int color)
    {
        super(base);
        tintColor = color;
        Resources baseResources = base.getResources();
        // Shares the base resources' assets, metrics and configuration, so ids other than the two
        // glow drawables resolve as they would in the base context.
        resources = new PlatformResources(baseResources.getAssets(), baseResources.getDisplayMetrics(), baseResources.getConfiguration());
    }

    /**
     * Drawables not loaded yet pick up the color when getDrawable creates them.
     */
    public void setTintColor(int color)
    {
        tintColor = color;
        if (edgeDrawable != null)
            edgeDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        if (glowDrawable != null)
            glowDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public Resources getResources()
    {
        return resources;
    }

    private class PlatformResources extends Resources
    {
        private int edgeDrawableId;
        private int glowDrawableId;

        public PlatformResources(AssetManager assets, DisplayMetrics metrics, Configuration config)
        {
            super(assets, metrics, config);
            // Looked up once here; a failed lookup leaves the id at 0.
            edgeDrawableId = getPlatformDrawableId2("overscroll_edge");
            glowDrawableId = getPlatformDrawableId2("overscroll_glow");
        }

        /**
         * Reads a static int field from the platform's internal drawable class; every failure is
         * logged and yields 0.
         */
        private int getPlatformDrawableId2(String drawableName)
        {
            int id;
            try
            {
                Class<?> drawableClass = Class.forName("com.android.internal.R$drawable");
                // Null receiver because the field is static.
                id = (Integer) drawableClass.getField(drawableName).get(null);
            } catch (ClassNotFoundException e)
            {
                id = 0;
                Log.e("[ContextWrapperEdgeEffect].getPlatformDrawableId()", "Cannot find internal resource class");
            } catch (NoSuchFieldException e)
            {
                id = 0;
                Log.e("[ContextWrapperEdgeEffect].getPlatformDrawableId()", "Internal resource id does not exist: " + drawableName);
            } catch (IllegalArgumentException e)
            {
                id = 0;
                Log.e("[ContextWrapperEdgeEffect].getPlatformDrawableId()", "Cannot access internal resource id: " + drawableName);
            } catch (IllegalAccessException e)
            {
                id = 0;
                Log.e("[ContextWrapperEdgeEffect].getPlatformDrawableId()", "Cannot access internal resource id: " + drawableName);
            }

            return id;
        }

        @Override
        public Drawable getDrawable(int id) throws NotFoundException
        {
            Drawable d;
            if (id == edgeDrawableId)
            {
                // Loaded through the base context's resources, not this object, so the request is
                // not intercepted again.
                edgeDrawable = getBaseContext().getResources().getDrawable(ResourceHelper.getDrawableId("overscroll_edge"));
                d = edgeDrawable;
            } else if (id == glowDrawableId)
            {
                glowDrawable = getBaseContext().getResources().getDrawable(ResourceHelper.getDrawableId("overscroll_glow"));
                d = glowDrawable;
            } else
            {
                // Any other id goes to the normal lookup and is returned untinted.
                return super.getDrawable(id);
            }
            // Multiply keeps the drawable's shape and alpha while taking on tintColor's hue.
            if (d != null)
                d.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            return d;
        }
    }
}
