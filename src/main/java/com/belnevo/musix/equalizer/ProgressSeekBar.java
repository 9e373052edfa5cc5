/*
 * Playback seek bar that paints a themed fill and sends seeks to MainActivity's player service. A
 * tap animates the bar to the tapped point; a drag seeks step by step. Taps go through
 * setProgressAnimated, which posts the animator runnable on a Handler. While the animation runs,
 * the overridden setProgress accepts only the animator's own writes, so outside updates are
 * dropped until it finishes. onDraw sizes the fill from lastProgress, which setProgress keeps in
 * step with the accepted value, and fires the drawn listener once. Touches need a prepared service
 * and lock MainActivity.pager for the gesture.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class ProgressSeekBar extends SeekBar
{
	private final static String TAG = ProgressSeekBar.class.getSimpleName();
	
	/**
	 * Kept here instead of being given to SeekBar; drag handling calls it directly, so it must be
	 * set before the first drag.
	 */
	private SeekBar.OnSeekBarChangeListener changeListener;
	private OnSeekBarDrawedListener drawnListener;
	
	double fillWidth = 0;
	
	NinePatchDrawable background = null;
	NinePatchDrawable fill = null;
	
	int lastValue = 5;
	
	private boolean drawnNotified = false;
	
	/**
	 * Together these give eleven animator runs, posted duration / steps = 5 ms apart with these
	 * values.
	 */
	private int steps = 10;
	private int duration = 50;
	
	float downX = 0;
	/**
	 * -1 means no gesture is in progress. DOWN sets it, and each accepted drag step moves it to
	 * the finger.
	 */
	float anchorX = -1;
	float moveX = 0;
	private long animStart = 0;
	private long animTarget = 0;
	private long animCurrent = 0;
	/**
	 * Last value accepted by setProgress; onDraw sizes the fill from this, not from getProgress.
	 */
	private long lastProgress;
	
	/**
	 * Starting above steps marks no animation as pending, so the first setProgressAnimated skips
	 * removeCallbacks.
	 */
	private int animStep = steps + 1;
	
	public boolean localOnly = false;
	
	private boolean dragging = false;
	
	private Handler handler = new Handler();
	private boolean animating = false;
	/**
	 * Set only around the animator's own setProgress calls, which lets them pass the animating
	 * guard.
	 */
	private boolean settingAnimated = false;
	
	private Runnable animator = new Runnable()
	{
		@Override
		public void run()
		{
			// The base step is the distance divided by 6 (steps * 0.6), and each phase moves by
			// multiples of it. Traced with start 0, target 600 and the service not playing, the
			// base is 100. Steps 0-3 add 0, 40, 80 and 120 to reach 240, and step 4 jumps to 400.
			// Step 5 adds 100 for 500. Step 6 resets to 500 and adds 40, then steps 7-10 add 30,
			// 20, 10 and 0 to reach 600. The final run sets the target exactly.
			int delta = (int) ((animTarget - animStart) / (steps * 0.6));
			
			if(animStep <= steps * 0.4) // accelerating phase
			{				
				int max = (int) (steps * 0.4);
				int sum = 0;
				// sum is 1+2+3+4 = 10 with steps 10, so each of steps 0-3 adds animStep/10 of four
				// base steps before step 4 snaps to exactly four base steps.
				for(int i=1; i<=max; i++) sum += i;
				
				delta = (int)(steps * 0.4) * delta;
				
				if(animStep == steps * 0.4)
					animCurrent = animStart + delta;
				else
					animCurrent += (int) (delta * animStep / sum);
			}
			else if(animStep >= steps * 0.6) // decelerating phase
			{
				int max = steps - (int) (steps * 0.6);
				int sum = 0;
				for(int i=1; i<=max; i++) sum += i;
				
				// While the service plays, each decelerating step retargets to its live position,
				// so the bar lands where playback has moved to rather than on the tapped value.
				if(isServicePlaying())
				{
					animTarget = getServicePosition();
				}
				
				delta = ((int)(steps * 0.6)-1) * delta;
				
				if(animStep == steps * 0.6)
					animCurrent = animStart + delta;
					
				// Adds (steps - animStep)/sum of what remains after five base steps. Weights 4, 3,
				// 2, 1 and 0 over sum 10 cover the full remainder by step 10.
				animCurrent += (int) ((animTarget - animStart - delta) * (steps - animStep) / sum);
			}
			else
			{
				animCurrent += delta; // linear phase
			}
			
			animStep++;
			
			// After the run with animStep 10 the counter reaches 11, and the final branch writes
			// animTarget, dropping any rounding left in animCurrent.
			if(animStep <= steps)
			{
				animating = true;
				settingAnimated = true;
				setProgress((int) animCurrent);
				settingAnimated = false;
				invalidate();
				handler.postDelayed(this, duration / steps);
			}
			else
			{
				settingAnimated = true;
				setProgress((int) animTarget);
				settingAnimated = false;
				
				try
				{
					// The final run resets scrolling on the service and clears the pressed,
					// dragging and animating state that a tap left set.
					if(MainActivity.playerService != null)
						MainActivity.playerService.resetScrolling();
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
					MainActivity.reconnectService();
				}			
				
				invalidate();
				animStep = 0;
				setPressed(false);
				dragging = false;
		        setSelected(false);
		        animating = false;
			}
		}
	};
	
	public ProgressSeekBar(Context context)
	{
		super(context);
		loadDrawables();
	}
	
	public ProgressSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadDrawables();
	}
	
	public ProgressSeekBar(Context context, AttributeSet attrs, int defStyle)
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
		
		// Same mapping as the scan bar: height + lastProgress*(width-height)/max, clamped to
		// 0..width. Progress 0 gives one height of fill, and max 0 gives none.
		if(getMax() != 0)
        	fillWidth = lastProgress * ((double)getWidth() - (double)getHeight()) / getMax() + (double)getHeight();
        else
        	fillWidth = 0;
        
        if(fillWidth > getWidth())
        	fillWidth = getWidth();
        if(fillWidth < 0)
        	fillWidth = 0; 
        
        fill.setBounds(0,0,(int)fillWidth,getHeight());
        fill.draw(canvas);
        
        progressLocked = false;
        
			super.onDraw(canvas);
        
        // drawnNotified is never cleared, so the listener fires once per instance, and only if it
        // was set before the first draw.
        if(!drawnNotified)
        {
        	drawnNotified = true;
        	if(drawnListener != null)
        		drawnListener.onDrawn();
        }
	}
	
	public void setOnSeekBarDrawedListener(OnSeekBarDrawedListener l)
	{
		drawnListener = l;
	}
	
 	@Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
        changeListener = l;
    }
	
	/**
	 * Returns false when the service is absent or the call fails; a failure also asks MainActivity
	 * to reconnect.
	 */
	private boolean isServicePlaying()
	{
		
		boolean playing = false;
		if(MainActivity.playerService != null)
		{
			try
			{
				playing = MainActivity.playerService.isPlaying();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				MainActivity.reconnectService();
			}
		}
		return playing;
	}
	
	/**
	 * Returns 0 if the call fails. It is reached only after isServicePlaying returned true, which
	 * implies a non-null service.
	 */
	private int getServicePosition()
	{
		int pos = 0;
		try
		{
			pos  = MainActivity.playerService.getPosition();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			MainActivity.reconnectService();
		}
		return pos;
	}
	
	// while animating, only the animator itself may change the progress
	@Override
	public synchronized void setProgress(int progress)
	{	
		if(!animating || settingAnimated)
		{
			super.setProgress(progress);
			lastProgress = progress;
		}
	}
	
	public synchronized void setProgressAnimated(int progress)
	{
		// Removes any pending animator run, so a new tap replaces the running animation. animStart
		// is taken from the current progress, so the new animation continues from wherever the
		// last one stopped.
		if(handler != null && animStep <= steps)
			handler.removeCallbacks(animator);
		
		animStart = getProgress();
		animCurrent = animStart;
		animStep = 0;
		animTarget = progress;
		setAnimation(null);
		// Pressed stays on until the animator's final run clears it.
		setPressed(true);
		handler.postDelayed(animator, 0);
	}
	
	boolean progressLocked = false;                                                                    
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
            return false;
        }
		
		try
		{
			// If isPrepared throws, the service is reconnected and the event is still handled.
			if(MainActivity.playerService == null || !MainActivity.playerService.isPrepared())
				return false;
		} catch (RemoteException e1) {
			e1.printStackTrace();
			MainActivity.reconnectService();
		}
		
        switch(event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        		MainActivity.pager.lock();
	        		
					downX = event.getX();
					
					// The anchor is set only when no gesture already holds one, so it marks the
					// down point until a drag step moves it.
					if(anchorX == -1)
						anchorX = downX;

					setPressed(true);
					setSelected(true);
					break;
	        case MotionEvent.ACTION_UP:
				
	        	// Clamped to 0..max - 1; e.g. max 1000, width 200, x 250 gives 999, and scrollToPosition
	        	// gets the same clamped value.
	        	if(!dragging)
	        	{
	        		animTarget	 = (long) (getMax() * event.getX() / getWidth());
	        		if(animTarget < 0)
	        			animTarget = 0;
	        		if(animTarget >= getMax())
						animTarget = getMax() - 1;
	        		
	        		// A tap starts the animation and seeks the service at once. resetScrolling
	        		// precedes each scrollToPosition, and a message carrying {18} goes to
	        		// playerHandler after each seek.
	        		setProgressAnimated((int) animTarget);
	        		
	        		try
	        		{
	        			if(!localOnly)
	        			{
		        			MainActivity.playerService.resetScrolling();
		        			MainActivity.playerService.scrollToPosition((int) animTarget);
		        			
		        			if(MainActivity.playerHandler != null)
		                		{
		                			Message m = new Message();
		                			m.obj = new int[]{18};
		                			MainActivity.playerHandler.sendMessage(m);
		                		}
	        			}
	        			
	        		}
	        		catch (RemoteException e)
	        		{
	        			e.printStackTrace();
	        			MainActivity.reconnectService();
	        		}
	        	}
	        	else
	        	{
	        		// After a drag, release only clears the drag state, since the seeks already
	        		// happened during the moves.
	        		setPressed(false);
	        		dragging = false;
	        		setSelected(false);
	        	}
	        	
	        	MainActivity.pager.unlock();
	        		
	        	anchorX = -1;
				
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	
				moveX = event.getX();
				// only seek once the finger moved more than 10 pixels from the anchor
				if(moveX>anchorX+10 || moveX<anchorX-10)
				{
					// The anchor moves to each accepted point, so the drag seeks again each time
					// the finger gets more than 10 pixels past the last seek.
					dragging = true;
					
					// Clamped to 0 .. max - max/55, a lower top than a tap's max - 1; for example,
					// max 1100 gives at most 1080.
					long v = (int) (getMax() * event.getX() / getWidth());
					if(v < 0)
						v = 0;
					if(v > (getMax()-getMax()/55))
						v  =getMax()-getMax()/55;
					
					// While a tap animation is running, the setProgress guard drops this write,
					// though the service still receives the seek.
					setProgress((int) v);                   
					try
					{
		        		if(!localOnly)
		        		{
		        			MainActivity.playerService.resetScrolling();
		        			MainActivity.playerService.scrollToPosition((int) v);
		        			
		        			if(MainActivity.playerHandler != null)
		        			{
		        				Message m = new Message();
		        				m.obj = new int[]{18};
		        				MainActivity.playerHandler.sendMessage(m);
		        			}
		        		}
						
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						MainActivity.reconnectService();
					}
					
					// Here animStart serves as the last reported value, so the clamped callback
					// fires only on change. An unconditional callback with the raw touch position
					// follows it.
					if(v!=animStart)
		        	{
		        		animStart = v;
		        		changeListener.onProgressChanged(this,(int) v, true);
		        	}
		        	
		        	changeListener.onProgressChanged(this, (int) (getMax() * event.getX() / getWidth()), true);
		        	anchorX = moveX;
				}
				setPressed(true);
				setSelected(true);
	        	
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        	MainActivity.pager.unlock();
	        	anchorX = -1;
	        		
	        		// CANCEL is the only action passed to SeekBar. Clearing the drag flag makes a
	        		// later release count as a tap.
	        		super.onTouchEvent(event);
	        		dragging = false;
					setPressed(false);
					setSelected(false);
	        		break;
        }
        return true;
	}
	
	int scale = 1;
	
	public synchronized void setProgressAndThumb(int progress)
	{
		lastValue = progress;
		
		scale = 1;
		
		// Values above max are ignored. Accepted ones still go through the setProgress guard, so
		// they have no effect during a tap animation.
		if(progress <= getMax())
		{
			setProgress(progress);
			onSizeChanged(getWidth(),getHeight(),0,0);
		}
	}

	public synchronized void setMaximum(int max)
	{
		setMax(max);
	}
	
	public synchronized int getMaximum()
	{
		return getMax();
	}
	
	public interface OnSeekBarDrawedListener
	{
		void onDrawn();
	}
}
