package com.belnevo.musix;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends FragmentActivity
{
	public static int		viewPagerPosition			= 1;
	
	static final String		logTag						= MainActivity.class.getSimpleName();
	public static boolean inTagMode						= false;
	public static ArrayList<Item> libraryItems;
	public static HashMap<Integer, ArrayList<Item>> itemsByPage;
	public static boolean flag = false;
	
	public static boolean aboutShown                    = false;
	public static boolean isLoaded = false;
	public static String encodedExpiry = "";
	public static String currentTrackTitle              = null;
	public static int currentPlaylistId                 = 0;
	public static int currentPosition                 = 0;
	public static ArrayList<Long> deleteIds = new ArrayList<Long>();
	public static UpdateService playerService 			= null;

	protected PopupWindow menuPopup;
	
	public static DialogManager playerController = null;
	public static Bitmap coverBitmap = null;
	private static boolean needsLoad = true;

	public interface Callback
	{
		void onFinished();
	}

	public interface ActionCallback
	{
		void onAction();
	}

	void checkReminder()
	{
		long now = System.currentTimeMillis();
		// encodedExpiry holds a Base64-encoded expiry time in milliseconds
		byte[] raw = Base64.decode(encodedExpiry, Base64.DEFAULT);
		String decodedValue = "0";
		try
		{
			decodedValue = new String(raw, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// parseLong throws NumberFormatException when the decoded text is not a decimal number.
		Long expiry = Long.parseLong(decodedValue);
		// If the decoded expiry is at or before now, the end dialog shows immediately. Otherwise
		// it is deferred by the remaining milliseconds.
		if (expiry - now <= 0)
		{
			playerController.showEndDialog(-1, -1);
		}
		else
		{
			// The Handler binds to the calling thread's looper. When it fires, the end dialog is
			// skipped while backgroundLoader reports itself active.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (backgroundLoader == null || !backgroundLoader.isActive())
					{
						playerController.showEndDialog(-1, -1);
					}

				}
			}, expiry - System.currentTimeMillis());

			// The daily reminder is only scheduled when more than 10,000 ms (10 s) remain before
			// expiry.
			if (expiry - System.currentTimeMillis() > 10 * 1000)
			{
				long past = CachedPrefs.getInstance(currentActivity).getLong("remind_date",0L);
				// remind_date is written only when no value is stored yet, so later calls keep the
				// first timestamp.
				if (past==0){
					now = System.currentTimeMillis();
					CachedPrefs pref = CachedPrefs.getInstance(currentActivity);
					pref.putLong("remind_date",now);
					pref.flush();
				}
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				BootScheduler.getInstance(this).requestSchedule(103, 2, 1000 * 60 * 60 * 24, new Runnable()
				{
					@Override
					public void run()
					{
						if (backgroundLoader == null || !backgroundLoader.isActive())
						{
							playerController.showRemindDialog();
						}

					}
				});
			}
		}
	}

	public static void prepareQueue(Context context)
	{
		turnCursors = new ArrayList<Cursor>();
		HashMap<Integer, ArrayList<Item>> result = new HashMap<Integer, ArrayList<Item>>();
		MediaDatabase gr = MediaDatabase.getInstance(context);
		ArrayList<Integer> turnIds = new ArrayList<Integer>();
		Cursor turns = gr.getAllTurns();
		int[] turnIds1 = new int[turns.getCount()];
		if (turnIds1.length != 0)
		{
			for (int i = 0; i < turnIds1.length; i++)
			{
				turns.moveToPosition(i);

				int id = turns.getInt(turns.getColumnIndex("turn_id"));

				turnIds1[i] = id;
				Cursor c = gr.getTurnSongs(id);
				turnCursors.add(c);
			}
		}
		turns.close();
		int i = 0;
		// Cursor i belongs to turnIds1[i], because both lists were filled in the same loop order.
		for (Cursor c : turnCursors)
		{
			int c_id = turnIds1[i];
			int count = 0;

			try
			{
				count = c.getCount();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			ArrayList<Item> curr = new ArrayList<Item>(count);

			for (int j = 0; j < count; j++)
			{
				c.moveToPosition(j);
				// The first nine columns are read by position, so the query's column order must
				// match the Item constructor's parameter order.
				curr.add(new Item(
						c.getLong(0),
						c.getString(1),
						c.getInt(2),
						c.getInt(3),
						c.getString(4),
						c.getLong(5),
						c.getString(6),
						c.getString(7),
						c.getString(8),
						c.getInt(c.getColumnIndex("turn_support_id")),
						c.getInt(c.getColumnIndex("status")),
						c.getInt(c.getColumnIndex("play")),
						c.getInt(c.getColumnIndex("favorite")),
						c.getInt(c.getColumnIndex("year")),
						c.getLong(c.getColumnIndex("date_added")),
						c.getLong(c.getColumnIndex("file_date")),
						c.getInt(c.getColumnIndex("position")),
						c.getInt(c.getColumnIndex("track")),
						c.getLong(c.getColumnIndex("listing_count")),
						c.getString(c.getColumnIndex("album_art"))
				));
			}

			try
			{
				result.put(c_id, curr);
			}
			catch (Exception e)
			{
				Log.e("prepareQueue", "ERROR:::" + e.toString());
			}

			i++;
			c.close();
		}
		turnCursors = null;

		// The new map is built off to the side and swapped in whole under the class lock, so
		// readers never see a half-filled map.
		synchronized (MainActivity.class)
		{
			itemsByPage = result;
		}
		// currentPosition is reset to 0 when the current playlist has no page or the position
		// falls outside 0..size-1. For example, size 5 with position 5 becomes 0.
		if (itemsByPage.get(currentPlaylistId) == null || (currentPosition > itemsByPage.get(currentPlaylistId).size() - 1) || (currentPosition < 0))
		{
			currentPosition = 0;
		}
	}

	private static void resetState()
	{

	}

	public static String[] paths, labels, artists, albums, mediaIds;
	public static ArrayList<Cursor> turnCursors = null;
	public static Activity currentActivity;
	public static ItemLists backgroundLoader = null;
	public static int[] trackIds;
	public static long[] durations;
	public static RelativeLayout leftPanel;
	private static MediaDatabase genreResolver;
	private static VerticalSeekBarForVolume leftVolumeSlider;
	private static VerticalSeekBarForVolume rightVolumeSlider;
	private static Context appContext;

	public static String getTrackName(MediaDatabase base, int id)
	{

		String name = null;
		try
		{
			// The cached library item is preferred, and the database is queried only for ids not
			// in it. Any exception yields null.
			Item currCursor = findItem(id);
			if (currCursor == null)
			{
				name = base.getSongTitle(id);
			}
			else
			{
				name = currCursor.getTitle();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Loads the library on first use, then does a linear scan by song id. Returns null when
	 * nothing matches or the library is unavailable.
	 */
	public static Item findItem(int id)
	{
		if (libraryItems == null)
		{
			libraryItems = getAllTracks(MainActivity.currentActivity);
		}
		if (libraryItems != null)
		{
			for (Item curr : libraryItems)
			{
				if (curr.getSongId() == id)
				{
					return curr;
				}
			}
		}
		return null;
	}

	/**
	 * This is static synchronized, so it is serialised with the synchronized(MainActivity.class)
	 * blocks elsewhere. It replaces only this turn's page.
	 */
	public static synchronized void loadTurnTracks(Context context, int position, boolean runUpdate)
	{
		MediaDatabase gr = MediaDatabase.getInstance(context);
		Cursor loader = gr.getTurnSongs(position);
		int count = loader.getCount();
		ArrayList<Item> curr = new ArrayList<Item>(count);

		for (int i = 0; i < count; i++)
		{
			loader.moveToPosition(i);
			curr.add(new Item(
					loader.getInt(0),
					loader.getString(1),
					loader.getInt(2),
					loader.getInt(3),
					loader.getString(4),
					loader.getLong(5),
					loader.getString(6),
					loader.getString(7),
					loader.getString(8),
					loader.getInt(loader.getColumnIndex("turn_support_id")),
					loader.getInt(loader.getColumnIndex("status")),
					loader.getInt(loader.getColumnIndex("play")),
					loader.getInt(loader.getColumnIndex("favorite")),
					loader.getInt(loader.getColumnIndex("year")),
					loader.getLong(loader.getColumnIndex("date_added")),
					loader.getLong(loader.getColumnIndex("file_date")),
					loader.getInt(loader.getColumnIndex("position")),
					loader.getInt(loader.getColumnIndex("track")),
					loader.getLong(loader.getColumnIndex("listing_count")),
					loader.getString(loader.getColumnIndex("album_art"))
			));
		}
		loader.close();
		itemsByPage.put(position, curr);
		// The turn name and type are looked up by turn id through indexOfTurn.
		if (runUpdate)
			new UpdateNotifier(appContext).notifyTurnUpdated(FragmentTurn.turns.get(FragmentTurn.indexOfTurn(position)).getName(), FragmentTurn.turns.get(FragmentTurn.indexOfTurn(position)).getType(), position);

	}

	public static void loadAllTracks(Context context)
	{
		// needsLoad is cleared before querying, so getAllTracks never starts a second load, even
		// when this one finds no songs.
		needsLoad = false;
		MediaDatabase gr = MediaDatabase.getInstance(context);
		Cursor loader;
		ArrayList<Item> curr = new ArrayList<Item>();
		loader = gr.getAllSongs();
		if (loader != null && loader.moveToFirst())
		{
			do
			{
				// Library items have no queue data: turn_support_id, status and play are 0.
				// Favorite comes from column 9 and position from _id.
				curr.add(new Item(
						loader.getLong(0),
						loader.getString(1),
						loader.getInt(2),
						loader.getInt(3),
						loader.getString(4),
						loader.getLong(5),
						loader.getString(6),
						loader.getString(7),
						loader.getString(8),
						0L,
						0,
						0,
						loader.getInt(9),
						loader.getInt(loader.getColumnIndex("year")),
						loader.getLong(loader.getColumnIndex("date_added")),
						loader.getLong(loader.getColumnIndex("file_date")),
						loader.getInt(loader.getColumnIndex("_id")),
						loader.getInt(loader.getColumnIndex("track")),
						loader.getLong(loader.getColumnIndex("listing_count")),
						loader.getString(loader.getColumnIndex("album_art"))
				));
			}
			while (loader.moveToNext());
			loader.close();
		}
		synchronized (MainActivity.class)
		{
			// An empty or failed query still publishes an empty list, not null.
			libraryItems = curr;
		}
	}
	public static ArrayList<Item> getAllTracks(Context context)
	{
		// The fast path reads without the lock. The recheck inside the lock keeps two callers from
		// both loading.
		if (libraryItems != null)
		{
			return libraryItems;
		}
		else
		{
			synchronized (MainActivity.class)
			{
				if (needsLoad && libraryItems == null)
				{
					loadAllTracks(context);
				}
			}
			return libraryItems;
		}
	}
	public static void createTracksArrays()
	{
		Log.i(logTag, "createTracksArraysForPlayer()");
		try
		{
			int size = itemsByPage.get(currentPlaylistId).size();
			labels = new String[size];
			artists = new String[size];
			albums = new String[size];
			paths = new String[size];
			mediaIds = new String[size];
			trackIds = new int[size];
			durations = new long[size];

			// All seven arrays are parallel: index i in each describes the same item of the
			// current page.
			for (int i = 0; i < size; i++)
			{
				Item item = itemsByPage.get(currentPlaylistId).get(i);
				// When bit 0x4 of the play flags is set, the label is blank instead of the item's
				// label.
				if ((item.getPlayFlags() & 0x4) == 0)
				{
					labels[i] = item.getLabel();
				}
				else
				{
					labels[i] = "";
				}
				artists[i] = item.getArtist();
				albums[i] = item.getAlbum();
				paths[i] = item.getPath();
				mediaIds[i] = item.getTitle();
				trackIds[i] = (int) item.getTrackId();
				durations[i] = item.getId();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void playTrackAt(final int position)
	{
		startPlayback(-1, false, new Runnable()
		{
			@Override
			public void run()
			{
				NowPlayingFragment.startPlayingTrack(NowPlayingFragment.mainActivity, currentPlaylistId, position, -1);
			}
		});
	}

	public static void restartPlayback()
	{
		startPlayback(-1, false, null);
	}

	public static void playWithShuffle(boolean shufflePlaylist)
	{
		startPlayback(-1, shufflePlaylist, null);
	}

	public static void startPlaybackAt(int trackIndex)
	{
		startPlayback(trackIndex, false, null);
	}

	public static void startPlayback(final int startIndex, final boolean shufflePlaylist, final Runnable onFinished)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{

					Log.d("AsyncTask", "ActivityMain 5342 start");
					createTracksArrays();
					try
					{
						if (playerService != null)
						{
							// The queue is only rebuilt when the player is idle, when isLoaded is
							// set, or when shuffle is requested. Otherwise only removeAt below
							// runs.
							if ( !playerService.isPlaying() || isLoaded || shufflePlaylist) {
								CachedSettings cs = CachedSettings.getInstance(MainActivity.currentActivity);
								// The stored shuffle setting is cleared before every queue
								// rebuild, including when shufflePlaylist is true.
								cs.putBoolean("playlist_shuffle", false);
								// large queues are handed to the player in chunks of 1000 tracks
								if (MainActivity.labels.length > 1000) {
									for(int j = 0; j < MainActivity.labels.length / 1000; j++)
									{
										// With more than 1000 tracks, the queue goes to the player
										// in full 1000-track chunks numbered by j. For 2,500
										// tracks, chunks 0 and 1 cover indices 0–1999 here, and
										// the remaining 500 go through setTracksAt below.
										playerService.setTrackInfo(j, Arrays.copyOfRange(MainActivity.labels, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.artists, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.albums, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.paths, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.mediaIds, j * 1000, (j * 1000 + 1000)),
												Arrays.copyOfRange(MainActivity.durations, j * 1000, j * 1000 + 1000),
												Arrays.copyOfRange(MainActivity.trackIds, j * 1000, j * 1000 + 1000));
									}
									// rest is the tail past the last full chunk. For exactly 2,000
									// tracks it is 0, so setTracksAt receives empty arrays and
									// only startIndex.
									int rest = MainActivity.labels.length % 1000;
									playerService.setTracksAt(Arrays.copyOfRange(MainActivity.labels, MainActivity.labels.length - rest, MainActivity.labels.length),
											Arrays.copyOfRange(MainActivity.artists, MainActivity.artists.length - rest, MainActivity.artists.length),
											Arrays.copyOfRange(MainActivity.albums, MainActivity.albums.length - rest, MainActivity.albums.length),
											Arrays.copyOfRange(MainActivity.paths, MainActivity.paths.length - rest, MainActivity.paths.length),
											Arrays.copyOfRange(MainActivity.mediaIds, MainActivity.mediaIds.length - rest, MainActivity.mediaIds.length),
											Arrays.copyOfRange(MainActivity.durations, MainActivity.durations.length - rest, MainActivity.durations.length),
											Arrays.copyOfRange(MainActivity.trackIds, MainActivity.trackIds.length - rest, MainActivity.trackIds.length),
											startIndex);
								} else {

									// At 1000 tracks or fewer, setTrackInfo is called with -1 and
									// nulls before the whole queue is passed in one setTracksAt
									// call.
									playerService.setTrackInfo(
											-1,
											null, null, null, null, null, null, null
									);
									playerService.setTracksAt(MainActivity.labels, MainActivity.artists, MainActivity.albums, MainActivity.paths, MainActivity.mediaIds, MainActivity.durations, MainActivity.trackIds, startIndex);
								}
							}
							if (playerService != null) {
								playerService.removeAt(MainActivity.genreResolver.getTurnName(MainActivity.currentPlaylistId));
							}

						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						// A RemoteException stops the rest of the queue transfer and triggers a
						// reconnect.
						MainActivity.reconnectService();
					}
					Log.d("AsyncTask", "ActivityMain 5342 end");

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// onPostExecute runs on the UI thread after doInBackground, so onFinished always
				// sees the arrays built there.
				if (onFinished != null)
				{
					onFinished.run();
				}
			}
		}.execute();
	}

	public static void updateDatabaseRows(Context context)
	{
		try
		{

			MediaDatabase gr = MediaDatabase.getInstance(context);
			long start = System.currentTimeMillis();
			Log.i("updateRows", "updateRows - start");
			Cursor turns = gr.getAllTurns();
			// Only turns that already have a cached page are written back. Each row's position is
			// its 0-based index in that page.
			String[] turnNames = new String[turns.getCount()]; //total count of our Playlists
			if (turnNames.length != 0)
			{
				for (int i = 0; i < turnNames.length; i++)
				{
					turns.moveToPosition(i);
					int turnId = turns.getInt(turns.getColumnIndex("turn_id"));
					Log.i("updateRows", "turn_id - " + turnId);
					if (itemsByPage.get(turnId) != null)
					{
						int count = itemsByPage.get(turnId).size();
						long[] ids = new long[count];
						int[] positions = new int[count];
						int[] playValues = new int[count];
						for (int j = 0; j < ids.length; j++)
						{
							ids[j] = itemsByPage.get(turnId).get(j).getId();
							positions[j] = j; //netto position in Playlist starting from 0
							playValues[j] = itemsByPage.get(turnId).get(j).getPlayFlags();
						}
						gr.updateTurnRows(ids, positions, playValues, 0);
					}
				}
			}
			Log.i("updateRows", "updateRows - finished " + (System.currentTimeMillis() - start));
			turns.close();
		}
		catch (Exception e)
		{
			Log.e("updateRows", "ERROR:::" + e.toString());
			e.printStackTrace();
		}
	}

	public static void deleteDatabaseRows(Context context)
	{
		try
		{
			MediaDatabase gr = MediaDatabase.getInstance(context);
			long start = System.currentTimeMillis();
			Log.i("deleteRows", "deleteRows - start");
			try
			{
				gr.deleteSongs(deleteIds);
			}
			catch (Exception e)
			{
				Log.e("deleteRows", "ERROR:::" + e.getMessage());

			}
			// Integer division by 1000 logs whole seconds, so runs under a second log 0.
			Log.i("deleteRows", "deleteRows - finished " + (System.currentTimeMillis() - start) / 1000);
		}
		catch (Exception e)
		{
			Log.e("deleteRows", "ERROR:::" + e.getMessage());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{

		// Focus is captured before dispatch, because the touch itself can move focus away from the
		// text field.
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (view instanceof EditText)
		{
			View w = getCurrentFocus();
			if (w != null)
			{
				int scrcoords[] = new int[2];
				w.getLocationOnScreen(scrcoords);
				// These convert the raw screen point into the coordinate space of w's parent, so
				// that it can be compared with w's left, top, right and bottom.
				float x = event.getRawX() + w.getLeft() - scrcoords[0];
				float y = event.getRawY() + w.getTop() - scrcoords[1];

				// hide the keyboard when a touch ends outside the focused text field
				if (event.getAction() == MotionEvent.ACTION_UP
						&& (x < w.getLeft() || x >= w.getRight()
						|| y < w.getTop() || y > w.getBottom()))
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				}
			}
		}

		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev)
	{
		// The menu and volume keys are consumed on both down and up, but act only on down. They
		// fall back to default handling only if the action throws.
		boolean handled = true;
		switch (ev.getKeyCode())
		{
			case KeyEvent.KEYCODE_MENU:
				if (ev.getAction() == KeyEvent.ACTION_DOWN)
				{
					try
					{
						menuPopup = new PopupWindow();
						showPopup(this, menuPopup, viewPagerPosition, leftPanel.getRight() - leftPanel.getLeft(), 0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handled = super.dispatchKeyEvent(ev);
					}
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (ev.getAction() == KeyEvent.ACTION_DOWN)
				{
					try
					{
						audioManager.adjustStreamVolume(
								AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
						);
						// Both sliders mirror the music stream volume after each step.
						leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handled = super.dispatchKeyEvent(ev);
					}

				}

				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (ev.getAction() == KeyEvent.ACTION_DOWN)
				{
					try
					{
						audioManager.adjustStreamVolume(
								AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_LOWER,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
						);
						leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						handled = super.dispatchKeyEvent(ev);
					}

				}
				break;
			default:
				handled = super.dispatchKeyEvent(ev);
		}

		return handled;
	}
	protected MenuItem getController()
	{
		return null;
	}
	public class VolumeObserver extends ContentObserver {
		Context context;
		boolean pending;
		int changeCount = 0;

		public VolumeObserver(Context c, Handler handler) {
			super(handler);
			context = c;
			pending = false;
		}

		@Override
		public boolean deliverSelfNotifications() {

			return super.deliverSelfNotifications();
		}

		/**
		 * Keeps the sliders in step with volume changes made outside these key handlers. Sliders
		 * not yet created are skipped.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if (leftVolumeSlider != null)
				leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			if (rightVolumeSlider != null)
				rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	private AudioManager audioManager;

	boolean loading = false;

	private class MediaScanReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_STARTED))
			{
				Log.d(logTag, "Media Scanner Started");
			}

			if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_FINISHED))
			{
				Log.d(logTag, "Media Scanner Finished - trying to update our DB");
				MediaScanner s = new MediaScanner(appContext);
				s.updateArtist(5);
			}

			if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE))
			{
				android.net.Uri uri = intent.getData();
				String str = uri.toString();
				Log.d(logTag, "Media Scanner File "+str);
			}
		}
	}
}
