/*
 * Keeps one ongoing media-player notification (small and big RemoteViews) in sync with playback
 * broadcasts, and can flash a short-lived "HUD" notification when the track changes. init2()
 * creates the notification, registers the broadcast receiver, starts a repeating service ping and
 * wires skin-change colour updates. Each track-data broadcast rebuilds both view trees, fills in
 * the texts and buttons, and starts a one-second progress task that only redraws time and
 * progress. Cover broadcasts swap the album art between two alternating image views. Several
 * static fields (exit flag, status text, cover toggle, play counter) are shared by every instance.
 */
package com.belnevo.musix.widgets;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.player.AlbumArtLoader;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.preference.CachedSettings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns a single Notification object that is re-posted under the same id on every change, so all
 * updates edit the views attached to it rather than building a new one.
 */
public class NotificationWidget {
	/**
	 * Built once by init2() and reused. reset() nulls it so the next init2() builds a fresh one.
	 */
	Notification notification;
	NotificationManager notificationManager;
	/**
	 * Static, so it is shared by every instance. While true, the receiver ignores broadcasts,
	 * progress ticks stop, and widgetDirty is not cleared.
	 */
	public static boolean prepareToExit = false;
	Context context;

	NotificationChannel hudChannel;
	NotificationChannel regularChannel;

	public Handler pingHandler;

	/**
	 * isPlaying, currentTime, duration and sendTime are the last reported playback state. The
	 * progress tick extrapolates from them without a new broadcast.
	 */
	boolean isPlaying = false;
	int currentTime = 0;
	int duration = 0;
	long sendTime = 0;

	/**
	 * 0 means progress ticking is off. A positive value equals the playCounter of the update that
	 * started the current task, and ticks carrying another value are dropped.
	 */
	int updateToken = 0;
	/**
	 * Static and only ever cleared here. The shown code never reads it.
	 */
	static String statusText="";
	static String legacyText="";
	/**
	 * Static toggle read by swapCover(). It flips on every cover change, so the two cover views
	 * alternate.
	 */
	static boolean useSecondCover = true;
	/**
	 * Static counter that gives each playing update a new, larger token.
	 */
	static int playCounter = 0;

	protected RemoteViews bigViews = null;
	protected RemoteViews smallViews = null;
	/**
	 * The cover view that is currently visible. restoreCover() writes into it, so the default art
	 * lands in whichever of the two views swapCover() last showed.
	 */
	private int coverViewId = ResourceHelper.getViewId("widget_cover1");
	protected Bitmap currentCover = null;
	/**
	 * trackLine is the "pos/size. artist - title" text of the newest update. lastTrackLine holds
	 * the one already handled, so the HUD shows at most once per change.
	 */
	private String lastTrackLine = "";
	private String trackLine = "";

	ResourceHelper.ChangeListener coverListener;
	/**
	 * Default cover taken from the skin by coverListener. It stays null until the skin reports a
	 * change.
	 */
	private Bitmap albumCover;

	private String artistName;
	private String trackTitle;
	private String positionText;
	public boolean hudSuppressed = false;

	// Progress management
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> progressTask;
	private boolean countdownEnabled = false;
	public boolean widgetDirty = true; // false after the widget notification has been posted
	/** Optional hook run inside init2() after the notification is built */
	public Runnable afterBuildHook = null;

	/**
	 * Channel ids used for both the builder and channel creation. Before Android O,
	 * NotificationCompat ignores the id.
	 */
	private final String hudChannelId = "nud_notification_channel";
	private final String regularChannelId = "regular_notification_channel";

	/**
	 * Last secondary text colour set by setTextColors(). isDarkTheme() reads it to choose the
	 * button icon variant.
	 */
	private int textColor=0;

	/**
	 * Runs init2() at once, so construction already registers the receiver and starts the service
	 * ping. afterBuildHook is still null at this point, because callers can only assign it after
	 * construction.
	 */
	public NotificationWidget(Context context)
	{
		this.context = context;
		init2();

	}
	/**
	 * Sets the shared static flag. When it is set, the receiver is also unregistered. The catch
	 * absorbs the failure when the receiver is not currently registered.
	 */
	public void setPrepareToExit(boolean prepareToExit) {
		Log.d("NotificationWidget","setPrepareToExit "+prepareToExit);
		NotificationWidget.prepareToExit = prepareToExit;
		if(prepareToExit){
			try {
				context.unregisterReceiver(mPlayingStateReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With countdown on, the next progress tick cancels its own task instead of redrawing.
	 */
	public void setCountdownEnabled(boolean enabled) {
		this.countdownEnabled = enabled;
	}

	@Override
	protected void finalize() throws Throwable {
		// Zeroing the token makes any tick still queued on the main looper skip tickProgress().
		updateToken = 0;
		super.finalize();
	}

	/**
	 * Nulling the notification first forces init2() to build a new one, together with new views
	 * and a new receiver.
	 */
	public void reset() {
		notification = null;
		statusText = "";
		init2();
	}

	/**
	 * Ids 1 and 2 differ, so the HUD notification never replaces the widget and cancelling it
	 * leaves the widget alone.
	 */
	public int getWidgetNotificationId() {
		return 1;
	}

	public int getHudNotificationId() {
		return 2;
	}

	/**
	 * Zeroing updateToken stops pending progress ticks from redrawing. Marking the widget dirty
	 * tells callers it must be posted again. unregisterReceiver throws if the receiver is not
	 * registered, and that is silently ignored here.
	 */
	public void onPlayerStopped(MusicPlayerService service) {
		widgetDirty = true;
		updateToken = 0;
		try {
			if (context != null && mPlayingStateReceiver != null) {
				context.unregisterReceiver(mPlayingStateReceiver);
			}
		} catch (Exception e) {
		}
	}

	public Notification getNotification(){
		return notification;
	}

	/**
	 * Overridable factories. Subclasses may change which activity the content and cover taps open,
	 * and which service receives button commands.
	 */
	protected Intent createActivityIntent(Context context){
		return new Intent(context, MainActivity.class);
	}

	protected Intent createPlayerIntent(Context context){
		return new Intent(context, MusicPlayerService.class);
	}

	/**
	 * Can be called repeatedly. The channel, manager, notification, scheduler and cover listener
	 * are created only when still null, while the receiver is always re-registered and the views
	 * always rebuilt.
	 */
	public void init2() {
		if(regularChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createRegularChannel();
		}

		Log.d("NotificationWidget", "init()");
		// Resetting initPending means the next cover broadcast will not show a HUD. It only clears
		// the flag, which marks the first track after (re)initialisation as seen.
		initPending = true;
		if(notificationManager == null)
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = createActivityIntent(context);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification must exist before rebuildViews(), which attaches the new views to it.
		// If a previous notification is kept, its original content intent and timestamp stay too.
		if(notification == null)
			notification = new NotificationCompat.Builder(context, regularChannelId)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setSmallIcon(ResourceHelper.getDrawableId("statusbar_icon"))
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis())
					.build();

		if(afterBuildHook != null && notification != null)
			afterBuildHook.run();

		// Added on every call, so it also holds for a notification kept from an earlier init2().
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Unregisters any previous receiver first, so repeated init2() calls do not leave
		// duplicate receivers.
		registerPlayingReceiver();
		if(scheduler == null)
			scheduler = Executors.newScheduledThreadPool(7);
		// rebuildViews() also applies the stored colours, which needs the views and the
		// preferences but not the cover listener.
		rebuildViews();
		// Does nothing while a ping loop is already running.
		startServicePing();

		// The listener is registered only once per instance. Later init2() calls just reapply the
		// colours to the freshly built views and re-post.
		if(coverListener == null) {
			coverListener = new ResourceHelper.ChangeListener() {
				@Override
				public void getPositiveButton() {
					applyTextColors(null);
					// Runs after the colours are re-posted, so the new default cover only shows
					// once restoreCover() or a HUD uses it later.
					albumCover = ((BitmapDrawable)ResourceHelper.getDrawable2("widget_album_cover")).getBitmap();
				}
			};
			ResourceHelper.addChangeListener(coverListener);

		} else {
			applyTextColors(null);
		}
	}

	/**
	 * The three actions are handled on the main thread. Any exception thrown by a handler is
	 * logged and swallowed, so one bad broadcast does not crash the receiver.
	 */
	private void registerPlayingReceiver() {
		if(mPlayingStateReceiver!=null){
			try {
				context.unregisterReceiver(mPlayingStateReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mPlayingStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// After setPrepareToExit(true), broadcasts that are already queued are ignored
				// even if unregistering failed.
				if(!prepareToExit) {
					try {
						Log.d("NotificationWidget","mPlayingStateReceiver onReceive() " + intent.getAction());
						if(intent.getAction().equalsIgnoreCase(AppConstants.getSendDataToUiAction())) {
							updateNotification(intent);
						} else if(intent.getAction().equalsIgnoreCase(AppConstants.getSendCoverToUiAction())) {
							onPlayerBroadcast(intent);

						} else if(intent.getAction().equalsIgnoreCase("com.belnevo.musix.action.updata_notification_skin")) {
							NotificationWidget.this.applyTextColors(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		IntentFilter intFilter = new IntentFilter(AppConstants.getSendDataToUiAction());
		intFilter.addAction(AppConstants.getSendCoverToUiAction());
		intFilter.addAction("com.belnevo.musix.action.updata_notification_skin");
		if(Build.VERSION.SDK_INT >= 33) {
			// Context.RECEIVER_NOT_EXPORTED: only broadcasts from this app are delivered
			final int receiverNotExported = 0x4;
			context.registerReceiver(mPlayingStateReceiver, intFilter, receiverNotExported);
		} else {
			context.registerReceiver(mPlayingStateReceiver, intFilter);
		}
	}

	// Receives track data, cover and skin broadcasts
	private BroadcastReceiver mPlayingStateReceiver;

	protected void onUpdate() {
		// Override in subclasses to apply custom update logic before notify
	}

	/**
	 * Rebuilds the widget from one track-data broadcast. It cancels the old progress task, builds
	 * fresh views, fills every text, icon and button, restarts ticking if playing, and posts. It
	 * also stops the service ping by nulling pingHandler.
	 */
	private void updateNotification(Intent intent) {
		// Clearing the token before anything else makes a tick already queued on the main looper
		// skip its redraw.
		updateToken = 0;
		// Uses textColor as it stood before this call's rebuildViews() reapplies the colours.
		String suffix=isDarkTheme()?"_dark":"_light";
		cancelProgressTask();

		// Fresh views drop the old progress, icons and intents. Everything below must be set again
		// on every update.
		rebuildViews();

		artistName = intent.getStringExtra("com.belnevo.musix.artist");
		// The artist goes into the line only when it is present, non-empty and not the localised
		// unknown-artist text. For example, position 2, size 10, artist "A", title "T" gives
		// "3/10. A - T", because position+1 is computed before the string concatenation starts.
		if(artistName != null && artistName.length() > 0 && !artistName.equals(context.getString(ResourceHelper.getStringId("unknown_artist")))) {
			trackLine = intent.getIntExtra("com.belnevo.musix.position", 0)+1+"/"
					+String.valueOf(intent.getIntExtra("com.belnevo.musix.playlist_size", 0)) +". "
					+intent.getStringExtra("com.belnevo.musix.artist")+" - "
					+intent.getStringExtra("com.belnevo.musix.title");
		} else {
			trackLine = intent.getIntExtra("com.belnevo.musix.position", 0)+1+"/"
					+String.valueOf(intent.getIntExtra("com.belnevo.musix.playlist_size", 0)) +". "
					+intent.getStringExtra("com.belnevo.musix.title");
		}

		// With an empty playlist the ticker is removed.
		if(intent.getIntExtra("com.belnevo.musix.playlist_size", 0) != 0)
			notification.tickerText = trackLine;
		else 
			notification.tickerText = null;
		
		// For example, position 0 with size 5 gives "1/5". Size 0 gives "--/--" whatever the
		// position.
		if(intent.getIntExtra("com.belnevo.musix.playlist_size", 0) != 0)
			positionText = ""+(intent.getIntExtra("com.belnevo.musix.position", 0)+1)
				+ "/"+String.valueOf(intent.getIntExtra("com.belnevo.musix.playlist_size", 0));
		else
			positionText = "--/--";

		trackTitle = intent.getStringExtra("com.belnevo.musix.title");

		bigViews.setTextViewText(ResourceHelper.getViewId("widget_artist_textView"), intent.getStringExtra("com.belnevo.musix.artist"));
		bigViews.setTextViewText(ResourceHelper.getViewId("widget_title_textView"), intent.getStringExtra("com.belnevo.musix.title"));
		bigViews.setTextViewText(ResourceHelper.getViewId("widget_next_track_name")
				,  " "+intent.getStringExtra("com.belnevo.musix.next_track"));
		bigViews.setTextViewText(ResourceHelper.getViewId("widget_playlist_name")
				, intent.getStringExtra("com.belnevo.musix.current_playlist_name"));

		// In the small layout the title is prefixed with "- " only when an artist is shown beside
		// it. The unknown-artist text blanks the artist slot.
		if(artistName != null && !artistName.equals(context.getString(ResourceHelper.getStringId("unknown_artist")))) {
			smallViews.setTextViewText(ResourceHelper.getViewId("widget_artist_textView"), artistName);
			if( intent.getStringExtra("com.belnevo.musix.title") != null) {
				smallViews.setTextViewText(ResourceHelper.getViewId("widget_title_textView"), "- "+intent.getStringExtra("com.belnevo.musix.title"));
			}
		} else {
			smallViews.setTextViewText(ResourceHelper.getViewId("widget_artist_textView"), "");
			if( intent.getStringExtra("com.belnevo.musix.title") != null) {
				smallViews.setTextViewText(ResourceHelper.getViewId("widget_title_textView"), intent.getStringExtra("com.belnevo.musix.title"));
			}
		}

		// icon for playlist
		int playlist_id = intent.getIntExtra("com.belnevo.musix.current_playlist_id", 0);
		// Playlist id 0 selects the queue icon, 1 the favourite icon, and any other id the generic
		// playlist icon.
		if(playlist_id == 0)
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_playlist_img"), ResourceHelper.getDrawableId("tab_ic_queue"));
		else if(playlist_id == 1)
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_playlist_img"), ResourceHelper.getDrawableId("tab_ic_favorite"));
		else
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_playlist_img"), ResourceHelper.getDrawableId("tab_ic_playlist"));

		bigViews.setTextViewText(ResourceHelper.getViewId("widget_track_pos_in_list"), positionText);
		smallViews.setTextViewText(ResourceHelper.getViewId("widget_track_pos_in_list"), positionText);
		if(intent.getBooleanExtra("com.belnevo.musix.standout_enable", false)) {
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_standout"), ResourceHelper.getDrawableId("widget_notification_btn_float_on"));
			smallViews.setImageViewResource(ResourceHelper.getViewId("widget_standout"), ResourceHelper.getDrawableId("widget_notification_btn_float_on"));
		} else {
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_standout"), ResourceHelper.getDrawableId("widget_notification_btn_float_off"));
			smallViews.setImageViewResource(ResourceHelper.getViewId("widget_standout"), ResourceHelper.getDrawableId("widget_notification_btn_float_off"));
		}

		// When the sending time is missing, "now" is used, so the first tick extrapolates from the
		// moment of receipt.
		sendTime = intent.getLongExtra("com.belnevo.musix.time_od_sending", System.currentTimeMillis());
		duration = intent.getIntExtra("com.belnevo.musix.duration", 0);
		// A missing current time (-100000) or any value outside 0..duration resets to 0. For
		// example, a current time of 250000 with a duration of 240000 shows 0.
		currentTime = intent.getIntExtra("com.belnevo.musix.current_time", -100000);
		if(currentTime < 0 || currentTime > duration)
			currentTime = 0;

		bigViews.setProgressBar(ResourceHelper.getViewId("widget_track_progress"), duration, currentTime, false);
		smallViews.setProgressBar(ResourceHelper.getViewId("widget_track_progress"), duration, currentTime, false);
		String currentStr = MiscUtils.formatDuration(currentTime);
		String durationStr = MiscUtils.formatDuration(duration);
		bigViews.setTextViewText(ResourceHelper.getViewId("widget_time_textView"), currentStr);
		bigViews.setTextViewText(ResourceHelper.getViewId("widget_duration_textView"), durationStr);
		smallViews.setTextViewText(ResourceHelper.getViewId("widget_time_textView"), currentStr);
		smallViews.setTextViewText(ResourceHelper.getViewId("widget_duration_textView"), durationStr);

		bigViews.setImageViewResource(ResourceHelper.getViewId("widget_next"), ResourceHelper.getDrawableId("notif_btn_next"+suffix));
		bigViews.setImageViewResource(ResourceHelper.getViewId("widget_previous"), ResourceHelper.getDrawableId("notif_btn_previous"+suffix));
		smallViews.setImageViewResource(ResourceHelper.getViewId("widget_next"), ResourceHelper.getDrawableId("notif_btn_next"+suffix));
		smallViews.setImageViewResource(ResourceHelper.getViewId("widget_previous"), ResourceHelper.getDrawableId("notif_btn_previous"+suffix));

		Intent intentUi;
		intentUi = this.createActivityIntent(context);

		// Request code 0 with no flags. Tapping the cover opens the activity from
		// createActivityIntent().
		PendingIntent pIntentMain = PendingIntent.getActivity(context, 0, intentUi, 0);
		bigViews.setOnClickPendingIntent(ResourceHelper.getViewId("widget_cover"), pIntentMain);
		smallViews.setOnClickPendingIntent(ResourceHelper.getViewId("widget_cover"), pIntentMain);

		/*Player buttons*/
		bindServiceButton(context,bigViews, 3, ResourceHelper.getViewId("widget_play_pause"));
		// The command number doubles as the request code. This keeps each button's PendingIntent
		// distinct, because extras alone do not tell PendingIntents apart.
		bindServiceButton(context,bigViews, 4, ResourceHelper.getViewId("widget_next"));
		bindServiceButton(context,bigViews, 5, ResourceHelper.getViewId("widget_previous"));
		bindServiceButton(context,smallViews, 3, ResourceHelper.getViewId("widget_play_pause"));
		bindServiceButton(context,smallViews, 4, ResourceHelper.getViewId("widget_next"));
		bindServiceButton(context,smallViews, 5, ResourceHelper.getViewId("widget_previous"));
		/*Player buttons*/

		/*Service buttons*/
		bindServiceButton(context,bigViews, 12, ResourceHelper.getViewId("widget_sb_zone_0"));
		bindServiceButton(context,bigViews, 8, ResourceHelper.getViewId("widget_sb_zone_1"));
		bindServiceButton(context,bigViews, 9, ResourceHelper.getViewId("widget_sb_zone_2"));
		bindServiceButton(context,bigViews, 10, ResourceHelper.getViewId("widget_sb_zone_3"));
		bindServiceButton(context,bigViews, 11, ResourceHelper.getViewId("widget_sb_zone_4"));
		bindServiceButton(context,smallViews, 12, ResourceHelper.getViewId("widget_sb_zone_0"));
		bindServiceButton(context,smallViews, 8, ResourceHelper.getViewId("widget_sb_zone_1"));
		bindServiceButton(context,smallViews, 9, ResourceHelper.getViewId("widget_sb_zone_2"));
		bindServiceButton(context,smallViews, 10, ResourceHelper.getViewId("widget_sb_zone_3"));
		bindServiceButton(context,smallViews, 11, ResourceHelper.getViewId("widget_sb_zone_4"));
		/*Service buttons*/

		bindServiceButton(context,smallViews, 13, ResourceHelper.getViewId("widget_standout"));
		bindServiceButton(context,bigViews, 13, ResourceHelper.getViewId("widget_standout"));

		// The close button sends a broadcast, not a service command, with 3 in the UI-update
		// extra.
		Intent restartIntent = new Intent(AppConstants.getUiUpdateAction());
		restartIntent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 3);
		PendingIntent pRestartIntent = PendingIntent.getBroadcast(context,0,restartIntent,0);
		bigViews.setOnClickPendingIntent(ResourceHelper.getViewId("widget_close"), pRestartIntent);
		smallViews.setOnClickPendingIntent(ResourceHelper.getViewId("widget_close"), pRestartIntent);
		isPlaying=intent.getBooleanExtra("com.belnevo.musix.is_playing", false);
		
		// While the exit flag is set, the play icon is shown and no task is started, even if the
		// broadcast says it is playing.
		if(isPlaying && !prepareToExit) {
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_play_pause"), ResourceHelper.getDrawableId("notif_btn_pause"+suffix));
			smallViews.setImageViewResource(ResourceHelper.getViewId("widget_play_pause"), ResourceHelper.getDrawableId("notif_btn_pause"+suffix));
			playCounter++;
			// The new token invalidates ticks from every earlier update, including ones already
			// posted to the main looper.
			updateToken = playCounter;
			final Runnable progressTick = new Runnable() {
				@Override
				public void run() {
					try {
						int tokenCopy = updateToken;
						// Runs on a scheduler thread. The redraw itself is posted to the main
						// looper, and it checks the token again there because another update may
						// have replaced it in between.
						if(updateToken > 0 && tokenCopy == updateToken && !prepareToExit) {
							if (!countdownEnabled) {
								final int token = tokenCopy;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if(token > 0 && updateToken == token && !prepareToExit)
											tickProgress();
									}
								});
							} else {
								// Countdown mode: stop ticking progress in the widget
								cancelProgressTask();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The first tick comes one second after the update, then one every second until
			// cancelled. After updateToken drops to 0, the task keeps firing but does nothing.
			progressTask = scheduler.scheduleAtFixedRate(progressTick, 1, 1, TimeUnit.SECONDS);


		} else {
			cancelProgressTask();
			bigViews.setImageViewResource(ResourceHelper.getViewId("widget_play_pause"), ResourceHelper.getDrawableId("notif_btn_play"+suffix));
			smallViews.setImageViewResource(ResourceHelper.getViewId("widget_play_pause"), ResourceHelper.getDrawableId("notif_btn_play"+suffix));
		}
		// Hook point for subclasses. It runs after every view is filled and before the
		// notification is posted.
		onUpdate();

		try {
			notificationManager.notify(getWidgetNotificationId(),notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!prepareToExit) {
			// Stays true while exiting, so callers still treat the widget as not posted.
			widgetDirty = false;
		}

		// Stops the ping loop. Its next run sees null and does not reschedule itself.
		pingHandler = null;

	}

	/**
	 * True from init2() until the first cover broadcast after it. While true, no HUD is shown.
	 */
	public boolean initPending = true;

	/**
	 * HIGH importance allows the HUD to pop up, and the null sound keeps it silent. Creating a
	 * channel whose id already exists does not create a second channel.
	 */
	private void createHudChannel() {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int importance = NotificationManager.IMPORTANCE_HIGH;
		hudChannel = new NotificationChannel(hudChannelId, "HUD Notifications", importance);
		hudChannel.setSound(null, null);
		notificationManager.createNotificationChannel(hudChannel);
	}

	/**
	 * LOW importance with no sound suits a notification that is re-posted every second during
	 * playback.
	 */
	private void createRegularChannel() {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int importance = NotificationManager.IMPORTANCE_LOW;
		regularChannel = new NotificationChannel(regularChannelId, "Notification widget", importance);
		regularChannel.setSound(null, null);
		notificationManager.createNotificationChannel(regularChannel);
	}

	/**
	 * Posts a separate high-priority notification with its own small layout on the HUD channel,
	 * then removes it after three seconds. Its empty vibration pattern means no vibration.
	 */
	private void showHudNotification(String artist, String title, String positionText,Bitmap albumCover) {
		if(hudChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createHudChannel();
		}

		// Recording the line here, as well as in the caller, marks this track as already
		// announced.
		lastTrackLine = trackLine;

		RemoteViews hudViews = new RemoteViews(ResourceHelper.getRemotePackage(), ResourceHelper.getLayoutId("widget_notification_hud_layout"));

		Notification notification = new NotificationCompat.Builder(context, hudChannelId)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(ResourceHelper.getDrawableId("statusbar_icon"))
				.setWhen(System.currentTimeMillis())
				.setVibrate(new long[0])
				.build();
		notification.contentView = hudViews;

		if(artist!=null)
			hudViews.setTextViewText(ResourceHelper.getViewId("widget_artist_textView"), artist);

		if(title!=null)
			hudViews.setTextViewText(ResourceHelper.getViewId("widget_title_textView"), title);

		hudViews.setTextViewText(ResourceHelper.getViewId("widget_track_pos_in_list"), positionText);

		// A null cover passes and clears the image. Only a recycled bitmap is skipped.
		if(albumCover==null || !albumCover.isRecycled())
			hudViews.setImageViewBitmap(ResourceHelper.getViewId("widget_cover"), albumCover);

		try {
			notificationManager.notify(getHudNotificationId(), notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// new Handler() binds to the calling thread's Looper. The broadcast path reaches this on
		// the main thread, so the cancel also runs there.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notificationManager.cancel(getHudNotificationId());
			}
		}, 3000);
	}

	// --- Progress management ---

	private void cancelProgressTask() {
		// cancel(true) also interrupts a tick that is running at that moment. Nulling the field
		// keeps a second call harmless.
		if (progressTask != null) {
			progressTask.cancel(true);
			progressTask = null;
		}
	}

	/**
	 * Public, so it may run before any track update. It rebuilds the views when they do not exist
	 * yet, and it decides whether to show the HUD from the fields the last updateNotification()
	 * stored.
	 */
	public void onPlayerBroadcast(Intent intent)
	{
		Bitmap newCover = null;
		// Only the cover action takes the loader's cached bitmap. Anything else, or a recycled
		// bitmap, restores the default cover in the current views.
		if(intent.getAction().equals(AppConstants.getSendCoverToUiAction()) && AlbumArtLoader.getInstance(context).artwork != null)
			newCover = AlbumArtLoader.getInstance(context).artwork;

		if (newCover != null && !newCover.isRecycled()) {
			// The new bitmap goes into the hidden cover view, which is then made visible. See
			// swapCover().
			currentCover = newCover;
			swapCover(currentCover);
			try {
				notificationManager.notify(getWidgetNotificationId(), notification);
			} catch (Exception e) {
				Log.e("NotificationWidget", "NullPointerException onLoadComplete()");
			}
		} else {
			// The cover can arrive before any track update, when the views are still null.
			if(bigViews == null || smallViews == null)
				rebuildViews();
			restoreCover();
			statusText="";
			try {
				notificationManager.notify(getWidgetNotificationId(), notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// For example, after init2() the first cover broadcast fails the condition because
		// initPending is true, so the else branch clears it and no HUD appears. The next broadcast
		// with a new, non-empty trackLine and a non-zero duration shows it, as long as the screen
		// is unlocked and the preference is on.
		if(Build.VERSION.SDK_INT > 19){
			boolean hudEnable = CachedSettings.getInstance(context).getBoolean(AppConstants.hudPrefKey,true);
			boolean isLocked=((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();

			if(duration != 0 && !isLocked && !hudSuppressed && !initPending && hudEnable && !lastTrackLine.equals(trackLine) && trackLine.length() > 0) {
				// The HUD shows the freshly loaded cover when there is one, otherwise the skin
				// default.
				if(newCover != null)
					showHudNotification(artistName,trackTitle,positionText,newCover);
				else
					showHudNotification(artistName,trackTitle,positionText,albumCover);
				
			} else if (initPending) {
				initPending = false;
				
			}
			// Updated on every pass, so a track that was skipped while locked or suppressed does
			// not pop up later.
			lastTrackLine = trackLine;
		}
		
	}

	/**
	 * Writes into whichever cover view is visible, but never changes the visibility.
	 */
	public void restoreCover() {
		if(albumCover==null || !albumCover.isRecycled()) {
			currentCover = albumCover;
			bigViews.setImageViewBitmap(coverViewId, currentCover);
			smallViews.setImageViewBitmap(coverViewId, currentCover);
		}
	}

	/**
	 * Writes the bitmap into the view that is hidden, shows that view, hides the other, and then
	 * flips the static toggle. Two cover changes in a row therefore alternate between
	 * widget_cover2 and widget_cover1.
	 */
	private void swapCover(Bitmap cover) {
		if(useSecondCover){
			if(cover==null || !cover.isRecycled()) {
				bigViews.setImageViewBitmap(ResourceHelper.getViewId("widget_cover2"), cover);
				smallViews.setImageViewBitmap(ResourceHelper.getViewId("widget_cover2"), cover);
			}

			bigViews.setViewVisibility(ResourceHelper.getViewId("widget_cover2"), View.VISIBLE);
			bigViews.setViewVisibility(ResourceHelper.getViewId("widget_cover1"), View.GONE);
			smallViews.setViewVisibility(ResourceHelper.getViewId("widget_cover2"), View.VISIBLE);
			smallViews.setViewVisibility(ResourceHelper.getViewId("widget_cover1"), View.GONE);
			coverViewId=ResourceHelper.getViewId("widget_cover2");
		} else {
			if(cover==null || !cover.isRecycled()) {
				bigViews.setImageViewBitmap(ResourceHelper.getViewId("widget_cover1"), cover);
				smallViews.setImageViewBitmap(ResourceHelper.getViewId("widget_cover1"), cover);
			}
			bigViews.setViewVisibility(ResourceHelper.getViewId("widget_cover1"), View.VISIBLE);
			bigViews.setViewVisibility(ResourceHelper.getViewId("widget_cover2"), View.GONE);
			smallViews.setViewVisibility(ResourceHelper.getViewId("widget_cover1"), View.VISIBLE);
			smallViews.setViewVisibility(ResourceHelper.getViewId("widget_cover2"), View.GONE);
			coverViewId=ResourceHelper.getViewId("widget_cover1");
		}
		// Static, so the alternation continues across instances.
		useSecondCover=!useSecondCover;
	}

	@SuppressLint("NewApi")
	public void rebuildViews(){
		try{
			bigViews = new RemoteViews(ResourceHelper.getRemotePackage(), ResourceHelper.getLayoutId("widget_notification_big_layout"));
			smallViews = new RemoteViews(ResourceHelper.getRemotePackage(), ResourceHelper.getLayoutId("widget_notification_small_layout"));
		}catch(Exception e){
			e.printStackTrace();
			bigViews = new RemoteViews(context.getPackageName(), ResourceHelper.getLayoutId("widget_notification_big_layout"));
			smallViews = new RemoteViews(context.getPackageName(), ResourceHelper.getLayoutId("widget_notification_small_layout"));
		}
		// Both view fields must be non-null from here on, because setTextColors() writes to them.
		notification.contentView=smallViews;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification.bigContentView=bigViews;
		// Fresh views carry the layout's colours: the stored ones go onto every rebuild.
		setTextColors(null);
	}
	
	public void tickProgress() {
		// Extrapolates from the last broadcast. For example, currentTime 30000 with sendTime 4000
		// ms ago gives 34000. Each tick recomputes from sendTime, so missed ticks do not
		// accumulate error.
		updateProgress(currentTime + (int)(System.currentTimeMillis()-sendTime), duration);
	}

	public void updateProgress(int progress, int duration) {
		if(isPlaying) {
			// For example, with a duration of 200000 and progress 201500, the bar is pinned at
			// 200000 and the token is zeroed, so later ticks do nothing until the next update.
			if(progress>=duration){
				updateToken=0;
				progress=duration;
			}
			// The tick only adds time and progress to the views of the last update, which keep
			// the track texts, colours and buttons.

			bigViews.setTextViewText(ResourceHelper.getViewId("widget_time_textView"), MiscUtils.formatDuration(progress));
			bigViews.setProgressBar(ResourceHelper.getViewId("widget_track_progress"), duration, progress, false);
			smallViews.setTextViewText(ResourceHelper.getViewId("widget_time_textView"), MiscUtils.formatDuration(progress));
			smallViews.setProgressBar(ResourceHelper.getViewId("widget_track_progress"), duration, progress, false);
			try {
				notificationManager.notify(getWidgetNotificationId(), notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// --- Helpers ---

	private void startServicePing() {
		// Only one loop per instance: a new one starts only after updateNotification() has nulled
		// the handler.
		if (pingHandler == null) {
			final Runnable pingRun = new Runnable() {
				public void run() {
					if (pingHandler != null) {
						Intent it = createPlayerIntent(context);
						it.setAction(AppConstants.getPlayerCommandAction());
						// On O and later the command is sent with startForegroundService, every
						// 2000 ms, until pingHandler is nulled.
						it.putExtra("command", 114);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
							context.startForegroundService(it);
						}else{
							context.startService(it);
						}
						pingHandler.postDelayed(this, 2000);
					}
				}
			};
			pingHandler = new Handler(Looper.getMainLooper());
			pingHandler.post(pingRun);
		}
	}

	private void bindServiceButton(Context context, RemoteViews views, int action, int viewId) {
		// The Intent is built from the field context, while the passed context is used only to
		// create the PendingIntent.
		Intent button = createPlayerIntent(this.context);
		button.setAction(AppConstants.getPlayerCommandAction());
		button.putExtra("command", action);
		int requestCode = action;
		PendingIntent pIntent = PendingIntent.getService(context, requestCode, button, 0);
		views.setOnClickPendingIntent(viewId, pIntent);
	}

	/**
	 * Resolves android:textColor from a named style in the active skin resources, or in the app's
	 * own resources if the skin package is not found. If the style does not set it, 0xff00ffff is
	 * returned.
	 */
	private int resolveThemeColor(String themeStyleName) {
		Resources res;
		try {
			res = ResourceHelper.getActiveResources();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			res = context.getResources();
		}
		Resources.Theme theme;
		theme = res.newTheme();
		theme.applyStyle(ResourceHelper.getStyleId(themeStyleName), true);
		int attr[] = { android.R.attr.textColor };
		TypedArray a = theme.obtainStyledAttributes(ResourceHelper.getStyleId(themeStyleName), attr);
		int color = a.getColor(0, 0xff00ffff);
		a.recycle();
		return color;
	}

	/**
	 * Public entry point: sets the colours, then re-posts so they show right away.
	 */
	public void applyTextColors(Intent intent) {
		setTextColors(intent);
		try {
			notificationManager.notify(getWidgetNotificationId(), notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setTextColors(Intent intent) {
		// The colours go onto the current views, so track text, covers and button bindings stay.
		SharedPreferences preferences = context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
		int color = 0;

		// A colour choice carried by a skin-update broadcast wins over the stored preference. With
		// a null intent, as from rebuildViews(), only the preference is used.
		int variant = intent != null && intent.hasExtra(AppConstants.notificationMainTextColorPrefKey)
				? intent.getIntExtra(AppConstants.notificationMainTextColorPrefKey, 0)
				: preferences.getInt(AppConstants.notificationMainTextColorPrefKey, 0);

		// Variant 1 means fixed opaque black and 2 fixed opaque white. Any other value uses
		// separate theme colours for the small and big artist and time views.
		switch (variant) {
		case 1: color = 0xff000000; break;
		case 2: color = 0xffffffff; break;
		default:
			smallViews.setTextColor(ResourceHelper.getViewId("widget_artist_textView"), resolveThemeColor("NotifSmallArtistText"));
			bigViews.setTextColor(ResourceHelper.getViewId("widget_artist_textView"), resolveThemeColor("NotifBigArtistText"));
			smallViews.setTextColor(ResourceHelper.getViewId("widget_time_textView"), resolveThemeColor("NotifSmallTimeText"));
			bigViews.setTextColor(ResourceHelper.getViewId("widget_time_textView"), resolveThemeColor("NotifBigTimeText"));
			smallViews.setTextColor(ResourceHelper.getViewId("widget_duration_textView"), resolveThemeColor("NotifSmallTimeText"));
			bigViews.setTextColor(ResourceHelper.getViewId("widget_duration_textView"), resolveThemeColor("NotifBigTimeText"));
			break;
		}
		// Only variants 1 and 2 leave color non-zero, so this block never overrides the theme
		// colours set in the default branch.
		if (color != 0) {
			smallViews.setTextColor(ResourceHelper.getViewId("widget_artist_textView"), color);
			bigViews.setTextColor(ResourceHelper.getViewId("widget_artist_textView"), color);
			smallViews.setTextColor(ResourceHelper.getViewId("widget_time_textView"), color);
			bigViews.setTextColor(ResourceHelper.getViewId("widget_time_textView"), color);
			smallViews.setTextColor(ResourceHelper.getViewId("widget_duration_textView"), color);
			bigViews.setTextColor(ResourceHelper.getViewId("widget_duration_textView"), color);
		}

		color = 0;
		int secondVariant = intent != null && intent.hasExtra(AppConstants.notificationSecondTextColorPrefKey)
				? intent.getIntExtra(AppConstants.notificationSecondTextColorPrefKey, 0)
				: preferences.getInt(AppConstants.notificationSecondTextColorPrefKey, 0);

		// Same variant numbering for the secondary texts: title, next track and playlist name.
		switch (secondVariant) {
		case 1: color = 0xff000000; break;
		case 2: color = 0xffffffff; break;
		default:
			try {
				int attr[] = { android.R.attr.textColor };
				// Unlike the main colours, this style is resolved against the app's own context,
				// not the skin resources.
				TypedArray a = context.obtainStyledAttributes(ResourceHelper.getStyleId("NotificationTitle"), attr);
				color = a.getColor(0, 0xff00ffff);
				a.recycle();
			} catch (Exception e) {
				color = 0xff00ff00;
			}
			break;
		}
		if (color != 0) {
			bigViews.setTextColor(ResourceHelper.getViewId("widget_next_track_name"), color);
			bigViews.setTextColor(ResourceHelper.getViewId("widget_playlist_name"), color);
			smallViews.setTextColor(ResourceHelper.getViewId("widget_title_textView"), color);
			bigViews.setTextColor(ResourceHelper.getViewId("widget_title_textView"), color);
			// Updated only when a colour was applied, so isDarkTheme() keeps the previous value
			// otherwise.
			textColor = color;
		}
	}

	private boolean isDarkTheme() {
		// For example, white (255, 255, 255) averages 255 and counts as light, so the "_light"
		// icons are used. The initial textColor of 0 averages 0 and counts as dark.
		return (Color.red(textColor) + Color.green(textColor)+Color.blue(textColor)) / 3 <= 127;
	}

}
