/*
 * Renders a waveform from byte samples using a VisualizerPreset fetched from the UpdateService,
 * optionally over a vertical dark gradient whose alpha fades with the direction flag.
 * setupVisualizer loads the preset through loadSettings, builds the stroke and glow paints, and
 * starts fadeRunnable when direction changes. fadeRunnable steps alpha every 50 ms and clears
 * animHandler when it is done. drawFrame reads settings, alpha, animHandler and lastDirection,
 * builds the path and draws it either straight to the canvas or through a persistent offscreen
 * bitmap. Settings must be loaded and setViewSize called before drawFrame.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;

public class VisualizerDrawer
{
	private VisualizerPreset settings;
	
	private int viewHeight = 0;
	private int viewWidth = 0;
	
	private boolean lastDirection = false;
	
	Handler animHandler;
	
	boolean fadingIn = false;
	
	int totalSteps = 0;
	int currentStep = 0;
	int startAlpha = 176;
	int alpha = -1;
	
	Bitmap offscreenBitmap;
	Canvas offscreenCanvas;
	
	Path wavePath;
	
	/**
	 * From alpha 0 with 10 steps it adds 17 per run, and the run where currentStep reaches
	 * totalSteps pins alpha to exactly 176, after 11 runs. Nulling animHandler ends the chain and
	 * tells drawFrame the fade is over.
	 */
	Runnable fadeRunnable = new Runnable() {
		
		public void run() {
			if(fadingIn)
				alpha += (176-startAlpha)/totalSteps;
			else
				alpha -= (startAlpha)/totalSteps;
			
			if(currentStep >= totalSteps)
			{
				alpha = fadingIn ? 176 : 0;
				animHandler = null;
			}
			else if(animHandler != null)
				animHandler.postDelayed(this, 50);
			
			currentStep++;
			
		}
	};
	
	LinearGradient idleGradient;

	Paint idlePaint;
	
	Handler timeoutHandler; 
	
	/** Used to draw the waveform line of the visualizer. **/
    public Paint strokePaint = null;
    /** Used for glow **/
    public Paint glowPaint = null;
    /** Used for bitmap to filter bitmap using the color **/
    public Paint fillPaint = new Paint();

    /** Size of the canvas */
    public int canvasWidth = -1;
    public int canvasHeight = -1;
    
    /**
     * With no service, this only re-runs itself on the main looper after 500 ms, with the viewer's
     * service by then.
     */
    void setupVisualizer(final Context context, final boolean direction, final UpdateService service, final VisualizerViewer viewer)
    {
    	if(service == null)
    	{
    		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					setupVisualizer(context, direction, viewer.player, viewer);
				}
			}, 500);
    		
    		return;
    	}
		
    	// Bit 64 of service.loadVisualizerSettings(1) is a flag. When not pending and more than one minute after
    	// OscilloscopeSettingsFragment.lastDestroyTime, a set flag triggers saveVisualizerSettings(0, 1).
    	if(!(FragmentPlayer.pendingFlag) && (OscilloscopeSettingsFragment.lastDestroyTime + 1 * 60 * 1000 < System.currentTimeMillis()))
    	{
    		try
    		{
    			int currentItem = service.loadVisualizerSettings(1);
    		
    			boolean oscilliscope10 = (currentItem & 64) > 0;
    		
    			if(oscilliscope10)
    				service.saveVisualizerSettings(0, 1);
    		} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	

    		
		// Retries up to 100 times while loadSettings leaves settings null, as it does after a
		// RemoteException.
		for(int count = 0; settings == null && count < 100; count++)
			loadSettings(context, service, viewer);
		
		if(settings == null)
			return;
		
		int alpha = 255;
		
		if(direction)
			alpha = settings.speed;
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(settings.barCount);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(2.0f);
		strokePaint.setAlpha(alpha);

		glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaint.setStrokeJoin(Paint.Join.ROUND);
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
		glowPaint.setColor(settings.barColor);
		glowPaint.setStyle(Style.STROKE);
		glowPaint.setStrokeWidth(8.0f);
		glowPaint.setDither(true);
		glowPaint.setAlpha(alpha);
		glowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
		
		// Multiplying by white at alpha 180 keeps about 71% of the offscreen image each frame, so
		// in wavy mode old waves fade as trails, to about 35% after three frames.
		fillPaint.setColor(Color.argb(180, 255, 255, 255));
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		// First call only: alpha starts at the end value for the current direction, with no fade.
		if(this.alpha < 0)
		{
			if(direction)
				this.alpha = 176;
			else
				this.alpha = 0;
		}
		
		// A running fade is not restarted; it picks up the new start, steps and target on its next
		// run. new Handler() binds to the calling thread's looper, so this must run on a looper
		// thread.
		if(lastDirection != direction)
		{
			totalSteps = 10;
			currentStep = 0;
			startAlpha = this.alpha;
			fadingIn = direction;
			
			if(animHandler == null)
			{
				animHandler = new Handler();
				animHandler.post(fadeRunnable);
			}
		}
		
		lastDirection = direction;
    }

	void loadSettings(Context context, UpdateService service, final VisualizerViewer viewer)
	{
		if(service == null)
			return;

		// Fallback index, used if the service call throws; totalRecent then stays 2.
		int currentItem = CachedPrefs.getInstance(context).getInt("osc_vis_current_item", 1);
		
		int totalRecent = 2;
		
		try {
			currentItem = service.loadVisualizerSettings(1);
			totalRecent = service.getOscilloscopePresetNames().length;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		boolean oscilliscope10 = (currentItem & 64) > 0;
		
  		// Bit 64 is stripped so the rest can index getOscilloscopePresetNames().
  		currentItem = currentItem & ~64; 
  		
		// The flag is ignored when the index lies within the preset count, pendingFlag is set and
		// more than a minute has passed since lastDestroyTime.
		if(!(currentItem > totalRecent) && FragmentPlayer.pendingFlag && !(OscilloscopeSettingsFragment.lastDestroyTime + 1 * 60 * 1000 > System.currentTimeMillis()))
			oscilliscope10 = false;
		
		// Within a minute of lastDestroyTime, one timer is set for the time left; 20 s after
		// lastDestroyTime it fires in 40000 ms. If it still lands inside the window it
		// reschedules; otherwise, without pendingFlag, it clears the viewer and may show a
		// message. Clearing timeoutHandler lets a later call schedule again.
		if(OscilloscopeSettingsFragment.lastDestroyTime + 1 * 60 * 1000 > System.currentTimeMillis())
		{
			if(timeoutHandler == null)
			{
				timeoutHandler = new Handler(Looper.getMainLooper());
	    		timeoutHandler.postDelayed(new Runnable() {
					
					VisualizerViewer targetViewer = viewer;
					
					public void run() {
						if(OscilloscopeSettingsFragment.lastDestroyTime + 1 * 60 * 1000 > System.currentTimeMillis())
							timeoutHandler.postDelayed(this, (OscilloscopeSettingsFragment.lastDestroyTime - System.currentTimeMillis()) + 1 * 60 * 1000);
						else
						{
							if(!(FragmentPlayer.pendingFlag))
							{
								targetViewer.updateData(null);
								
								if(MainActivity.resumed)
									MainActivity.showMessage(ResourceHelper.getStringId("dialog_pro_only_visualiser"));
							}
							
							timeoutHandler = null;
						}
					}
				}, (OscilloscopeSettingsFragment.lastDestroyTime - System.currentTimeMillis()) + 1 * 60 * 1000);
			}
		}
		else if(oscilliscope10)
		{

				// Outside that window a set flag is cleared in the service and preset 0 is used,
				// even if the save throws.
				try {
					service.saveVisualizerSettings(0, 1);
					currentItem = 0;
				} catch (RemoteException e) {
					e.printStackTrace();
					currentItem = 0;
				}
		}
		
		// Used when the index is past the list's end. On RemoteException, settings keeps its
		// previous value (null on the first load) and the service is reconnected.
		String currentVis = "Default";
		
		try {
			String[] visList = service.getOscilloscopePresetNames();
			
			if(visList.length > currentItem)
				currentVis = visList[currentItem];
		
			String[] details = service.loadOscilloscopePreset(currentVis);
			settings = new VisualizerPreset(details);
		} catch (RemoteException e) {
			e.printStackTrace();
			
			MainActivity.reconnectService();
		}
	}
	
    void setViewSize(int width, int height)
    {
    	this.viewHeight = height;
    	this.viewWidth = width;
    }
    
	void drawFrame(Canvas canvas, byte[] bytes)
	{
		canvasHeight = canvas.getHeight();
		canvasWidth = canvas.getWidth();
		
		/** Offscreen canvas **/
		if(offscreenBitmap == null || offscreenBitmap.getWidth() != canvasWidth || offscreenBitmap.getHeight() != canvasHeight)
		{
			// Recreated only on a size change; its contents persist between frames, which wavy
			// mode relies on.
			offscreenBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
			offscreenCanvas = null;
		}
	
		if(offscreenCanvas == null)
			offscreenCanvas = new Canvas(offscreenBitmap);
	
		// During a fade, a new shader is built each frame from the current alpha; otherwise a
		// cached one at 176 is reused. Either way the gradient is clear at top and bottom and
		// darkest mid-height.
		if(settings.gradient && (lastDirection || animHandler != null))
		{
			if(animHandler != null)
			{
				LinearGradient shader = new LinearGradient(viewWidth/2, 0, viewWidth/2, viewHeight, new int[] {0, Color.argb(alpha, 0, 0, 0), 0},
					null, Shader.TileMode.CLAMP);
	
				Paint shaderPaint = new Paint();
	
				shaderPaint.setDither(true);
				shaderPaint.setShader(shader);
				canvas.drawRect(0, 0, viewWidth, viewHeight, shaderPaint);
			}
			else
			{
				if(idleGradient == null)
					idleGradient = new LinearGradient(viewWidth/2, 0, viewWidth/2, viewHeight, new int[] {0, Color.argb(176, 0, 0, 0), 0},
							null, Shader.TileMode.CLAMP);
				
				if(idlePaint == null)
				{
					idlePaint = new Paint();
		
					idlePaint.setDither(true);
					idlePaint.setShader(idleGradient);
				}
				
				canvas.drawRect(0, 0, viewWidth, viewHeight, idlePaint);
			}
		}
	
		Path path = buildWavePath(bytes, settings.mirror);
	
		// A mirrored path is closed, so it is filled rather than stroked.
		if(settings.mirror)
			strokePaint.setStyle(Style.FILL);
		else
			strokePaint.setStyle(Style.STROKE);
	
	
		if(settings.wavy)
		{
			offscreenCanvas.drawPaint(fillPaint);
			
			if(settings.glow)
				offscreenCanvas.drawPath(path, glowPaint);
	
			offscreenCanvas.drawPath(path, strokePaint);
	
			canvas.drawBitmap(offscreenBitmap, new Matrix(), null);
		}
		else
		{
			if(settings.glow)
				canvas.drawPath(path, glowPaint);
	
			canvas.drawPath(path, strokePaint);
		}
			
	
	}
	
	/**
	 * Reuses one Path, reset on each call, so the next call overwrites the returned object.
	 */
	private Path buildWavePath(byte[] bytes, boolean mirror)
	{
		if(wavePath == null)
			wavePath = new Path();
		
		wavePath.reset();
		
		// (byte)(b + 128) flips the sign bit: -128 maps to 0 on the center line, and 0 maps to
		// -128. With viewHeight 300, sample 0 gives y = 150 - 100 = 50. bytes must be non-empty
		// unless mirror is set.
		Point start = mirror ? new Point(0, viewHeight/2) : new Point(0, viewHeight/2 + ((byte)(bytes[0] + 128) * (viewHeight/3) / 128));
		wavePath.moveTo(start.x, start.y);
		
		for (int i = 1; i < bytes.length; i++) 
		{
			// Keeps every (51 - smoothing)th sample: smoothing 50 keeps all, 0 keeps every 51st;
			// smoothing must stay at or below 50.
			if((i%(50 - settings.smoothing + 1)) != 0)
				continue;
	
			// Integer math before the float conversion: width 1000, 1024 samples and i = 511 give
			// 1000 * 512 / 1024 = 500.
			float x = viewWidth * (i + 1) / bytes.length;
			float y = viewHeight/2 + (byte)(bytes[i] + 128) * (viewHeight/3) / 128;
	
			wavePath.lineTo(x, y);
		}
		
		// Closing back along the center line makes a shape between the wave and the center, which
		// drawFrame fills.
		if(mirror)
		{
			wavePath.lineTo(viewWidth, viewHeight/2);
			wavePath.close();
		}
	
		return wavePath;
	}
}
