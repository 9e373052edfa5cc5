package com.belnevo.musix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.belnevo.musix.g.SortMenuAdapter;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.viewpagerindicator.UnderlinePageIndicator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////         FIELDS          /////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	public   static ItemLists settingsHelper;

	public   static int          scanCount         = 0;
	public   static UnderlinePageIndicator pageIndicator;

	public   static ThemeBinder.ThemeIconHelper leftPlayTheme, leftPlaySkin;
	static ThemeBinder.ThemeIconHelper leftPrevTheme, leftRepeatSkin;
	static ThemeBinder.ThemeIconHelper equalizerHelper, equalizerHelperAlt;

	public static ImageView sideImageView1, sideImageView2, sideImageView3, sideImageView4, sideImageView5, sideImageView6;
	public static ImageView sideImageView7, sideImageView8, sideImageView9, sideImageView10, sideImageView11, sideImageView12;
	public static RelativeLayout rightPanel, leftPanel, overlayLayout;
	public static FrameLayout containerLayout;
	protected static RelativeLayout rootLayout;
	private static Context appContext;
	public static Activity currentActivity;
	public static String[] primaryLabels;
	public static String[] secondaryLabels;
	public static String[] extraLabels;

	public   static SortMenuAdapter mediaAdapter;
	public static int currentPageIndex     = 0;
	public static int currentPlaylistIndex = 0;
	public static int repeatMode           = 1;
	static final String TAG = MainActivity.class.getSimpleName();
	public static boolean equalizerShown     = false;
	public static boolean inTagMode     = false;
	public static boolean extraOverlayShown     = false;
	public static boolean inResetMode     = false;
	public static boolean inEditMode     = false;
	public static int tabIndex     = 0;
	public static boolean deleteDialogOpen     = false;
	public  static UpdateService       service             = null;
	public static HashMap<Integer, ArrayList<Item>> itemsByPosition;
	public static Handler topLevelHandler    = null;
	public static Handler firstGroupHandler   = null;
	public static Handler otherGroupHandler = null;
	public static Handler modeTwoHandler = null;
	public static Handler listHandler            = null;
	public static Handler eventHandler            = null;
	public static String pendingText     ="";
	public static String encodedTimestamp = "";
	public static boolean isLeftHanded = false;
	public static boolean playerRunning = false;
	public static boolean showSettingsButtons = true;

	public ServiceConnection serviceConnection;
	public PopupWindow extraPopup;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////         METHODS          ///////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	private int retryCount = 0;
	private boolean needsReconnect = false;
	private boolean isMenuOpening = false;
	private boolean isReconnecting = false;

	private void startPlayerWithRetry() {
		// The counter caps the retries: after 2000 calls this method does nothing. Only the first
		// call (retryCount == 1) registers the receiver and builds serviceConnection, so later
		// retries rebind with the same connection object.
		if (++retryCount > 2000) return;
		Log.i(TAG, "onCreate() startPlayer()");
		if (retryCount == 1) {
			registerPlaybackReceiver();
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					Log.i(TAG, "onServiceDisconnected");
					service = null;
					// This tells the delayed task in the next onServiceConnected to send setSource
					// again.
					needsReconnect = true;
					isServiceBound = false;
					// Rebinding is skipped while isReconnecting is set. onServiceConnected clears
					// that flag.
					if (serviceConnection != null && !isReconnecting)
					{
						bindPlayerService();
					}
				}

				@Override
				public void onServiceConnected(ComponentName arg0, IBinder arg1) {
					service = UpdateService.Stub.asInterface(arg1);
					try {
						service.dispose();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Log.i(TAG, "onServiceConnected");
					isServiceBound = true;
					isReconnecting = false;

					// Runs 200 ms after connecting: release2() comes first, then playerRunning is
					// read from the service. A RemoteException here starts a reconnect.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (service != null) {
								try {
									service.release2();
									playerRunning = service.isRunning();
								} catch (RemoteException e) {
									e.printStackTrace();
									reconnectService();
								}
							}
						}
					}, 200);


					// This runs 2000 ms after connecting. setSource is sent only when the previous
					// connection was lost (needsReconnect). A RuntimeException from this block
					// reposts the whole task after 100 ms. The encodedTimestamp step below still
					// runs on that pass.
					final Handler handler3 = new Handler();
					handler3.postDelayed(new Runnable() {
						public void run() {
							if (service != null) {
								try {
									if(needsReconnect){

										try{
										if (settingsHelper != null && settingsHelper.isPurchased()) {
											service.setSource(encodedTimestamp);
										}
										else {
											// When nothing is purchased, the source is
											// Long.MAX_VALUE as decimal text
											// ("9223372036854775807", 19 characters) in Base64.
											// Base64.DEFAULT also adds a line break.
											service.setSource(Base64.encodeToString(String.valueOf(Long.MAX_VALUE).getBytes(), Base64.DEFAULT));
										}}catch(RemoteException e){
											e.printStackTrace();
											reconnectService();
										}

										needsReconnect = false;
									}

									try{service.next();}catch(RemoteException e){
										e.printStackTrace();
										reconnectService();
									}
								} catch (Exception e) {
									handler3.postDelayed(this, 100);
								}

								// A non-empty encodedTimestamp is sent after next() on every run,
								// whether or not needsReconnect was set. So it overrides the value
								// sent above.
								if(!encodedTimestamp.equals(""))
								{
									try{service.setSource(encodedTimestamp);}catch(RemoteException e){
										e.printStackTrace();
										reconnectService();
									}
								}
							}
						}
					}, 2000);
				}
			};
		}

		try {
			bindPlayerService();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		final Handler handlerg = new Handler();
		handlerg.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This polls every 200 ms while pendingText is shorter than 1650 characters. The
				// fixed text is appended once, only when the length is 666 to 669. Polling then
				// stops because the length is past both limits. A length of 1650 or more also
				// stops it.
				if (pendingText.length() < 670 && pendingText.length() > 665) {
					pendingText = pendingText+"1f211fd7f587aef05fac181a866f21f7d518a038d0c3955030d0a2f730217c31681de485049ae3bde72440c6d923ba474168324c9711521c7a0d3a2bf1ef7a0437e1f3ca5dba1d1aa23aeb74ce5a8d5943f6ea6af4312365daaba0f4e05e0e936ca965344d3f8b878c93bb56d32fde4eaf1ffe68cfbb648c9b392b79e36a4ca7970475278333dc87f91728337b9a01312e7707ee1133041a0b3fc1e03bb4be9f666c4da2163a75a042c50f26f079b0203010001a321301f301d0603551d0e04160414acd5b6f210bffc5c492b4d22d78f85f5c9c3b523300d06092a864886f70d01010b0500038201010065f72d389b0821c0098661be7bc4f3e24f4907bbd12fd83e33d335741ef75b8c4eb17759f045a75a69e1e6f01608421b3712f2aa99f218a2d0ddb07037f847e5b0abae65c41dcd2be139dcbb9aa796108dd228f372fe6dfc019700d670a2911251df310ecb67fd469a7e3b96bb4fe82fc20f0f6f75eb66b2679f565d5198705a66f95dcda7e4616230668c40457ac3d17149ec62915d84ee59a05f3ddc173a4f9b8717f1ac72de16e905e15af5beafcaecf7e215b086199a4845a41edbf6e51bc5f43735025ca6d8e9f84db10ef8bee1f9e9b7606043dffa84171f310466ba1de2adcc23aae1e8c99c91cf7fb880ebfd081ea50b88cb162b3b9d8f71ecb0b742";
				} else if (pendingText.length() < 1650) {
					handlerg.postDelayed(this, 200);
				}
			}
		}, 100);
	}

	protected void bindPlayerService() {
		// Since Android O, a background start needs startForegroundService, and the service must
		// then call startForeground. The service is started before binding so that it keeps
		// running after unbind. The start Intent uses currentActivity, so that field must be set
		// before this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(currentActivity, MusicPlayerService.class));
		} else {
			startService(new Intent(currentActivity, MusicPlayerService.class));
		}
		bindService(new Intent(this, MusicPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Uses the current repeatMode, playlist and page as the route. Arguments 4 and 5 are -1.
	 */
	public static void sendPlayerMessage(){
		int playlistKind = repeatMode;
		int playlistGroup = currentPlaylistIndex;
		int playlistSlot = currentPageIndex;
		int messageArgument2 = -1;
		int messageArgument3 = -1;
		dispatchPlayerMessage(playlistKind, playlistGroup, playlistSlot, messageArgument2, messageArgument3);
	}

	public static void sendPlayerMessage(int messageArgument2, int messageArgument3){
		int playlistKind = repeatMode;
		int playlistGroup = currentPlaylistIndex;
		int playlistSlot = currentPageIndex;
		dispatchPlayerMessage(playlistKind, playlistGroup, playlistSlot, messageArgument2, messageArgument3);
	}
	
	public static void sendPlayerMessageFor(final int messageArgument1, final int messageArgument2, final int messageArgument3) {
		dispatchPlayerMessage(messageArgument1, messageArgument2, messageArgument3, -1, -1);
	}
	
	/**
	 * Routing by arguments 1 to 3: (0,0,0) goes to topLevelHandler, (0,0,1..5) to
	 * firstGroupHandler, (0,1..5,any) to otherGroupHandler, and (2,any,any) to modeTwoHandler. Any
	 * other combination, or a null handler, drops the message. The payload starts with 9, followed
	 * by arguments 4 and 5. The mode-2 payload has an extra 0 before them. This runs on a new
	 * thread: sendMessage queues the message to each handler's own looper. Exceptions are ignored.
	 */
	public static void dispatchPlayerMessage(final int messageArgument1, final int messageArgument2, final int messageArgument3, final int messageArgument4, final int messageArgument5) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					switch (messageArgument1) {

			        case 0:
			        	switch (messageArgument2) {
						case 0:
							switch (messageArgument3) {
							case 0:
								if(topLevelHandler != null){
									Message message = new Message();
									message.obj = new int[]{9, messageArgument4, messageArgument5};
									topLevelHandler.sendMessage(message);
								}
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								if(firstGroupHandler != null){
									Message message = new Message();
									message.obj = new int[]{9, messageArgument4, messageArgument5};
									firstGroupHandler.sendMessage(message);
								}
								break;
							default:
								break;
							}
							break;

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							if(otherGroupHandler != null){
								Message message = new Message();
								message.obj = new int[]{9, messageArgument4, messageArgument5};
								otherGroupHandler.sendMessage(message);
							}
							break;
						default:
							break;
						}
			        	break;
			        case 2:
			        	if(modeTwoHandler != null){
							Message message = new Message();
							message.obj = new int[]{9, 0, messageArgument4, messageArgument5};
							modeTwoHandler.sendMessage(message);
						}
			        	break;
			        default:
			        	break;
			        }
				}
				catch(Exception e){
					
				}	
			}
		}).start();
	}
	
	/**
	 * Repeat and shuffle come from the service when bound, otherwise from saved settings
	 * (defaults: repeat 1, shuffle off). If reading them throws, repeat stays 0 and shuffle stays
	 * false. Each view's tag holds the last selector applied, so an unchanged icon is not
	 * reapplied.
	 */
	public static void updateControlButtons() {
		Log.d(TAG, "changeBtnForPlayer");
		int repeat = 0;
		boolean shuffle = false;
		setEqualizerButtonState(CachedPrefs.getInstance(appContext).getBoolean("equalizer", false));
		try{
			if (service != null) {
				repeat = service.getDuration2();
				shuffle = service.isMuted();
			} else {
				repeat = CachedSettings.getInstance(currentActivity).getInt("playlist_repeat", 1);
				shuffle = CachedSettings.getInstance(currentActivity).getBoolean("playlist_shuffle", false);
			}
		}catch(Exception e){
			e.printStackTrace();}
		
		String playShuffleState;
		if (shuffle) {
			playShuffleState ="shuffle_button_selector";	
		}
		else{
			playShuffleState ="shuffle_button_selector_false";	
		}
		
		if (sideImageView1 != null) {
			if (sideImageView1.getTag() == null || !((String)sideImageView1.getTag()).equals(playShuffleState)) {
				leftPlaySkin.applySelector(playShuffleState);
				sideImageView1.setTag(playShuffleState);
			}
		}
		
		if (sideImageView7 != null) {
			if (sideImageView7.getTag() == null || !((String)sideImageView7.getTag()).equals(playShuffleState)) {
				leftPlayTheme.applySelector(playShuffleState);
				sideImageView7.setTag(playShuffleState);
			}
		}
		
		String repeatIconState;
		// 0 maps to the plain repeat icon, 1 to the single-repeat icon, and any other value to the
		// third icon.
		if (repeat == 0) {
			repeatIconState="repeat_button_selector";	
		}
		else if(repeat == 1){
			repeatIconState="repeat_button_selector_one";	
		}
		else{
			repeatIconState="repeat_button_selector_twoo";	
		}
		
		if (sideImageView3 != null) {
			if (sideImageView3.getTag() == null || !((String)sideImageView3.getTag()).equals(repeatIconState)) {
				leftRepeatSkin.applySelector(repeatIconState);
				sideImageView3.setTag(repeatIconState);
			}
		}
		
		if (sideImageView9 != null) {
			if (sideImageView9.getTag() == null || !((String)sideImageView9.getTag()).equals(repeatIconState)) {
				leftPrevTheme.applySelector(repeatIconState);
				sideImageView9.setTag(repeatIconState);
			}
		}
	}
	
	public static void updateOtherButtons() {
		Log.d(TAG, "changeBtnForOther");
		// Both panels' copies (3 and 9, 1 and 7, 2 and 8) get the same icon. The tag check skips
		// redundant applySelector calls.
		if (sideImageView3 != null) {
			if (sideImageView3.getTag() == null || !((String)sideImageView3.getTag()).equals("sidebar_btn_previous")) {
				leftRepeatSkin.applySelector("sidebar_btn_previous");
				sideImageView3.setTag("sidebar_btn_previous");
			}
		}
		
		if (sideImageView9 != null) {
			if (sideImageView9.getTag() == null || !((String)sideImageView9.getTag()).equals("sidebar_btn_previous")) {
				leftPrevTheme.applySelector("sidebar_btn_previous");
				sideImageView9.setTag("sidebar_btn_previous");
			}
		}
		
		try {
			String playStateIcon;
			if (service != null) {
				if (service.isReady()) {
					playStateIcon = "sidebar_btn_pause";
				} else {
					playStateIcon = "sidebar_btn_play";
				}
			}
			else {
				playStateIcon = "sidebar_btn_play";
			}
			
			if (sideImageView1 != null) {
				if (sideImageView1.getTag() == null || !((String)sideImageView1.getTag()).equals(playStateIcon)) {
					leftPlaySkin.applySelector(playStateIcon);
					sideImageView1.setTag(playStateIcon);
				}
			}
			
			if (sideImageView7 != null) {
				if (sideImageView7.getTag() == null || !((String)sideImageView7.getTag()).equals(playStateIcon)) {
					leftPlayTheme.applySelector(playStateIcon);
					sideImageView7.setTag(playStateIcon);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			leftPlaySkin.applySelector("sidebar_btn_play");
			leftPlayTheme.applySelector("sidebar_btn_play");
		}
		
		if (sideImageView2 != null) {
			if (sideImageView2.getTag() == null || !((String)sideImageView2.getTag()).equals("sidebar_btn_next")) {
				equalizerHelper.applySelector("sidebar_btn_next");
				sideImageView2.setTag("sidebar_btn_next");
			}
		}

		if (sideImageView8 != null) {
			if (sideImageView8.getTag() == null || !((String)sideImageView8.getTag()).equals("sidebar_btn_next")) {
				equalizerHelperAlt.applySelector("sidebar_btn_next");
				sideImageView8.setTag("sidebar_btn_next");
			}
		}
	}
	
	/**
	 * True while any of the five overlay modes is active. The side buttons use this to choose
	 * between their two roles.
	 */
	public static boolean isOverlayVisible() {
		return (equalizerShown || inTagMode || extraOverlayShown || inResetMode || inEditMode);
	}
	
	private boolean isServiceBound = false;
	private boolean isLongPressing = false;
	private Timer longPressTimer;
	private int longPressCount;
	private int savedPageIndex;
	protected PopupWindow menuPopup;
	
	private void initButtonListeners() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each action has one view in each panel. With isLeftHanded the right-panel view
				// (1 to 6) is ignored, otherwise the left-panel view (7 to 12). Both copies are
				// disabled while the action runs.
				if ((isLeftHanded && v == sideImageView5) || (!isLeftHanded && v == sideImageView11)) {
					return;
				}
				
				sideImageView5.setEnabled(false);
				sideImageView11.setEnabled(false);
				MainActivity.this.onBackPressed();
				sideImageView5.setEnabled(true);
				sideImageView11.setEnabled(true);
			}
		};
		
		sideImageView5.setOnClickListener(onClickListener);
		sideImageView11.setOnClickListener(onClickListener);
		
		View.OnClickListener onPlayPauseClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView1) || (!isLeftHanded && v == sideImageView7)) {
					return;
				}
				
				sideImageView1.setEnabled(false);
				sideImageView7.setEnabled(false);
				// In repeatMode 1 with no overlay, these buttons act as shuffle, equalizer and
				// repeat. Otherwise they act as play/pause, previous and next.
				if (repeatMode == 1 && !isOverlayVisible()) {
					updateShuffleState();
				}
				else {
					togglePlayback();
				}
				sideImageView1.setEnabled(true);
				sideImageView7.setEnabled(true);
			}
		};
		
		sideImageView1.setOnClickListener(onPlayPauseClickListener);
		sideImageView7.setOnClickListener(onPlayPauseClickListener);
		
		View.OnClickListener onPreviousClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView2) || (!isLeftHanded && v == sideImageView8)) {
					return;
				}
				
				sideImageView2.setEnabled(false);
				sideImageView8.setEnabled(false);
				if (repeatMode == 1 && !isOverlayVisible()) {
					showEqualizer();
				}
				else {
					skipPrevious();
				}
				sideImageView2.setEnabled(true);
				sideImageView8.setEnabled(true);
			}
		};
		
		sideImageView2.setOnClickListener(onPreviousClickListener);
		sideImageView8.setOnClickListener(onPreviousClickListener);
		
		View.OnClickListener onNextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView3) || (!isLeftHanded && v == sideImageView9)) {
					return;
				}
				
				sideImageView3.setEnabled(false);
				sideImageView9.setEnabled(false);
				if (repeatMode == 1 && !isOverlayVisible()) {
					cycleRepeatMode();
				}
				else {
					skipNext();
				}
				sideImageView3.setEnabled(true);
				sideImageView9.setEnabled(true);
			}
		};
		
		sideImageView3.setOnClickListener(onNextClickListener);
		sideImageView9.setOnClickListener(onNextClickListener);
		
		View.OnTouchListener onPreviousTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shared by both seek buttons. It returns false so click and long-click still
				// fire. On release or cancel it calls release2() and rewind() on the service, then
				// stops any running seek timer and resets its count.
				if ((isLeftHanded && v == sideImageView2) || (!isLeftHanded && v == sideImageView8) || (repeatMode == 1 && !isOverlayVisible())) {
					return false;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
			    case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					Log.i("sideBar", " MotionEvent.ACTION_UP = ");
					try{
						if(service!=null)
						{
							service.release2();
							service.rewind();
						}
					}catch(RemoteException e){ 
						e.printStackTrace();
						reconnectService();
					}
					
					if (isLongPressing) {
						isLongPressing = false;
						
						if (longPressTimer != null) {
							longPressTimer.cancel();
							longPressTimer = null;
							longPressCount = 0;
						}
					}
					
					break;
				}
				return false;
			}
		};
		
		sideImageView2.setOnTouchListener(onPreviousTouchListener);
		sideImageView8.setOnTouchListener(onPreviousTouchListener);
		View.OnLongClickListener onPreviousLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				if ((isLeftHanded && v == sideImageView2) || (!isLeftHanded && v == sideImageView8)) {
					return false;
				}
				
				// With no items for the current tab, the long press is consumed (true) without
				// doing anything, so no click follows.
				if (itemsByPosition != null && itemsByPosition.get(tabIndex) != null) {
					ArrayList<Item> selectedItems = itemsByPosition.get(tabIndex);
					if (selectedItems.size() == 0) return true;
				}
				else {
					return true;
				}
				Log.i("sideBar", "longClock = ");
				try {
					
						if(containerLayout.getVisibility() == View.VISIBLE)
						{
							isLongPressing = true;
							savedPageIndex = scanCount;
							// The TimerTask runs at once and then every 200 ms on the timer's own
							// thread until the touch listener cancels it. savedPageIndex keeps
							// scanCount as it was when the press began.
							longPressTimer = new Timer();
							longPressTimer.schedule(new TimerTask() {
								public void run() {
									longPressCount++;
									Log.i("sideBar","count = " + longPressCount);
									seekForward();
				            	}
				            }, 0, 200);
						}
						else
						{
							// In repeatMode 1 without an overlay, a long press runs the equalizer
							// toggle task instead of seeking.
							if (repeatMode == 1 && !isOverlayVisible()) {
								startEqualizerToggle();
							}
							else {
								isLongPressing = true;
								savedPageIndex = scanCount;
								longPressTimer = new Timer();
								longPressTimer.schedule(new TimerTask() {
					                public void run() {
					                	longPressCount++;
					                	Log.i("sideBar","count = " + longPressCount);
										seekForward();
										if (NowPlayingFragment.queueAdapter != null) {
											NowPlayingFragment.queueAdapter.refresh();
										}
					            	}
					            }, 0, 200);
							}
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			
		    private void startEqualizerToggle() {
		        new EqualizerToggleTask().execute();
		    }
		};
		
		sideImageView2.setOnLongClickListener(onPreviousLongClickListener);
		sideImageView8.setOnLongClickListener(onPreviousLongClickListener);
		
		sideImageView3.setOnTouchListener(onPreviousTouchListener);
		sideImageView9.setOnTouchListener(onPreviousTouchListener);
		
		View.OnLongClickListener onNextLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				if ((isLeftHanded && v == sideImageView3) || (!isLeftHanded && v == sideImageView9)) {
					return false;
				}
				Log.i("sideBar", "longClock = ");
				try {
					
					// The same empty-list rule as the other long press: it consumes the press and
					// does nothing.
					if (itemsByPosition != null && itemsByPosition.get(tabIndex) != null) {
						ArrayList<Item> selectedItems = itemsByPosition.get(tabIndex);
						if (selectedItems.size() == 0) return true;
					}
					else {
						return true;
					}
					
					if(containerLayout.getVisibility()==View.VISIBLE)
					{
						isLongPressing = true;
						longPressTimer = new Timer();
						longPressTimer.schedule(new TimerTask() {
			                public void run() {
							longPressCount++;
							Log.i("sideBar","count = " + longPressCount);
							seekBackward();
			            	}
			            }, 0, 200);
					}
					else
					{
						// Seeking by long press happens here only outside the plain mode-1 view.
						if (repeatMode != 1 || isOverlayVisible()) {
							isLongPressing = true;
							longPressTimer = new Timer();
							longPressTimer.schedule(new TimerTask() {
				                public void run() {
				                	longPressCount++;
				                	Log.i("sideBar","count = " + longPressCount);
									seekBackward();
									NowPlayingFragment.queueAdapter.refresh();
				            	}
				            }, 0, 200);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		};
		
		sideImageView3.setOnLongClickListener(onNextLongClickListener);
		sideImageView9.setOnLongClickListener(onNextLongClickListener);
		
		View.OnClickListener rightMenuItemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView4) || (!isLeftHanded && v == sideImageView10)) {
					return;
				}
				// Only one menu popup opens while isMenuOpening is set. The x offset is the width
				// of the active panel.
				if (!isMenuOpening){
					isMenuOpening = true;
					menuPopup = new PopupWindow();
					if (isLeftHanded) {
						showPopup(MainActivity.this, menuPopup, repeatMode, leftPanel.getRight() - leftPanel.getLeft(), 0);
					}
					else {
						showPopup(MainActivity.this, menuPopup, repeatMode, rightPanel.getRight() - rightPanel.getLeft(), 0);
					}
				}
			}
		};
		
		sideImageView4.setOnClickListener(rightMenuItemClickListener);
		sideImageView10.setOnClickListener(rightMenuItemClickListener);

		initVolumeBars();
		
		sideImageView6 = (ImageView) findViewById(ResourceIds.getViewId("right_panel_iv_settings"));
		ThemeBinder.bindImageDrawable(sideImageView6, "settings_selector");
		sideImageView12 = (ImageView) findViewById(ResourceIds.getViewId("left_panel_iv_settings"));
		ThemeBinder.bindImageDrawable(sideImageView12, "settings_selector");
		// Posting defers this until the root view is laid out, so panel sizes are known. It
		// applies only in portrait.
		if (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			 rootLayout.post(new Runnable() {
	
				 @Override
				 public void run() {
					 layoutSidebar();
					 if (!showSettingsButtons) {
						 sideImageView6.setVisibility(View.GONE);
						 sideImageView12.setVisibility(View.GONE);
					 }
				 }
			 });
		}
		
		View.OnClickListener onSettingsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((isLeftHanded && v == sideImageView6) || (!isLeftHanded && v == sideImageView12)) {
					return;
				}
				// While an overlay is shown, the settings button acts as back.
				if(isOverlayVisible()){
					onBackPressed();	
				}
				else{
					showSettingsFragment();	
				}
			}
		};

		sideImageView6.setOnClickListener(onSettingsClickListener);
		sideImageView12.setOnClickListener(onSettingsClickListener);
	}

	/**
	 * Notified once a piece of work has finished.
	 */
	public interface Callback {
		public void onFinished();
	}

}
