package com.belnevo.musix;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.belnevo.musix.ThemeBinder.ThemeIconHelper;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.dialogs.ProgressScanDialog;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.player.FragmentPlayer;

public class MainActivity extends FragmentActivity 
{
	public static int currentPageIndex = 0;
	public static int currentPlaylistIndex = 0;
	public static RelativeLayout leftPanel, layoutRoot;
	public static ImageView bottomIcon, equalizerButton, leftIcon, leftBackButton, leftPanelLogoA;
	public static ItemLists backgroundLoader;
	private static ProgressScanDialog scanDialog = null;
	
	static ThemeIconHelper equalizerHelperAlt, equalizerHelper;
	public static ImageView equalizerButtonAlt, leftPrevIcon, leftMenuIcon, imageTop, leftPlayIcon;
	public static ThemeIconHelper leftPlayTheme, leftPlaySkin;
	static ThemeIconHelper leftPrevTheme, leftRepeatSkin;
	
	private static VerticalSeekBarForVolume leftVolumeSlider;
	private static VerticalSeekBarForVolume rightVolumeSlider;
	
	public static int backStackDepth = 0;
	public static String[] paths, labels, artists;
	public static boolean flag = false;
	public static int currentPlaylistId = 0;
	public static int queueTabPosition = 0;
	public static Activity currentActivity;
	
	public static Handler mainHandler2 = null;
	public static Handler playerHandler2 = null;
	public static Handler mainHandler3 = null;
	
	public static boolean resumed = false;
	
	public static boolean isLeftHanded = false;

	public static boolean logoVisible = true;
	public static boolean showLogoType = true;

	
	ThemeIconHelper volumeIconRightHelper;
	ThemeIconHelper volumeIconLeftHelper;
	ImageView volumeIconRight;
	ImageView volumeIconLeft;

	private ThemeIconHelper logoHelper;
	
	private void initVolumeBars()
	{	
		// The AudioManager is fetched lazily. initViews must run first, because it assigns the
		// sliders used below.
		if (audioManager == null)
		{
			// Get instance of AudioManager class
	        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
        leftVolumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        leftVolumeSlider.setOnSeekBarChangeListener(volumeChangeListener);
        
        rightVolumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        rightVolumeSlider.setOnSeekBarChangeListener(volumeChangeListener);
	}
	
    private AudioManager audioManager;
    
    public void showVolumePopup()
    {
    	// The volume icons switch to the pressed variant while the popup is open, and the dismiss
    	// listener puts back "volume_ic".
    	if(volumeIconRightHelper != null && volumeIconRight != null)
    	{
    		volumeIconRightHelper.apply(volumeIconRight, "volume_ic_p");
    	}
    	if(volumeIconLeftHelper != null && volumeIconLeft != null)
    	{
    		volumeIconLeftHelper.apply(volumeIconLeft, "volume_ic_p");
    	}
    	

		LayoutInflater  layoutInflater = (LayoutInflater)getLayoutInflater();  
	    final View popupView = layoutInflater.inflate(ResourceHelper.getLayoutId("volume_seekbar"), null, false);
	    
	    ImageView iView = (ImageView)popupView.findViewById(ResourceHelper.getViewId("volume_bg"));
		ThemeBinder.bindImageDrawable(iView, "volume_bg");
	    
	    final PopupWindow popupWindow = new PopupWindow(this);
	    popupWindow.setContentView(popupView);
	    

	    if(isLeftHanded)
	    	popupWindow.setAnimationStyle(ResourceHelper.getStyleId("Animations_PopUpLeft"));
	    else
	    	popupWindow.setAnimationStyle(ResourceHelper.getStyleId("Animations_PopUpRight"));
		
		// Get instance of AudioManager class
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        VerticalSeekBarForVolume seekBarVolume = (VerticalSeekBarForVolume) popupView.findViewById(ResourceHelper.getViewId("seekbar_volume"));
        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setOnSeekBarChangeListener(volumeChangeListener);
	    
        if(isLeftHanded)
        {
        	// In left-handed mode the background image is mirrored horizontally, so it points away
        	// from the left edge.
        	popupView.findViewById(ResourceHelper.getViewId("volume_bg")).setScaleX(-1);
        }
        
        // Only leftVolumeSlider is linked to the popup's seek bar. rightVolumeSlider is updated
        // only by the key handler.
        leftVolumeSlider.setTrackedSeekBar(seekBarVolume);
	    
	    popupWindow.setWidth(LayoutParams.WRAP_CONTENT); 
	    popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	    // The popup must be focusable, with its content focusable in touch mode, for the volume
	    // keys to reach the key listener below.
	    popupWindow.setFocusable(true);  
	    // The transparent background lets the window draw without a visible frame.
	    popupWindow.setBackgroundDrawable(this.getResources().getDrawable(ResourceHelper.getColorId("transparent")));
	    Animation in = AnimationUtils.loadAnimation(this, ResourceHelper.getAnimId("popup_dim_screen_in"));
	    popupView.startAnimation(in);
	    
	    
	    popupWindow.getContentView().setFocusableInTouchMode(true);
	    popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() 
	    {
	    	@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	switch (keyCode) 
		    	{
		        	case KeyEvent.KEYCODE_VOLUME_UP:
		        		// Acting only on ACTION_DOWN gives one volume step per press. Returning
		        		// true for both down and up consumes the key, so it is not handled again
		        		// elsewhere.
		        		if (event.getAction() == KeyEvent.ACTION_DOWN)
		        		{
		        			// FLAG_REMOVE_SOUND_AND_VIBRATE adjusts the volume without a feedback
		        			// sound or vibration.
		        			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        			leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));     
		        			rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		        		}
		        		return true;
		        		
		        	case KeyEvent.KEYCODE_VOLUME_DOWN:
		        		if (event.getAction() == KeyEvent.ACTION_DOWN)
		        		{
		        			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		        			leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));   
		        			rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		        		}
		        		return true;
		        		
		        	default:
		            	return false;
		    	}
			}
	    });
	    
	    // The same offsets are used on both sides. Gravity decides which screen edge they are
	    // measured from.
	    float x = getResources().getDimension(ResourceHelper.getDimenId("volume_block_offset_x"));
	    float y = getResources().getDimension(ResourceHelper.getDimenId("volume_block_offset_y"));
	    if(isLeftHanded)
	    	popupWindow.showAtLocation(popupView, Gravity.LEFT | Gravity.TOP, (int)x, (int)y);  
	    else
	    	popupWindow.showAtLocation(popupView, Gravity.RIGHT | Gravity.TOP, (int)x, (int)y); 
	    
	    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
	    {
            @Override
            public void onDismiss() 
            {
            	if(volumeIconRightHelper != null && volumeIconRight != null)
            	{
            		volumeIconRightHelper.apply(volumeIconRight, "volume_ic");	
            	}
            	if(volumeIconLeftHelper != null && volumeIconLeft != null)
            	{
            		volumeIconLeftHelper.apply(volumeIconLeft, "volume_ic");
            	}
            	
        	    Animation out = AnimationUtils.loadAnimation(MainActivity.this, ResourceHelper.getAnimId("popup_dim_screen_out"));
        	    popupView.startAnimation(out);
            }
        });
    }
    
    private void initViews()
    {
    	volumeIconLeft = (ImageView) findViewById(ResourceHelper.getViewId("volume_ic_left"));
    	// When the current layout has no left volume icon, the helper bound to a previous layout
    	// is released.
    	if(volumeIconLeft != null)
    	{
    		volumeIconLeftHelper = new ThemeIconHelper(volumeIconLeft, "volume_ic");
    	}
    	else if(volumeIconLeftHelper != null)
    	{
    		volumeIconLeftHelper.release();
    		volumeIconLeftHelper = null;
    	}
    	
    	volumeIconRight = (ImageView) findViewById(ResourceHelper.getViewId("volume_ic"));
    	if(volumeIconRight != null)
    	{
    		volumeIconRightHelper = new ThemeIconHelper(volumeIconRight, "volume_ic");
    	}
    	else if(volumeIconRightHelper != null)
    	{
    		volumeIconRightHelper.release();
    		volumeIconRightHelper = null;
    	}
    	
    	ImageView iView = (ImageView)findViewById(ResourceHelper.getViewId("left_panel_iv_menu_bg"));
		ThemeBinder.bindImageDrawable(iView, "sidebar_menu_bg_left");

		iView = (ImageView)findViewById(ResourceHelper.getViewId("right_panel_iv_menu_bg"));
		ThemeBinder.bindImageDrawable(iView, "sidebar_menu_bg");
    	
	   	leftPanelLogoA = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_play"));
	   	leftPlaySkin = new ThemeIconHelper(leftPanelLogoA, "sidebar_btn_play");
    	
    	equalizerButton = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_next"));
	   	equalizerHelper = new ThemeIconHelper(equalizerButton, "sidebar_btn_next");
    	
    	bottomIcon = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_previous"));
	   	leftRepeatSkin = new ThemeIconHelper(bottomIcon, "sidebar_btn_previous");
	   	
    	leftIcon = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_menu"));
	   	ThemeBinder.bindImageDrawable(leftIcon, "sidebar_btn_menu");
	   	
    	leftBackButton = (ImageView) findViewById(ResourceHelper.getViewId("right_panel_iv_back"));
        
        ThemeBinder.bindBackgroundDrawable(leftBackButton, "lib_back_button_selector");
    	
       	leftPlayIcon = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_play"));
    	
	   	leftPlayTheme = new ThemeIconHelper(leftPlayIcon, "sidebar_btn_play");
    	
       	equalizerButtonAlt = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_next"));
    	
	   	equalizerHelperAlt = new ThemeIconHelper(equalizerButtonAlt, "sidebar_btn_next");
    	
    	leftPrevIcon = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_previous"));
    	
	   	leftPrevTheme = new ThemeIconHelper(leftPrevIcon, "sidebar_btn_previous");
    	
    	leftMenuIcon = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_menu"));
	   	ThemeBinder.bindImageDrawable(leftMenuIcon, "sidebar_btn_menu");
	   	
    	imageTop = (ImageView) findViewById(ResourceHelper.getViewId("left_panel_iv_back"));
        
        ThemeBinder.bindBackgroundDrawable(imageTop, "lib_back_button_selector");
    	
		leftVolumeSlider = (VerticalSeekBarForVolume) findViewById(ResourceHelper.getViewId("seekbar_volume"));
		rightVolumeSlider = (VerticalSeekBarForVolume) findViewById(ResourceHelper.getViewId("seekbar_volume_left"));
    	
		ProgressBar pb = (ProgressBar)findViewById(ResourceHelper.getViewId("volume_pb"));
		if(pb != null)
			ThemeBinder.bindProgressDrawable(pb, "volume_level_progress");
		// Fallback instances mean neither slider is null after initViews, even when the layout
		// lacks the view. initVolumeBars and the key listener rely on that.
		if(leftVolumeSlider == null)
			leftVolumeSlider = new VerticalSeekBarForVolume(this);
		leftVolumeSlider.setAdditionalProgressBar(pb);
		
		ProgressBar pb2 = (ProgressBar)findViewById(ResourceHelper.getViewId("volume_pb_left"));
		if(pb2 != null)
			ThemeBinder.bindProgressDrawable(pb2, "volume_level_progress");
		if(rightVolumeSlider == null)
			rightVolumeSlider = new VerticalSeekBarForVolume(this);
		rightVolumeSlider.setAdditionalProgressBar(pb2);
		
		LinearLayout volumeBlock = (LinearLayout)findViewById(ResourceHelper.getViewId("volume_block"));
		if(volumeBlock != null)
		{
			volumeBlock.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					showVolumePopup();
				}
			});
		}
		
		LinearLayout volumeBlock2 = (LinearLayout)findViewById(ResourceHelper.getViewId("volume_block_left"));
		if(volumeBlock2 != null)
		{
			volumeBlock2.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					showVolumePopup();
				}
			});
		}
    	
    	leftPanel = (RelativeLayout)findViewById(ResourceHelper.getViewId("sidebar"));
    	
    	View main_block = findViewById(ResourceHelper.getViewId("main_block"));
    	if(main_block != null)
    	{
    		ThemeBinder.bindBackgroundDrawable(main_block, "sidebar");
    	}
    	else
    	{
    		ThemeBinder.bindBackgroundDrawable(leftPanel, "sidebar");
    	}
    	
    	
    	layoutRoot = (RelativeLayout)findViewById(ResourceHelper.getViewId("sidebar_left"));

    	View main_block2 = findViewById(ResourceHelper.getViewId("main_block_left"));
    	if(main_block2 != null)
    	{
    		ThemeBinder.bindBackgroundDrawable(main_block2, "sidebar_left");
    	}
    	else
    	{
    		ThemeBinder.bindBackgroundDrawable(layoutRoot, "sidebar_left");
    	}
    	
    	// Both panels start INVISIBLE rather than GONE. The final visibility is set again once the
    	// spacers have been sized.
    	leftPanel.setVisibility(View.INVISIBLE);
    	layoutRoot.setVisibility(View.INVISIBLE);
    	
	   	// Posting defers this until the current UI message has finished, so getTop and getHeight
	   	// are read after the views have been laid out.
	   	leftPanel.post(new Runnable() {
	         @Override
	         public void run() {	
	        	 	View v = findViewById(ResourceHelper.getViewId("vSpacerVolRight"));
	        	 	View v2 = findViewById(ResourceHelper.getViewId("vSpacerTopRight"));
	        	 	if(v2 != null && v != null)
	        	 	{
		        	 	LinearLayout ll = (LinearLayout)findViewById(ResourceHelper.getViewId("menu_block"));
	        	 		RelativeLayout rl = (RelativeLayout)findViewById(ResourceHelper.getViewId("right_panel_buttons"));
		        	 	if(ll.getTop() + ll.getHeight()/2 < leftPanel.getHeight() * 0.4F)
		        	 	{
		        	 		// The shortfall is split evenly between the two spacers. For example,
		        	 		// with a panel height of 1000 and the menu centre at 300, delta = 400
		        	 		// - 300 = 100, so each spacer gets 50.
		        	 		float delta = leftPanel.getHeight() * 0.4F - (ll.getTop() + ll.getHeight()/2);
		        	 		// Truncating before halving makes both spacers the same whole number.
		        	 		// For example, 101.6 becomes 101, and each spacer gets 50.
		        	 		delta = (int)delta;
		        	 		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
		        	 		lp.height = (int) (delta/2);
		        	 		v.setLayoutParams(lp);
		        	 		lp = (RelativeLayout.LayoutParams)v2.getLayoutParams();
		        	 		lp.height = (int) (delta/2);
		        	 		v2.setLayoutParams(lp);
		        	 	}
		        	 	
		        	 	if(rl.getTop() + rl.getHeight()/2 < leftPanel.getHeight() * 0.6F)
		        	 	{
		        	 		// 6% of the panel height. For example, a 1000 px panel gives a 60 px
		        	 		// menu spacer.
		        	 		int dist = (int)(leftPanel.getHeight() * 0.06F);
		        	 		View v3 = findViewById(ResourceHelper.getViewId("vSpacerMenuRight"));
		        	 		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v3.getLayoutParams();
		        	 		lp.height = dist;
		        	 		v3.setLayoutParams(lp);
		        	 	}
		        }
	        	 
	        	// Visibility is applied after the spacer sizes, so the chosen panel appears with
	        	// its final layout.
	        	if(isLeftHanded)
	        		leftPanel.setVisibility(View.GONE);
	        	else
	        		leftPanel.setVisibility(View.VISIBLE);
	         }
	    });
	   	
	   	layoutRoot.post(new Runnable() {
	         @Override
	         public void run() {	
	        	 View v = findViewById(ResourceHelper.getViewId("vSpacerTopLeft"));
	        	 View v2 = findViewById(ResourceHelper.getViewId("vSpacerVolLeft"));
	        	 if(v != null && v2 != null)
	        	 {
	        		 LinearLayout ll = (LinearLayout)findViewById(ResourceHelper.getViewId("menu_block"));
	        		 RelativeLayout rl = (RelativeLayout)findViewById(ResourceHelper.getViewId("left_panel_buttons"));
	        		 // This measures against leftPanel's height and the shared menu_block, the
	        		 // same as the right-side runnable, not against layoutRoot.
	        		 if(ll.getTop() + ll.getHeight()/2 < leftPanel.getHeight() * 0.4F)
	        		 {
	        			 float delta = leftPanel.getHeight() * 0.4F - (ll.getTop() + ll.getHeight()/2);
	        			 delta = (int)delta;
	        			 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v2.getLayoutParams();
	        			 lp.height = (int) (delta/2);
	        			 v2.setLayoutParams(lp);
	        			 lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
	        			 lp.height = (int) (delta/2);
	        			 v.setLayoutParams(lp);
	        		 }
	        		 
	        		 if(rl.getTop() + rl.getHeight()/2 < leftPanel.getHeight() * 0.6F)
		        	 {
		        		 int dist = (int)(leftPanel.getHeight() * 0.06F);
		        		 View v3 = findViewById(ResourceHelper.getViewId("vSpacerMenuLeft"));
		        		 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v3.getLayoutParams();
		        		 lp.height = dist;
		        		 v3.setLayoutParams(lp);
		        	 }
	        	 }
	        	 
	        	 if(isLeftHanded)
	        		layoutRoot.setVisibility(View.VISIBLE);
	        	else
	        		layoutRoot.setVisibility(View.GONE);
	         }
	    });
	   	
	   	// This sets visibility right away, before the posted runnables run and set it again.
	   	if(isLeftHanded)
	   	{
	   		leftPanel.setVisibility(View.GONE);
		   	layoutRoot.setVisibility(View.VISIBLE);
	   	}
	   	else
	   	{
	   		layoutRoot.setVisibility(View.GONE);
	   		leftPanel.setVisibility(View.VISIBLE);
	   	}
	   	
	   	leftPanel.post(new Runnable() {
	         @Override
	         public void run() {	  
	        	 // Help markers are added only for the panel that is visible. Both panels use
	        	 // marker indices 0 and 1, told apart by the panel argument 1 or 2.
	        	 if(leftPanel.getVisibility() == View.VISIBLE)
	        	 {
	        		 HelpFragment.addMarker(0,leftBackButton, 1,1,0,0,true);
		        	 HelpFragment.addMarker(1,equalizerButton, 1,1,0,0,true);
	        	 }
	        	 
	
				 ImageView logo = (ImageView)leftPanel.findViewById(ResourceHelper.getViewId("right_panel_logo"));
	        	 if(logo != null)
	        	 {
	        		ThemeBinder.bindImageDrawable(logo, "logo");
					
        			ImageView logoType = (ImageView)leftPanel.findViewById(ResourceHelper.getViewId("right_panel_logo_type"));
		        	 // The logo is only hidden here, never re-shown: a logo that is already GONE
		        	 // stays GONE even when logoVisible is true.
		        	 if(logo != null && logo.getVisibility() == View.VISIBLE)
		        	 {
		        		 if(logoVisible)
		        			 logo.setVisibility(View.VISIBLE);
			        	 else
			        		 logo.setVisibility(View.GONE);

		        	 }
					updateProLogo(logoType);
		        	updateProLogo(FragmentPlayer.logoView);
	        	 }
	         }
	    });
	   	
	   	layoutRoot.post(new Runnable() {
	        @Override
	       public void run() {	  
	        	if(layoutRoot.getVisibility() == View.VISIBLE)
	        	{
	        		HelpFragment.addMarker(0,imageTop, 1,2,0,0,true);
		        	HelpFragment.addMarker(1,equalizerButtonAlt, 1,2,0,0,true);
	        	}
	
				ImageView logo = (ImageView)layoutRoot.findViewById(ResourceHelper.getViewId("left_panel_logo"));
				if(logo != null)
				{
					ThemeBinder.bindImageDrawable(logo, "logo");

					ImageView logoType = (ImageView)layoutRoot.findViewById(ResourceHelper.getViewId("left_panel_logo_type"));
		        	if(logo != null && logo.getVisibility() == View.VISIBLE)
		        	{
		        		 if(logoVisible)
		        			 logo.setVisibility(View.VISIBLE);
			        	 else
			        		 logo.setVisibility(View.GONE);
		        	} 

					updateProLogo(logoType);
		        	updateProLogo(FragmentPlayer.logoView);
				}
	       }
		});
    }

	protected void updateProLogo(ImageView logoType) {
		// The helper is created once, for whichever view is passed first, even null. Later calls
		// with a different view still change the icon on that first helper.
		if(logoHelper == null)
		{
			logoHelper = new ThemeIconHelper(logoType);
		}

		// A null loader or a non-pro state leaves the icon and FragmentPlayer.logoPath as they
		// are.
		if(backgroundLoader == null || !backgroundLoader.isPro() || logoType == null) return;

		// logoPath is set before the icon so that FragmentPlayer picks up the pro logo as well.
		FragmentPlayer.logoPath = "logo_pro";
		logoHelper.setIcon("logo_pro");


		if(showLogoType)
			logoType.setVisibility(View.VISIBLE);
		else
			logoType.setVisibility(View.GONE);


	}

	protected void updateTrialLogo(ImageView logoType, long trialTime) {
		if(logoHelper == null)
		{
			logoHelper = new ThemeIconHelper(logoType);
		}

		// Pro users never get a trial icon. This is the opposite check to updateProLogo.
		if(backgroundLoader == null || backgroundLoader.isPro() || logoType == null) return;

		// Thresholds for the three trial icons: below 403200000 shows "logo_trial_min", from
		// 403200000 up to 806399999 shows "logo_trial_mid", and 806400000 or more shows
		// "logo_trial_max". A negative trialTime falls into the first tier.
		long timeQuarter = 403200000L;

		if(trialTime < timeQuarter)
		{
			logoHelper.setIcon("logo_trial_min");
			FragmentPlayer.logoPath = "logo_trial_min";
		}
		else if(trialTime < timeQuarter * 2)
		{
			logoHelper.setIcon("logo_trial_mid");
			FragmentPlayer.logoPath = "logo_trial_mid";
		}
		else
		{
			logoHelper.setIcon("logo_trial_max");
			FragmentPlayer.logoPath = "logo_trial_max";
		}


		if(showLogoType)
			logoType.setVisibility(View.VISIBLE);
		else
			logoType.setVisibility(View.GONE);


	}

	public static void sendServiceUpdates(boolean needDrawerLibrary)
	{
		 // When the queue tab is the current playlist, the second sort below already covers it, so
		 // it is not sorted twice.
		 if(currentPlaylistId != queueTabPosition)
		 {
    		SortHelper sortHelper = new SortHelper(currentActivity);
    		sortHelper.startSort(-1, -1, queueTabPosition);
		 }
		 
		 SortHelper servSortHelper = new SortHelper(currentActivity);
		 servSortHelper.startSort(-1, -1, currentPlaylistId);
		
		 SortHelper helper = new SortHelper(currentActivity);
		 helper.sortLibrary(0, currentPlaylistIndex, currentPageIndex, queueTabPosition, -1, -1);

		 // Receivers read msg.obj as an int array. Code 6 goes out only when needDrawerLibrary is
		 // set, and code 8 goes to both other handlers whenever they exist.
		 if(needDrawerLibrary && mainHandler2 != null)
		 {
			Message msg = new Message();
			msg.obj = new int[] {6};
			mainHandler2.sendMessage(msg);
		 }

		 if(playerHandler2 != null)
		 {
			Message msg = new Message();
			msg.obj = new int[] {8};
			playerHandler2.sendMessage(msg);
		 }
		 
		 if(mainHandler3 != null)
		 {
			Message msg = new Message();
			msg.obj = new int[] {8};
			mainHandler3.sendMessage(msg);
		 }
	}
	
	@Override
	public boolean stopService(Intent name)
	{
		return super.stopService(name);
	}

	final void showScanDialog(final int addedCount, final int removedCount)
	{
		// When not resumed, no dialog is shown and the added and removed counts are dropped.
		if (resumed)
		{
			final boolean shown;
			// 'shown' records whether a dialog was already open. It is passed to
			// addAdded/addRemoved, so they can tell a fresh dialog from an existing one.
			if ((scanDialog != null) && (scanDialog.getDialog() != null))
			{
				shown = true;
			}
			else
			{
				shown = false;
				final FragmentManager fm = getSupportFragmentManager();
				scanDialog = new ProgressScanDialog();
				try
				{
					scanDialog.show(fm, "mProgressDialogScan");
				}
				catch(final IllegalStateException e)
				{
					scanDialog = null;
					return;
				}
			}
			// show() commits a fragment transaction that runs later, so the results are applied
			// after a 200 ms delay instead of immediately.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scanDialog.updatePercent("");
					scanDialog.setSpinnerVisible(false);
					scanDialog.enableOk(currentActivity);
					// Zero or negative counts add nothing to the dialog.
					if (addedCount > 0)
					{
						scanDialog.addAdded(addedCount, shown);
					}
					if (removedCount > 0)
					{
						scanDialog.addRemoved(removedCount, shown);
					}
				}
			}, 200);
		}
	}

	public interface Callback
	{
		void onFinished();
	}

}
