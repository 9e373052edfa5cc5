/*
 * Draws a themed horizontal bar from two nine-patch drawables fetched from ResourceHelper: a
 * background stretched over the whole view and a fill whose right edge follows the progress. A
 * change listener registered at construction refetches both drawables and invalidates. onDraw uses
 * both fields directly, so that listener must have filled them before the first draw. onDraw
 * replaces SeekBar's drawing entirely and never calls super.onDraw. Callers push values in through
 * setProgressAndThumb.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class CustomSeekBar extends SeekBar
{
	private final static String TAG = CustomSeekBar.class.getSimpleName();
	
	/**
	 * Right edge of the fill in pixels; onDraw is the only reader or writer and recomputes it on
	 * every draw.
	 */
	double fillPos = 0;
	
	NinePatchDrawable background = null;
	NinePatchDrawable fill = null;
	
	int lastValue = 5;
	
	public CustomSeekBar(Context context)
	{
		super(context);
		loadDrawables();
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadDrawables();
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadDrawables();
	}
	
	private void loadDrawables()
	{
		Log.i(TAG, "init()");
		
		// reloads the skin drawables whenever the resources change
		ResourceHelper.ChangeListener l = new ResourceHelper.ChangeListener()
		{
			@Override
			public void getPositiveButton()
			{
				background = (NinePatchDrawable) ResourceHelper.getDrawable2("seekbar_bg");
				fill = (NinePatchDrawable) ResourceHelper.getDrawable2("seekbar_fill");
				invalidate();
			}
		};
		ThemeBinder.bindWindowListener(this, l);
		ResourceHelper.addChangeListener(l);		
	}
	
	// width and height are passed on swapped
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{		
		super.onSizeChanged(h, w, oldh, oldw);
	}
	@Override
	protected synchronized void onMeasure(int widthMeasureSpecParam, int heightMeasureSpecParam)
	{
		super.onMeasure(widthMeasureSpecParam, heightMeasureSpecParam);
	}
	
	@Override
	protected void onDraw (Canvas canvas)
	{
		background.setBounds(0,0,getWidth(),getHeight());
        background.draw(canvas);
		
		
        // Maps progress onto the span between height and width, so the fill is at least one height
        // wide. For example, width 200, height 20, max 100 and progress 50 give 20 + 50*180/100 =
        // 110.
        if(getMax() != 0)
        	fillPos = getHeight() + ((double)getProgress() * (double)((double)getWidth() - (double)getHeight())) / (double)getMax();
        else
        	fillPos = 0;
        
        // Clamps to height..width-2, so with the 2-pixel left offset below, the fill's right edge
        // stays inside the view. A max of 0 ends up at height here.
        if(fillPos > getWidth()-2)
        	fillPos = getWidth()-2;
        if(fillPos < getHeight())
        	fillPos = getHeight();
        
        fill.setBounds(2,0,(int)fillPos+2,getHeight());
        fill.draw(canvas);
	}
	
	@Override
	public synchronized void setProgress(int progress)
	{	
		super.setProgress(progress);
	}
	
	public synchronized void setProgressAndThumb(int progress)
	{
		lastValue = progress;
		
		// Values above max leave the bar unchanged, though lastValue still records them.
		// onSizeChanged then reruns size handling with the current dimensions.
		if(progress <= getMax())
		{
			setProgress(progress);
			onSizeChanged(getWidth(),getHeight(),0,0);
		}
	}
}
