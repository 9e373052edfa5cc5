/*
 * Display-only progress bar that paints a themed background and a fill whose width follows the
 * progress, then lets ProgressBar draw on top. The skin drawables come from a ResourceHelper
 * change listener registered at construction, which must fill both fields before onDraw runs. In
 * the layout editor, registration is skipped and ProgressBar draws alone. Callers drive it through
 * setProgressAndThumb and the synchronized max accessors.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class ProgressScanSeekBar extends ProgressBar
{
	private final static String TAG = ProgressScanSeekBar.class.getSimpleName();	
	
	double fillWidth = 0;
	
	NinePatchDrawable background = null;
	NinePatchDrawable fill = null;
	
	int lastValue = 5;
	
	public ProgressScanSeekBar(Context context)
	{
		super(context);
		loadDrawables();
	}
	
	public ProgressScanSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadDrawables();
	}
	
	public ProgressScanSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadDrawables();
	}
	
	private void loadDrawables()
	{
		// The editor preview skips ResourceHelper and ThemeBinder entirely, and onDraw takes its
		// matching early branch.
		if(isInEditMode()) return;
		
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
		if(isInEditMode())
		{
			super.onDraw(canvas);
			return;
		}
		background.setBounds(0,0,getWidth(),getHeight());
        background.draw(canvas);
		
		// The fill spans height + progress*(width-height)/max. For example, width 300, height 30,
		// max 100 and progress 40 give 30 + 40*270/100 = 138, and progress 0 still shows one
		// height of fill.
		if(getMax() != 0)
        	fillWidth = (double)getProgress() * ((double)getWidth() - (double)getHeight()) / getMax() + (double)getHeight();
        else
        	fillWidth = 0;
        
        // Clamps to 0..width so the fill never runs past the view; a max of 0 leaves no fill at
        // all.
        if(fillWidth > getWidth())
        	fillWidth = getWidth();
        if(fillWidth < 0)
        	fillWidth = 0; 
        
        fill.setBounds(0,0,(int)fillWidth,getHeight());
        fill.draw(canvas);
        
			super.onDraw(canvas);
	}
	
	public synchronized void setProgressAndThumb(int progress)
	{
		lastValue = progress;
				
		// There is no check against max here; ProgressBar's setProgress bounds the value itself,
		// and invalidate requests the redraw.
		setProgress(progress);
		onSizeChanged(getWidth(),getHeight(),0,0);
		invalidate();
	}

	/**
	 * Synchronized on this object like setProgressAndThumb, so a max change and a progress update
	 * do not interleave.
	 */
	public synchronized void setMaximum(int max)
	{
		setMax(max);
	}
	
	public synchronized int getMaximum()
	{
		return getMax();
	}
}
