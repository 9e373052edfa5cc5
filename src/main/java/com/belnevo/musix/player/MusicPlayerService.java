/*
 * Runs the app's background music playback as an Android service: it keeps the playlist as a list
 * of string maps, drives a primary TrackPlayer, swaps in a secondary one for crossfades, and
 * attaches equalizer, bass-boost and visualizer effects to their audio sessions. Commands arrive
 * by three routes. Start intents are forwarded to ServiceHandler on its own thread. Integer[]
 * messages come through the static messageCallback into handleCommand. Bound clients call the
 * ServiceBinder methods. State changes are saved through CachedSettings and ServiceDatabase and
 * announced by broadcasts to the UI, the widgets, the notification and the remote-control client.
 * initialize has to run before most other calls, because it sets appContext, creates the players
 * and restores the saved playlist.
 */
package com.belnevo.musix.player;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.IntentReceiver;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MediaButtonReceiver;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.database.ServiceDatabase;
import com.belnevo.musix.equalizer.EqualizerSettings;
import com.belnevo.musix.headset.BluetoothHeadsetReceiver;
import com.belnevo.musix.headset.WiredHeadsetReceiver;
import com.belnevo.musix.lockscreen.LockScreen;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.h.ScrobbleManager;
import com.belnevo.musix.standout.OverlayWindow;
import com.belnevo.musix.standout.StandOutWindow;
import com.belnevo.musix.widgets.NotificationWidget;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own completion and error listener, so whichever TrackPlayer currently holds
 * these listeners reports the end of a track and media errors straight into onCompletion and
 * onError.
 */
public class MusicPlayerService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/**
	 * The single shared visualizer, attached to audioSession; VisualizerTask sets it back to null
	 * after releasing it on a background thread.
	 */
	private static Visualizer visualizer;
	/**
	 * Built once by ensureSessionEffects from the audio session ids of the two silent players, and
	 * dropped only by releaseSessionEffects(true).
	 */
	private static SessionEffects dualEffects;
	/**
	 * The release task started by clearVisualizer; initVisualizer cancels it and forgets the
	 * visualizer before creating a new one.
	 */
	private static VisualizerTask visualizerTask;
	/**
	 * The player whose position, duration and playing state the service reports; static, and read
	 * or replaced only while holding playerLock.
	 */
	static TrackPlayer primaryPlayer;
	/**
	 * After swapPlayers this holds the outgoing track while it fades out; the crossfade callback
	 * in playTrack releases it and sets it to null.
	 */
	static TrackPlayer secondaryPlayer;
	/**
	 * True while a scan ticker started by command 4 or 5 is running; command 9 clears it and the
	 * ticker then stops reposting itself.
	 */
	public static boolean progressActive;
	/**
	 * Set by initialize; nearly every settings read and broadcast goes through it, so calls that
	 * arrive before initialize work against null.
	 */
	public static Context appContext;
	/**
	 * Points at commandCallback once initialize has run and is set to null in onDestroy; the sleep
	 * timer and other classes send Integer[]{command, argument} messages through it.
	 */
	public static Handler.Callback messageCallback = null;
	/**
	 * Two players on a short asset file, kept only so that their audio session ids can be handed
	 * to SessionEffects.
	 */
	static TrackPlayer[] silentPlayers = new TrackPlayer[2];
	/**
	 * Number of scan ticks since scanning began; MiscUtils.getScanDelay turns it into the step
	 * size, and command 9 resets it to 0.
	 */
	static int mCount = 0;
	/** Presses of the play/headset-hook key within one 500 ms window (MediaButtonReceiver counts and resets it). */
	public static int clickCount = 0;
	/**
	 * True after creation, exit or resumeEvent, and false once ensureNotificationReady has run;
	 * while true, preStart does not start the visualizer and the equalizer switch is re-read from
	 * settings.
	 */
	private static boolean isFresh = true;
	public static long lastTimestamp = 0L;
	/**
	 * The one monitor guarding the players, their effects and the visualizer; it is also handed to
	 * CrossfadeController so fades can take the same lock.
	 */
	private static final Object playerLock = new Object();

	/**
	 * The pending save of eqBands; applyEqualizerBands schedules it 200 ms after the first change
	 * of a burst.
	 */
	Runnable equalizerTask;
	/**
	 * Non-null while the saveTask loop runs; pause, stop and onDestroy set it to null, and
	 * saveTask then stops reposting itself after its current tick.
	 */
	Handler saveHandler;
	/**
	 * 0 advances at the end of every track, 1 stops after the last entry in play order unless
	 * shuffle is on, and any other value repeats the current track, as decided in playNextOnEnd.
	 */
	private short repeatMode;
	private boolean shuffle;
	/**
	 * Latest FFT capture, replaced as a whole under fftLock by the visualizer callback and set to
	 * null by clearVisualizer.
	 */
	private byte[] fftBytes;
	/**
	 * Latest waveform capture, replaced as a whole under waveLock.
	 */
	private byte[] waveBytes;
	/**
	 * Runs hideNotificationTask; it is created in initialize before startForegroundNotification
	 * posts to it.
	 */
	private Handler lockHandler;
	private BroadcastReceiver configReceiver;
	/**
	 * One-shot player for the click sound of headset commands; it is released and set to null
	 * after each beep or failed setup.
	 */
	private MediaPlayer beepPlayer;
	Bitmap albumArt;
	private ServiceDatabase playlistStore;
	/**
	 * Each entry maps soundUri, albomName, trackName, artistName, albomImage, row, time and
	 * shuffle to strings; an empty soundUri marks an entry with no file, and shuffle holds the
	 * entry's place in play order as a decimal string.
	 */
	private ArrayList<HashMap<String, String>> playlist;
	private Equalizer eqPrimary;
	private Equalizer eqSecondary;
	private BassBoost bassPrimary;
	private BassBoost bassSecondary;
	private WiredHeadsetReceiver headsetReceiver;
	private BluetoothHeadsetReceiver bluetoothReceiver;
	private BroadcastReceiver noisyReceiver;
	private KeyguardManager.KeyguardLock keyguardLock;
	private IntentReceiver screenReceiver;
	private String lastPath;
	private float volume;
	/**
	 * Time of the last play, pause or stop; the same actions are ignored when they come within 500
	 * ms of it.
	 */
	private long lastActionTime;
	/**
	 * Cleared by pause and stop; after a media server failure, playback is resumed only if it is
	 * true.
	 */
	private boolean resumeOnError;
	EqualizerSettings equalizerPreset;
	protected AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	protected MediaButtonReceiver mediaButtonReceiver;
	TelephonyManager telephonyManager;
	RemoteControlClient remoteClient;
	/**
	 * Bit 1 marks playing, bit 2 paused, the value 4 stopped, and 0 nothing started since
	 * creation; isPlayingOrFading reads bit 1 and saveTask skips the value 2.
	 */
	private int playState = 0;
	final String logTag = "ServicePlayer";
	final String bluetoothTag = "bluetooth";
	/**
	 * Position in ms to seek to once the next prepare completes; pause also stores the paused
	 * position here.
	 */
	private int currentPosition = 0;
	/**
	 * Index into playlist of the current entry, in list order and not in play order.
	 */
	private int songIndex = 0;
	/**
	 * List index found by computeNextIndex; moveToPrevious reuses it for the index of the previous
	 * entry.
	 */
	private int nextIndex = 1;
	Intent trackIntent = null;
	private int playlistId = 0;
	private String playlistName = "";
	/**
	 * Slots 0 to 7 hold the eight UI band levels and slot 9 the bass strength; applyEqualizer
	 * passes slot 8 to applyVolumeCurve and adds slot 10 to the upper device bands, and the
	 * default 5 in slot 8 is the centre balance.
	 */
	private short[] eqBands = {0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0};
	private boolean equalizerEnabled = false;
	private boolean startingUp = false;
	/**
	 * What isPlaying2 answers when there is no player or the player throws; set true just before
	 * playback starts and false on pause or stop.
	 */
	private boolean playingFallback = false;
	protected NotificationWidget notification = null;
	/**
	 * True for 3 seconds after the exit broadcast; while set, notifications, the lock screen, the
	 * overlay and start commands are skipped and the broadcasts report is_playing false.
	 */
	private boolean exiting = false;
	/**
	 * Wall-clock time in ms taken from setExpiryFromBase64 or restored settings; the overlay is
	 * shown only while it lies in the future, and once it has passed saveVisualizerTab forces the
	 * value 256.
	 */
	protected long expiryTime = -1L;
	private boolean headsetConnected = false;
	/**
	 * Number of entries without a file; many guards compare playlist.size() with it to see whether
	 * anything at all can be played.
	 */
	private int emptyCount = 0;
	/**
	 * Created on its own HandlerThread the first time onStartCommand runs, and set to null on exit
	 * so that the next start builds a new one.
	 */
	private ServiceHandler serviceHandler = null;
	/**
	 * Session id the visualizer attaches to; refreshed from the primary player in preStart and
	 * swapPlayers.
	 */
	private int audioSession = 0;
	/**
	 * Handler of the running scan; created by command 4 or 5 on the thread that handled the
	 * command.
	 */
	Handler progressHandler = null;
	Runnable forwardTicker = null;
	Runnable rewindTicker = null;
	/**
	 * Set when a scan reaches the end of the track, so the tickers stop seeking until command 9 or
	 * resetScrolling clears it.
	 */
	private boolean seeking = false;
	/**
	 * True after stop; pauseInternal pauses the player only while this is false.
	 */
	private boolean stopped = true;
	/**
	 * Set after the first track broadcast; until then onBind runs initialize on each bind.
	 */
	private boolean trackSent = false;
	/**
	 * Copy of the cross_fade setting; while on, track changes are driven by the alarm from
	 * scheduleCrossfade instead of onCompletion.
	 */
	private boolean crossfade = false;
	/**
	 * Copy of the fade_play setting; while on, start, pause and stop fade through
	 * CrossfadeController.
	 */
	private boolean fadePlay = false;
	/**
	 * Length in ms of the automatic crossfade, and how long before the end of a track
	 * scheduleCrossfade aims its alarm.
	 */
	private int mCrossLen = 500;
	/**
	 * Length in ms of the fade for manual track changes; playTrack divides it by 20 to get the
	 * fade steps.
	 */
	private int mCrossLenShort = 0;
	private boolean firstStart = true;
	/**
	 * Last value received by configReceiver, starting at AppConstants.seekbarMax.
	 */
	private int globalSetting = AppConstants.seekbarMax;

	/**
	 * Adapter that lets messageCallback reach handleCommand.
	 */
	protected Handler.Callback commandCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return handleCommand(msg);
		}
	};
	/**
	 * True while initialize runs; createPlayer calls its callback synchronously while this is
	 * still true, so the caller's callback is skipped there and run at the end of initialize
	 * through callbackRan instead.
	 */
	private boolean creating = false;
	boolean callbackRan = false;
	/**
	 * The service itself, for the anonymous classes that need to pass it on.
	 */
	MusicPlayerService self = this;
	/**
	 * Stream volume saved before ducking, written back by restoreVolume.
	 */
	int oldVolume = 0;
	/**
	 * Set when a transient focus loss paused playback, so that regaining focus resumes it and
	 * pauseInternal keeps the focus request.
	 */
	private boolean pausedByTransientLossOfFocus = false;
	private boolean volumeDuck = false;
	boolean pendingUpdate = false;
	/**
	 * Bit 0x100 turns the visualizer off: preStart and initVisualizer skip it while the bit is
	 * set, and saveVisualizerTab stores the value.
	 */
	int tabFlags = 0;
	private Object waveLock = new Object();
	private Object fftLock = new Object();
	/**
	 * Cleared by the start command 114 so initialize does not show the notification; initialize
	 * sets it back to true 500 ms later.
	 */
	boolean autoPlay = true;
	/**
	 * Start of the current one-minute grace period; the lock screen and computeLockTime measure
	 * from it, and startForegroundNotification saves it in settings.
	 */
	long lastScreenTime = System.currentTimeMillis();

	/**
	 * Runs one minute after startForegroundNotification; if nothing is playing by then it removes
	 * the foreground notification when the hide preference is on (default off) and closes the lock
	 * screen when the lock-screen hide preference is on (default on).
	 */
	Runnable hideNotificationTask = new Runnable() {
		@Override
		public void run() {
			if (!isPlaying2()) {
				if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
						getResources().getString(ResourceHelper.getStringId("preference_key_notification_hide")),
						false)) {
					stopForeground(true);
				}
				if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
						getResources().getString(ResourceHelper.getStringId("preference_key_lockscreen_hide")),
						true)) {
					if (keyguardLock != null) {
						keyguardLock.reenableKeyguard();
					}
					sendBroadcast(new Intent("com.belnevo.musix.action.close_lockscreen"));
				}
			}
		}
	};

	/**
	 * Handles the broadcasts received by screenReceiver: action 3 of the UI update extra shuts the
	 * service down to a paused, non-foreground state, and a screen-off broadcast may show the lock
	 * screen.
	 */
	IntentReceiver.ReceiveListener receiveListener = new IntentReceiver.ReceiveListener() {
		@Override
		public void onReceived(Context context, Intent intent) {
			int action;
			// Reading an extra can throw when the bundle cannot be unparcelled; such a broadcast
			// is printed and ignored.
			try {
				action = intent.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 0);
			} catch (RuntimeException exc) {
				exc.printStackTrace();
				return;
			}
			// Shutdown order: mark exiting, flag service_exited for the next start, hide the
			// overlay, detach the notification, leave the foreground, release the media buttons,
			// pause, then drop the service handler.
			if (action == 3) {
				exiting = true;
				// exiting is cleared again after 3 seconds, so later start commands and screen-off
				// events work as before.
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						exiting = false;
					}
				}, 3000);
				isFresh = true;
				CachedSettings settings = CachedSettings.getInstance(appContext);
				settings.putBoolean("com.belnevo.musix.action.service_exited", true);
				settings.apply();
				hideStandout();
				if (notification != null) {
					notification.onPlayerStopped(self);
					notification.setPrepareToExit(true);
					notification = null;
				}
				CachedSettings.getInstance(appContext).runOnStore(new Runnable() {
					@Override
					public void run() {
						stopForeground(true);
					}
				});
				releaseRemoteControl();
				try {
					if (isPlaying2()) {
						pausePlayback();
					}
				} catch (Exception exc) {
				}
				if (serviceHandler != null) {
					serviceHandler.removeCallbacksAndMessages(null);
				}
				// With the handler gone, the next onStartCommand builds a new thread and handler
				// and takes the path that runs initialize before forwarding the command.
				serviceHandler = null;
			}
			// A screen-off event inside the 3-second exit window does not show the lock screen.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && !exiting) {
				showLockIfNeeded(context);
			}
		}
	};

	/**
	 * True from playList until the delayed task of persistPlaylistOrder has run; meanwhile
	 * playTrack only sets restartPending and broadcastUiUpdate stays silent.
	 */
	private boolean updatingPlaylist = false;
	/**
	 * Buffers filled by addPlaylistChunk, one parallel list per column; the next playList or
	 * addToPlaylist puts them ahead of its own arrays and then empties them.
	 */
	ArrayList<String> pendingUris = new ArrayList<>();
	ArrayList<String> pendingAlbums = new ArrayList<>();
	ArrayList<String> pendingTracks = new ArrayList<>();
	ArrayList<String> pendingArtists = new ArrayList<>();
	ArrayList<String> pendingImages = new ArrayList<>();
	ArrayList<Long> pendingRows = new ArrayList<>();
	ArrayList<Integer> pendingTimes = new ArrayList<>();
	Handler uiHandler = new Handler();
	private long fileLastUpdated = -1L;
	AsyncTask<Void, Void, Void> pendingTask = null;
	/**
	 * Non-null while a delayed equalizer save is pending, so further changes in that window reuse
	 * the save already scheduled.
	 */
	Handler equalizerHandler = null;
	/**
	 * Balance on a 0 to 10 scale with 5 as the centre, kept so reapplyVolume can apply it again
	 * after a pause.
	 */
	private int balance = 5;
	private boolean balanceStored = false;
	boolean autoNext = true;

	/**
	 * Every 2 seconds, while a track is loaded, not at its end and not paused, saves the player's
	 * position under current_time so a restart resumes there; the loop continues only while
	 * saveHandler is non-null.
	 */
	Runnable saveTask = new Runnable() {
		@Override
		public void run() {
			synchronized (playerLock) {
				if (primaryPlayer != null && primaryPlayer.getDuration() > 0
						&& primaryPlayer.getCurrentPosition() < primaryPlayer.getDuration()
						&& appContext != null && playState != 2) {
					Log.d("ServicePlayer", "Save position tick");
					CachedSettings settings = CachedSettings.getInstance(appContext);
					settings.putInt("com.belnevo.musix.current_time", primaryPlayer.getCurrentPosition());
					settings.apply();
				}
				if (saveHandler != null) {
					saveHandler.postDelayed(this, 2000);
				}
			}
		}
	};

	/**
	 * Set when playback has to restart once a playlist change settles, either because play was
	 * requested during the update or the playing entry was removed; persistPlaylistOrder then
	 * plays instead of only preparing.
	 */
	private boolean restartPending = false;
	/**
	 * False from the moment a new data source is set until its prepare and seek have finished.
	 */
	private boolean prepared = false;
	/**
	 * The crossfade task currently given to AlarmScheduler; the task checks that it is still this
	 * one before it acts, so replaced or cancelled tasks do nothing.
	 */
	private Runnable crossfadeTask = null;
	/**
	 * Set by scheduleCrossfade when less than mCrossLen remains; playNextOnEnd then does not start
	 * the long crossfade.
	 */
	boolean useShortFade = false;
	// set when the scheduled crossfade task completed as planned
	boolean crossfadeDone = false;
	// set when the scheduled crossfade task missed its plan
	boolean crossfadeMissed = false;
	private final ExecutorService prepareExecutor = Executors.newFixedThreadPool(1);
	/**
	 * True while playTrack is loading a track; next, previous and pause are refused until playback
	 * starts or loading fails.
	 */
	private boolean switching = false;
	/**
	 * metaChanged, then queueChanged, picks which change broadcast is sent once the track is
	 * prepared or started; both are cleared after playback starts.
	 */
	boolean metaChanged = false;
	boolean queueChanged = false;
	private final ExecutorService eventExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Non-null while the visualizer creation loop is pending, so a second call to initVisualizer
	 * does not start another loop.
	 */
	Handler visualizerRetry = null;
	Handler mainLooperHandler = new Handler(Looper.getMainLooper());
	/**
	 * Delay in ms for showing the overlay; a negative value shows it at once.
	 */
	int stopDelay = 0;

	/**
	 * Shows the floating overlay window when it is enabled, the app is not in the foreground and
	 * the service is not exiting; with stopDelay below 0 the check runs at once, otherwise on the
	 * main looper after stopDelay ms.
	 */
	Handler.Callback deferredRunner = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					if (isStandoutEnabled() && !isAppForeground() && !exiting) {
						try {
							StandOutWindow.a(appContext, OverlayWindow.class, 0, notification);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			if (stopDelay >= 0) {
				mainLooperHandler.postDelayed(task, stopDelay);
			} else {
				task.run();
			}
			return false;
		}
	};

	/**
	 * True for 700 ms after a pause starts, or until the pause completes; playTrack, next and
	 * previous are refused while it is set.
	 */
	private boolean seekBlocked = false;
	/**
	 * Next and previous each ignore a repeat within 1 second, timed by these two fields.
	 */
	private long lastNextTime = 0L;
	private long lastPrevTime = 0L;
	private Runnable sleepTimerTask = null;
	private long sleepTimerTime = 0L;
	Handler eventHandler = new Handler();
	OscilloscopePresets oscilloscopePresetsStore = new OscilloscopePresets(this);
	WaveVisualizerPresets waveVisualizerPresetsStore = new WaveVisualizerPresets(this);
	/**
	 * Clients get a ServiceBinder, which reaches this service only through a weak reference.
	 */
	private final IBinder binder = new ServiceBinder(this);
	private boolean resumeAfterCall = false;
	/**
	 * True from ringing or off-hook until the call is idle again; the lock screen is not shown
	 * meanwhile.
	 */
	private boolean inCall = false;

	/**
	 * Pauses at once when a call rings or is answered and remembers that it did; when the call
	 * ends, playback of the same entry starts again after 2 seconds.
	 */
	PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				inCall = true;
				Log.d("ServicePlayer", "CALL_STATE_RINGING");
				if (isPlaying2()) {
					pauseInternal(true);
					resumeAfterCall = true;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				inCall = false;
				Log.d("ServicePlayer", "CALL_STATE_IDLE");
				try {
					if (resumeAfterCall) {
						resumeAfterCall = false;
						mainLooperHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.d("ServicePlayer", "Resume playing after call");
								playAt(songIndex);
							}
						}, 2000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				inCall = true;
				Log.d("ServicePlayer", "CALL_STATE_OFFHOOK");
				if (isPlaying2()) {
					pauseInternal(true);
					resumeAfterCall = true;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	String nextSongCache = "";

	/**
	 * Runs the Integer[]{command, argument} messages from messageCallback, but only while a
	 * notification exists that is not being closed; it always returns false. The codes differ from
	 * ServiceHandler's: 1 play, 2 pause, 3 stop, 4 and 5 scan backward and forward, 6 previous, 7
	 * next, 8 toggle, 9 end of scan, 10 re-register media buttons, 100, 101, 111 and 112 headset
	 * changes, 113 and 114 rebroadcast.
	 */
	protected boolean handleCommand(Message message) {
		if (notification != null && !notification.prepareToExit) {
			int command = ((Integer[]) message.obj)[0];
			((Integer[]) message.obj)[1].intValue();
			switch (command) {
				case 1:
					// Transport commands wait for playBeepThen, so the action runs when the click
					// has finished, or at once when no click is played.
					playBeepThen(appContext, new Runnable() {
						@Override
						public void run() {
							if (!isPlaying2()) {
								playAt(songIndex);
							}
						}
					});
					break;
				case 2:
					playBeepThen(appContext, new Runnable() {
						@Override
						public void run() {
							if (isPlaying2()) {
								pausePlayback();
							}
						}
					});
					break;
				case 3:
					playBeepThen(appContext, new Runnable() {
						@Override
						public void run() {
							stopAndNotify();
						}
					});
					break;
				case 4:
					// Each tick reposts itself 200 ms ahead before doing its work, and moves the
					// position back by MiscUtils.getScanDelay(mCount), so the step can grow with
					// the number of ticks; the loop ends when command 9 clears progressActive or
					// the ticker.
					progressHandler = new Handler();
					rewindTicker = new Runnable() {
						@Override
						public void run() {
							if (progressActive && progressHandler != null && rewindTicker != null) {
								progressHandler.postDelayed(this, 200);
								if (!seeking) {
									Log.i("ServicePlayer", "count = " + mCount);
									currentPosition = getPlayerPosition();
									int updatedTime = currentPosition - MiscUtils.getScanDelay(mCount);
									scrollToPosition(updatedTime);
									if (notification != null) {
										notification.updateProgress(getPlayerPosition(), (int) getDuration3());
										notification.setCountdownEnabled(true);
									}
									mCount++;
								}
							}
						}
					};
					progressActive = true;
					progressHandler.post(rewindTicker);
					break;
				case 5:
					progressHandler = new Handler();
					// Forward scan: the same loop as the backward scan, but adding the step;
					// scrollToPosition skips to the next entry once the target reaches the track's
					// duration.
					forwardTicker = new Runnable() {
						@Override
						public void run() {
							if (progressActive && progressHandler != null && forwardTicker != null) {
								progressHandler.postDelayed(this, 200);
								if (!seeking) {
									Log.i("ServicePlayer", "count = " + mCount);
									currentPosition = getPlayerPosition();
									int tmp = currentPosition + MiscUtils.getScanDelay(mCount);
									scrollToPosition(tmp);
									if (notification != null) {
										notification.updateProgress(getPlayerPosition(), (int) getDuration3());
										notification.setCountdownEnabled(true);
									}
									mCount++;
								}
							}
						}
					};
					progressActive = true;
					progressHandler.post(forwardTicker);
					break;
				case 6:
					playBeepThen(appContext, new Runnable() {
						@Override
						public void run() {
							playPreviousTrack();
						}
					});
					break;
				case 7:
					playBeepThen(appContext, new Runnable() {
						@Override
						public void run() {
							playNext();
						}
					});
					break;
				case 8:
					playBeepThen(appContext, new Runnable() {
						@Override
						public void run() {
							if (isPlaying2()) {
								pausePlayback();
							} else {
								playAt(songIndex);
							}
						}
					});
					break;
				case 9:
					// Ends either scan: stops the ticker, clears the seeking flag, resets the tick
					// count and rebroadcasts the track so the UI shows the final position.
					progressActive = false;
					try {
						seeking = false;
						if (notification != null) {
							notification.setCountdownEnabled(false);
						}
						refreshTrack();
						if (forwardTicker != null) {
							progressHandler.removeCallbacks(forwardTicker);
							forwardTicker = null;
						}
						if (rewindTicker != null) {
							progressHandler.removeCallbacks(rewindTicker);
							rewindTicker = null;
						}
						progressHandler = null;
						mCount = 0;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 10:
					// The media-button registration is dropped and then made again 500 ms later.
					releaseRemoteControl();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							registerRemoteControl();
						}
					}, 500);
					break;
				// Both disconnect codes mark the headset as gone, and pause if the preference for
				// pausing on disconnect is on (default on).
				case 100:
				case 101:
					headsetConnected = false;
					if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
							getResources().getString(
									ResourceHelper.getStringId("preference_key_pause_on_headset_disconnect")),
							true)) {
						pauseOnHeadsetDisconnect();
					}
					break;
				case 111:
					headsetConnected = true;
					if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
							getResources().getString(
									ResourceHelper.getStringId("preference_key_resume_on_headset_connect")),
							true)) {
						resumePlaying2();
					}
					break;
				// Bluetooth connection: rebroadcast, optionally resume, and send a second
				// playstatechanged broadcast 6 seconds later from a plain background thread.
				case 112:
					refreshTrack();
					if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
							getResources().getString(
									ResourceHelper.getStringId("preference_key_resume_on_bt_headset_connect")),
							true)) {
						resumePlaying2();
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								TimeUnit.SECONDS.sleep(6);
								notifyStateChange("com.android.music.playstatechanged");
							} catch (InterruptedException exc) {
								exc.printStackTrace();
							}
						}
					}).start();
					break;
				case 113:
				case 114:
					refreshTrack();
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Plays the beep.wav asset and then runs onComplete from the beep's completion listener,
	 * releasing the beep player first. When the music stream is at volume 0, the tick preference
	 * is off (default on) or a beep is still playing, onComplete runs at once with no sound; if
	 * setup throws, the player is released and onComplete runs at once.
	 */
	private void playBeepThen(Context context, final Runnable onComplete) {
		AudioManager mgr = (AudioManager) context.getSystemService(AUDIO_SERVICE);
		if (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ||
				!context.getSharedPreferences(AppConstants.getPreferencesName(),
				MODE_MULTI_PROCESS).getBoolean(
				context.getResources().getString(
				ResourceHelper.getStringId("preference_key_headset_buttons_tick")),
				true)
				|| beepPlayer != null && beepPlayer.isPlaying()) {
			Log.d("ServicePlayer", "Beeper: not beeping, but making");
			if (onComplete != null) {
				onComplete.run();
			}
			return;
		}
		if (beepPlayer == null) {
			beepPlayer = new MediaPlayer();
		}
		try {
			final AssetFileDescriptor afd = getAssets().openFd("beep.wav");
			beepPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setLooping(false);
			beepPlayer.prepareAsync();
			beepPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("ServicePlayer", "Beeper: beeping from onPrepared");
					beepPlayer.setOnPreparedListener(null);
					beepPlayer.start();
				}
			});
			beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("ServicePlayer", "Beeper: completed from onPrepared");
					beepPlayer.setOnCompletionListener(null);
					beepPlayer.release();
					beepPlayer = null;
					try {
						afd.close();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					if (onComplete != null) {
						onComplete.run();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			if (beepPlayer != null) {
				beepPlayer.release();
				beepPlayer = null;
			}
			if (onComplete != null) {
				onComplete.run();
			}
		}
	}

	/**
	 * Drops and re-creates the media-button and remote-control registration.
	 */
	private void restartMediaControls() {
		releaseRemoteControl();
		registerRemoteControl();
	}

	private int getPlaybackState() {
		return playState;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Builds a new NotificationWidget on each call; updateWidgets then installs the hook that
	 * makes it the foreground notification once built.
	 */
	protected void showNotification() {
		if (!exiting) {
			notification = new NotificationWidget(getApplicationContext());
			updateWidgets();
		}
	}

	protected void registerMediaButton() {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE))
				.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
	}

	/**
	 * Brings the service to a usable state: appContext and resources first, since almost
	 * everything reads settings through them, then the saved equalizer, the players, playlist,
	 * receivers and sleep timer. callback runs exactly once, either from createPlayer (only when
	 * initialize is not marked as running) or at the end here.
	 */
	protected void initialize(final Runnable callback) {
		ResourceHelper.init(getApplicationContext());
		AppConstants.fullVersion = getPackageName().equals("com.belnevo.musix");
		isFresh = true;
		trackSent = false;
		creating = true;
		callbackRan = false;
		Log.d("ServicePlayer", "Service onCreate()");
		appContext = this;
		self = this;
		MainActivity.applyLanguage(appContext);
		String skin = CachedSettings.getInstance(appContext).getString(AppConstants.skinPkgPrefKey, null);
		if (skin != null) {
			ResourceHelper.setRemoteSource(skin, null);
		}
		ResourceHelper.displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		// Reads back the grace-period start that startForegroundNotification saved under this key,
		// falling back to now.
		lastScreenTime = CachedSettings.getInstance(appContext).getLong(
				"com.belnevo.musix.standout_enable", System.currentTimeMillis());
		lockHandler = new Handler();
		// This posts hideNotificationTask through lockHandler, so lockHandler must already exist.
		startForegroundNotification();
		equalizerPreset = new EqualizerSettings();
		equalizerPreset.restore(this);
		// eqBands is filled from the saved preset before createPlayer, because createEqualizers
		// applies eqBands to the new effects straight away.
		eqBands[0] = (short) equalizerPreset.band1;
		eqBands[1] = (short) equalizerPreset.band2;
		eqBands[2] = (short) equalizerPreset.band3;
		eqBands[3] = (short) equalizerPreset.band4;
		eqBands[4] = (short) equalizerPreset.band5;
		eqBands[5] = (short) equalizerPreset.band6;
		eqBands[6] = (short) equalizerPreset.band7;
		eqBands[7] = (short) equalizerPreset.band8;
		eqBands[8] = (short) equalizerPreset.balance;
		eqBands[9] = (short) equalizerPreset.bass;
		eqBands[10] = (short) equalizerPreset.height;
		createPlayer(new Runnable() {
			@Override
			public void run() {
				if (!creating && callback != null) {
					callbackRan = true;
					callback.run();
				}
			}
		});
		mCrossLen = getCrossfadeLength();
		mCrossLenShort = getManualCrossfadeLength();
		crossfade = isCrossfade();
		fadePlay = isFadePlay();
		playlistStore = ServiceDatabase.getInstance(getApplicationContext());
		// Repeat and shuffle are read on a background thread, which also shows the notification
		// unless the start command was 114.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CachedSettings settings = CachedSettings.getInstance(appContext);
				repeatMode = (short) settings.getInt("playlist_repeat", 1);
				shuffle = settings.getBoolean("playlist_shuffle", false);
				if (notification == null && autoPlay) {
					showNotification();
				}
			}
		}).start();
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				autoPlay = true;
			}
		}, 500);
		registerMediaScanReceiver();
		registerHeadsetReceivers();
		registerMediaButton();
		registerRemoteControl();
		messageCallback = commandCallback;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (SecurityException exc) {
				exc.printStackTrace();
			}
		}
		// The database copy of the playlist is loaded only when none is in memory yet.
		if (playlist == null) {
			Log.d("ServicePlayer", "OnCreate restoring playlist");
			playlist = playlistStore.getPlaylist();
			Log.d("ServicePlayer", "OnCreate playlist size=" + (playlist == null ? 0 : playlist.size()));
		}
		// Saved index and position are restored only when at least one entry has a file;
		// restoreState then prepares, but does not start, that entry.
		if (playlist != null && playlist.size() > countEmptyTracks()) {
			Log.d("ServicePlayer", "OnCreate restoring state");
			restoreState();
		}
		// Both calls are made for their side effect of refreshing the shuffle and repeatMode
		// fields from settings.
		isShuffle();
		getRepeatMode();
		notifyTrackChanged(songIndex);
		long timerTime = getSleepTimerTime();
		boolean timerPlay = isSleepTimerPlay();
		// A timer still in the future is rescheduled for the time left, e.g. timer_time 60000 ms
		// ahead gives scheduleSleep(60000). A timer that ran out while the service was gone sends
		// command 1 if it was a play-timer and the service was not exited, and is cleared in
		// either case.
		if (timerTime > System.currentTimeMillis()) {
			scheduleSleep(timerTime - System.currentTimeMillis());
		} else if (timerTime > 0L) {
			if (timerPlay) {
				boolean exited = CachedSettings.getInstance(appContext)
						.getBoolean("com.belnevo.musix.action.service_exited", false);
				if (messageCallback != null && !exited) {
					Message msg = new Message();
					msg.obj = new Integer[]{1, 0};
					messageCallback.handleMessage(msg);
				}
			}
			clearSleepTimer();
		}
		refreshStandout();
		// Cleared before the callback below, so from here on createPlayer callbacks run straight
		// away again.
		creating = false;
		// Two seconds later the exited flag is cleared, unless something has since cleared
		// isFresh.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFresh) {
					CachedSettings settings = CachedSettings.getInstance(appContext);
					settings.putBoolean("com.belnevo.musix.action.service_exited", false);
					settings.apply();
				}
			}
		}, 2000);
		if (!callbackRan && callback != null) {
			callback.run();
		}
		registerConfigReceiver();
	}

	/**
	 * Registers the wired-headset, A2DP connection and becoming-noisy receivers; the receiver
	 * objects are created only once but registered on every call.
	 */
	private void registerHeadsetReceivers() {
		if (headsetReceiver == null) {
			headsetReceiver = new WiredHeadsetReceiver();
			headsetReceiver.lastConnectTime = System.currentTimeMillis();
		}
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		if (bluetoothReceiver == null) {
			bluetoothReceiver = new BluetoothHeadsetReceiver();
		}
		registerReceiver(bluetoothReceiver,
				new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"));
		if (noisyReceiver == null) {
			noisyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Becoming noisy is reported to the wired and the Bluetooth receivers
					// separately, each only when that receiver saw a connection, something is
					// playing and pausing on disconnect is enabled.
					if (headsetReceiver.connected && isPlaying2() &&
							getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
							getResources().getString(
							ResourceHelper.getStringId("preference_key_pause_on_headset_disconnect")),
							true)) {
						headsetReceiver.notifyDisconnected(appContext);
					}
					if (bluetoothReceiver.connected && isPlaying2() &&
							getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
							getResources().getString(
							ResourceHelper.getStringId("preference_key_pause_on_headset_disconnect")),
							true)) {
						bluetoothReceiver.notifyDisconnected(appContext);
					}
				}
			};
		}
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	/**
	 * Ducks to a fifth of the stream volume by integer division, e.g. 15 becomes 3 and 4 becomes
	 * 0.
	 */
	private void lowerVolume() {
		if (audioManager != null) {
			oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume / 5, 0);
		}
	}

	private void restoreVolume() {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
		}
	}

	/**
	 * Requests permanent music focus with a listener created once and reused. The audiofocus
	 * preference (default 3) decides the reaction: 1 or 3 handle transient losses and regains, 2
	 * or 3 pause on a permanent loss, and focus is given up on every permanent loss.
	 */
	private void requestAudioFocus() {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
		focusListener = focusListener != null ? focusListener : new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				int audioFocus = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS)
						.getInt(AppConstants.audiofocusNumPrefKey, 3);
				// Ducking lowers the volume only while playing; volumeDuck remembers whether there
				// is a volume to restore.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					if (audioFocus == 1 || audioFocus == 3) {
						if (isPlaying2()) {
							lowerVolume();
							volumeDuck = true;
						} else {
							volumeDuck = false;
						}
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					if (audioFocus == 1 || audioFocus == 3) {
						if (isPlaying2()) {
							pausedByTransientLossOfFocus = true;
							pauseInternal(true);
						} else {
							pausedByTransientLossOfFocus = false;
						}
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN ||
						focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ||
						focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
					// On regaining focus, playback resumes only if a transient loss paused it, and
					// the volume comes back only if it was ducked.
					if (audioFocus == 1 || audioFocus == 3) {
						if (pausedByTransientLossOfFocus) {
							playAt(songIndex);
							pausedByTransientLossOfFocus = false;
						}
						if (volumeDuck) {
							restoreVolume();
							volumeDuck = false;
						}
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					if (audioManager != null) {
						audioManager.abandonAudioFocus(focusListener);
					}
					if (audioFocus == 2 || audioFocus == 3) {
						pauseInternal(true);
					}
				}
			}
		};
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	protected ComponentName getMediaButtonComponent() {
		final String packageName = getPackageName();
		final String componentName = MediaButtonReceiver.class.getName();
		return new ComponentName(packageName, componentName);
	}

	/**
	 * Broadcast PendingIntent with request code 0 and no flags, used as the target of the
	 * remote-control client.
	 */
	protected PendingIntent createMediaButtonIntent(Intent i) {
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, i, 0);
		return pending;
	}

	protected void createMediaButtonReceiver() {
		mediaButtonReceiver = new MediaButtonReceiver();
	}

	/**
	 * Registers the in-process media-button receiver once with the highest priority, then on every
	 * call registers the receiver component with AudioManager and a new RemoteControlClient that
	 * allows previous, next, play, pause, play-pause, stop, rewind and fast forward.
	 */
	protected void registerRemoteControl() {
		IntentFilter i = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		i.setPriority(0x7fffffff);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ComponentName componentName = getMediaButtonComponent();

		if (mediaButtonReceiver == null) {
			createMediaButtonReceiver();
			registerReceiver(mediaButtonReceiver, i);
		}

		audioManager.registerMediaButtonEventReceiver(componentName);

		Intent j = new Intent(Intent.ACTION_MEDIA_BUTTON);
		j.setComponent(componentName);
		PendingIntent pendingIntent = createMediaButtonIntent(j);

		remoteClient = new RemoteControlClient(pendingIntent);

		audioManager.registerRemoteControlClient(remoteClient);

		remoteClient.setTransportControlFlags(
				RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
				RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
				RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
				RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
				RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
				RemoteControlClient.FLAG_KEY_MEDIA_STOP |
				RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
				RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD
		);
	}

	protected void unregisterMediaButton() {
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
	}

	/**
	 * Drops the remote-control client, unregisters the media-button component when an AudioManager
	 * exists, and unregisters the in-process receiver; each part is guarded, so a repeated call
	 * only repeats the component unregistration.
	 */
	private void releaseRemoteControl() {
		if (remoteClient != null) {
			RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(false);
			editor.apply();
			remoteClient = null;
		}
		if (audioManager != null) {
			unregisterMediaButton();
		}
		if (mediaButtonReceiver != null) {
			unregisterReceiver(mediaButtonReceiver);
			mediaButtonReceiver = null;
		}
	}

	/**
	 * The token is Base64 of a decimal number of ms encoded as UTF-8 text; text that is not a
	 * number throws NumberFormatException to the caller. An expiry already in the past switches
	 * the visualizer off through saveVisualizerTab(256).
	 */
	protected void setExpiryFromBase64(String time) {
		if (time != null) {
			byte[] data = Base64.decode(time, Base64.DEFAULT);
			try {
				expiryTime = Long.parseLong(new String(data, "UTF-8"));
			} catch (UnsupportedEncodingException exc) {
				exc.printStackTrace();
			}
			long timeLeft = expiryTime - System.currentTimeMillis();
			if (timeLeft < 0) {
				saveVisualizerTab(256);
			}
		}
	}

	public void prepareTrack() {
		prepareTrack((Runnable) null);
	}

	/**
	 * Loads the current entry into the primary player without starting it, unless the player is
	 * already playing. When the prepare finishes it seeks to currentPosition, marks the player
	 * prepared, sends the change broadcast chosen by metaChanged and queueChanged, and runs
	 * callback. Any exception, such as a null player or songIndex past the end, is only printed,
	 * and callback then does not run.
	 */
	public void prepareTrack(final Runnable callback) {
		synchronized (playerLock) {
			try {
				if (primaryPlayer != null && primaryPlayer.isPlaying()) {
					Log.i("ServicePlayer", "prepareTracksData() restrict preparations - already playing");
				} else {
					Log.i("ServicePlayer", "prepareTracksData()::currentSongIndex = " + songIndex);
					primaryPlayer.reset();
					primaryPlayer.setDataSource(playlist.get(songIndex).get("soundUri"));
					prepared = false;
					primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							synchronized (playerLock) {
								Log.i("ServicePlayer", "prepareTracksData()::currentPosition = " + currentPosition);
								seekTo(currentPosition, new Runnable() {
									@Override
									public void run() {
										prepared = true;
										stopped = false;
										if (metaChanged) {
											notifyStateChange("com.android.music.metachanged");
										} else if (queueChanged) {
											notifyStateChange("com.android.music.queuechanged");
										} else {
											notifyStateChange("com.android.music.playstatechanged");
										}
										if (callback != null) {
											callback.run();
										}
									}
								});
							}
						}
					});
					primaryPlayer.prepareAsync();
					// The index and playlist id are saved as soon as loading starts, without
					// waiting for the prepare.
					saveNowPlaying();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	private boolean isPrepared() {
		return prepared;
	}

	private boolean isTrackSent() {
		return trackSent;
	}

	/**
	 * Returns the stored array itself; the capture callbacks replace the reference with a fresh
	 * copy instead of writing into it, so an array already handed out does not change afterwards.
	 */
	private byte[] getVisualizerBytes(boolean fft) {
		byte[] result = null;
		if (fft) {
			synchronized (fftLock) {
				if (fftBytes != null) {
					result = fftBytes;
				}
			}
		} else {
			synchronized (waveLock) {
				if (waveBytes != null) {
					result = waveBytes;
				}
			}
		}
		return result;
	}

	/**
	 * A past expiry always forces the value 256, which sets the 0x100 bit that keeps the
	 * visualizer off.
	 */
	private void saveVisualizerTab(int tab) {
		if (expiryTime - System.currentTimeMillis() < 0) {
			tab = 256;
		}
		tabFlags = tab;
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putInt("vis_settings_current_tab", tab);
		settings.apply();
	}

	private int loadVisualizerTab() {
		return CachedSettings.getInstance(appContext).getInt("vis_settings_current_tab", 0);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onTaskRemoved(Intent rootIntent) {
		Log.e("ServicePlayer", "onTaskRemoved()");
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Command 114 turns autoPlay off and counts as an exit command, 113 counts as an exit command
	 * with autoPlay on, and 3, 4 and 5 are play commands. Only play commands and 113 bring the
	 * service to the foreground, since for 114 exitCommand && autoPlay is false. The command then
	 * reaches ServiceHandler, after initialize when the service is not set up. START_STICKY lets
	 * the system restart the service with a null intent, which forwardCommand ignores.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		Log.d("ServicePlayer", "onStartCommand " + (intent == null ? "null" : intent.getIntExtra("command", 0)));
		AppConstants.fullVersion = getPackageName().equals("com.belnevo.musix");
		if (!exiting) {
			boolean exitCommand = false;
			boolean playCommand = false;
			if (intent != null && intent.getAction() != null &&
					intent.getAction().equals(AppConstants.getPlayerCommandAction())) {
				int command = intent.getIntExtra("command", 0);
				autoPlay = command != 114;
				exitCommand = command == 113 || !autoPlay;
				playCommand = command == 3 || command == 4 || command == 5;
			}
			if (!exiting && (playCommand || exitCommand && autoPlay)) {
				ensureServiceStarted();
			}
			boolean handlerExisted;
			if (serviceHandler == null) {
				// Priority 10 is the background thread priority; the handler thread lives until
				// the service drops serviceHandler.
				HandlerThread thread = new HandlerThread(AppConstants.getPlayerThreadService(), 10);
				thread.start();
				serviceHandler = new ServiceHandler(thread.getLooper());
				handlerExisted = false;
			} else {
				handlerExisted = true;
			}
			// A service flagged as exited ignores everything except play commands.
			if (!CachedSettings.getInstance(this).getBoolean("com.belnevo.musix.action.service_exited", false)
					|| playCommand) {
				// No notification and no initialize running: restore everything first and forward
				// the command afterwards.
				if (notification == null && !creating && !exitCommand) {
					Log.d("ServicePlayer", "Restoring state");
					creating = true;
					initialize(new Runnable() {
						@Override
						public void run() {
							forwardCommand(intent, startId);
						}
					});
				} else {
					resumeService();
					// An existing handler means initialize already ran, so the command is
					// forwarded directly.
					if (handlerExisted) {
						forwardCommand(intent, startId);
					} else {
						initialize(new Runnable() {
							@Override
							public void run() {
								forwardCommand(intent, startId);
							}
						});
					}
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Makes sure a notification exists, clears its prepare-to-exit mark and, once it has been
	 * built, promotes the service to the foreground with it.
	 */
	private void ensureServiceStarted() {
		if (notification == null) {
			showNotification();
		}
		if (!exiting && notification != null) {
			notification.setPrepareToExit(false);
			if (notification.getNotification() != null) {
				try {
					startForeground(notification.getWidgetNotificationId(), notification.getNotification());
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Wraps the command as int[]{command, step} with startId in arg1; ServiceHandler reads only
	 * the first element.
	 */
	private void forwardCommand(Intent intent, int startId) {
		try {
			if (intent != null && intent.getAction() != null &&
					intent.getAction().equals(AppConstants.getPlayerCommandAction())) {
				int command = intent.getIntExtra("command", 0);
				int step = intent.getIntExtra("step", 1000);
				Message msg = serviceHandler.obtainMessage();
				msg.arg1 = startId;
				msg.obj = new int[]{command, step};
				serviceHandler.sendMessage(msg);
			}
		} catch (Exception ex) {
			Log.e("ServicePlayer", "onStartError:::" + ex.toString());
			ex.printStackTrace();
		}
	}

	private synchronized void resetExitTimer() {
	}

	/**
	 * Starts a new one-minute grace period: the time is saved in settings and hideNotificationTask
	 * is posted to run when the minute is up.
	 */
	private void startForegroundNotification() {
		lastScreenTime = System.currentTimeMillis();
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putLong("com.belnevo.musix.standout_enable", lastScreenTime);
		settings.apply();
		lockHandler.postDelayed(hideNotificationTask, TimeUnit.MINUTES.toMillis(1));
	}

	/**
	 * Time in ms after which the lock screen may close: lastScreenTime plus one minute when
	 * nothing plays and lock-screen hiding is on, otherwise Long.MAX_VALUE. For example,
	 * lastScreenTime 1,000,000 gives 1,060,000.
	 */
	private long computeLockTime() {
		return !isPlayingOrFading() && getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS)
				.getBoolean(getResources().getString(
						ResourceHelper.getStringId("preference_key_lockscreen_hide")), true)
				? lastScreenTime + TimeUnit.MINUTES.toMillis(1) : Long.MAX_VALUE;
	}

	protected void launchLockScreen(Context context) {
		resetExitTimer();
		Intent intent = new Intent(context, LockScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Updates every entry whose soundUri equals path, in memory and in the database by list index;
	 * artwork "NA" leaves the stored image as it is. A track broadcast follows only when a
	 * matching entry with non-null artwork has a shuffle value equal to songIndex.
	 */
	private void updateTrackInfo(String path, String name, String artist, String album, String artwork) {
		int i = 0;
		boolean flag = false;
		for (HashMap<String, String> entry : playlist) {
			if (entry.get("soundUri") != null && entry.get("soundUri").equals(path)) {
				entry.put("albomName", album);
				entry.put("trackName", name);
				entry.put("artistName", artist);
				if (artwork != null) {
					if (!artwork.equals("NA")) {
						entry.put("albomImage", artwork);
					}
					try {
						if (Integer.parseInt(entry.get("shuffle")) == songIndex) {
							flag = true;
						}
					} catch (Exception ignored) {
					}
				}
				ServiceDatabase.getInstance(appContext).updateTrackInfo(i, album, artist, name, artwork);
			}
			i++;
		}
		if (flag) {
			notifyTrackChanged(songIndex);
		}
	}

	/**
	 * Re-enables the keyguard and opens the lock screen unless a call is active or the lock-screen
	 * preference is off. With hiding on (default on), it opens only while playing or within one
	 * minute of lastScreenTime; either way the overlay is hidden when it opens.
	 */
	protected void showLockIfNeeded(Context context) {
		if (!inCall) {
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
			if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
					getResources().getString(ResourceHelper.getStringId("preference_key_lockscreen")), true)) {
				boolean hideLock = getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS)
						.getBoolean(getResources().getString(
								ResourceHelper.getStringId("preference_key_lockscreen_hide")), true);
				long sinceLastScreen = System.currentTimeMillis() - lastScreenTime;
				if (hideLock) {
					if (isPlaying2() || sinceLastScreen < TimeUnit.MINUTES.toMillis(1)) {
						launchLockScreen(context);
						hideStandout();
					}
				} else {
					launchLockScreen(context);
					hideStandout();
				}
			}
		}
	}

	/**
	 * Reads the exited flag and clears it in the same step, so only the first caller after an exit
	 * sees true.
	 */
	private boolean checkStartSystem() {
		boolean result = false;
		if (appContext != null) {
			CachedSettings settings = CachedSettings.getInstance(appContext);
			if (settings != null) {
				result = settings.getBoolean("com.belnevo.musix.action.service_exited", false);
				settings.putBoolean("com.belnevo.musix.action.service_exited", false);
				settings.apply();
			}
		}
		return result;
	}

	/**
	 * Marks the service as exited and saves the current state before stopping.
	 */
	@Override
	public boolean stopService(Intent name) {
		Log.i("ServicePlayer", "stopService");
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putBoolean("com.belnevo.musix.action.service_exited", true);
		settings.apply();
		clearPlaybackFlags();
		stopSelf();
		return super.stopService(name);
	}

	/**
	 * Takes the first key and value of the map from takeMostListened in HashMap iteration order;
	 * an empty map makes the array access throw.
	 */
	private String[] getHistoryCounts() {
		String[] mostPlayed = new String[2];
		HashMap<String, Integer> mostListened = playlistStore.takeMostListened();
		mostPlayed[0] = (String) mostListened.keySet().toArray()[0];
		mostPlayed[1] = String.valueOf(mostListened.values().toArray()[0]);
		return mostPlayed;
	}

	private String[] getHistoryNames() {
		String[] lastTracks = new String[2];
		HashMap<String, String> map = playlistStore.takeLastPlayed();
		lastTracks[0] = (String) map.keySet().toArray()[0];
		lastTracks[1] = (String) map.values().toArray()[0];
		return lastTracks;
	}

	/**
	 * Registers screenReceiver once for the UI update action, screen-off and the re-enable action,
	 * passing each broadcast to receiveListener.
	 */
	protected void registerMediaScanReceiver() {
		if (screenReceiver == null) {
			screenReceiver = new IntentReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					receiveListener.onReceived(context, intent);
				}
			};
			IntentFilter filter = new IntentFilter(AppConstants.getUiUpdateAction());
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction("com.belnevo.musix.action.reenbale_lockscreen");
			registerReceiver(screenReceiver, filter);
		}
	}

	private void clearPlaybackFlags() {
		setStandoutEnabledFlag(false);
	}

	/**
	 * Writes a snapshot of the current track and playback state to settings; commit writes
	 * synchronously and is used from onDestroy, apply writes asynchronously. If the next entry or
	 * the current entry's fields cannot be read, the next track, duration, data and row id are
	 * written as blank or 0.
	 */
	private void setStandoutEnabledFlag(boolean commit) {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putString("com.belnevo.musix.title", getTrackName());
		settings.putString("com.belnevo.musix.artist", getArtistName());
		settings.putString("com.belnevo.musix.album_name", getAlbumName());
		settings.putString("com.belnevo.musix.album_image", getAlbumImage());
		try {
			if (playlist.get(nextIndex).get("artistName").equals(getString(ResourceHelper.getStringId("unknown_artist")))) {
				settings.putString("com.belnevo.musix.next_track", playlist.get(nextIndex).get("trackName"));
			} else {
				settings.putString("com.belnevo.musix.next_track",
						playlist.get(nextIndex).get("artistName") + " - " + playlist.get(nextIndex).get("trackName"));
			}
			settings.putInt("com.belnevo.musix.duration", Integer.parseInt(playlist.get(songIndex).get("time")));
			settings.putString("com.belnevo.musix.data", playlist.get(songIndex).get("soundUri"));
			settings.putInt("com.belnevo.musix.rowid", Integer.parseInt(playlist.get(songIndex).get("row")));
		} catch (Exception exc) {
			settings.putString("com.belnevo.musix.next_track", "");
			settings.putInt("com.belnevo.musix.duration", 0);
			settings.putString("com.belnevo.musix.data", "");
			settings.putInt("com.belnevo.musix.rowid", 0);
		}
		settings.putInt("com.belnevo.musix.turn_id", playlistId);
		settings.putInt("com.belnevo.musix.position", getCurrentIndex());
		settings.putInt("com.belnevo.musix.playlist_size", getPlaylistSize());
		if (exiting) {
			settings.putBoolean("com.belnevo.musix.is_playing", false);
		} else {
			settings.putBoolean("com.belnevo.musix.is_playing", isPlaying2());
		}
		settings.putBoolean("com.belnevo.musix.shuffle", isShuffle());
		settings.putInt("com.belnevo.musix.repeat", getRepeatMode());
		settings.putString("com.belnevo.musix.current_playlist_name", playlistName);
		settings.putInt("com.belnevo.musix.current_playlist_id", playlistId);
		settings.putLong("com.belnevo.musix.time_od_sending", expiryTime);
		// The live player position is used when available, otherwise the saved currentPosition.
		try {
			settings.putInt("com.belnevo.musix.current_time", primaryPlayer.getCurrentPosition());
		} catch (Exception ex) {
			ex.printStackTrace();
			settings.putInt("com.belnevo.musix.current_time", currentPosition);
		}
		if (commit) {
			settings.commit();
		} else {
			settings.apply();
		}
	}

	/**
	 * Loads the saved playlist id, index, position, expiry and name, then prepares that entry
	 * paused and broadcasts it once ready.
	 */
	public void restoreState() {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		playlistId = settings.getInt("com.belnevo.musix.turn_id", 0);
		songIndex = settings.getInt("com.belnevo.musix.position", 0);
		currentPosition = settings.getInt("com.belnevo.musix.current_time", 0);
		expiryTime = settings.getLong("com.belnevo.musix.time_od_sending", 0L);
		playlistName = settings.getString("com.belnevo.musix.current_playlist_name", "");
		nextIndex = computeNextIndex();
		prepareTrack(new Runnable() {
			@Override
			public void run() {
				notifyTrackChanged(songIndex);
				broadcastUiUpdate();
			}
		});
	}

	@Override
	public void onLowMemory() {
		saveTask.run();
	}

	/**
	 * Unregisters everything first, then, under playerLock, pauses, saves a committed snapshot and
	 * releases the players. The snapshot reads the live player position, so it has to happen
	 * before the players are released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ServicePlayer", "onDestroy");
		playState = 0;
		trackSent = false;
		isFresh = true;
		saveHandler = null;
		if (serviceHandler != null) {
			serviceHandler.removeCallbacksAndMessages(null);
		}
		serviceHandler = null;
		messageCallback = null;
		releaseRemoteControl();
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
		}
		if (noisyReceiver != null) {
			unregisterReceiver(noisyReceiver);
		}
		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
		}
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		if (configReceiver != null) {
			try {
				unregisterReceiver(configReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		headsetReceiver = null;
		noisyReceiver = null;
		bluetoothReceiver = null;
		screenReceiver = null;
		Log.d("ServicePlayer", "Service onDestroy()");

		synchronized (playerLock) {
			try {
				if (primaryPlayer != null && primaryPlayer.isPlaying()) {
					pausePlayback();
				}
				if (secondaryPlayer != null && secondaryPlayer.isPlaying()) {
					secondaryPlayer.stop();
				}
				setStandoutEnabledFlag(true);
				notifyTrackChanged(songIndex);
				if (secondaryPlayer != null) {
					secondaryPlayer.release();
				}
				secondaryPlayer = null;
				if (primaryPlayer != null) {
					primaryPlayer.release();
				}
				primaryPlayer = null;
				for (int i = 0; i < 2; i++) {
					if (silentPlayers[i] != null) {
						silentPlayers[i].release();
					}
					silentPlayers[i] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			releaseEffects();
		}

		if (notification != null) {
			notification.setPrepareToExit(true);
			notification.onPlayerStopped(this);
		}
		stopForeground(true);
		notification = null;
		playlist = null;
		// The settings instance is cleared only after the last writes above have gone through it.
		CachedSettings.clearInstance();
		if (playlistStore != null) {
			playlistStore.closeDatabase();
		}
	}

	private void saveNowPlaying() {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putInt("com.belnevo.musix.position", songIndex);
		settings.putInt("com.belnevo.musix.turn_id", playlistId);
		settings.apply();
	}

	/**
	 * Until a first track broadcast has gone out, each bind runs initialize; then the service is
	 * made foreground again, rebuilding the notification if startForeground fails.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("ServicePlayer", "Service onBind()");
		if (!trackSent) {
			initialize((Runnable) null);
		}
		if (!exiting && notification != null) {
			if (notification.getNotification() == null) {
				ensureServiceStarted();
			} else {
				try {
					startForeground(notification.getWidgetNotificationId(), notification.getNotification());
				} catch (Exception exc) {
					notification.reset();
					ensureServiceStarted();
				}
			}
		}
		return binder;
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, for later clients.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("ServicePlayer", "Service onUnbind()");
		super.onUnbind(intent);
		return true;
	}

	/**
	 * The saved position is reset only when the index actually changes, so setting the same index
	 * keeps the position.
	 */
	private void setCurrentIndex(int index) {
		Log.e("ServicePlayer", "Setting song index from UI");
		if (this.songIndex != index) {
			this.currentPosition = 0;
		}
		this.songIndex = index;
	}

	/**
	 * Moves to newIndex, wrapping past the end to 0 and skipping entries without a file. The loop
	 * ends because the guard ensures at least one entry has a file; e.g. with 4 entries, newIndex
	 * 3 empty and entry 0 present, the result is 0.
	 */
	private void setIndexSkipEmpty(int newIndex) {
		Log.e("ServicePlayer", "SetNamber nam= " + newIndex);
		if (playlist == null || playlist.size() == emptyCount) {
			return;
		}
		if (newIndex >= playlist.size()) {
			newIndex = 0;
		}
		while (playlist.get(newIndex).get("soundUri") == null || playlist.get(newIndex).get("soundUri").equals("")) {
			newIndex++;
			if (newIndex >= playlist.size()) {
				newIndex = 0;
			}
		}
		if (this.songIndex != newIndex) {
			this.currentPosition = 0;
		}
		this.songIndex = newIndex;
		this.nextIndex = computeNextIndex();
	}

	/**
	 * In shuffle mode a new random order is drawn first; the list replaces the database copy, and
	 * persistPlaylistOrder prepares the current entry 500 ms later.
	 */
	private void savePlaylist(ArrayList<HashMap<String, String>> list) {
		Log.d("ServicePlayer", "Saving service playlist, since it changed");
		if (isShuffle()) {
			shufflePlaylist(list);
		}
		playlistStore.replacePlaylist(list);
		persistPlaylistOrder();
		Log.d("ServicePlayer", "Service playlist saved");
	}

	/**
	 * With newPosition below 0, the current entry is found again by its uri; if the uri is
	 * missing, songIndex becomes the list size. A non-negative newPosition is taken as is and
	 * saved at once.
	 */
	private void arrangePlaylist(ArrayList<HashMap<String, String>> list, String uri, int newPosition) {
		if (newPosition < 0) {
			Iterator<HashMap<String, String>> iterator = list.iterator();
			int i = 0;
			while (iterator.hasNext() && !iterator.next().get("soundUri").equals(uri)) {
				i++;
			}
			this.songIndex = i;
		} else {
			this.songIndex = newPosition;
			saveNowPlaying();
		}
		Log.d("ServicePlayer", "Arrange service playlist, since it resorted");
		if (isShuffle()) {
			shufflePlaylist(list);
		} else {
			// Outside shuffle mode the play order is set back to the list order.
			persistShufflePlaylist();
		}
		playlistStore.updatePositions(list);
		Log.d("ServicePlayer", "Service playlist arranged");
		persistPlaylistOrder();
	}

	/**
	 * Two entries match only when both have a non-null soundUri and the two are equal.
	 */
	private boolean isSameTrack(HashMap<String, String> data, HashMap<String, String> entry) {
		return data.get("soundUri") != null && entry.get("soundUri") != null
				&& data.get("soundUri").equals(entry.get("soundUri"));
	}

	// 1 - same tracks in the same order, 2 - same tracks resorted, 3 - tracks changed
	private int comparePlaylists(ArrayList<HashMap<String, String>> oldList,
			ArrayList<HashMap<String, String>> newList) {
		// For example, old [a,b,c] and new [c,a,b] give 2, and old [a,b,c] with new [a,b,d] give
		// 3. The second loop only checks that each old uri occurs somewhere in the new list, so
		// with duplicates [a,a,b] against [a,b,b] the result is 2.
		int result = 1;
		if (oldList == null && newList == null) {
			return result;
		}
		if (oldList == null || newList == null || oldList.size() != newList.size()) {
			return 3;
		}
		int index = 0;
		for (HashMap<String, String> data : oldList) {
			if (!isSameTrack(data, newList.get(index++))) {
				result = 2;
				break;
			}
		}
		for (HashMap<String, String> data : oldList) {
			boolean found = false;
			for (HashMap<String, String> entry : newList) {
				if (isSameTrack(data, entry)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return 3;
			}
		}
		return result;
	}

	public void playList(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images,
			long[] rows, int[] times) {
		playList(uris, albums, tracks, artists, images, rows, times, -1);
	}

	/**
	 * An offset of 0 or below starts new buffers, and an offset of 0 or above appends this chunk;
	 * a negative offset therefore only clears them. For example, offsets 0, 100 and 200 build one
	 * list of three chunks for the following playList call.
	 */
	public void addPlaylistChunk(int offset, String[] uris, String[] albums, String[] tracks, String[] artists,
			String[] images, long[] rows, int[] times) {
		if (offset <= 0) {
			pendingUris = new ArrayList<>();
			pendingAlbums = new ArrayList<>();
			pendingTracks = new ArrayList<>();
			pendingArtists = new ArrayList<>();
			pendingImages = new ArrayList<>();
			pendingRows = new ArrayList<>();
			pendingTimes = new ArrayList<>();
		}
		if (offset >= 0) {
			pendingUris.addAll(Arrays.asList(uris));
			pendingAlbums.addAll(Arrays.asList(albums));
			pendingTracks.addAll(Arrays.asList(tracks));
			pendingArtists.addAll(Arrays.asList(artists));
			pendingImages.addAll(Arrays.asList(images));
			for (long row : rows) {
				pendingRows.add(row);
			}
			for (int time : times) {
				pendingTimes.add(time);
			}
		}
	}

	/**
	 * Builds the new list from the buffered chunks followed by this call's arrays, numbering the
	 * shuffle values in that order, and counts entries without a file. The comparison with the
	 * current list decides what happens: a new set resets the index to newIndex or 0, a reordering
	 * keeps the current track, and an unchanged list is only re-prepared. updatingPlaylist stays
	 * set until persistPlaylistOrder's delayed task runs.
	 */
	public void playList(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images,
			long[] rows, int[] times, int newIndex) {
		updatingPlaylist = true;
		Log.d("ServicePlayer", "playList()");
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		int order = 0;
		for (int i = 0; i < pendingUris.size(); i++) {
			HashMap<String, String> map = new HashMap<>();
			map.put("soundUri", pendingUris.get(i));
			map.put("albomName", pendingAlbums.get(i));
			map.put("trackName", pendingTracks.get(i));
			map.put("artistName", pendingArtists.get(i));
			map.put("albomImage", pendingImages.get(i));
			map.put("row", "" + String.valueOf(pendingRows.get(i)));
			map.put("time", "" + String.valueOf(pendingTimes.get(i)));
			map.put("shuffle", "" + order);
			list.add(map);
			order++;
		}
		pendingUris = new ArrayList<>();
		pendingAlbums = new ArrayList<>();
		pendingTracks = new ArrayList<>();
		pendingArtists = new ArrayList<>();
		pendingImages = new ArrayList<>();
		pendingRows = new ArrayList<>();
		pendingTimes = new ArrayList<>();
		for (int i = 0; i < uris.length; i++) {
			HashMap<String, String> map = new HashMap<>();
			map.put("soundUri", uris[i]);
			map.put("albomName", albums[i]);
			map.put("trackName", tracks[i]);
			map.put("artistName", artists[i]);
			map.put("albomImage", images[i]);
			map.put("row", "" + rows[i]);
			map.put("time", "" + times[i]);
			map.put("shuffle", "" + order);
			list.add(map);
			order++;
		}
		countEmptyTracks(list);
		if (notification == null && list.size() > emptyCount) {
			Log.d("ServicePlayer", "playList() new notification");
			showNotification();
		}
		int comparison = comparePlaylists(playlist, list);
		if (comparison == 3) {
			playlist = list;
			currentPosition = 0;
			if (newIndex >= 0) {
				this.songIndex = newIndex;
			} else {
				this.songIndex = 0;
			}
			savePlaylist(list);
		} else if (comparison == 2) {
			currentPosition = 0;
			// The current uri is read from the old list before it is replaced, so arrangePlaylist
			// can find it in the new one.
			String uri = playlist.get(this.songIndex).get("soundUri");
			playlist = list;
			arrangePlaylist(list, uri, newIndex);
		} else {
			currentPosition = 0;
			playlist = list;
			persistPlaylistOrder();
		}
	}

	/**
	 * After 500 ms on uiHandler, recomputes the next index, ends the update, and either plays
	 * songIndex (restartPending, with playable entries) or prepares it paused and broadcasts.
	 */
	private void persistPlaylistOrder() {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				nextIndex = computeNextIndex();
				updatingPlaylist = false;
				if (restartPending) {
					if (playlist.size() <= emptyCount) {
						prepareTrack(new Runnable() {
							@Override
							public void run() {
								notifyTrackChanged(songIndex);
								broadcastUiUpdate();
							}
						});
					} else {
						playAt(songIndex);
					}
				} else {
					prepareTrack(new Runnable() {
						@Override
						public void run() {
							notifyTrackChanged(songIndex);
							broadcastUiUpdate();
						}
					});
				}
				restartPending = false;
			}
		}, 500);
	}

	/**
	 * Moving forward inserts a copy after the target and removes the original: [a,b,c,d] moved 1
	 * to 3 becomes [a,b,c,d,b], then [a,c,d,b]. Moving back inserts at the target and removes the
	 * shifted original at from+1; a move onto itself returns before any change. songIndex follows
	 * the moved entry or shifts by one, e.g. current c at 2 with a move 0 to 3 gives [b,c,d,a] and
	 * songIndex 1.
	 */
	public void moveTrack(int from, int to) {
		Log.e("ServicePlayer", "Moving track from " + from + " to " + to);
		if (playlist != null && from < playlist.size() && to < playlist.size()) {
			if (from < to) {
				playlist.add(to + 1, playlist.get(from));
				playlist.remove(from);
			} else {
				if (to >= from) {
					return;
				}
				playlist.add(to, playlist.get(from));
				playlist.remove(from + 1);
			}
			playlistStore.moveTrack(from, to);
			if (!shuffle) {
				persistShufflePlaylist();
			}
			if (from == this.songIndex) {
				this.songIndex = to;
			} else {
				if (from < this.songIndex) {
					this.songIndex--;
				}
				if (to <= this.songIndex) {
					this.songIndex++;
				}
			}
			nextIndex = computeNextIndex();
			if (isPlaying2()) {
				notifyTrackChanged(this.songIndex);
				broadcastUiUpdate();
				saveNowPlaying();
			} else {
				prepareTrack(new Runnable() {
					@Override
					public void run() {
						notifyTrackChanged(songIndex);
						broadcastUiUpdate();
					}
				});
			}
		}
	}

	/**
	 * Makes the play order equal the list order.
	 */
	private void persistShufflePlaylist() {
		savePlaylistOrder(playlist);
	}

	/**
	 * The database is told about the order first, then each entry's shuffle value is set to its
	 * list index.
	 */
	private void savePlaylistOrder(ArrayList<HashMap<String, String>> list) {
		if (list != null && list.size() != 0) {
			playlistStore.updateShuffleOrder(list);
			int i = 0;
			for (HashMap<String, String> entry : list) {
				entry.put("shuffle", "" + i);
				i++;
			}
		}
	}

	private void reindexPlaylist() {
		shufflePlaylist(playlist);
	}

	/**
	 * Gives each entry a random place in play order, e.g. the permutation [2,0,1] makes the first
	 * entry play third, and stores the new values in the database.
	 */
	private void shufflePlaylist(ArrayList<HashMap<String, String>> list) {
		int i = 0;
		if (list != null && list.size() != 0) {
			int[] indexes = new int[list.size()];
			for (int j = 0; j < list.size(); j++) {
				indexes[j] = j;
			}
			shuffleIndices(indexes);
			for (HashMap<String, String> entry : list) {
				entry.put("shuffle", "" + indexes[i]);
				i++;
			}
			playlistStore.updateShuffleIndexes(list);
		}
	}

	// Fisher-Yates shuffle, repeated five times
	private void shuffleIndices(int[] array) {
		// Each pass uses a new Random and swaps every position from the last down to 1 with a
		// random position from 0 to itself.
		for (int i = 0; i < 5; i++) {
			Random random = new Random();
			for (int j = array.length - 1; j > 0; j--) {
				int a = random.nextInt(j + 1);
				int t = array[a];
				array[a] = array[j];
				array[j] = t;
			}
		}
	}

	/**
	 * Appends the buffered chunks, then this call's arrays; each new entry gets the current size
	 * as its shuffle value, so new entries come last in play order. In shuffle mode savePlaylist
	 * then draws a new order for the whole list, and queueChanged makes the next change broadcast
	 * a queuechanged one.
	 */
	public void addToPlaylist(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images,
			long[] rows, int[] times) {
		if (playlist == null) {
			playlist = new ArrayList<>();
		}
		try {
			for (int i = 0; i < pendingUris.size(); i++) {
				HashMap<String, String> map = new HashMap<>();
				map.put("soundUri", pendingUris.get(i));
				map.put("albomName", pendingAlbums.get(i));
				map.put("trackName", pendingTracks.get(i));
				map.put("artistName", pendingArtists.get(i));
				map.put("albomImage", pendingImages.get(i));
				map.put("row", "" + String.valueOf(pendingRows.get(i)));
				map.put("time", "" + String.valueOf(pendingTimes.get(i)));
				map.put("shuffle", "" + playlist.size());
				playlist.add(map);
			}
			pendingUris = new ArrayList<>();
			pendingAlbums = new ArrayList<>();
			pendingTracks = new ArrayList<>();
			pendingArtists = new ArrayList<>();
			pendingImages = new ArrayList<>();
			pendingRows = new ArrayList<>();
			pendingTimes = new ArrayList<>();
			for (int i = 0; i < uris.length; i++) {
				Log.d("ServicePlayer", "playList()");
				HashMap<String, String> map = new HashMap<>();
				map.put("soundUri", uris[i]);
				map.put("albomName", albums[i]);
				map.put("trackName", tracks[i]);
				map.put("artistName", artists[i]);
				map.put("albomImage", images[i]);
				map.put("row", "" + rows[i]);
				map.put("time", "" + times[i]);
				map.put("shuffle", "" + playlist.size());
				playlist.add(map);
				if (map.get("soundUri").length() == 0) {
					emptyCount++;
				}
			}
			savePlaylist(playlist);
			if (notification == null && playlist != null && playlist.size() > emptyCount) {
				showNotification();
			}
			nextIndex = computeNextIndex();
			queueChanged = true;
			if (!isPlaying2()) {
				prepareTrack(new Runnable() {
					@Override
					public void run() {
						notifyTrackChanged(songIndex);
						broadcastUiUpdate();
					}
				});
			} else {
				notifyTrackChanged(songIndex);
				broadcastUiUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes one entry from memory and the database, shifting songIndex down when the entry lay
	 * before it. If the playing entry is removed, playback stops quietly and restarts after the
	 * update settles, at the new last entry when the removed one was the last: with 5 entries and
	 * index 4 removed, size 4 fails 4 < 3, so songIndex becomes 3.
	 */
	public void removeTrack(int index) {
		if (playlist != null) {
			boolean wasCurrent = index == songIndex;
			if (playlist.get(index).get("soundUri") == null || playlist.get(index).get("soundUri").length() == 0) {
				emptyCount--;
			}
			if (playlist != null && playlist.size() > index) {
				playlist.remove(index);
			}
			if (index < songIndex) {
				songIndex--;
			}
			playlistStore.removeByPosition(index);
			playlistStore.updatePositions(playlist);
			if (isShuffle()) {
				reindexPlaylist();
			} else {
				persistShufflePlaylist();
			}
			queueChanged = true;
			if (wasCurrent && isPlaying2()) {
				if (index < playlist.size() - 1) {
					stopInternal(false);
					restartPending = true;
					persistPlaylistOrder();
				} else {
					stopInternal(false);
					songIndex = playlist.size() - 1;
					restartPending = true;
					persistPlaylistOrder();
				}
			} else {
				// When the current entry was not playing, an index at or past the new end moves
				// songIndex to the new last entry.
				if (index >= playlist.size()) {
					songIndex = playlist.size() - 1;
				}
				nextIndex = computeNextIndex();
				if (isPlaying2()) {
					notifyTrackChanged(songIndex);
					broadcastUiUpdate();
				} else {
					prepareTrack(new Runnable() {
						@Override
						public void run() {
							notifyTrackChanged(songIndex);
							broadcastUiUpdate();
						}
					});
				}
			}
		}
	}

	/**
	 * Indexes are removed from the highest down, so each removal leaves the lower indexes still to
	 * be removed in place; e.g. [1,3] removes 3 and then 1.
	 */
	public void removeTracks(int[] indexes) {
		int[] sorted = indexes.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			int index = sorted[i];
			if (index == songIndex) {
			}
			if (playlist.get(index).get("soundUri") == null || playlist.get(index).get("soundUri").length() == 0) {
				emptyCount--;
			}
			if (playlist != null && playlist.size() > index) {
				playlist.remove(index);
			}
		}
		// Only an index past the new end is clamped, e.g. 2 entries left and songIndex 4 gives 1;
		// with an empty list it becomes 0.
		if (songIndex >= playlist.size()) {
			songIndex = Math.max(0, playlist.size() - 1);
		}
		queueChanged = true;
		playlistStore.removeAllPositions(indexes);
		playlistStore.updatePositions(playlist);
		if (shuffle) {
			reindexPlaylist();
		} else {
			persistShufflePlaylist();
		}
		persistPlaylistOrder();
		notifyTrackChanged(songIndex);
	}

	/**
	 * Falls back to entry 0 when songIndex lies past the end; null when the list is empty.
	 */
	private String getAlbumName() {
		return playlist != null && playlist.size() != 0
				? playlist.get(playlist.size() > songIndex ? songIndex : 0).get("albomName") : null;
	}

	/**
	 * Unlike the other getters, this returns null when songIndex lies past the end instead of
	 * falling back to entry 0.
	 */
	private String getTrackName() {
		return playlist != null && playlist.size() != 0 && playlist.size() > songIndex
				? playlist.get(playlist.size() > songIndex ? songIndex : 0).get("trackName") : null;
	}

	/**
	 * Gives "artist - title" of the next entry, or only the title when the artist is the
	 * unknown-artist string; "" when there is no playlist.
	 */
	private String getNextTrackText() {
		if (playlist == null) {
			return "";
		}
		if (nextIndex != playlist.size()) {
			return playlist.get(nextIndex).get("artistName").equals(getString(ResourceHelper.getStringId("unknown_artist")))
					? playlist.get(nextIndex).get("trackName")
					: playlist.get(nextIndex).get("artistName") + " - " + playlist.get(nextIndex).get("trackName");
		}
		return playlist != null && playlist.size() > 0
				? playlist.get(nextIndex).get("artistName").equals(getString(ResourceHelper.getStringId("unknown_artist")))
				? playlist.get(nextIndex).get("trackName")
				: playlist.get(nextIndex).get("artistName") + " - " + playlist.get(nextIndex).get("trackName")
				: "";
	}

	private String getArtistName() {
		String artist = null;
		if (playlist != null && playlist.size() != 0) {
			artist = playlist.get(playlist.size() > songIndex ? songIndex : 0).get("artistName");
		}
		return artist == null ? "" : artist;
	}

	private String getAlbumImage() {
		return playlist != null && playlist.size() != 0
				? playlist.get(playlist.size() > songIndex ? songIndex : 0).get("albomImage") : null;
	}

	/**
	 * Asks the primary player; with no player, or when the player throws, it answers with
	 * playingFallback.
	 */
	private boolean isPlaying2() {
		synchronized (playerLock) {
			if (primaryPlayer != null) {
				try {
					return primaryPlayer.isPlaying();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return playingFallback;
	}

	/**
	 * With crossfade and fade-play both off this asks the player; otherwise it reads bit 1 of
	 * playState, e.g. 1 gives true and 2 gives false.
	 */
	private boolean isPlayingOrFading() {
		return !crossfade && !fadePlay ? isPlaying2() : (playState & 1) > 0;
	}

	private boolean hasTracks() {
		return playlist != null && playlist.size() != 0;
	}

	private int getAudioSessionId2() {
		synchronized (playerLock) {
			return primaryPlayer == null ? 0 : primaryPlayer.getAudioSessionId();
		}
	}

	private String getNextTrackTitle() {
		return playlist != null && playlist.size() > 0
				? playlist.get(nextIndex).get("artistName").equals(getString(ResourceHelper.getStringId("unknown_artist")))
				? playlist.get(nextIndex).get("trackName")
				: playlist.get(nextIndex).get("artistName") + " - " + playlist.get(nextIndex).get("trackName")
				: "";
	}

	/**
	 * One-based position over the playable count, e.g. songIndex 2 in 10 entries with 1 empty
	 * gives "3/9".
	 */
	private String getTrackCountText() {
		return (getCurrentIndex() + 1) + "/" + (playlist == null ? 0 : playlist.size() - emptyCount);
	}

	private String getCoverPath() {
		return getAlbumImage();
	}

	/**
	 * Reports the live position once something has started, otherwise the saved currentPosition.
	 */
	private int getPlaybackPosition() {
		synchronized (playerLock) {
			if (playState != 0) {
				try {
					return primaryPlayer == null ? 0 : primaryPlayer.getCurrentPosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return currentPosition;
		}
	}

	/**
	 * Reads the "time" value the client sent with the entry; a value that is not a number throws
	 * NumberFormatException.
	 */
	private int getTrackDuration() {
		int duration = 0;
		if (playlist != null && playlist.size() > songIndex && playlist.get(songIndex) != null && songIndex >= 0) {
			int index = 0;
			if (playlist.size() > songIndex) {
				index = songIndex;
			}
			duration = Integer.parseInt(playlist.get(index).get("time"));
		}
		return duration;
	}

	/**
	 * Builds "extension :: N kbps ::  44 kHz :: size Mb " for an existing file; the kHz part is
	 * fixed text, not read from the file. The bitrate is divided by 1000, e.g. "320000" gives 320
	 * kbps, and a missing bitrate gives 0. A path with no dot makes the substring call throw.
	 */
	private String getTrackInfoText() {
		String info;
		if (playlist == null) {
			info = "";
		} else {
			String path = playlist.get(playlist.size() > songIndex ? songIndex : 0).get("soundUri");
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (!file.exists()) {
					info = "";
				} else {
					String size = MiscUtils.formatSize(file.length());
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(path);
					String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
					try {
						retriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String bitrateText = (bitrate != null && bitrate.length() > 0
							? (int) Long.parseLong(bitrate) / 1000 : 0) + " kbps";
					info = path.substring(path.lastIndexOf(".")).substring(1) + " :: " + bitrateText
							+ " ::  44 kHz :: " + size + " Mb ";
				}
			} else {
				info = "";
			}
		}
		return info;
	}

	private String getPlaylistName() {
		return playlistName;
	}

	private void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}

	/**
	 * Loads the artwork for path; once loaded, it puts the artwork into the remote-control
	 * metadata (or a 1x1 placeholder when none is usable) and broadcasts the cover-ready action to
	 * the UI and then to both widgets, reusing one intent.
	 */
	private void loadAlbumArt(String path) {
		AlbumArtLoader.getInstance(this).load(path, getAlbumImage(), new TagHelper.ArtworkCallback() {
			@Override
			public void onArtworkLoaded(Bitmap bitmap, String artist, String album, int albumId, int id, long trackId) {
				RemoteControlClient.MetadataEditor editor = buildMetadataEditor();
				if (editor != null) {
					try {
						if (AlbumArtLoader.getInstance(appContext).artwork != null
								&& !AlbumArtLoader.getInstance(appContext).artwork.isRecycled()
								&& AlbumArtLoader.getInstance(appContext).artwork.getWidth() > 0
								&& AlbumArtLoader.getInstance(appContext).artwork.getHeight() > 0) {
							editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
									AlbumArtLoader.getInstance(appContext).artwork);
							albumArt = AlbumArtLoader.getInstance(appContext).artwork;
						} else {
							Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
							// Color.alpha(255) takes the top byte of 255, which is 0, so the
							// placeholder pixel is fully transparent.
							placeholder.setPixel(0, 0, Color.alpha(255));
							if (placeholder == null || !placeholder.isRecycled()) {
								try {
									editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, placeholder);
								} catch (Exception | ExceptionInInitializerError e) {
									e.printStackTrace();
								}
							}
							albumArt = placeholder;
						}
						editor.apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(AppConstants.getSendCoverToUiAction());
				try {
					sendBroadcast(intent);
				} catch (Exception exc) {
				}
				intent.setAction(AppConstants.getSendCoverToWidgetAction());
				intent.setComponent(new ComponentName(MusicPlayerService.this, getSmallWidgetClassName()));
				try {
					sendBroadcast(intent);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				intent.setComponent(new ComponentName(MusicPlayerService.this, getMediumWidgetClassName()));
				try {
					sendBroadcast(intent);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});
	}

	private void notifyTrackChanged(int i) {
		broadcastTrackData(i, true);
	}

	/**
	 * With a playable list, broadcasts a full snapshot of entry i to the UI and, when widgets is
	 * true, a copy to both widgets; otherwise it sends a bare intent and then one with blank
	 * values and vis_action 1. trackSent is set even when building the snapshot throws.
	 */
	private void broadcastTrackData(int i, boolean widgets) {
		if (playlist != null && i >= 0 && getPlaylistSize() > emptyCount) {
			try {
				Log.d("ServicePlayer", "sendBroadcastTrackData() " + i);
				Log.d("ServicePlayer", "RAW_ID() " + Integer.parseInt(playlist.get(i).get("row")));
				trackIntent = new Intent(AppConstants.getSendDataToUiAction());
				trackIntent.putExtra("com.belnevo.musix.standout_enable", isStandoutEnabled());
				if (nextIndex < playlist.size()) {
					if (playlist.get(nextIndex).get("artistName").equals(getString(ResourceHelper.getStringId("unknown_artist")))) {
						trackIntent.putExtra("com.belnevo.musix.next_track", playlist.get(nextIndex).get("trackName"));
					} else {
						trackIntent.putExtra("com.belnevo.musix.next_track",
								playlist.get(nextIndex).get("artistName") + " - " + playlist.get(nextIndex).get("trackName"));
					}
				} else {
					trackIntent.putExtra("com.belnevo.musix.next_track", "");
				}
				trackIntent.putExtra("com.belnevo.musix.title", getTrackName());
				trackIntent.putExtra("com.belnevo.musix.artist", getArtistName());
				trackIntent.putExtra("com.belnevo.musix.album_name", getAlbumName());
				trackIntent.putExtra("com.belnevo.musix.album_image", getAlbumImage());

				String uri = playlist.get(i).get("soundUri");
				long fileLastModified = this.fileLastUpdated;
				try {
					fileLastModified = new File(uri).lastModified();
				} catch (Exception ignored) {
				}
				// Artwork is reloaded when the path or the file's modification time differs from
				// the stored ones or no time is stored yet; clearing the cached artwork first
				// keeps the old cover from being reused.
				if (lastPath == null || !lastPath.equals(uri) ||
						this.fileLastUpdated < 0 ||
						this.fileLastUpdated != fileLastModified) {
					AlbumArtLoader.getInstance(appContext).artwork = null;
					loadAlbumArt(uri);
				}

				int duration;
				try {
					duration = Integer.parseInt(playlist.get(i).get("time"));
				} catch (Exception ex) {
					ex.printStackTrace();
					duration = 0;
				}
				trackIntent.putExtra("com.belnevo.musix.duration", duration);
				trackIntent.putExtra("com.belnevo.musix.data", playlist.get(i).get("soundUri"));
				trackIntent.putExtra("com.belnevo.musix.turn_id", playlistId);
				trackIntent.putExtra("com.belnevo.musix.position", getCurrentIndex());
				trackIntent.putExtra("com.belnevo.musix.playlist_size", getPlaylistSize());
				trackIntent.putExtra("com.belnevo.musix.rowid", Integer.parseInt(playlist.get(i).get("row")));
				if (exiting) {
					trackIntent.putExtra("com.belnevo.musix.is_playing", false);
				} else {
					trackIntent.putExtra("com.belnevo.musix.is_playing", isPlayingOrFading());
				}
				trackIntent.putExtra("com.belnevo.musix.shuffle", isShuffle());
				trackIntent.putExtra("com.belnevo.musix.repeat", getRepeatMode());
				trackIntent.putExtra("com.belnevo.musix.current_playlist_name", playlistName);
				trackIntent.putExtra("com.belnevo.musix.current_playlist_id", playlistId);
				trackIntent.putExtra("com.belnevo.musix.time_od_sending", System.currentTimeMillis());
				trackIntent.putExtra("com.belnevo.musix.prepare_to_exit", exiting);
				// The current time comes from the live player when it can be read, otherwise from
				// the saved position.
				synchronized (playerLock) {
					try {
						trackIntent.putExtra("com.belnevo.musix.current_time", primaryPlayer.getCurrentPosition());
					} catch (Exception ex) {
						ex.printStackTrace();
						trackIntent.putExtra("com.belnevo.musix.current_time", currentPosition);
					}
				}
				try {
					sendBroadcast(trackIntent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (widgets) {
					// a copy for the widgets: the broadcast just sent may still hold this intent
					trackIntent = new Intent(trackIntent);
					trackIntent.setAction(AppConstants.getSendDataToWidgetAction());
					trackIntent.setComponent(new ComponentName(this, getSmallWidgetClassName()));
					try {
						sendBroadcast(trackIntent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					trackIntent.setComponent(new ComponentName(this, getMediumWidgetClassName()));
					try {
						sendBroadcast(trackIntent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				Log.d("ServicePlayer", "Completed sendBroadcastTrackData() " + i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			trackSent = true;
		} else {
			try {
				Log.d("ServicePlayer", "sendBroadcastTrackData() null");
				trackIntent = new Intent(AppConstants.getSendDataToUiAction());
				try {
					sendBroadcast(trackIntent);
				} catch (Exception ex) {
				}
				trackIntent = new Intent(AppConstants.getSendDataToUiAction());
				trackIntent.putExtra("com.belnevo.musix.next_track", "");
				trackIntent.putExtra("com.belnevo.musix.title", "");
				trackIntent.putExtra("com.belnevo.musix.artist", "");
				trackIntent.putExtra("com.belnevo.musix.album_name", "");
				trackIntent.putExtra("com.belnevo.musix.current_time", 0);
				trackIntent.putExtra("com.belnevo.musix.duration", 0);
				trackIntent.putExtra("com.belnevo.musix.data", "");
				trackIntent.putExtra("com.belnevo.musix.turn_id", playlistId);
				trackIntent.putExtra("com.belnevo.musix.position", 0);
				trackIntent.putExtra("com.belnevo.musix.playlist_size", 0);
				trackIntent.putExtra("com.belnevo.musix.rowid", 0);
				trackIntent.putExtra("com.belnevo.musix.is_playing", false);
				trackIntent.putExtra("com.belnevo.musix.shuffle", isShuffle());
				trackIntent.putExtra("com.belnevo.musix.repeat", getRepeatMode());
				trackIntent.putExtra("com.belnevo.musix.current_playlist_name", "");
				trackIntent.putExtra("com.belnevo.musix.current_playlist_id", -1);
				trackIntent.putExtra("com.belnevo.musix.time_od_sending", System.currentTimeMillis());
				trackIntent.putExtra("com.belnevo.musix.prepare_to_exit", exiting);
				trackIntent.putExtra("com.belnevo.musix.vis_action", 1);
				try {
					sendBroadcast(trackIntent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (widgets) {
					// a copy for the widgets: the broadcast just sent may still hold this intent
					trackIntent = new Intent(trackIntent);
					trackIntent.setAction(AppConstants.getSendDataToWidgetAction());
					trackIntent.setComponent(new ComponentName(this, getSmallWidgetClassName()));
					try {
						sendBroadcast(trackIntent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					trackIntent.setComponent(new ComponentName(this, getMediumWidgetClassName()));
					try {
						sendBroadcast(trackIntent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				Log.d("ServicePlayer", "Completed sendBroadcastTrackData() null");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Row id of the current entry, or 0 when the entry or its row value cannot be read.
	 */
	private int getCurrentRowId() {
		int rowId;
		try {
			rowId = Integer.parseInt(playlist.get(songIndex).get("row"));
		} catch (Exception e) {
			e.printStackTrace();
			rowId = 0;
		}
		return rowId;
	}

	/**
	 * Stores the new levels, applies them at once, and saves them through a single delayed task.
	 * The task reads eqBands when it runs, so all changes made within the 200 ms window end up in
	 * that one save.
	 */
	private void applyEqualizerBands(int band1, int band2, int band3, int band4, int band5, int band6, int band7,
			int band8, int height, int bass, int balance, boolean enabled) {
		eqBands[0] = (short) band1;
		eqBands[1] = (short) band2;
		eqBands[2] = (short) band3;
		eqBands[3] = (short) band4;
		eqBands[4] = (short) band5;
		eqBands[5] = (short) band6;
		eqBands[6] = (short) band7;
		eqBands[7] = (short) band8;
		eqBands[8] = (short) height;
		eqBands[9] = (short) bass;
		eqBands[10] = (short) balance;
		if (equalizerHandler == null) {
			equalizerTask = new Runnable() {
				@Override
				public void run() {
					equalizerPreset.save(appContext, 0, eqBands[0], eqBands[1], eqBands[2], eqBands[3], eqBands[4],
							eqBands[5], eqBands[6], eqBands[7], eqBands[9], eqBands[10], eqBands[8], 0);
					equalizerHandler = null;
				}
			};
			equalizerHandler = new Handler(Looper.getMainLooper());
			equalizerHandler.postDelayed(equalizerTask, 200);
		}
		applyEqualizer(eqBands, enabled);
	}

	/**
	 * Does nothing until the primary player and its effects exist; the enabled switch is saved
	 * each time. Effects are switched on or off only while playing, and preStart sets their state
	 * later for a track that has not started yet.
	 */
	private void applyEqualizer(short[] bands, boolean enabled) {
		synchronized (playerLock) {
			if (primaryPlayer != null && eqPrimary != null && bassPrimary != null) {
				this.equalizerEnabled = enabled;
				CachedSettings.getInstance(appContext).putBoolean("equalizer", enabled);
				CachedSettings.getInstance(appContext).apply();
				try {
					if (isPlaying2()) {
						eqPrimary.setEnabled(enabled);
						bassPrimary.setEnabled(enabled);
						if (eqSecondary != null) {
							eqSecondary.setEnabled(enabled);
						}
						if (bassSecondary != null) {
							bassSecondary.setEnabled(enabled);
						}
					}
					if (enabled) {
						// the 8 UI bands are folded into the 5 device bands
						short level1;
						// Worked example with bands 0 to 7 as 100,200,300,300,300,0,0,0 and slot
						// 10 at 100: level1 150, level2 266, level3 200, level4 0, then band2 286,
						// band3 250, band4 80 and band5 100. A result above 1500 is replaced by
						// 1500 minus the offset, e.g. level4 1450 gives 1420.
						if (bands[0] != bands[1]) {
							level1 = (short) ((bands[0] + bands[1]) / 2);
						} else {
							level1 = bands[0];
						}
						short level2 = bands[1] == bands[2] && bands[2] == bands[3]
								? bands[2] : (short) ((bands[1] + bands[2] + bands[3]) / 3);
						short level3 = bands[3] == bands[4] && bands[4] == bands[5]
								? bands[4] : (short) ((bands[3] + bands[4] + bands[5]) / 3);
						short level4 = bands[5] != bands[6] ? (short) ((bands[5] + bands[6]) / 2) : bands[6];
						short band5 = (short) (bands[7] + eqBands[10]);
						if (band5 > 1500) {
							band5 = 1500;
						}
						short band4 = (short) (int) Math.round(level4 + eqBands[10] * 0.8);
						if (band4 > 1500) {
							band4 = (short) (int) Math.round(1500.0 - eqBands[10] * 0.8);
						}
						short band3 = (short) (int) Math.round(level3 + eqBands[10] * 0.5);
						if (band3 > 1500) {
							band3 = (short) (int) Math.round(1500.0 - eqBands[10] * 0.5);
						}
						short band2 = (short) (int) Math.round(level2 + eqBands[10] * 0.2);
						if (band2 > 1500) {
							band2 = (short) (int) Math.round(1500.0 - eqBands[10] * 0.2);
						}
						applyVolumeCurve(bands[8], enabled);
						eqPrimary.setBandLevel((short) 0, level1);
						eqPrimary.setBandLevel((short) 1, band2);
						eqPrimary.setBandLevel((short) 2, band3);
						eqPrimary.setBandLevel((short) 3, band4);
						eqPrimary.setBandLevel((short) 4, band5);
						if (eqSecondary != null) {
							eqSecondary.setBandLevel((short) 0, level1);
							eqSecondary.setBandLevel((short) 1, band2);
							eqSecondary.setBandLevel((short) 2, band3);
							eqSecondary.setBandLevel((short) 3, band4);
							eqSecondary.setBandLevel((short) 4, band5);
						}
						// Bass strength is capped at 1000, the top of the BassBoost range.
						if (bands[9] > 1000) {
							bassPrimary.setStrength((short) 1000);
						} else {
							bassPrimary.setStrength(bands[9]);
						}
						if (bassSecondary != null) {
							if (bands[9] > 1000) {
								bassSecondary.setStrength((short) 1000);
							} else {
								bassSecondary.setStrength(bands[9]);
							}
						}
					} else {
						// Switching off resets the balance to the centre value 5 and flattens
						// every band and the bass on both players.
						applyVolumeCurve(5, enabled);
						bassPrimary.setStrength((short) 0);
						eqPrimary.setBandLevel((short) 0, (short) 0);
						eqPrimary.setBandLevel((short) 1, (short) 0);
						eqPrimary.setBandLevel((short) 2, (short) 0);
						eqPrimary.setBandLevel((short) 3, (short) 0);
						eqPrimary.setBandLevel((short) 4, (short) 0);
						if (bassSecondary != null) {
							bassSecondary.setStrength((short) 0);
						}
						if (eqSecondary != null) {
							eqSecondary.setBandLevel((short) 0, (short) 0);
							eqSecondary.setBandLevel((short) 1, (short) 0);
							eqSecondary.setBandLevel((short) 2, (short) 0);
							eqSecondary.setBandLevel((short) 3, (short) 0);
							eqSecondary.setBandLevel((short) 4, (short) 0);
						}
					}
				} catch (Exception e) {
					Log.e("ServicePlayer", "optionEqualizer:::Error:::" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	private boolean isStandoutEnabled() {
		return CachedSettings.getInstance(getApplicationContext()).getBoolean("stand_out_enabled", false);
	}

	private void setStandoutEnabled(boolean enabled) {
		CachedSettings.getInstance(getApplicationContext()).putBoolean("stand_out_enabled", enabled);
		CachedSettings.getInstance(getApplicationContext()).apply();
		refreshTrack();
	}

	private void reapplyVolume() {
		applyVolumeCurve(balance, balanceStored);
	}

	/**
	 * Balance runs from 0, left only, through 5, both channels at full volume, to 10, right only;
	 * e.g. 3 gives 0.7 left and 0.3 right. CrossfadeController's channel volumes are set to 1 -
	 * balance/10 and balance/10. A value outside 0 to 10 changes those volumes but leaves the
	 * player as it is. The secondary player copies the primary's resulting volumes.
	 */
	private void applyVolumeCurve(int balance, boolean enabled) {
		this.equalizerEnabled = enabled;
		balanceStored = enabled;
		this.balance = balance;
		if (primaryPlayer != null) {
			synchronized (playerLock) {
				if (enabled) {
					if (balance != 5) {
						CrossfadeController.volumeLeft = 1.0F - balance / 10.0F;
						CrossfadeController.volumeRight = balance / 10.0F;
					} else {
						CrossfadeController.volumeLeft = 1.0F;
						CrossfadeController.volumeRight = 1.0F;
					}
					switch (balance) {
						case 0:
							primaryPlayer.setVolume(1.0F, 0.0F);
							break;
						case 1:
							primaryPlayer.setVolume(0.9F, 0.1F);
							break;
						case 2:
							primaryPlayer.setVolume(0.8F, 0.2F);
							break;
						case 3:
							primaryPlayer.setVolume(0.7F, 0.3F);
							break;
						case 4:
							primaryPlayer.setVolume(0.6F, 0.4F);
							break;
						case 5:
							primaryPlayer.setVolume(1.0F, 1.0F);
							break;
						case 6:
							primaryPlayer.setVolume(0.4F, 0.6F);
							break;
						case 7:
							primaryPlayer.setVolume(0.3F, 0.7F);
							break;
						case 8:
							primaryPlayer.setVolume(0.2F, 0.8F);
							break;
						case 9:
							primaryPlayer.setVolume(0.1F, 0.9F);
							break;
						case 10:
							primaryPlayer.setVolume(0.0F, 1.0F);
							break;
						default:
							break;
					}
				} else {
					CrossfadeController.volumeLeft = 1.0F;
					CrossfadeController.volumeRight = 1.0F;
					primaryPlayer.setVolume(1.0F, 1.0F);
				}
				if (secondaryPlayer != null) {
					secondaryPlayer.setVolume(primaryPlayer.getVolumeLeft(), primaryPlayer.getVolumeRight());
				}
			}
		}
	}

	/**
	 * Scales a 0 to 10 volume to the player's 0 to 1 range on both channels, e.g. 7 gives 0.7;
	 * this overrides any balance set before.
	 */
	private void setVolume(float volume) {
		synchronized (playerLock) {
			this.volume = volume;
			if (primaryPlayer != null) {
				primaryPlayer.setVolume(volume / 10.0F, volume / 10.0F);
			}
		}
	}

	private void stopAutoNext() {
		autoNext = false;
	}

	private void requestReload() {
		restartPending = true;
	}

	/**
	 * Aims an alarm at wall-clock time now + remaining - mCrossLen - 100 ms, e.g. duration 200000,
	 * position 50000 and mCrossLen 5000 give now + 144900. With no more than mCrossLen left it
	 * aims at mCrossLenShort instead and sets useShortFade. Any earlier task is cancelled first.
	 */
	private void scheduleCrossfade() {
		crossfadeDone = false;
		crossfadeMissed = false;
		long aim;
		if (primaryPlayer.getDuration() - primaryPlayer.getCurrentPosition() > mCrossLen) {
			aim = primaryPlayer.getDuration() - primaryPlayer.getCurrentPosition() - mCrossLen
					+ System.currentTimeMillis() - 100;
			useShortFade = false;
		} else {
			aim = primaryPlayer.getDuration() - primaryPlayer.getCurrentPosition() - mCrossLenShort
					+ System.currentTimeMillis() - 100;
			useShortFade = true;
		}
		if (crossfadeTask != null) {
			Log.d("ServicePlayer", "Crossfade scheduled overriden - removing old at " + System.currentTimeMillis());
			AlarmScheduler.getInstance(appContext).cancel(crossfadeTask);
		}
		crossfadeTask = new Runnable() {
			@Override
			public void run() {
				if (crossfade) {
					// The task acts only if no plain switch has happened meanwhile and it is still
					// the current task; it then starts the next track while the current one still
					// plays, and sets crossfadeDone so onCompletion does not switch again.
					if (!crossfadeMissed && crossfadeTask == this) {
						synchronized (playerLock) {
							if (primaryPlayer != null && primaryPlayer.isPlaying()) {
								playNextOnEnd();
							}
							crossfadeTask = null;
							crossfadeDone = true;
							Log.d("ServicePlayer", "Crossfade scheduled completion at " + System.currentTimeMillis());
						}
					} else {
						Log.d("ServicePlayer", "Crossfade scheduled wrong at " + System.currentTimeMillis()
								+ " completionFadeRun=" + String.valueOf(crossfadeTask) + " this=" + this);
					}
					crossfadeMissed = false;
				}
			}
		};
		AlarmScheduler.getInstance(appContext).schedule(crossfadeTask, aim, true);
		Log.d("ServicePlayer", "Crossfade scheduled " + crossfadeTask + " aimed to " + aim);
	}

	/**
	 * Swaps the players and their effects, so the outgoing track stays on the secondary while the
	 * primary is reset for the new one. Only the primary keeps the completion and error listeners,
	 * so the end of the fading track does not advance the playlist again, and the visualizer moves
	 * to the new session.
	 */
	private void swapPlayers() {
		clearVisualizer();
		TrackPlayer tmp = primaryPlayer;
		primaryPlayer = secondaryPlayer;
		secondaryPlayer = tmp;
		BassBoost tmpBass = bassPrimary;
		bassPrimary = bassSecondary;
		bassSecondary = tmpBass;
		Equalizer tmpEq = eqPrimary;
		eqPrimary = eqSecondary;
		eqSecondary = tmpEq;
		Runnable createSecondaryRunnable = new Runnable() {
			@Override
			public void run() {
				if (primaryPlayer.isPlaying()) {
					primaryPlayer.stop();
				}
				primaryPlayer.reset();
				secondaryPlayer.setOnCompletionListener(null);
				secondaryPlayer.setOnErrorListener(null);
				primaryPlayer.setOnCompletionListener(MusicPlayerService.this);
				primaryPlayer.setOnErrorListener(MusicPlayerService.this);
				audioSession = getAudioSessionId2();
				initVisualizer();
				Log.d("ServicePlayer", "Crossfade scheduled swapped players, primary:" + primaryPlayer);
			}
		};
		// With no player left to swap in, createPlayer builds a new primary first.
		if (primaryPlayer == null) {
			createPlayer(createSecondaryRunnable);
		} else {
			createSecondaryRunnable.run();
		}
	}

	/**
	 * Plays index with fadeLen 25 and fading allowed, the default used by most callers.
	 */
	private void playAt(int index) {
		playWithFade(index, 25, true);
	}

	private void playWithFade(int index, int fadeLen, boolean fade) {
		playTrack(index, fadeLen, fade, false);
	}

	/**
	 * Ignored within 500 ms of the last action or while seekBlocked; during a playlist update it
	 * only marks restartPending. Fade steps are the manual length divided by 20, or fadeLen
	 * divided by 20 when forced, e.g. 1000 gives 50 and 5000 gives 250. While playing with
	 * crossfade on, the players are swapped and the old track fades under the new one. Starting
	 * from silence with fade-play on fades the player in. The entry is then loaded through
	 * preStart, and its play count and date are updated.
	 */
	private void playTrack(int index, final int fadeLen, boolean fade, boolean forceFade) {
		if (System.currentTimeMillis() - lastActionTime >= 500 && !seekBlocked) {
			if (updatingPlaylist) {
				restartPending = true;
			} else {
				resumeService();
				songIndex = index < 0 ? 0 : index;
				prepared = false;
				int fadeSteps = mCrossLenShort / 20;
				if (forceFade) {
					fadeSteps = fadeLen / 20;
				}
				if (fadeSteps > 0 && fadeLen > 0 || fadePlay) {
					if (isPlaying2() && crossfade && fade) {
						synchronized (playerLock) {
							swapPlayers();
							CrossfadeController.getInstance(appContext).crossFade(secondaryPlayer, primaryPlayer,
									fadeSteps, new Runnable() {
										@Override
										public void run() {
											if (secondaryPlayer != null) {
												try {
													secondaryPlayer.release();
												} catch (Exception exc) {
												}
											}
											if (bassSecondary != null) {
												try {
													bassSecondary.release();
												} catch (Exception exc) {
												}
											}
											if (eqSecondary != null) {
												try {
													eqSecondary.release();
												} catch (Exception exc) {
												}
											}
											secondaryPlayer = null;
											bassSecondary = null;
											eqSecondary = null;
										}
									}, playerLock);
						}
						// This second call gets past the 500 ms check because lastActionTime is
						// updated only further down.
						playWithFade(index, fadeLen, false);
						return;
					}
					if (!isPlaying2() && fadePlay && fade) {
						CrossfadeController.getInstance(appContext).fadeIn(primaryPlayer,
								!crossfadeMissed ? fadeLen : fadeSteps, null, playerLock);
					}
				}
				switching = true;
				if (SessionEffects.isVisFixEnabled(appContext)) {
					ensureSessionEffects();
				}
				synchronized (playerLock) {
					clearVisualizer();
					seeking = false;
					restartPending = false;
					lastActionTime = System.currentTimeMillis();
					// When the entry about to play is the one chosen as next, the next index is
					// recomputed so it does not name the playing entry.
					if (songIndex == nextIndex) {
						nextIndex = computeNextIndex();
					}
					if (playlist == null || playlist.size() == emptyCount) {
						Log.d("ServicePlayer", "Empty playlist!");
						switching = false;
						return;
					}
					// An entry without a file is skipped by moving on to the next one.
					if (playlist.get(songIndex).get("soundUri").length() == 0) {
						playNext();
						switching = false;
						return;
					}
					Log.i("ServicePlayer", "play track # " + songIndex);
					if (primaryPlayer == null) {
						createPlayer(new Runnable() {
							@Override
							public void run() {
								preStart(true, fadeLen);
							}
						});
					} else {
						primaryPlayer.reset();
						preStart(true, fadeLen);
					}
				}
				try {
					saveNowPlaying();
					playlistStore.incrementListeningCount(playlist.get(songIndex).get("soundUri"));
					Time now = new Time();
					now.setToNow();
					playlistStore.updatePlayedDate(playlist.get(songIndex).get("soundUri"), now.toString());
				} catch (Exception ex) {
					Log.e("ServicePlayer", "ERROR::: Accessing DB error");
				}
				Log.i("ServicePlayer", "play PLAYER_CURRENT_TRACK_POSITION = " + songIndex);
			}
		}
	}

	/**
	 * Requests focus, sets the data source and prepares. After the seek to currentPosition,
	 * playback starts, playState becomes 1, the change broadcast and scrobble event are sent, the
	 * visualizer is started unless fresh or switched off, and the save loop begins. The effects
	 * are switched on or off 500 ms after the start, following the saved equalizer switch.
	 */
	private void preStart(final boolean shouldFadeIn, int fadeLen) {
		synchronized (playerLock) {
			try {
				Log.i("ServicePlayer", "Getting AudioFous and session id");
				audioSession = getAudioSessionId2();
				requestAudioFocus();
				Log.i("ServicePlayer", "Setting DataSource " + playlist.get(songIndex).get("soundUri"));
				primaryPlayer.setDataSource(playlist.get(songIndex).get("soundUri"));
				Log.i("ServicePlayer", "DataSource set, Preparing");
				primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mediaplayer) {
						synchronized (playerLock) {
							Log.i("ServicePlayer", "Prepared to play, seeking to position " + currentPosition);
							if (shouldFadeIn) {
							}
							stopped = false;
							// With crossfade on, the seek's completion also schedules the
							// crossfade alarm from this position (see seekTo).
							seekTo(currentPosition, new Runnable() {
								@Override
								public void run() {
									synchronized (playerLock) {
										if (!crossfade) {
											mediaplayer.setOnCompletionListener(MusicPlayerService.this);
										}
										Log.i("ServicePlayer", "Seeked to position, starting playback");
										playingFallback = true;
										new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
											@Override
											public void run() {
												synchronized (playerLock) {
													prepared = true;
													try {
														if (isEqualizerOn()) {
															if (bassPrimary != null) {
																bassPrimary.setEnabled(true);
															}
															if (eqPrimary != null) {
																eqPrimary.setEnabled(true);
															}
														} else {
															if (bassPrimary != null) {
																bassPrimary.setEnabled(false);
															}
															if (eqPrimary != null) {
																eqPrimary.setEnabled(false);
															}
														}
													} catch (Exception ignored) {
													}
													try {
														if (isEqualizerOn()) {
															if (bassSecondary != null) {
																bassSecondary.setEnabled(true);
															}
															if (eqSecondary != null) {
																eqSecondary.setEnabled(true);
															}
														} else {
															if (bassSecondary != null) {
																bassSecondary.setEnabled(false);
															}
															if (eqSecondary != null) {
																eqSecondary.setEnabled(false);
															}
														}
													} catch (Exception ignored) {
													}
												}
											}
										}, 500);
										mediaplayer.start();
										Log.i("ServicePlayer", "Started playback");
										playState = 1;
										if (remoteClient != null) {
											remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
										}
										// metaChanged and queueChanged send scrobble event 0 with
										// their own broadcast; otherwise event 1 with
										// playstatechanged.
										if (metaChanged) {
											broadcastChange("com.android.music.metachanged", 1);
											ScrobbleManager.getInstance(appContext).onTrackChanged(0, getArtistName(),
													getAlbumName(), getTrackName(), getTrackDuration(),
													mediaplayer.getCurrentPosition());
										} else if (queueChanged) {
											broadcastChange("com.android.music.queuechanged", 1);
											ScrobbleManager.getInstance(appContext).onTrackChanged(0, getArtistName(),
													getAlbumName(), getTrackName(), getTrackDuration(),
													mediaplayer.getCurrentPosition());
										} else {
											broadcastChange("com.android.music.playstatechanged", 1);
											ScrobbleManager.getInstance(appContext).onTrackChanged(1, getArtistName(),
													getAlbumName(), getTrackName(), getTrackDuration(),
													mediaplayer.getCurrentPosition());
										}
										metaChanged = false;
										queueChanged = false;
										if (!isFresh && (tabFlags & 0x100) == 0) {
											try {
												if (visualizer == null) {
													initVisualizer();
												} else {
													visualizer.setEnabled(true);
												}
											} catch (IllegalStateException e) {
												e.printStackTrace();
												visualizer = null;
												initVisualizer();
											}
										}
										notifyTrackChanged(songIndex);
										try {
											Intent intent = new Intent(AppConstants.getUiUpdateAction());
											intent.setComponent(new ComponentName(appContext,
													AppConstants.getCommandReceiverClass()));
											intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position",
													songIndex);
											intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 1);
											intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position.rowid",
													getCurrentRowId());
											sendBroadcast(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
										clearPlaybackFlags();
										// The save loop is started only if none is running, since
										// saveHandler stays set until a pause or stop.
										if (saveHandler == null) {
											saveHandler = new Handler();
											saveHandler.postDelayed(saveTask, 2000);
										}
										switching = false;
									}
								}
							});
							mediaplayer.setOnPreparedListener(null);
						}
					}
				});
				primaryPlayer.prepareAsync();
			} catch (Exception ex) {
				switching = false;
				Log.e("ServicePlayer", "play:setDataSource:::ERROR:::" + ex.toString());
			}
		}
	}

	/**
	 * Creates both silent players when either is missing, then SessionEffects once from their two
	 * session ids.
	 */
	private void ensureSessionEffects() {
		if (silentPlayers[0] == null || silentPlayers[1] == null) {
			for (int i = 0; i < 2; i++) {
				silentPlayers[i] = createSilentPlayer();
			}
		}
		if (dualEffects == null) {
			dualEffects = new SessionEffects(appContext, silentPlayers[0].getAudioSessionId(),
					silentPlayers[1].getAudioSessionId(), true);
		}
	}

	/**
	 * A final release frees SessionEffects and both silent players; otherwise the players are only
	 * stopped and kept.
	 */
	private void releaseSessionEffects(boolean finalRelease) {
		if (finalRelease && dualEffects != null) {
			try {
				dualEffects.release();
				dualEffects = null;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		for (int i = 0; i < 2; i++) {
			if (silentPlayers[i] != null) {
				if (silentPlayers[i].isPlaying()) {
					silentPlayers[i].stop();
				}
				if (finalRelease) {
					silentPlayers[i].release();
					silentPlayers[i] = null;
				}
			}
		}
	}

	private void releaseEffects() {
		if (bassPrimary != null) {
			bassPrimary.release();
		}
		if (eqPrimary != null) {
			eqPrimary.release();
		}
		if (bassSecondary != null) {
			bassSecondary.release();
		}
		if (eqSecondary != null) {
			eqSecondary.release();
		}
	}

	/**
	 * Under playerLock, releases the old primary and all effects, builds a new primary with the
	 * service as listener, creates the secondary only if none exists, and attaches new effects to
	 * both. callback runs afterwards, outside the lock and on the calling thread.
	 */
	private void createPlayer(Runnable callback) {
		synchronized (playerLock) {
			clearVisualizer();
			if (primaryPlayer != null) {
				primaryPlayer.release();
			}
			releaseEffects();
			primaryPlayer = new TrackPlayer();
			primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			primaryPlayer.setOnErrorListener(this);
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			try {
				primaryPlayer.setOnCompletionListener(this);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			if (secondaryPlayer == null) {
				createSecondaryPlayer();
			}
			createEqualizers();
		}
		if (callback != null) {
			callback.run();
		}
	}

	private void createSecondaryPlayer() {
		secondaryPlayer = new TrackPlayer();
		secondaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		secondaryPlayer.setOnErrorListener(null);
	}

	/**
	 * While the service is fresh, the switch is re-read from settings; otherwise the field set by
	 * applyEqualizer is returned.
	 */
	private boolean isEqualizerOn() {
		if (isFresh && isFresh) {
			equalizerEnabled = CachedSettings.getInstance(appContext).getBoolean("equalizer", false);
		}
		return equalizerEnabled;
	}

	/**
	 * Attaches an equalizer and a bass boost with the highest priority to each player's session,
	 * then applies eqBands; if any creation fails, all four are set to null so applyEqualizer
	 * skips them.
	 */
	private void createEqualizers() {
		synchronized (playerLock) {
			if (isFresh) {
				equalizerEnabled = CachedSettings.getInstance(appContext).getBoolean("equalizer", false);
			}
			try {
				eqPrimary = new Equalizer(Integer.MAX_VALUE, primaryPlayer.getAudioSessionId());
				bassPrimary = new BassBoost(Integer.MAX_VALUE, primaryPlayer.getAudioSessionId());
				eqSecondary = new Equalizer(Integer.MAX_VALUE, secondaryPlayer.getAudioSessionId());
				bassSecondary = new BassBoost(Integer.MAX_VALUE, secondaryPlayer.getAudioSessionId());
				applyEqualizer(eqBands, equalizerEnabled);
			} catch (Exception ex) {
				try {
					ex.printStackTrace();
					eqPrimary = null;
					eqSecondary = null;
					bassPrimary = null;
					bassSecondary = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On the main looper, hands the current visualizer to a new VisualizerTask that releases it on
	 * a background thread, and drops the FFT data so clients get null until new captures arrive.
	 */
	private void clearVisualizer() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (playerLock) {
					if (visualizer != null) {
						visualizerTask = new VisualizerTask();
						visualizerTask.execute(new Visualizer[]{visualizer});
						fftBytes = null;
					}
				}
			}
		});
	}

	/**
	 * Cancels a pending release and forgets the old visualizer, then on the main looper creates
	 * one on audioSession capturing waveform and FFT at half the maximum rate. On any failure,
	 * including a missing RECORD_AUDIO permission on API 17 and later, it releases what it built
	 * and retries every 100 ms until it succeeds. Nothing starts while the 0x100 bit is set or a
	 * retry loop is pending.
	 */
	protected void initVisualizer() {
		if (visualizerTask != null) {
			visualizerTask.cancel(true);
			visualizerTask = null;
			visualizer = null;
		}
		if (visualizerRetry == null && (tabFlags & 0x100) == 0) {
			visualizerRetry = new Handler(Looper.getMainLooper());
			visualizerRetry.post(new Runnable() {
				@Override
				public void run() {
					synchronized (playerLock) {
						try {
							if (visualizer == null) {
								if (Build.VERSION.SDK_INT >= 17 && ContextCompat.checkSelfPermission(
										MusicPlayerService.this, "android.permission.RECORD_AUDIO")
										!= PackageManager.PERMISSION_GRANTED) {
									throw new RuntimeException();
								}
								visualizer = new Visualizer(audioSession);
								visualizer.setEnabled(false);
								visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
									boolean waveCaptured = false;
									boolean fftCaptured = false;

									@Override
									public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
										// Captures are stored only while playing or fading, so
										// after a pause clients keep getting the last frame.
										if (MusicPlayerService.visualizer != null && isPlayingOrFading()) {
											synchronized (waveLock) {
												waveBytes = Arrays.copyOf(bytes, bytes.length);
											}
										}
									}

									@Override
									public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
										if (MusicPlayerService.visualizer != null && isPlayingOrFading()) {
											synchronized (fftLock) {
												fftBytes = Arrays.copyOf(bytes, bytes.length);
											}
										}
									}
								}, Visualizer.getMaxCaptureRate() / 2, true, true);
							}
							visualizer.setEnabled(true);
							visualizerRetry = null;
						} catch (Exception ex) {
							if (visualizer != null) {
								try {
									visualizer.setEnabled(false);
									visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate(), false, false);
									visualizer.release();
									visualizer = null;
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
							visualizerRetry.postDelayed(this, 100);
						}
					}
				}
			});
		}
	}

	/**
	 * Installs a one-time hook that makes the rebuilt notification the foreground one, rebuilds
	 * it, and asks both widget providers to update.
	 */
	protected void updateWidgets() {
		try {
			if (notification != null) {
				notification.afterBuildHook = new Runnable() {
					@Override
					public void run() {
						if (notification.getNotification() == null) {
							ensureServiceStarted();
						} else {
							startForeground(notification.getWidgetNotificationId(), notification.getNotification());
						}
						Log.d("ServicePlayer", "Notif created - id=" + notification.getWidgetNotificationId()
								+ " notification:" + notification.getNotification());
						notification.afterBuildHook = null;
					}
				};
				notification.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent updateWidgetIntent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
		updateWidgetIntent.setComponent(new ComponentName(this, getSmallWidgetClassName()));
		sendBroadcast(updateWidgetIntent);
		updateWidgetIntent.setComponent(new ComponentName(this, getMediumWidgetClassName()));
		sendBroadcast(updateWidgetIntent);
	}

	protected String getSmallWidgetClassName() {
		return "com.belnevo.musix.widgets.SmallWidget";
	}

	protected String getMediumWidgetClassName() {
		return "com.belnevo.musix.widgets.MediumWidget";
	}

	/**
	 * The live position, or 0 when there is no player or no tracks.
	 */
	private int getPlayerPosition() {
		int position = 0;
		synchronized (playerLock) {
			if (primaryPlayer != null && playlist != null && playlist.size() > 0) {
				try {
					position = primaryPlayer.getCurrentPosition();
					Log.d("ServicePlayer", "Track position = " + position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return position;
		}
	}

	private void rewindToStart() {
		seekTo(0, (Runnable) null);
	}

	private void setPositionFromUi(int progress) {
		this.currentPosition = progress;
	}

	/**
	 * True when the top task of the running tasks belongs to this package.
	 */
	private boolean isAppForeground() {
		List<ActivityManager.RunningTaskInfo> runningTasks =
				((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		return runningTasks.size() > 0
				? runningTasks.get(0).topActivity.getPackageName().equals(getPackageName()) : false;
	}

	protected void refreshStandout() {
		refreshStandoutDelayed(-1);
	}

	/**
	 * Acts only while expiryTime lies in the future and the service is not exiting; the delay goes
	 * to deferredRunner through stopDelay.
	 */
	protected void refreshStandoutDelayed(int delay) {
		if (expiryTime > System.currentTimeMillis() && !exiting) {
			stopDelay = delay;
			deferredRunner.handleMessage(new Message());
		}
	}

	private void resetStandoutHelp() {
		CachedSettings.getInstance(appContext).putBoolean("standout_help", false);
		CachedSettings.getInstance(appContext).apply();
	}

	protected void hideStandout() {
		StandOutWindow.a(this, OverlayWindow.class);
	}

	private int pausePlayback() {
		return pauseInternal(false);
	}

	/**
	 * Ignored within 500 ms of the last action or while a track is loading. Otherwise it blocks
	 * seeks for 700 ms, tells the UI, stops the save loop and the visualizer and, if a track is
	 * loaded, pauses through completion, immediately or after a fade. playState 2 is set before a
	 * fade finishes, and focus is kept when the pause came from a transient loss so that regaining
	 * focus can resume. The return value is currentPosition at that moment, so after a fade it can
	 * be the position before the pause.
	 */
	private int pauseInternal(boolean immediate) {
		int position;
		if (System.currentTimeMillis() - lastActionTime >= 500 && !switching) {
			seekBlocked = true;
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					seekBlocked = false;
				}
			}, 700);
			resumeOnError = false;
			lastActionTime = System.currentTimeMillis();
			startForegroundNotification();
			seeking = false;
			Intent pauseIntent = new Intent(AppConstants.getUiUpdateAction());
			pauseIntent.setComponent(new ComponentName(appContext, AppConstants.getCommandReceiverClass()));
			pauseIntent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position", songIndex);
			pauseIntent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 0);
			sendBroadcast(pauseIntent);
			Log.i("ServicePlayer", "pause = " + songIndex);
			playingFallback = false;
			saveHandler = null;
			if (visualizer != null) {
				visualizer.setEnabled(false);
			}
			if (primaryPlayer != null && !stopped) {
				// Saves the position, pauses both players, sends scrobble event 2 and the
				// playstatechanged broadcast, cancels the crossfade alarm, and reapplies the
				// balance, which a fade may have changed.
				Runnable completion = new Runnable() {
					@Override
					public void run() {
						synchronized (playerLock) {
							if (primaryPlayer != null) {
								currentPosition = primaryPlayer.getCurrentPosition();
								primaryPlayer.pause();
								ScrobbleManager.getInstance(appContext).onTrackChanged(2, getArtistName(),
										getAlbumName(), getTrackName(), getTrackDuration(),
										primaryPlayer.getCurrentPosition());
								broadcastChange("com.android.music.playstatechanged", 2);
							}
							if (secondaryPlayer != null && secondaryPlayer.isPlaying()) {
								secondaryPlayer.pause();
							}
							if (crossfadeTask != null) {
								Log.d("ServicePlayer", "Crossfade scheduled dismissed by pause - removing old at "
										+ System.currentTimeMillis());
								AlarmScheduler.getInstance(appContext).cancel(crossfadeTask);
								crossfadeTask = null;
							}
							notifyTrackChanged(songIndex);
							clearPlaybackFlags();
							seekBlocked = false;
							reapplyVolume();
						}
					}
				};
				CrossfadeController.getInstance(appContext);
				if (fadePlay && !immediate) {
					// During a crossfade both players are playing: the running crossfade is
					// cancelled, the quieter player is paused at once and the louder one fades
					// out, e.g. primary at 0.8/0.8 against secondary at 0.3/0.3 fades out the
					// primary.
					if (primaryPlayer != null && primaryPlayer.isPlaying()
							&& secondaryPlayer != null && secondaryPlayer.isPlaying()) {
						synchronized (playerLock) {
							CrossfadeController.getInstance(appContext).cancel(playerLock);
							if ((primaryPlayer.getVolumeRight() + primaryPlayer.getVolumeLeft()) / 2.0F
									> (secondaryPlayer.getVolumeLeft() + secondaryPlayer.getVolumeRight()) / 2.0F) {
								secondaryPlayer.pause();
								CrossfadeController.getInstance(appContext).fadeOut(primaryPlayer, 25, completion, playerLock);
							} else {
								primaryPlayer.pause();
								CrossfadeController.getInstance(appContext).fadeOut(secondaryPlayer, 25, completion, playerLock);
							}
							if (crossfadeTask != null) {
								Log.d("ServicePlayer", "Crossfade scheduled dismissed by pause - removing old at "
										+ System.currentTimeMillis());
								AlarmScheduler.getInstance(appContext).cancel(crossfadeTask);
								crossfadeTask = null;
							}
						}
					} else {
						CrossfadeController.getInstance(appContext).fadeOut(primaryPlayer, 25, completion, playerLock);
					}
				} else {
					completion.run();
				}
				playState = 2;
				notifyTrackChanged(songIndex);
				if (audioManager != null && !pausedByTransientLossOfFocus) {
					audioManager.abandonAudioFocus(focusListener);
				}
			}
			if (remoteClient != null) {
				remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
			position = this.currentPosition;
		} else {
			position = this.currentPosition;
		}
		return position;
	}

	private boolean stopAndNotify() {
		return stopInternal(true);
	}

	/**
	 * Within 500 ms of the last action nothing is stopped and the result is whether the player is
	 * playing. Otherwise the player is rewound to 0 and stopped, the secondary is faded out or
	 * stopped, the alarm cancelled and the position reset; notify adds the UI and remote-control
	 * updates. The result is false only if a player still reports playing afterwards.
	 */
	private boolean stopInternal(boolean notify) {
		boolean result = true;
		if (System.currentTimeMillis() - lastActionTime < 500) {
			result = isPlaying2();
		} else {
			resumeOnError = false;
			lastActionTime = System.currentTimeMillis();
			startForegroundNotification();
			seeking = false;
			Log.i("ServicePlayer", songIndex + " stop()");
			playingFallback = false;
			playState = 4;
			saveHandler = null;
			synchronized (playerLock) {
				if (primaryPlayer != null) {
					// The rewind comes before stop(), since a stopped MediaPlayer cannot seek.
					seekTo(0, (Runnable) null);
					clearPlaybackFlags();
					primaryPlayer.stop();
					if (audioManager != null) {
						audioManager.abandonAudioFocus(focusListener);
					}
				}
				if (secondaryPlayer != null && secondaryPlayer.isPlaying()) {
					if (fadePlay) {
						CrossfadeController.getInstance(appContext).fadeOut(secondaryPlayer, 25, null, playerLock);
					} else {
						secondaryPlayer.stop();
					}
				}
				if (crossfadeTask != null) {
					Log.d("ServicePlayer", "Crossfade scheduled dismissed by stop - removing old at "
							+ System.currentTimeMillis());
					AlarmScheduler.getInstance(appContext).cancel(crossfadeTask);
					crossfadeTask = null;
				}
				currentPosition = 0;
				stopped = true;
			}
			clearVisualizer();
			if (notify) {
				notifyTrackChanged(songIndex);
				Intent stopIntent = new Intent(AppConstants.getUiUpdateAction());
				stopIntent.setComponent(new ComponentName(appContext, AppConstants.getCommandReceiverClass()));
				stopIntent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position", songIndex);
				stopIntent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 2);
				sendBroadcast(stopIntent);
				if (remoteClient != null) {
					remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
				}
			}
			if (isPlaying2()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Re-sends the play state to the remote-control client and a metachanged broadcast.
	 */
	private void refreshMetadata() {
		try {
			if (remoteClient != null) {
				if (isPlaying2()) {
					remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				} else {
					remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
			notifyStateChange("com.android.music.metachanged");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private int countEmptyTracks() {
		return countEmptyTracks(playlist);
	}

	/** Counts the tracks of the list that have no file, and keeps the count in emptyCount. */
	private int countEmptyTracks(ArrayList<HashMap<String, String>> tracks) {
		// Null entries and entries with a null or empty soundUri are counted alike.
		int emptyTracks = 0;
		if (tracks != null) {
			for (HashMap<String, String> track : tracks) {
				if (track == null || track.get("soundUri") == null || track.get("soundUri").length() == 0) {
					emptyTracks++;
				}
			}
		}
		emptyCount = emptyTracks;
		return emptyTracks;
	}

	/**
	 * Advances and starts the next entry.
	 */
	private void playNext() {
		requestNext(true);
	}

	private void requestNext(boolean start) {
		advanceTrack(start, false);
	}

	/**
	 * Moves to the next entry in play order, ignored within 1 second of the last call, while
	 * loading or while seeks are blocked. Paused with start false, it loads the next entry paused
	 * and broadcasts it once ready. Otherwise it plays it, with the forced long crossfade when
	 * crossfadeNext and crossfade are both on.
	 */
	private void advanceTrack(boolean start, boolean crossfadeNext) {
		synchronized (playerLock) {
			if (System.currentTimeMillis() - lastNextTime >= 1000 && !switching && !seekBlocked) {
				lastNextTime = System.currentTimeMillis();
				if (playlist != null && playlist.size() != emptyCount) {
					Log.i("ServicePlayer", songIndex + " private void next");
					currentPosition = 0;
					seeking = false;
					if (playlist != null && playlist.size() != 0 && playlist.size() != emptyCount) {
						metaChanged = true;
						nextIndex = computeNextIndex();
						clearVisualizer();
						if (!isPlaying2() && !start) {
							// Paused: bit 1 is cleared and bit 2 set, e.g. 1 becomes 2.
							playState &= ~1;
							playState |= 2;
							songIndex = nextIndex;
							nextIndex = computeNextIndex();
							if (playlist.get(songIndex).get("soundUri").equals("")) {
								selectNext();
							}
							Runnable prepareTask = new Runnable() {
								@Override
								public void run() {
									synchronized (playerLock) {
										try {
											primaryPlayer.setDataSource(playlist.get(songIndex).get("soundUri"));
											prepared = false;
											primaryPlayer.prepareAsync();
											primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
												@Override
												public void onPrepared(MediaPlayer mp) {
													mp.seekTo(0);
													prepared = true;
													notifyTrackChanged(songIndex);
													broadcastUiUpdate();
												}
											});
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							};
							if (primaryPlayer == null) {
								createPlayer(prepareTask);
							} else {
								primaryPlayer.reset();
								prepareTask.run();
							}
						} else {
							// Playing: bit 2 is cleared and bit 1 set, e.g. 2 becomes 1.
							playState &= ~2;
							playState |= 1;
							songIndex = nextIndex;
							nextIndex = computeNextIndex();
							currentPosition = 0;
							if (crossfadeNext && crossfade) {
								playTrack(songIndex, mCrossLen, true, true);
							} else {
								playAt(songIndex);
							}
						}
					} else {
						stopAndNotify();
					}
				}
			}
		}
	}

	/**
	 * Advances without starting playback.
	 */
	private void selectNext() {
		requestNext(false);
	}

	/**
	 * Recomputes the next index only when something can be played.
	 */
	private void updateNextIndex() {
		if (playlist != null && playlist.size() != 0 && playlist.size() != emptyCount) {
			nextIndex = computeNextIndex();
		}
	}

	private void playPreviousTrack() {
		moveToPrevious(true);
	}

	/**
	 * Moves to the previous entry in play order under the same 1-second and blocking rules as
	 * next, keeping that index in nextIndex. The two masks leave only bit 1 of playState, e.g. 3
	 * becomes 1 and 2 or 4 become 0. While playing, or when start is true, the previous entry is
	 * played.
	 */
	private void moveToPrevious(boolean start) {
		if (System.currentTimeMillis() - lastPrevTime >= 1000 && !switching && !seekBlocked) {
			lastPrevTime = System.currentTimeMillis();
			if (playlist != null && playlist.size() != emptyCount) {
				seeking = false;
				Log.i("ServicePlayer", songIndex + " private void prev");
				currentPosition = 0;
				playState &= ~2;
				playState &= 1;
				if (playlist != null && playlist.size() != 0 && playlist.size() != emptyCount) {
					metaChanged = true;
					nextIndex = computePrevIndex();
					clearVisualizer();
					if (!isPlaying2() && !start) {
						Runnable prepareTask = new Runnable() {
							@Override
							public void run() {
								synchronized (playerLock) {
									try {
										primaryPlayer.setDataSource(playlist.get(songIndex).get("soundUri"));
										prepared = false;
										primaryPlayer.prepareAsync();
										primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
											@Override
											public void onPrepared(MediaPlayer mp) {
												prepared = true;
												stopped = false;
												mp.seekTo(0);
											}
										});
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						};
						synchronized (playerLock) {
							if (primaryPlayer == null) {
								createPlayer(prepareTask);
							} else {
								primaryPlayer.reset();
								prepareTask.run();
							}
						}
					} else {
						currentPosition = 0;
						playAt(nextIndex);
					}
				} else {
					stopAndNotify();
				}
			}
		}
	}

	/**
	 * Saves the fade-play switch; the next start, pause or stop uses it.
	 */
	private void setFadePlay(boolean enabled) {
		this.fadePlay = enabled;
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putBoolean("fade_play", enabled);
		settings.apply();
	}

	/**
	 * While playing, turning crossfade on schedules the alarm from the current position at once,
	 * and turning it off cancels a pending one; the switch and length are then saved.
	 */
	private void setCrossfade(boolean enabled, int time) {
		if (isPlaying2()) {
			if (!crossfade && enabled) {
				scheduleCrossfade();
			} else if (crossfade && !enabled && crossfadeTask != null) {
				Log.d("ServicePlayer", "Crossfade scheduled dismissed by user - removing old at "
						+ System.currentTimeMillis());
				AlarmScheduler.getInstance(appContext).cancel(crossfadeTask);
				crossfadeTask = null;
			}
		}
		this.crossfade = enabled;
		this.mCrossLen = time;
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putBoolean("cross_fade", enabled);
		settings.putInt("cross_fade_len", time);
		settings.apply();
	}

	private boolean isFadePlay() {
		return CachedSettings.getInstance(appContext).getBoolean("fade_play", false);
	}

	private boolean isCrossfade() {
		return CachedSettings.getInstance(appContext).getBoolean("cross_fade", false);
	}

	private int getCrossfadeLength() {
		return CachedSettings.getInstance(appContext).getInt("cross_fade_len", 500);
	}

	private int getManualCrossfadeLength() {
		return CachedSettings.getInstance(appContext).getInt("cross_fade_man_len", 0);
	}

	/**
	 * Saves the manual fade length, which playTrack divides by 20 for its steps.
	 */
	private void setManualCrossfadeLength(int time) {
		this.mCrossLenShort = time;
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putInt("cross_fade_man_len", time);
		settings.apply();
	}

	/**
	 * Seeks to newPosition while it lies before the duration and no scan has run past the end.
	 * Otherwise it marks seeking and moves on: the next entry plays if playing, or is loaded
	 * paused and broadcast. For example, with duration 180000 a target of 184000 moves on.
	 */
	private synchronized void scrollToPosition(int newPosition) {
		Log.e("ServicePlayer", "ScrollForward() oldPosition = " + currentPosition + " new position = " + newPosition);
		if (newPosition < getDuration3() && !seeking) {
			seekTo(newPosition, (Runnable) null);
		} else {
			seeking = true;
			if (isPlaying2()) {
				playNext();
			} else {
				selectNext();
				refreshTrack();
			}
		}
	}

	/**
	 * Without a player only the position is stored. A target past the duration stores 0 as
	 * currentPosition while still asking the player to seek to the target. When the seek
	 * completes, the crossfade alarm is rescheduled from the new position if crossfade is on,
	 * runAfterSeek runs, and the listener removes itself.
	 */
	private void seekTo(int time, final Runnable runAfterSeek) {
		synchronized (playerLock) {
			if (primaryPlayer == null) {
				this.currentPosition = time;
			} else {
				if (primaryPlayer.getDuration() < time) {
					this.currentPosition = 0;
				} else {
					this.currentPosition = time;
				}
				primaryPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						synchronized (playerLock) {
							if (crossfade) {
								scheduleCrossfade();
							}
							if (runAfterSeek != null) {
								runAfterSeek.run();
							}
							mp.setOnSeekCompleteListener(null);
						}
					}
				});
				primaryPlayer.seekTo(time);
			}
		}
	}

	private void resetScrolling() {
		seeking = false;
	}

	private boolean isScrolling() {
		return seeking;
	}

	/**
	 * Without crossfade the next track starts here. With crossfade, if the alarm has not yet
	 * switched tracks, it waits 500 ms; if the alarm still has not run, it is marked missed and
	 * the switch happens plainly. Short timed wake locks keep the device awake over the wait and
	 * the following fade.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!crossfade) {
			Log.i("ServicePlayer", "onCompletion " + songIndex);
			Log.d("ServicePlayer", "Crossfade scheduled tuned off - switching plain");
			currentPosition = 0;
			playNextOnEnd();
		} else if (!crossfadeDone) {
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!crossfadeDone) {
						crossfadeMissed = true;
						Log.d("ServicePlayer", "Crossfade scheduled missed - swiching plain");
						crossfadeTask = null;
						((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
								PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "")
								.acquire(mCrossLen);
						playNextOnEnd();
					}
				}
			}, 500);
			((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "").acquire(700);
		} else {
			Log.d("ServicePlayer", "Crossfade scheduled seems to worked out");
			crossfadeMissed = false;
		}
	}

	/**
	 * Decides what follows the end of a track from repeatMode. With mode 1, it advances while the
	 * current entry is not last in play order or shuffle is on; with 5 entries and shuffle off,
	 * shuffle value "4" ends playback with scrobble event 3 and state 4. Any other mode replays
	 * the same entry with a forced fade, fading only when crossfade or fade-play is on. A long
	 * crossfade to the next entry is asked for unless the last schedule fell back to the short
	 * one.
	 */
	public void playNextOnEnd() {
		if (repeatMode == 0) {
			broadcastChange("com.android.music.playbackcomplete", 1);
			advanceTrack(true, !useShortFade);
		} else if (repeatMode == 1) {
			if (playlist.size() > songIndex &&
					(Integer.parseInt(playlist.get(songIndex).get("shuffle")) < playlist.size() - 1 || isShuffle())) {
				broadcastChange("com.android.music.playbackcomplete", 1);
				advanceTrack(true, !useShortFade);
			} else {
				ScrobbleManager.getInstance(appContext).onTrackChanged(3, getArtistName(),
						getAlbumName(), getTrackName(), getTrackDuration(), primaryPlayer.getCurrentPosition());
				stopAndNotify();
				broadcastChange("com.android.music.playbackcomplete", 4);
			}
		} else {
			currentPosition = 0;
			metaChanged = true;
			ScrobbleManager.getInstance(appContext).onTrackChanged(3, getArtistName(),
					getAlbumName(), getTrackName(), getTrackDuration(), primaryPlayer.getCurrentPosition());
			broadcastChange("com.android.music.playbackcomplete", 1);
			playTrack(songIndex, useShortFade ? mCrossLenShort : mCrossLen, crossfade || fadePlay, true);
		}
	}

	/**
	 * Saves the new switch first, then draws a random order when turning shuffle on and restores
	 * list order when turning it off; setting the same value again leaves the order as it is.
	 */
	private void setShuffle(boolean shuffle) {
		if (appContext != null) {
			CachedSettings settings = CachedSettings.getInstance(appContext);
			boolean wasShuffle = settings.getBoolean("playlist_shuffle", false);
			settings.putBoolean("playlist_shuffle", shuffle);
			settings.apply();
			if (shuffle) {
				if (!wasShuffle) {
					reindexPlaylist();
				}
			} else if (wasShuffle) {
				persistShufflePlaylist();
			}
			nextIndex = computeNextIndex();
			this.shuffle = shuffle;
		}
	}

	// finds the playlist entry whose shuffle order follows the current one, skipping empty tracks
	private int computeNextIndex() {
		// For example, with shuffle values [2,0,1] and songIndex 1 (value 0), the target is "1",
		// found at entry 2. If entry 2 has no file the target becomes "2" and the scan starts
		// over, giving entry 0. A target equal to the list size wraps to 0, and a songIndex past
		// the end is reset to 0 as a side effect.
		int next;
		if (playlist != null && playlist.size() > emptyCount) {
			if (songIndex >= playlist.size()) {
				songIndex = 0;
			}
			int shuffleIndex = Integer.parseInt(playlist.get(songIndex).get("shuffle")) + 1;
			if (shuffleIndex == playlist.size()) {
				shuffleIndex = 0;
			}
			next = 0;
			for (int i = 0; i < playlist.size(); i++) {
				if (playlist.get(next).get("shuffle") != null
						&& playlist.get(next).get("shuffle").equals("" + shuffleIndex)) {
					if (playlist.get(next).get("soundUri") != null && !playlist.get(next).get("soundUri").equals("")) {
						return next;
					}
					shuffleIndex++;
					if (shuffleIndex == playlist.size()) {
						shuffleIndex = 0;
					}
					i = 0;
				}
				next++;
				if (next == playlist.size()) {
					next = 0;
				}
			}
		} else {
			next = 0;
		}
		return next;
	}

	/**
	 * Schedules a task at now + millis. If the timer is still set when it fires, a play-timer
	 * sends command 1 when nothing plays, and any other timer sends command 2 when playing; the
	 * timer is cleared either way. The commands go through messageCallback, so handleCommand runs
	 * them only while a notification exists.
	 */
	public void setTimer(Context context, long millis) {
		sleepTimerTask = new Runnable() {
			@Override
			public void run() {
				boolean timerPlay = isSleepTimerPlay();
				if (getSleepTimerTime() > 0) {
					Log.d("ServicePlayerTimer", "timerPlay=" + timerPlay + "; isPlaying=" + isPlaying2()
							+ "; SongIndex=" + songIndex);
					synchronized (playerLock) {
						if (timerPlay && !primaryPlayer.isPlaying()) {
							if (messageCallback != null) {
								Message msg = new Message();
								msg.obj = new Integer[]{1, 0};
								messageCallback.handleMessage(msg);
							}
							clearSleepTimer();
							sleepTimerTask = null;
							return;
						}
						if (!timerPlay && primaryPlayer.isPlaying() && messageCallback != null) {
							Message msg = new Message();
							msg.obj = new Integer[]{2, 0};
							messageCallback.handleMessage(msg);
						}
					}
				}
				clearSleepTimer();
				sleepTimerTask = null;
			}
		};
		AlarmScheduler.getInstance(appContext).schedule(sleepTimerTask, System.currentTimeMillis() + millis);
	}

	private void cancelSleepTimer() {
		if (sleepTimerTask != null) {
			AlarmScheduler.getInstance(appContext).cancel(sleepTimerTask);
			sleepTimerTask = null;
		}
	}

	/**
	 * -1 means no timer is set.
	 */
	private long getSleepTimerTime() {
		return CachedSettings.getInstance(appContext).getLong("timer_time", -1L);
	}

	private int getSleepTimerLast() {
		return CachedSettings.getInstance(appContext).getInt("timer_last", -1);
	}

	private boolean isSleepTimerPlay() {
		return CachedSettings.getInstance(appContext).getBoolean("timer_play", false);
	}

	/**
	 * Saves the length and mode, schedules the timer and rebroadcasts, e.g. 900 seconds sets
	 * timer_time to now + 900000.
	 */
	private void startSleepTimer(int seconds, boolean playOnEnd) {
		saveSleepTimerLast(seconds);
		saveSleepTimerPlay(playOnEnd);
		scheduleSleep((long) (seconds * 1000));
		notifyTrackChanged(songIndex);
	}

	/**
	 * New length in seconds is the time left plus interval, e.g. 120 s left and interval -60 give
	 * 60 s; a negative result, such as interval -200, leaves the timer as it is.
	 */
	private void extendSleepTimer(int interval) {
		int countDown = (int) ((getSleepTimerTime() - System.currentTimeMillis()) / 1000L + interval);
		if (countDown >= 0) {
			CachedSettings settings = CachedSettings.getInstance(appContext);
			sleepTimerTime = System.currentTimeMillis();
			sleepTimerTime += (long) (countDown * 1000);
			settings.putLong("timer_time", sleepTimerTime);
			settings.apply();
			cancelSleepTimer();
			scheduleSleep((long) (countDown * 1000));
			notifyTrackChanged(songIndex);
		}
	}

	/**
	 * Marks the timer as unset, cancels the scheduled task and rebroadcasts so the UI hides the
	 * countdown.
	 */
	private void clearSleepTimer() {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putLong("timer_time", -1L);
		cancelSleepTimer();
		settings.apply();
		notifyTrackChanged(songIndex);
	}

	private void saveSleepTimerLast(int value) {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putInt("timer_last", value);
		sleepTimerTime = System.currentTimeMillis() + value * 1000;
		settings.putLong("timer_time", sleepTimerTime);
		settings.apply();
	}

	private void saveSleepTimerPlay(boolean value) {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putBoolean("timer_play", value);
		settings.apply();
	}

	private void setNotificationFlag(boolean value) {
		if (notification != null) {
			notification.initPending = value;
		}
	}

	private void setOptionFlag(boolean value) {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putBoolean(AppConstants.featurePrefKey, value);
		settings.apply();
	}

	private boolean getOptionFlag() {
		return CachedSettings.getInstance(appContext).getBoolean(AppConstants.featurePrefKey, true);
	}

	/**
	 * Replaces any scheduled timer task with one firing delay ms from now.
	 */
	private void scheduleSleep(long delay) {
		cancelSleepTimer();
		setTimer(appContext, delay);
		sleepTimerTime = System.currentTimeMillis() + delay;
	}

	/**
	 * Mirror of computeNextIndex walking backward: the target is the current shuffle value minus
	 * one, wrapping below 0 to size - 1, and entries without a file are skipped.
	 */
	private int computePrevIndex() {
		int prev;
		if (playlist != null && playlist.size() != emptyCount) {
			if (songIndex >= playlist.size()) {
				songIndex = 0;
			}
			int shuffleIndex = Integer.parseInt(playlist.get(songIndex).get("shuffle")) - 1;
			if (shuffleIndex < 0) {
				shuffleIndex = playlist.size() - 1;
			}
			prev = 0;
			for (int i = 0; i < playlist.size(); i++) {
				if (playlist.get(prev).get("shuffle").equals("" + shuffleIndex)) {
					if (!playlist.get(prev).get("soundUri").equals("")) {
						return prev;
					}
					shuffleIndex--;
					if (shuffleIndex < 0) {
						shuffleIndex = playlist.size() - 1;
					}
					i = 0;
				}
				prev++;
				if (prev == playlist.size()) {
					prev = 0;
				}
			}
		} else {
			prev = 0;
		}
		return prev;
	}

	/**
	 * Re-reads the setting on every call, keeping the field in step with settings.
	 */
	private int getRepeatMode() {
		repeatMode = (short) CachedSettings.getInstance(appContext).getInt("playlist_repeat", 1);
		return repeatMode;
	}

	/**
	 * Saves the mode, recomputes the next entry and rebroadcasts.
	 */
	private void setRepeatMode(short mode) {
		CachedSettings settings = CachedSettings.getInstance(appContext);
		settings.putInt("playlist_repeat", mode);
		settings.apply();
		this.repeatMode = mode;
		nextIndex = computeNextIndex();
		notifyTrackChanged(songIndex);
	}

	private boolean isShuffle() {
		shuffle = CachedSettings.getInstance(appContext).getBoolean("playlist_shuffle", false);
		return shuffle;
	}

	/**
	 * Empties the playlist and counters, broadcasts the blank state, builds a fresh player and
	 * saves the empty list, which also schedules the follow-up prepare.
	 */
	private void clearPlaylist() {
		if (playlist != null) {
			playlist.clear();
		}
		playlist = new ArrayList<>();
		emptyCount = 0;
		currentPosition = 0;
		songIndex = 0;
		clearPlaybackFlags();
		notifyTrackChanged(0);
		synchronized (playerLock) {
			if (primaryPlayer != null) {
				primaryPlayer.release();
			}
		}
		createPlayer((Runnable) null);
		savePlaylist(playlist);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
	}

	/**
	 * Logs the error kind. After a media server failure the player is reset and the current entry
	 * prepared again, resuming only if resumeOnError is set. Returning true marks the error as
	 * handled, so MediaPlayer does not go on to call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MPlayer.OnErrorListener", "Error what = " + what + " extra = " + extra);
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_UNSUPPORTED");
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_MALFORMED");
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_IO");
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_TIMED_OUT");
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_UNKNOWN");
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				synchronized (playerLock) {
					mp.reset();
					Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_SERVER_DIED");
					prepareTrack(new Runnable() {
						@Override
						public void run() {
							if (resumeOnError) {
								playAt(songIndex);
							}
						}
					});
					break;
				}
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				Log.e("MPlayer.OnErrorListener", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
				break;
			default:
				Log.e("MPlayer.OnErrorListener", "Undocumented error");
				break;
		}
		if (mp != null) {
			synchronized (playerLock) {
				try {
					Log.e("MPlayer.OnErrorListener", "Session ID = " + mp.getAudioSessionId());
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * The primary player's duration in ms, or 0 when there is no player or no tracks.
	 */
	public long getDuration3() {
		long duration = 0L;
		synchronized (playerLock) {
			if (primaryPlayer != null) {
				try {
					if (playlist != null && playlist.size() > 0) {
						duration = primaryPlayer.getDuration();
					}
				} catch (Exception e) {
					Log.e("ServicePlayer", "getDuration():::ERROR:::" + e.toString());
				}
			}
			return duration;
		}
	}

	public int getCurrentIndex() {
		return songIndex;
	}

	public int getPlaylistSize() {
		return playlist == null ? 0 : playlist.size();
	}

	private void syncState() {
	}

	private void logForegroundNotification() {
		Log.d("", "startForeground");
	}

	public void refreshTrack() {
		notifyTrackChanged(songIndex);
	}

	/**
	 * Tells the command receiver the index, whether it plays (1) or not (0) and the row id;
	 * nothing is sent while a playlist update is in progress.
	 */
	public void broadcastUiUpdate() {
		if (!updatingPlaylist) {
			try {
				Intent intent = new Intent(AppConstants.getUiUpdateAction());
				intent.setComponent(new ComponentName(appContext, AppConstants.getCommandReceiverClass()));
				intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position", songIndex);
				if (isPlaying2()) {
					intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 1);
				} else {
					intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 0);
				}
				intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.position.rowid", getCurrentRowId());
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * soundUri of every entry in list order, empty strings included; an empty array when there is
	 * no playlist.
	 */
	private String[] getSoundUris() {
		String[] results;
		if (playlist == null) {
			results = new String[0];
		} else {
			results = new String[playlist.size()];
			Iterator<HashMap<String, String>> iterator = playlist.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				results[i] = iterator.next().get("soundUri");
				i++;
			}
		}
		return results;
	}

	private String getCurrentSoundUri() {
		return playlist != null && songIndex >= 0 && playlist.size() > songIndex && playlist.get(songIndex) != null
				? playlist.get(songIndex).get("soundUri") : null;
	}

	/**
	 * Adjusts emptyCount for the change, e.g. replacing "" by a path lowers it by one. When no
	 * entry has a file playback stops; when the current entry loses its file the service moves on;
	 * when the next entry loses it the next index is recomputed. A file gained by the current or
	 * next entry triggers a rebroadcast, and the database is updated last.
	 */
	private void setTrackUri(int id, String uri) {
		if (uri.length() == 0 && playlist.get(id).get("soundUri").length() > 0) {
			emptyCount++;
		} else if (uri.length() > 0 && playlist.get(id).get("soundUri").length() == 0) {
			emptyCount--;
		}
		playlist.get(id).put("soundUri", uri);
		if (emptyCount >= playlist.size()) {
			stopAndNotify();
		} else if (id == songIndex && uri.length() == 0) {
			if (isPlaying2()) {
				playNext();
			} else {
				selectNext();
			}
		} else if (nextIndex == id && uri.length() == 0) {
			updateNextIndex();
			notifyTrackChanged(songIndex);
		}
		if ((id == songIndex || id == nextIndex) && uri.length() > 0) {
			notifyTrackChanged(songIndex);
		}
		playlistStore.updateUriAt(id, uri);
	}

	/**
	 * First list index with that soundUri, or -1.
	 */
	private int indexOfUri(String soundUri) {
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.get(i).get("soundUri").equals(soundUri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * False when the entry has an empty uri or cannot be read, e.g. an index out of range.
	 */
	private boolean hasUri(int id) {
		boolean result = false;
		try {
			result = playlist.get(id).get("soundUri").length() > 0;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Once per fresh period: goes to the foreground, clears isFresh, and restarts the visualizer
	 * on eventHandler.
	 */
	private void ensureNotificationReady() {
		if (isFresh) {
			ensureServiceStarted();
			isFresh = false;
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					clearVisualizer();
					initVisualizer();
				}
			});
		}
	}

	/**
	 * Brings back a service whose notification was marked for exit, but not while the notification
	 * is still being built: rebuilds it, re-registers the media buttons, clears the exited flag
	 * and shows the overlay again.
	 */
	private void resumeService() {
		if (!exiting && notification != null && notification.prepareToExit && notification.afterBuildHook == null) {
			CachedSettings settings = CachedSettings.getInstance(this);
			notification.reset();
			registerRemoteControl();
			settings.putBoolean("com.belnevo.musix.action.service_exited", false);
			settings.apply();
			refreshStandout();
		}
	}

	/**
	 * Puts the service back into the fresh state, shows the overlay after 500 ms and releases the
	 * visualizer; the next ensureNotificationReady call brings both back.
	 */
	private void resumeEvent() {
		if (!isFresh) {
			isFresh = true;
			refreshStandoutDelayed(500);
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					clearVisualizer();
				}
			});
		}
	}

	private void killProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Saves the skin, switches resources to the app's own package for one second, then to the
	 * skin, and rebroadcasts; below API 26 the widgets are updated too, from 26 on only the UI.
	 */
	private void updateLocale(final String skin) {
		CachedSettings settings = CachedSettings.getInstance(MainActivity.currentActivity);
		settings.putString(AppConstants.skinPkgPrefKey, skin);
		settings.apply();
		ResourceHelper.setRemoteSource(getPackageName(), null);
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			String skinName = skin;

			@Override
			public void run() {
				ResourceHelper.setRemoteSource(skinName, null);
				if (Build.VERSION.SDK_INT < 26) {
					notifyTrackChanged(songIndex);
				} else {
					broadcastTrackData(songIndex, false);
				}
			}
		}, 1000);
		notifyTrackChanged(songIndex);
	}

	/**
	 * Frees or creates the session effects only when the switch actually changes.
	 */
	private void setSessionEffects(boolean enabled) {
		boolean wasEnabled = SessionEffects.isVisFixEnabled(appContext);
		SessionEffects.setVisFixEnabled(appContext, enabled);
		if (wasEnabled && !enabled) {
			releaseSessionEffects(true);
		} else if (!wasEnabled && enabled) {
			ensureSessionEffects();
		}
	}

	private boolean isSessionEffectsEnabled() {
		return SessionEffects.isVisFixEnabled(appContext);
	}

	private void setScrobbleMode(int mode) {
		ScrobbleManager.getInstance(appContext).setScrobblerType(mode);
	}

	private int getScrobbleMode() {
		return ScrobbleManager.getInstance(appContext).getScrobblerType();
	}

	/**
	 * The 0x100 bit is stripped, so a tab and its switched-off variant share one key, e.g. 0x102
	 * and 2 both use suffix 2.
	 */
	private void saveVisualizerSettings(int value, int tab) {
		CachedSettings settings = CachedSettings.getInstance(MainActivity.currentActivity);
		settings.putInt("vs_settings_position" + (tab & ~0x100), value);
		settings.apply();
	}

	/**
	 * With nothing stored, tab 0 defaults to 1 and every other tab to 0.
	 */
	private int loadVisualizerSettings(int tab) {
		int result = CachedSettings.getInstance(MainActivity.currentActivity)
				.getInt("vs_settings_position" + (tab & ~0x100), -1);
		if ((tab & ~0x100) == 0 && result < 0) {
			result = 1;
		} else if (result < 0) {
			result = 0;
		}
		return result;
	}

	private void setFragmentFlag(boolean opened) {
		FragmentPlayer.pendingFlag = opened;
	}

	/**
	 * Starts the current entry if there are tracks and nothing is playing.
	 */
	private void resumePlaying2() {
		Log.i("headset", "resumePlaying()");
		if (hasTracks() && !isPlaying2()) {
			playAt(songIndex);
		}
	}

	private void pauseOnHeadsetDisconnect() {
		if (isPlaying2()) {
			pauseInternal(true);
		}
	}

	/**
	 * Null without a remote-control client. With the one-line preference on (default on),
	 * everything goes into the title, e.g. "[3/10] Artist - Track - Album", leaving the artist out
	 * when it is unknown; otherwise artist, album, title and track number go into separate keys.
	 */
	private RemoteControlClient.MetadataEditor buildMetadataEditor() {
		RemoteControlClient.MetadataEditor editor;
		if (remoteClient == null) {
			editor = null;
		} else {
			editor = remoteClient.editMetadata(true);
			if (!getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
					getResources().getString(ResourceHelper.getStringId("preference_key_bt_in_one_line")), true)) {
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getArtistName());
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getAlbumName());
				editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getTrackName());
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getArtistName());
				editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, this.songIndex + 1);
				editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getPlayerPosition());
			} else {
				int index = this.songIndex;
				try {
					int position = index + 1;
					if (getArtistName().equals(getString(ResourceHelper.getStringId("unknown_artist")))) {
						editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
								"[" + position + "/" + (playlist != null ? String.valueOf(playlist.size()) : "0")
								+ "] " + getTrackName() + " - " + getAlbumName());
					} else {
						editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
								"[" + position + "/" + (playlist != null ? String.valueOf(playlist.size()) : "0")
								+ "] " + getArtistName() + " - " + getTrackName() + " - " + getAlbumName());
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
		return editor;
	}

	private void notifyStateChange(String action) {
		broadcastChange(action, -1);
	}

	/**
	 * Sends nothing unless the send-tags preference is on (default on). state below 0 asks the
	 * player, 1 means playing and any other value not playing. The one-line layout puts the whole
	 * text into "track" and the app label into "artist". ListSize is an Integer when a list exists
	 * and the String "0" otherwise.
	 */
	private void broadcastChange(String action, int state) {
		if (getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
				getResources().getString(ResourceHelper.getStringId("preference_key_bt_send_tags")), true)) {
			if (!getSharedPreferences(AppConstants.getPreferencesName(), MODE_MULTI_PROCESS).getBoolean(
					getResources().getString(ResourceHelper.getStringId("preference_key_bt_in_one_line")), true)) {
				Intent intent = new Intent(action);
				try {
					intent.putExtra("id", Integer.parseInt(playlist.get(songIndex).get("row")));
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				intent.putExtra("artist", getArtistName());
				intent.putExtra("album", getAlbumName());
				intent.putExtra("track", getTrackName());
				if (state < 0) {
					intent.putExtra("playing", isPlaying2());
				} else {
					intent.putExtra("playing", state == 1);
				}
				intent.putExtra("ListSize", playlist != null ? (Serializable) Integer.valueOf(playlist.size()) : "0");
				intent.putExtra("length", getDuration3());
				intent.putExtra("position", songIndex + 1);
				intent.putExtra("playbackPosition", getPlaybackPosition());
				Log.i("bluetooth", "bluetoothNotifyChange - " + intent.getStringExtra("track"));
				sendBroadcast(intent);
			} else {
				Intent intent = new Intent(action);
				int position = songIndex + 1;
				String artist = getArtistName();
				try {
					if (artist != null && !artist.equals(getString(ResourceHelper.getStringId("unknown_artist")))) {
						intent.putExtra("track", "[" + position + "/"
								+ (playlist != null ? String.valueOf(playlist.size()) : "0") + "] "
								+ getArtistName() + " - " + getTrackName() + " - " + getAlbumName());
					} else {
						intent.putExtra("track", "[" + position + "/"
								+ (playlist != null ? String.valueOf(playlist.size()) : "0") + "] "
								+ getTrackName() + " - " + getAlbumName());
					}
					try {
						intent.putExtra("id", Integer.parseInt(playlist.get(songIndex).get("row")));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					PackageManager pm = appContext.getPackageManager();
					ApplicationInfo info = null;
					try {
						info = pm.getApplicationInfo(appContext.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
					}
					intent.putExtra("artist", (String) (info != null ? pm.getApplicationLabel(info) : "(unknown)"));
					if (state < 0) {
						intent.putExtra("playing", isPlaying2());
					} else {
						intent.putExtra("playing", state == 1);
					}
					intent.putExtra("ListSize", playlist != null ? (Serializable) Integer.valueOf(playlist.size()) : "0");
					intent.putExtra("length", getDuration3());
					intent.putExtra("position", position);
					intent.putExtra("playbackPosition", getPlaybackPosition());
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				Log.i("bluetooth", "bluetoothNotifyChange - " + intent.getStringExtra("track"));
				sendBroadcast(intent);
			}
			// While playing, and the scrobbler setting is not 2, the broadcast is sent again with
			// state 2 if the third package in the scrobbling array is installed; a missing package
			// throws NameNotFoundException and skips it. State 2 does not meet this condition, so
			// the recursion stops after one level.
			if (state > 0 && state == 1 || state < 0 && isPlaying2()) {
				try {
					if (CachedSettings.getInstance(appContext).getInt("scrobbler", 0) != 2) {
						appContext.getPackageManager().getApplicationInfo(appContext.getResources()
								.getStringArray(ResourceHelper.getArrayId("preference_array_scrobbling_package"))[2], 0);
						broadcastChange(action, 2);
					}
				} catch (PackageManager.NameNotFoundException | SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Flips the overlay setting and shows or hides the window to match, then rebroadcasts.
	 */
	protected void toggleStandout() {
		if (isStandoutEnabled()) {
			setStandoutEnabled(false);
			hideStandout();
		} else {
			setStandoutEnabled(true);
			refreshStandout();
		}
		notifyTrackChanged(songIndex);
	}

	// commands 8..11 jump to 1/5..4/5 of the track, anything else to its start
	private void seekTrack(int command) {
		// For example, a duration of 300000 gives parts of 60000, so command 10 seeks to 180000
		// and command 12 to 0.
		long part = 0L;
		switch (command) {
			case 8:
				part = 1L;
				break;
			case 9:
				part = 2L;
				break;
			case 10:
				part = 3L;
				break;
			case 11:
				part = 4L;
				break;
			default:
				break;
		}
		long target = part * (getDuration3() / 5L);
		Log.d("ServicePlayer", "seekTrack: " + target);
		seekTo((int) target, new Runnable() {
			@Override
			public void run() {
				refreshTrack();
			}
		});
	}

	/**
	 * Prepares the short point1sec.mp3 asset synchronously with a partial wake-lock mode. Failures
	 * are logged and whatever was built is returned, which is null only when the constructor
	 * itself threw.
	 */
	private TrackPlayer createSilentPlayer() {
		TrackPlayer result = null;
		try {
			result = new TrackPlayer();
			result.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
			AssetFileDescriptor fd = getAssets().openFd("point1sec.mp3");
			result.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			result.setAudioStreamType(AudioManager.STREAM_MUSIC);
			result.prepare();
			Log.d("ServicePlayer", "createSilentMediaPlayer() ok, id=" + result.getAudioSessionId());
		} catch (IOException e) {
			Log.e("ServicePlayer", "createSilentMediaPlayer()", e);
		} catch (RuntimeException e) {
			Log.e("ServicePlayer", "createSilentMediaPlayer()", e);
		}
		return result;
	}

	public int getGlobalSetting() {
		return globalSetting;
	}

	/**
	 * Registered once; it keeps the latest global setting sent by broadcast, falling back to
	 * AppConstants.seekbarMax when the extra has no int.
	 */
	private void registerConfigReceiver() {
		if (configReceiver != null) {
			return;
		}
		configReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("com.belnevo.musix.broadcastUpodataGlobalSetting")
						&& intent.hasExtra(AppConstants.globalSettingExtraKey)) {
					globalSetting = intent.getIntExtra(AppConstants.globalSettingExtraKey, AppConstants.seekbarMax);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belnevo.musix.broadcastUpodataGlobalSetting");
		registerReceiver(configReceiver, filter);
	}

	/**
	 * Runs forwarded start commands on the service's HandlerThread, reading int[] codes: 3 toggle,
	 * 4 next, 5 previous, 8 to 12 seek to fifths, 13 overlay toggle, and 113 or 114 rebroadcast.
	 * Each call is wrapped so that an exception is printed without ending the handler thread.
	 */
	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int command = ((int[]) msg.obj)[0];
			Log.d("ServicePlayer", "ServiceHandler command " + command);
			switch (command) {
				case 3:
					try {
						if (isPlaying2()) {
							pausePlayback();
						} else {
							playAt(songIndex);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 4:
					try {
						playNext();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 5:
					try {
						playPreviousTrack();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					try {
						seekTrack(command);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 13:
					try {
						toggleStandout();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 113:
				case 114:
					try {
						refreshTrack();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Serves bound clients while holding the service only through a WeakReference, so the binder
	 * does not keep it reachable; once it has been collected, every method throws
	 * NullPointerException. Most calls that change state first run ensureNotificationReady, and
	 * plain getters skip it.
	 */
	static class ServiceBinder extends UpdateService.Stub {
		WeakReference<MusicPlayerService> service;

		ServiceBinder(MusicPlayerService musicPlayerService) {
			service = new WeakReference<>(musicPlayerService);
		}

		@Override
		public String[] getSoundUris() {
			return service.get().getSoundUris();
		}

		/**
		 * The visualizer switch is checked against the new expiry immediately.
		 */
		@Override
		public void setExpiryToken(String token) {
			service.get().ensureNotificationReady();
			service.get().setExpiryFromBase64(token);
		}

		@Override
		public void setTrackUri(int id, String uri) {
			service.get().ensureNotificationReady();
			service.get().setTrackUri(id, uri);
		}

		@Override
		public void addPlaylistChunk(int offset, String[] uris, String[] albums, String[] tracks, String[] artists,
				String[] images, long[] rows, int[] times) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().addPlaylistChunk(offset, uris, albums, tracks, artists, images, rows, times);
		}

		@Override
		public void playList(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images,
				long[] rows, int[] times) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().playList(uris, albums, tracks, artists, images, rows, times);
		}

		@Override
		public void playListAt(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images,
				long[] rows, int[] times, int index) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().playList(uris, albums, tracks, artists, images, rows, times, index);
		}

		@Override
		public void addToPlaylist(String[] uris, String[] albums, String[] tracks, String[] artists, String[] images,
				long[] rows, int[] times) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().addToPlaylist(uris, albums, tracks, artists, images, rows, times);
		}

		@Override
		public void removeTrack(int index) throws RemoteException {
			service.get().removeTrack(index);
		}

		@Override
		public void removeTracks(int[] indexes) {
			service.get().removeTracks(indexes);
		}

		@Override
		public byte[] getVisualizerBytes(boolean fft) {
			return service.get().getVisualizerBytes(fft);
		}

		@Override
		public void playFrom(int index, int position) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().playAt(index);
		}

		@Override
		public void notifyTrackChanged(int index) {
			service.get().ensureNotificationReady();
			service.get().notifyTrackChanged(index);
		}

		@Override
		public void updateWidgets() {
			service.get().ensureNotificationReady();
			service.get().updateWidgets();
		}

		@Override
		public int pause() throws RemoteException {
			service.get().ensureNotificationReady();
			return service.get().pausePlayback();
		}

		@Override
		public void restartMediaControls() {
			service.get().ensureNotificationReady();
			service.get().restartMediaControls();
		}

		@Override
		public boolean stop() throws RemoteException {
			service.get().ensureNotificationReady();
			return service.get().stopAndNotify();
		}

		@Override
		public boolean stopSilently() throws RemoteException {
			service.get().ensureNotificationReady();
			return service.get().stopInternal(false);
		}

		@Override
		public void refreshMetadata() {
			service.get().ensureNotificationReady();
			service.get().refreshMetadata();
		}

		@Override
		public void selectNext() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().selectNext();
		}

		@Override
		public void updateNextIndex() {
			service.get().ensureNotificationReady();
			service.get().updateNextIndex();
		}

		@Override
		public void playNext() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().playNext();
		}

		@Override
		public void playPrevious() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().playPreviousTrack();
		}

		@Override
		public void resetScrolling() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().resetScrolling();
		}

		@Override
		public boolean isScrolling() throws RemoteException {
			return service.get().isScrolling();
		}

		@Override
		public void scrollToPosition(int position) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().scrollToPosition(position);
		}

		@Override
		public void refreshTrack() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().refreshTrack();
		}

		@Override
		public void setVolume(int volume) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().setVolume((float) volume);
		}

		@Override
		public void setSongIndex(int index) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().setIndexSkipEmpty(index);
		}

		@Override
		public void setShuffle(boolean shuffle) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().setShuffle(shuffle);
		}

		@Override
		public void setRepeatMode(int mode) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().setRepeatMode((short) mode);
		}

		@Override
		public boolean isShuffle() throws RemoteException {
			return service.get().isShuffle();
		}

		@Override
		public int getRepeatMode() throws RemoteException {
			return service.get().getRepeatMode();
		}

		@Override
		public void setBalance(int balance, boolean enabled) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().applyVolumeCurve(balance, enabled);
		}

		@Override
		public int getCurrentRowId() throws RemoteException {
			return service.get().getCurrentRowId();
		}

		@Override
		public void setEqualizer(int band1, int band2, int band3, int band4, int band5, int band6, int band7,
				int band8, int height, int bass, int balance, boolean enabled) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().applyEqualizerBands(band1, band2, band3, band4, band5, band6, band7, band8,
					height, bass, balance, enabled);
		}

		@Override
		public void updateTrack() throws RemoteException {
			service.get().refreshTrack();
		}

		@Override
		public void setPlaylistId(int id) throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().playlistId = id;
		}

		@Override
		public int getPlaylistId() throws RemoteException {
			return service.get().playlistId;
		}

		@Override
		public String getAlbumName() throws RemoteException {
			return service.get().getAlbumName();
		}

		@Override
		public String getTrackName() throws RemoteException {
			return service.get().getTrackName();
		}

		@Override
		public String getNextTrackText() throws RemoteException {
			return service.get().getNextTrackText();
		}

		@Override
		public String getArtistName() throws RemoteException {
			return service.get().getArtistName();
		}

		@Override
		public String getAlbumImage() throws RemoteException {
			return service.get().getAlbumImage();
		}

		@Override
		public int getAudioSessionId() throws RemoteException {
			return service.get().getAudioSessionId2();
		}

		/**
		 * Both isPlaying and isActive report isPlayingOrFading, so during fades they follow
		 * playState.
		 */
		@Override
		public boolean isPlaying() throws RemoteException {
			return service.get().isPlayingOrFading();
		}

		@Override
		public boolean isActive() throws RemoteException {
			return service.get().isPlayingOrFading();
		}

		@Override
		public boolean hasTracks() throws RemoteException {
			service.get().ensureNotificationReady();
			return service.get().hasTracks();
		}

		@Override
		public int getPosition() throws RemoteException {
			return service.get().getPlayerPosition();
		}

		@Override
		public int getCurrentIndex() throws RemoteException {
			return service.get().getCurrentIndex();
		}

		@Override
		public void rewindToStart() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().rewindToStart();
		}

		@Override
		public void stopAutoNext() throws RemoteException {
			service.get().stopAutoNext();
		}

		@Override
		public long getDuration() throws RemoteException {
			return service.get().getDuration3();
		}

		@Override
		public int getPlaylistSize() throws RemoteException {
			return service.get().getPlaylistSize();
		}

		@Override
		public int getEmptyCount() throws RemoteException {
			return service.get().countEmptyTracks();
		}

		@Override
		public void logForeground() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().logForegroundNotification();
		}

		@Override
		public void sync() throws RemoteException {
			service.get().syncState();
		}

		@Override
		public void clearPlaylist() throws RemoteException {
			service.get().ensureNotificationReady();
			service.get().clearPlaylist();
		}

		@Override
		public void prepare() {
			service.get().ensureNotificationReady();
			service.get().prepareTrack();
		}

		@Override
		public void setPositionFromUi(int position) {
			service.get().ensureNotificationReady();
			service.get().setPositionFromUi(position);
		}

		@Override
		public boolean isTrackSent() {
			return service.get().isTrackSent();
		}

		@Override
		public String getNextTrackTitle() {
			return service.get().getNextTrackTitle();
		}

		@Override
		public String getTrackCountText() {
			return service.get().getTrackCountText();
		}

		@Override
		public int getTrackDuration() {
			return service.get().getTrackDuration();
		}

		@Override
		public String getTrackInfoText() {
			return service.get().getTrackInfoText();
		}

		@Override
		public String getPlaylistName() {
			return service.get().getPlaylistName();
		}

		@Override
		public int getPlaybackPosition() {
			return service.get().getPlaybackPosition();
		}

		@Override
		public int getPlaybackState() {
			return service.get().getPlaybackState();
		}

		@Override
		public String getCoverPath() {
			return service.get().getCoverPath();
		}

		@Override
		public void restoreState() {
			service.get().ensureNotificationReady();
			service.get().restoreState();
		}

		@Override
		public void setPlaylistName(String name) {
			service.get().ensureNotificationReady();
			service.get().setPlaylistName(name);
		}

		@Override
		public String[] getHistoryCounts() {
			return service.get().getHistoryCounts();
		}

		@Override
		public String[] getHistoryNames() {
			return service.get().getHistoryNames();
		}

		@Override
		public void broadcastUiUpdate() {
			service.get().broadcastUiUpdate();
		}

		@Override
		public void moveTrack(int from, int to) {
			service.get().ensureNotificationReady();
			service.get().moveTrack(from, to);
		}

		@Override
		public void requestReload() {
			service.get().ensureNotificationReady();
			service.get().requestReload();
		}

		@Override
		public void setCurrentIndex(int index) {
			service.get().ensureNotificationReady();
			service.get().setCurrentIndex(index);
		}

		@Override
		public boolean checkServiceExited() {
			return service.get().checkStartSystem();
		}

		@Override
		public long getSleepTimerTime() {
			return service.get().getSleepTimerTime();
		}

		@Override
		public int getSleepTimerLast() {
			return service.get().getSleepTimerLast();
		}

		@Override
		public boolean isSleepTimerPlay() {
			return service.get().isSleepTimerPlay();
		}

		@Override
		public void startSleepTimer(int seconds, boolean playOnEnd) {
			service.get().ensureNotificationReady();
			service.get().startSleepTimer(seconds, playOnEnd);
		}

		@Override
		public void extendSleepTimer(int interval) {
			service.get().ensureNotificationReady();
			service.get().extendSleepTimer(interval);
		}

		@Override
		public void clearSleepTimer() {
			service.get().ensureNotificationReady();
			service.get().clearSleepTimer();
		}

		@Override
		public void setFadePlay(boolean enabled) {
			service.get().ensureNotificationReady();
			service.get().setFadePlay(enabled);
		}

		@Override
		public void setCrossfade(boolean enabled, int length) {
			service.get().ensureNotificationReady();
			service.get().setCrossfade(enabled, length);
		}

		@Override
		public void setManualCrossfadeLength(int length) {
			service.get().ensureNotificationReady();
			service.get().setManualCrossfadeLength(length);
		}

		@Override
		public boolean isFadePlay() {
			return service.get().isFadePlay();
		}

		@Override
		public boolean isCrossfade() {
			return service.get().isCrossfade();
		}

		@Override
		public int getCrossfadeLength() {
			return service.get().getCrossfadeLength();
		}

		@Override
		public int getManualCrossfadeLength() {
			return service.get().getManualCrossfadeLength();
		}

		@Override
		public void setOptionFlag(boolean value) {
			service.get().ensureNotificationReady();
			service.get().setOptionFlag(value);
		}

		@Override
		public boolean getOptionFlag() {
			return service.get().getOptionFlag();
		}

		@Override
		public void setNotificationFlag(boolean value) {
			service.get().setNotificationFlag(value);
		}

		@Override
		public void setNotificationCompact(boolean compact) {
			try {
				service.get().notification.hudSuppressed = compact;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getCurrentSoundUri() {
			return service.get().getCurrentSoundUri();
		}

		@Override
		public boolean isPrepared() {
			return service.get().isPrepared();
		}

		@Override
		public boolean isStandoutEnabled() {
			return service.get().isStandoutEnabled();
		}

		@Override
		public void setStandoutEnabled(boolean enabled) {
			service.get().ensureNotificationReady();
			service.get().setStandoutEnabled(enabled);
		}

		@Override
		public void resumeService() {
			service.get().ensureNotificationReady();
			service.get().resumeService();
		}

		@Override
		public void refreshStandoutDelayed(int delay) {
			service.get().ensureNotificationReady();
			service.get().refreshStandoutDelayed(delay);
		}

		@Override
		public void saveVisualizerSettings(int value, int tab) {
			service.get().ensureNotificationReady();
			service.get().saveVisualizerSettings(value, tab);
		}

		@Override
		public int loadVisualizerSettings(int tab) {
			return service.get().loadVisualizerSettings(tab);
		}

		@Override
		public int loadVisualizerTab() {
			return service.get().loadVisualizerTab();
		}

		@Override
		public void saveVisualizerTab(int tab) {
			service.get().ensureNotificationReady();
			service.get().saveVisualizerTab(tab);
		}

		@Override
		public void setFragmentFlag(boolean opened) {
			service.get().ensureNotificationReady();
			service.get().setFragmentFlag(opened);
		}

		@Override
		public void saveOscilloscopePreset(String title, int presetId, int effectId, boolean b, boolean h,
				int speed, int quality, boolean glowing, boolean glowingLot) {
			service.get().ensureNotificationReady();
			service.get().oscilloscopePresetsStore.savePreset(title, presetId, effectId, b, h, speed, quality,
					glowing, glowingLot);
		}

		@Override
		public String[] loadOscilloscopePreset(String name) {
			return service.get().oscilloscopePresetsStore.loadPreset(name);
		}

		@Override
		public void addBuiltInOscilloscopePresets() {
			service.get().ensureNotificationReady();
			service.get().oscilloscopePresetsStore.addBuiltInPresets();
		}

		@Override
		public void addBuiltInWavePresets() {
			service.get().ensureNotificationReady();
			service.get().waveVisualizerPresetsStore.addBuiltInPresets();
		}

		@Override
		public String[] getOscilloscopePresetNames() {
			return service.get().oscilloscopePresetsStore.getPresetNames();
		}

		@Override
		public void removeOscilloscopePreset(String name) {
			service.get().ensureNotificationReady();
			service.get().oscilloscopePresetsStore.removePreset(name);
		}

		@Override
		public void saveWavePreset(String name, int[] points, boolean standard, int color1, boolean fill1,
				int color2, boolean fill2, boolean glowing, boolean glowingLot) {
			service.get().ensureNotificationReady();
			service.get().waveVisualizerPresetsStore.savePreset(name, points, standard, color1, fill1, color2,
					fill2, glowing, glowingLot);
		}

		@Override
		public String[] loadWavePreset(String name) {
			return service.get().waveVisualizerPresetsStore.loadPreset(name);
		}

		@Override
		public String[] getWavePresetNames() {
			return service.get().waveVisualizerPresetsStore.getPresetNames();
		}

		@Override
		public void removeWavePreset(String name) {
			service.get().ensureNotificationReady();
			service.get().waveVisualizerPresetsStore.removePreset(name);
		}

		@Override
		public void initVisualizer() {
			service.get().ensureNotificationReady();
			service.get().initVisualizer();
		}

		@Override
		public void setScrobbleMode(int mode) {
			service.get().ensureNotificationReady();
			service.get().setScrobbleMode(mode);
		}

		@Override
		public int getScrobbleMode() {
			return service.get().getScrobbleMode();
		}

		@Override
		public void clearVisualizer() {
			service.get().ensureNotificationReady();
			service.get().clearVisualizer();
		}

		@Override
		public void updateTrackInfo(String path, String name, String artist, String album, String artwork) {
			service.get().ensureNotificationReady();
			service.get().updateTrackInfo(path, name, artist, album, artwork);
		}

		@Override
		public int indexOfUri(String uri) {
			return service.get().indexOfUri(uri);
		}

		@Override
		public boolean hasUri(int id) {
			return service.get().hasUri(id);
		}

		@Override
		public int getGlobalSetting() {
			return service.get().getGlobalSetting();
		}

		@Override
		public void resetStandoutHelp() {
			service.get().ensureNotificationReady();
			service.get().resetStandoutHelp();
		}

		/**
		 * Time after which the lock screen may close, from computeLockTime.
		 */
		@Override
		public long getLockTime() {
			return service.get().computeLockTime();
		}

		@Override
		public boolean isSessionEffectsEnabled() {
			return service.get().isSessionEffectsEnabled();
		}

		@Override
		public void setSessionEffects(boolean enabled) {
			service.get().ensureNotificationReady();
			service.get().setSessionEffects(enabled);
		}

		@Override
		public void loadSkin(String skin) {
			service.get().updateLocale(skin);
		}

		@Override
		public void killProcess() {
			service.get().killProcess();
		}

		@Override
		public void releaseService() {
			service.get().resumeEvent();
		}

		@Override
		public void activate() {
			service.get().ensureNotificationReady();
		}
	}

	/**
	 * Releases a visualizer on an AsyncTask thread under playerLock, detaching its listener and
	 * disabling it first, then clears the static visualizer and task so initVisualizer builds a
	 * new one.
	 */
	private static class VisualizerTask extends AsyncTask {
		Visualizer visualizer;

		@Override
		protected Object doInBackground(Object[] params) {
			return releaseVisualizer((Visualizer[]) params);
		}

		protected Void releaseVisualizer(Visualizer... visualizers) {
			visualizer = visualizers[0];
			synchronized (playerLock) {
				if (visualizer != null) {
					try {
						visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate(), false, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						visualizer.setEnabled(false);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					visualizer.release();
					MusicPlayerService.visualizer = null;
					visualizerTask = null;
				}
				return null;
			}
		}
	}
}
