/*
 * Seek bar that draws its own background and a fill whose width tracks a target position plus a
 * decaying extra width, and turns touch drags into seek calls on MainActivity's player service.
 * MainActivity.pager is locked while a finger is down and unlocked on up or cancel. The listener
 * given to setOnSeekBarChangeListener is kept here rather than passed to SeekBar, and onTouchEvent
 * calls it directly, so one must be set before the first touch. The static moved flag is shared by
 * every instance and records whether the latest gesture passed the drag threshold.
 */
package com.belnevo.musix.equalizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

public class MySeekBar extends SeekBar
{
	private final static String TAG = MySeekBar.class.getSimpleName();
	
	private Paint paint = new Paint();
	
	int mode = 1;
	
	public static boolean moved = false;
	
	Bitmap backgroundBitmap;
	Bitmap fillBitmap;
	
	NinePatchDrawable background;
	NinePatchDrawable fill;
	
	int decay = 50;
	float fillWidth = 0;
	
	int target = 5;
	
	private OnSeekBarChangeListener seekListener;
	
	float downX = 0;
	float moveX = 0;
	
	/**
	 * Last progress reported to the listener, so the clamped callback fires only when the value
	 * changes; the raw-position callback fires regardless.
	 */
	private int lastProgress = 0;
	
	/**
	 * When true, drags update the bar without calling scrollToPosition on the player service.
	 */
	public boolean localOnly = false;
	boolean drawn = false;
	
	public MySeekBar(Context context)
	{
		super(context);
		loadBitmaps();
	}
	
	public MySeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadBitmaps();
	}
	
	public MySeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadBitmaps();
	}
	
	private void loadBitmaps()
	{
		Log.i(TAG, "init()");
		
		// The skin images are decoded once at construction and not refreshed by a change listener.
		// getNinePatchChunk supplies the stretch data the NinePatchDrawable needs.
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), ResourceHelper.getDrawableId("seekbar_bg"));
		background = new NinePatchDrawable(getResources(),backgroundBitmap,backgroundBitmap.getNinePatchChunk(),new Rect(),null);
		
		fillBitmap = BitmapFactory.decodeResource(getResources(), ResourceHelper.getDrawableId("seekbar_fill"));
		fill = new NinePatchDrawable(getResources(),fillBitmap,fillBitmap.getNinePatchChunk(),new Rect(),null);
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
		Log.i(TAG, "onDraw()");
		
		background.setBounds(0,0,getWidth(),getHeight());
        background.draw(canvas);
		
        // Fill width is target scaled to the view width plus decay pixels, clamped to 50..width.
        // For example, target 500, max 1000, width 400 and decay 50 give 250. Decay drops by one
        // per draw down to 0, so the extra width shrinks only as redraws happen.
        fillWidth = (float) ((double)target * getWidth() / getMax() + decay);
        
        if(fillWidth > getWidth())
        	fillWidth = getWidth();
        if(fillWidth < 50)
        	fillWidth = 50; 
        
        decay--;
        
        if(decay <= 0)
        	decay = 0;
        
        fill.setBounds(0,0,(int)fillWidth,getHeight());
        fill.draw(canvas);
        
        // The stock SeekBar drawing runs after the custom layers, so whatever it paints lands on
        // top of them.
        drawn = false;
			super.onDraw(canvas);
	}
	
	@Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
        seekListener = l;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled bar declines the event. Otherwise every action returns true, so the view
		// keeps receiving the rest of the gesture.
		if (!isEnabled())
		{
            return false;
        }
		
        switch(event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        		
	        		
	        		MainActivity.pager.lock();
	        		
	        		seekListener.onStartTrackingTouch(this);
	        		
	        		downX = event.getX();
	        		moved = false;
	        		
	        		// keep the position away from the very ends of the bar
	        		int t = (int) (getMax() * event.getX() / getWidth());
					// Clamps to max/55 .. max - max/55; with max 1100 that is 20..1080. Integer
					// division makes the margin 0 when max is below 55.
					if(t<getMax()/55)
						t = getMax()/55;
					if(t>getMax()-getMax()/55)
						t=getMax()-getMax()/55;	
					
	        		setProgress(t);
	        		
	        		// DOWN updates progress but not target. The fill drawn by onDraw therefore
	        		// moves only once a drag passes the threshold or setProgressAndThumb is
	        		// called.
	        		if(t!=lastProgress)
	        		{
	        			lastProgress = t;
	        			seekListener.onProgressChanged(this,t, true);
	        		}
	        		onSizeChanged(getWidth(), getHeight(), 0, 0);
	        		// A second callback gets the unclamped position from the touch x, sent even
	        		// when the clamped value did not change.
	        		seekListener.onProgressChanged(this, (int) (getMax() * event.getX() / getWidth()), true);
					
					setPressed(true);
					setSelected(true);
					break;
	        case MotionEvent.ACTION_MOVE:
	        		
	        		// SeekBar's own handler sees MOVE and CANCEL but never DOWN or UP.
	        		super.onTouchEvent(event);
	        		
	        		t = (int) (getMax() * event.getX() / getWidth());
	        		moveX = event.getX();
	        		// only seek once the finger moved more than 10 pixels from where it went down
	        		if(moveX>downX+10 || moveX<downX-10)
					{
	        			// downX stays fixed for the whole gesture, so every move more than 10
	        			// pixels from the down point seeks, not just the first one.
	        			moved = true;
	        			if(t<getMax()/55)
	        				t = getMax()/55;
	        			if(t>getMax()-getMax()/55)
	        				t=getMax()-getMax()/55;	        		
			        	
			        	try
						{
			        		// Target is set before the seek, so the fill follows the finger even
			        		// when scrollToPosition throws.
			        		target = t;
			        		if(!localOnly)
			        		MainActivity.playerService.scrollToPosition(t);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
							// After a remote failure the service connection is rebuilt, and the
							// drag still carries on with the local progress update below.
							MainActivity.reconnectService();
						}
			        	
			        	setProgress(t);
			        	if(t!=lastProgress)
			        	{
			        		lastProgress = t;
			        		seekListener.onProgressChanged(this,t, true);
			        	}
			        	onSizeChanged(getWidth(), getHeight(), 0, 0);
			        	seekListener.onProgressChanged(this, (int) (getMax() * event.getX() / getWidth()), true);
					}
					setPressed(true);
					setSelected(true);
					break;
	        // CANCEL ends tracking and unlocks the pager like UP, but it also passes the event to
	        // SeekBar.
	        case MotionEvent.ACTION_CANCEL:
	        		MainActivity.pager.unlock();
	        		seekListener.onStopTrackingTouch(this);
					super.onTouchEvent(event);
					setPressed(false);
					setSelected(false);
	        		break;
	        case MotionEvent.ACTION_UP:
	        		
	        		MainActivity.pager.unlock();
    	        	
		        	seekListener.onStopTrackingTouch(this);
		        	setPressed(false);
					setSelected(false);
					break;
        }
        return true;
	}
	
	public synchronized void setProgressAndThumb(int progress)
	{
		// Sets the fill target directly. Decay resets to 50 only for values under 1000, so larger
		// values keep whatever decay is left.
		target = progress;
		
		mode = 1;
		
		if(progress<1000)
			decay = 50;
		
		// max - (max - progress) works out to progress, which SeekBar clamps to its own range.
		// onSizeChanged then reruns size handling with the current dimensions.
		setProgress(getMax()-(getMax()-progress));
		onSizeChanged(getWidth(),getHeight(),0,0);
	}
}
