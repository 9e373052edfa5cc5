/*
 * Turns a cursor of tracks into a play turn and starts it. The background step sets the turn's
 * start point. It clears turn 0 if it is the target, appends one database row per cursor row after
 * the highest position and reloads the tab's tracks. It then computes the info-panel texts. While
 * doing so, publishProgress sends a play/pause button name to the UI thread for the side skins.
 * onPostExecute starts playback-order sorting with the constructor's indexes, makes the turn
 * current, selects its tab and pushes the info texts to the turn and queue views.
 */
package com.belnevo.musix;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;

public class PrepareCursorTask extends AsyncTask<Cursor, String, Void> {
	private int playlistIndex = 0;
	/**
	 * Track index to play; copied into MainActivity.currentIndex both in the constructor and again
	 * in onPostExecute.
	 */
	private int playIndex;
	private int startIndex;
	private int queueOffset;
	private int selectedIndex;
	private String tag = PrepareCursorTask.class.getSimpleName();
	private FragmentActivity activity;
	private MediaDatabase dbHelper;
	private String trackCountText;
	private String sizeText;
	private String durationText;

	/**
	 * The arguments land in fields by position, not by name: the first sets playIndex and
	 * MainActivity.currentIndex at once on the calling thread, the second-to-last three go to
	 * playlistIndex, startIndex and queueOffset.
	 */
	public PrepareCursorTask(int playlistIndex1, FragmentActivity activity,
			int startIndex, int startIndexAfterInvert,
			int endIndexAfterInvertAndIncrement, int selectedIndex) {
		this.playIndex = playlistIndex1;
		this.activity = activity;
		this.playlistIndex = startIndex;
		this.startIndex = startIndexAfterInvert;
		this.queueOffset = endIndexAfterInvertAndIncrement;
		
		MainActivity.currentIndex = playlistIndex1;
		this.selectedIndex = selectedIndex;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected Void loadCursorTracks(Cursor... cursors) {
		Log.d("AsyncTask", "AsyncTaskPrepareMusicCursor 18 start");
		Log.i(tag, "doInBackground.iService.play = " + playIndex);
		dbHelper = MediaDatabase.getInstance(activity);
		Cursor musicCursor = null;

		// turn reset

		if (MainActivity.itemsByPage.get(playlistIndex) != null && selectedIndex>=0) {
			dbHelper.setTurnFrom(playlistIndex, MainActivity.currentPageIndex, selectedIndex, null);
				if(FragmentTurn.turnInfos!=null)
					FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistIndex)).setPosition(MainActivity.currentPageIndex);
		} else if (selectedIndex< 0){
			dbHelper.setTurnFromDefault(playlistIndex, MainActivity.currentPageIndex);
			if(FragmentTurn.turnInfos!=null)
				FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistIndex)).setPosition(MainActivity.currentPageIndex);
		}

		try {
			musicCursor = cursors[0];
			int cursorCount = musicCursor.getCount();
			String[] paths1 = new String[cursorCount];
			String[] albums1 = new String[cursorCount];
			String[] titles1 = new String[cursorCount];
			String[] artists1 = new String[cursorCount];
			String[] tracks1 = new String[cursorCount];
			int[] durations1 = new int[cursorCount];
			long[] musicIds1 = new long[cursorCount];
			// build queue
			Log.i(tag, "count = " + cursorCount);
			
			for (int i = 0; i < cursorCount; i++) {
				musicCursor.moveToPosition(i);
				paths1[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				albums1[i] = musicCursor.getString(musicCursor
						.getColumnIndex("album"));
				titles1[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				artists1[i] = musicCursor.getString(musicCursor
						.getColumnIndex("artist"));
				int albumId = musicCursor.getInt(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				tracks1[i] = MainActivity.getTrackName(dbHelper, albumId);
				durations1[i] = musicCursor
						.getInt(musicCursor
								.getColumnIndex(MediaStore.Audio.Media.DURATION));
				musicIds1[i] = musicCursor.getLong(musicCursor
						.getColumnIndex(MediaStore.Audio.Media._ID));

			}
			// Starts the player timer if none exists when the service is idle. The button name
			// published then runs onProgressUpdate on the UI thread.
			if (!MainActivity.playerService.isPlaying()) {
				Log.i(tag, "ActivityMain.iService.play = " + playIndex);
				if (FragmentPlayer.timer == null) {
					FragmentPlayer.startTimer();
				}
				publishProgress("sidebar_btn_pause");
			} else {
				publishProgress("sidebar_btn_play");
			}

			try {
				
				// Turn 0 is emptied and made the current playlist before the append, so its new
				// rows start at position 1.
				if(playlistIndex == 0){
					dbHelper.removeAllTracksFromQueue(playlistIndex);
					MainActivity.currentPlaylistId = playlistIndex;
				}
				
			} catch (Exception e) {
				Log.e(tag, "ERROR:remAllFrQ::" + e.getMessage());
				e.printStackTrace();
			}
			// append the cursor tracks after the last queue position
			int queuePositionStart = 1 + dbHelper.getMaxTurnPosition(playlistIndex);
			long[] trackIds = new long[cursorCount];
			int[] positions = new int[cursorCount];
			for (int i = 0; i < cursorCount; i++) {
				musicCursor.moveToPosition(i);
				
				// Column 0 of each row is read as the id to insert, and positions follow on from
				// the stored maximum.
				trackIds[i] = musicCursor.getLong(0);
				positions[i] = queuePositionStart + i;
			}
			dbHelper.insertTurnSupport(trackIds, playlistIndex, positions, 0, 0);
			MainActivity.loadTurnTracks(activity, playlistIndex,false);

		} catch (Exception e) {
			Log.e(tag, "ERROR:doOnBg::" + e.getMessage());
			Log.e("service", "ERROR:doOnBg::" + e.getMessage());
		} finally {
			// The task closes the cursor it was given, whether or not the work succeeded, so
			// callers must not reuse it.
			if (musicCursor != null)
				musicCursor.close();
		}
		
		computeQueueInfo();
		Log.d("AsyncTask", "AsyncTaskPrepareMusicCursor 18 end");
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// The skins are updated only when the saved view pager position is not 1.
		int viewPagerIndex = CachedPrefs.getInstance(
				activity).getInt(
				"savedViewPagerPosition", 0);
		if (MainActivity.leftPlaySkin != null && viewPagerIndex != 1) {
			MainActivity.leftPlaySkin.bind(values[0]);
		}
		if (MainActivity.leftPlayTheme != null && viewPagerIndex != 1) {

			MainActivity.leftPlayTheme.bind(values[0]);
		}

	}

	/**
	 * Fills the count, duration and size texts from the turn's in-memory list. durationSum adds
	 * the items' getSize values, while duration, despite its name, adds file byte lengths for
	 * sizeText. Items of 60000 and 120000 give a durationSum of 180000 before formatting. Any
	 * exception is logged and leaves the remaining texts unchanged.
	 */
	private void computeQueueInfo() {
		long duration = 0;
		try {
			String quantity = activity
					.getResources().getString(
							ResourceHelper
									.getStringId("queue_infotrack_quantity"));
			trackCountText = MainActivity.itemsByPage.get(playlistIndex).size() + " " + quantity;
			
			long durationSum = 0;
			for (int i = 0; i < MainActivity.itemsByPage.get(playlistIndex).size(); i++) {
				durationSum += MainActivity.itemsByPage.get(playlistIndex).get(i).getSize();
			}
			durationText = MiscUtils.formatDuration(
					durationSum,
					activity.getResources()
							.getString(
									ResourceHelper
											.getStringId("common_hours_small_short"))
							+ " ",
					activity.getResources()
							.getString(
									ResourceHelper
											.getStringId("common_minutes_small_short"))
							+ " ",
					activity.getResources()
							.getString(
									ResourceHelper
											.getStringId("common_seconds_small_short")));

			for (int i = 0; i < MainActivity.itemsByPage.get(playlistIndex).size(); i++) {
				duration += new File(MainActivity.itemsByPage.get(playlistIndex)
						.get(i).getPath()).length();
			}

			sizeText =  MiscUtils.formatSize(duration);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "ERROR:pDatForInfPan::" + e.toString());
		}
	}

	@Override
	protected Void doInBackground(Cursor... params) {
		return loadCursorTracks(params);
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		Log.i(tag, "ActivityMain.iService.play = " + playIndex);
		SortHelper trackSorter = new SortHelper(activity);
		// Starts SortHelper with the startIndex and queueOffset taken from the constructor and the
		// track index to play.
		trackSorter.startSortAt(startIndex, queueOffset, 0, playIndex);
		
		MainActivity.currentPlaylistId = playlistIndex;
		FragmentTurn.updateTabStyles(FragmentTurn.indexOfTurn(playlistIndex));
		// The tab is only switched while the activity is resumed.
		if(MainActivity.resumed){
			if (FragmentTurn.tabHost != null) {
				FragmentTurn.tabHost.setCurrentTab(FragmentTurn.indexOfTurn(playlistIndex));
			} else {
				// Allow some time for the fragment initialization, then try
				// again
				final Handler handler = new Handler();
				// Retries every 100 ms until tabHost exists or the activity is finishing.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (FragmentTurn.tabHost != null) {
							FragmentTurn.tabHost.setCurrentTab(FragmentTurn.indexOfTurn(playlistIndex));
						} else if (!activity.isFinishing()) {
							handler.postDelayed(this, 100);
						}
					}
				}, 100);
	
			}
		}
		// The prepared turn becomes both the queue tab and the current playlist, then
		// playlistHandler gets message {1, playlistIndex}.
		MainActivity.queueTabPosition = playlistIndex;
		Message msg = new Message();
		msg.obj = new int[] { 1,
				playlistIndex };
		if (MainActivity.playlistHandler != null)
			MainActivity.playlistHandler.sendMessage(msg);
		FragmentTurn.setInfoTexts(trackCountText, sizeText, durationText);

		NowPlayingFragment.updateSourceBar();
		// For turn 0, the library list view is re-enabled only while page 5 is shown.
		if (playlistIndex == 0) {
			if (AudioLibFragment2.listView != null) {
				if(MainActivity.currentPageIndex==5)
					AudioLibFragment2.listView.setEnabled(true);
			}
		
		}
		
		Log.i(tag, "onPostExecute()");
		Log.i("service", "onPost = " + playIndex);
		Log.i("service", "onPost ActivityMain.currentSongIndex  = "
				+ MainActivity.currentIndex);
		MainActivity.currentIndex = playIndex;
		int notifierPosition = FragmentTurn.indexOfTurn(playlistIndex);
		// A missing turn (-1) is not marked idle here.
		if(notifierPosition>=0 && FragmentTurn.turnInfos!=null)
		FragmentTurn.turnInfos.get(notifierPosition).setChanged(false);
	}
}
