/*
 * Appends a batch of tracks to one tab's play turn, keeping three copies in step: the database
 * rows, the in-memory list in MainActivity.itemsByPage, and, when the tab is the playlist now
 * playing, the player service's playlist. doInBackground runs all database and list work under a
 * class-wide lock. It first renumbers the existing turn, then appends copies of the tracks and
 * inserts their rows. It then writes the returned queue ids back into the list items and pushes
 * the tracks to the service. onPostExecute then refreshes the UI: the handler message, turn flags,
 * the toast, the queue adapter and the info texts.
 */
package com.belnevo.musix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.DragDropAdapter;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Takes one ArrayList of Items; only the first argument passed to execute is read.
 */
public class AddTracksTask extends AsyncTask<ArrayList<Item>, String, Void> {

	/**
	 * Key of the target tab in MainActivity.itemsByPage and in the database turn; tab 1 is handled
	 * as a list without repeated paths.
	 */
	private int tabIndex = 0;
	private String playlistName;
	private Context context;
	/**
	 * Size of the input list, also used as the count in the "tracks added" toast.
	 */
	private int trackCount;
	/**
	 * Set only when the tab had no list yet and one was created here; onPostExecute then shows the
	 * "playlist" toast and builds a new queue adapter.
	 */
	private boolean playlistCreated = false;
	private boolean showToast = true;
	private boolean forceRefresh = false;
	/**
	 * Filled by computeQueueInfo and passed to FragmentTurn.setInfoTexts; they stay null if that
	 * method fails or is not called.
	 */
	private String durationText;
	private String sizeText;
	private String trackCountText;

	public AddTracksTask(Context context, int tabIndex, String playlistName) {
		super();
		this.context = context;
		this.tabIndex = tabIndex;
		this.playlistName = playlistName;
	}

	/**
	 * Same as the other constructor, but showToast can turn off the message shown when the task
	 * ends.
	 */
	public AddTracksTask(Context context, int tabIndex, String playlistName,
			boolean showToast) {
		super();
		this.context = context;
		this.tabIndex = tabIndex;
		this.playlistName = playlistName;
		this.showToast = showToast;

	}

	@Override
	protected Void doInBackground(ArrayList<Item>... params) {
		return addTracks(params);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work and sends message 22 to playerHandler3;
		// onPostExecute sends 17 when the task ends.
		super.onPreExecute();
		if(MainActivity.playerHandler3!=null){
			Message msg = new Message();
			msg.obj = 22;
			MainActivity.playerHandler3.sendMessage(msg);
		}

	}

	@SuppressWarnings("unchecked")
	protected Void addTracks(ArrayList<Item>... items) {
		Log.d("AsyncTask", "AsyncTaskAddTracksList 19 start");
		
		
		
		MediaDatabase dbHelper = MediaDatabase.getInstance(context);
		// Locking on the class rather than the instance serializes all AddTracksTask runs, so two
		// tasks cannot both read the same max position and insert overlapping rows or interleave
		// appends to the shared lists.
		synchronized (AddTracksTask.class) {
			dbHelper.resetTurnFrom(tabIndex);
			if(FragmentTurn.turnInfos!=null){
			  int i = FragmentTurn.indexOfTurn(tabIndex);
			  if(i>=0){
				  FragmentTurn.turnInfos.get(i).setPosition(0);
			  }
			}
			// For a tab other than 0 that already holds items, the existing items are first
			// renumbered 1..n and the turn's sort fields are set to 9 and 16 before new positions
			// are computed.
			if (tabIndex > 0) {
				if (MainActivity.itemsByPage.get(tabIndex) != null && MainActivity.itemsByPage.get(tabIndex).size()>0) {
					reindexTracks(dbHelper, tabIndex);
					FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(tabIndex)).setSortBy(9);
					FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(tabIndex)).setSortOrder(16);
				}

			}

			ArrayList<Item> tracks = items[0];
			trackCount = tracks.size();
			// New tracks continue after the highest stored position: if the max is 7, three tracks
			// get positions 8, 9 and 10.
			int trackPos = 1 + dbHelper.getMaxTurnPosition(tabIndex);
			String[] paths = new String[trackCount];
			String[] albums = new String[trackCount];
			String[] titles = new String[trackCount];
			String[] artists = new String[trackCount];
			String[] mime = new String[trackCount];
			int[] durations = new int[trackCount];
			long[] musicIds = new long[trackCount];
			int[] positionsForDbUpdate = new int[trackCount];
			int[] listPositions = new int[trackCount];
			if (tabIndex == 1 && !MainActivity.itemsByPage.containsKey(1))
				MainActivity.itemsByPage.put(1, new ArrayList<Item>());

			// Size of the list before appending; the loop at 171 uses it to find the new items. If
			// 5 items existed and 3 are added, indices 5..7 receive queueIds[0..2].
			int offset = MainActivity.itemsByPage.get(tabIndex)!=null?MainActivity.itemsByPage.get(tabIndex).size():0;
			
			for (int i = 0; i < trackCount; i++) {
				Item item = tracks.get(i);
				try {
					// A copy of the track as a new row: no queue row yet, no flags, not playing,
					// at the next position.
					Item itemToAdd = new Item(item);
					itemToAdd.setQueueId(0);
					itemToAdd.setFlags(0);
					itemToAdd.setState(0);
					itemToAdd.setPosition(trackPos + i);
					
					// Other tabs append every track and may have the list created on first use.
					// Tab 1 appends only paths it does not hold yet, and listPositions records
					// which list index each input maps to.
					if (tabIndex != 1) {
						if (MainActivity.itemsByPage.get(tabIndex) == null) {
							ArrayList<Item> mushups = new ArrayList<Item>(
									trackCount);
							MainActivity.itemsByPage.put(tabIndex, mushups);
							MainActivity.itemsByPage.get(tabIndex).add(
									itemToAdd);
							playlistCreated = true;
						} else {
							MainActivity.itemsByPage.get(tabIndex).add(
									itemToAdd);
						}
					} else {
						// don't add repeated items
						TrackMover trackMover = new TrackMover();
						int has = trackMover.indexOfTrack(itemToAdd.getPath(),
								MainActivity.itemsByPage.get(1));
						if (has < 0) {
							MainActivity.itemsByPage.get(
									1).add(
									itemToAdd);
							listPositions[i] = MainActivity.itemsByPage.get(1).size() - 1;
						} else {
							// For a path already in tab 1, the existing item gets the copy's queue
							// id of 0 for now; the real id is written at 190.
							MainActivity.itemsByPage.get(
									1)
									.get(has).setQueueId(
											itemToAdd.getQueueId());
							listPositions[i] = has;
						}
					}
					// The service arrays are filled only for the playing playlist; otherwise they
					// stay null and zero and are never sent.
					if (tabIndex == MainActivity.currentPlaylistId) {
						
						paths[i] = itemToAdd.getPath();
						albums[i] = itemToAdd.getAlbum();
						titles[i] = itemToAdd.getTitle();
						artists[i] = itemToAdd.getArtist();
						mime[i] = itemToAdd.getMime();
						// Uses the item's getSize value, which computeQueueInfo also sums as the
						// duration.
						durations[i] = (int) itemToAdd.getSize();
					}
					musicIds[i] = item.getMusicId();
					positionsForDbUpdate[i] = trackPos + i;
				} catch (Exception e) {
					Log.e("AsyncTaskAddTracksList", "ERROR:::" + e.getMessage());
				}

			}
			
			// Returns one queue id per inserted track, in the order of musicIds, which is relied
			// on below.
			long[] queueIds = dbHelper.insertTurnSupport( musicIds, tabIndex,
					positionsForDbUpdate, 0, 0);
			

			if (tabIndex != 1) {
				for (int i = offset; i < trackCount+offset; i++) {
					MainActivity.itemsByPage.get(tabIndex)
					.get(i).setQueueId(queueIds[i-offset]);
					MainActivity.itemsByPage.get(tabIndex)
							.get(i).setFlags(0);
					MainActivity.itemsByPage.get(tabIndex)
							.get(i).setState(0);
				}
			} else {
				if(!MainActivity.itemsByPage.containsKey(1))
				MainActivity.itemsByPage.put(1, new ArrayList<Item>());
				for (int i = 0; i < trackCount; i++) {
					ArrayList<Item> items1 = MainActivity.itemsByPage.get(tabIndex);
					// Each track's queue id goes to the list item it was appended as or matched; an
					// index past the end falls back to the last item.
					int lpos = listPositions[i];
					if(lpos>=items1.size()){
						lpos = items1.size()-1;
					}
					items1.get(lpos).setQueueId(queueIds[i]);
				}
			}

			if (tabIndex == MainActivity.currentPlaylistId) {
				try {
					// the service takes the tracks in chunks of 1000
					if(paths.length>1000){
						for(int i = 0;i<paths.length/1000;i++){
							MainActivity.playerService.addPlaylistChunk(i,
								Arrays.copyOfRange(paths,i*1000,i*1000+1000),
								Arrays.copyOfRange(albums,i*1000,i*1000+1000),
								Arrays.copyOfRange(titles,i*1000,i*1000+1000), 
								Arrays.copyOfRange(artists,i*1000,i*1000+1000),
								Arrays.copyOfRange(mime,i*1000,i*1000+1000),
								Arrays.copyOfRange(queueIds,i*1000,i*1000+1000),
								Arrays.copyOfRange(durations,i*1000,i*1000+1000));
						}
						int last = paths.length-paths.length%1000;
						MainActivity.playerService.addToPlaylist(
								Arrays.copyOfRange(paths,last,paths.length),
								Arrays.copyOfRange(albums,last,albums.length),
								Arrays.copyOfRange(titles,last,titles.length), 
								Arrays.copyOfRange(artists,last,artists.length),
								Arrays.copyOfRange(mime,last,mime.length),
								Arrays.copyOfRange(queueIds,last,queueIds.length),
								Arrays.copyOfRange(durations,last,durations.length));
					}else{
						// -1: all tracks follow in a single packet
						MainActivity.playerService.addPlaylistChunk(-1, null,null,null,null,null,null,null);
						MainActivity.playerService.addToPlaylist(paths, albums, titles,
						artists, mime, queueIds, durations);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					MainActivity.reconnectService();
				}
				if (tabIndex == MainActivity.queueTabPosition) {
					computeQueueInfo();
				}
			}
		}

		// Runs after the lock is released and recomputes the info texts from the now complete
		// list.
		if (tabIndex == MainActivity.queueTabPosition) {
			computeQueueInfo();
		}
		if (tabIndex == MainActivity.currentPlaylistId) {
			MainActivity.createTracksArrays();
		}
		Log.d("AsyncTask", "AsyncTaskAddTracksList 19 end");
		return null;
	}

	/**
	 * Renumbers every item of the tab in list order, starting at 1. Each item's position is set,
	 * and the matching positions are written to the database by music id. With three items the
	 * positions become 1, 2 and 3.
	 */
	private void reindexTracks(MediaDatabase dbHelper, int tabIndex) {
		int i = 0;
		int[] positionsForDbUpdate = new int[MainActivity.itemsByPage
				.get(tabIndex).size()];
		long[] musicIds = new long[MainActivity.itemsByPage.get(tabIndex)
				.size()];
		for (Item item : MainActivity.itemsByPage.get(tabIndex)) {
			musicIds[i] = item.getMusicId();
			positionsForDbUpdate[i] = i + 1;
			item.setPosition(++i);
		}

		dbHelper.updateTurnSupportPositions(musicIds, positionsForDbUpdate, tabIndex);
	}

	/**
	 * Builds the three info texts for the tab. The count comes from the list size, and the
	 * duration is the sum of each item's getSize formatted with localized h/m/s suffixes. The size
	 * is the sum of the file lengths on disk, and File.length gives 0 for a missing file. Any
	 * exception is printed and leaves the remaining texts as they were.
	 */
	private void computeQueueInfo() {
		long duration = 0;
		try {
			int s = MainActivity.itemsByPage.get(tabIndex).size();
			
			String quantity = context
					.getResources().getString(
							ResourceHelper
									.getStringId("queue_infotrack_quantity"));
			trackCountText = s + " " + quantity;
			for (int i = 0; i < s; i++) {
				duration += MainActivity.itemsByPage.get(tabIndex)
						.get(i).getSize();
			}
			durationText = MiscUtils.formatDuration(
					duration,
					context.getResources()
							.getString(
									ResourceHelper
											.getStringId("common_hours_small_short"))
							+ " ",
					context.getResources()
							.getString(
									ResourceHelper
											.getStringId("common_minutes_small_short"))
							+ " ",
					context.getResources()
							.getString(
									ResourceHelper
											.getStringId("common_seconds_small_short")));

			long size = 0;
			for (int i = 0; i < s; i++) {
				size += new File(MainActivity.itemsByPage
						.get(tabIndex).get(i).getPath()).length();
			}

			sizeText = MiscUtils.formatSize(size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		// For tab 1, moveTracks is run on the whole list after it has been rebuilt.
		if (tabIndex == 1) {
			TrackMover trackMover = new TrackMover(context);
			trackMover.moveTracks(MainActivity.itemsByPage.get(tabIndex), true,
					false, true, null);

		}
		// The turn lookups can fail when turnInfos is missing, so they are wrapped. The turn is
		// marked unchanged and its sort fields are reset to the same 9 and 16 used in addTracks.
		try{
			if(MainActivity.playerHandler3!=null){
				Message msg = new Message();
				msg.obj = 17;
				MainActivity.playerHandler3.sendMessage(msg);
			}
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(tabIndex)).setChanged(false);
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(tabIndex)).setSortBy(9);
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(tabIndex)).setSortOrder(16);
		}catch(Exception e){
			e.printStackTrace();
		}

		// With a name to show, the toast reports either the new playlist or a count-based plural
		// message using trackCount and the name.
		if (showToast && playlistName != null && context != null) {
			if (playlistCreated)
				CustomToast
						.makeCustomToast(
								context,
								String.format(
										context.getString(ResourceHelper
												.getStringId("tracks_playlist")),
										playlistName), Toast.LENGTH_LONG)
						.show();
			else
				CustomToast
						.makeCustomToast(
								context,
								context.getResources()
										.getQuantityString(
												ResourceHelper
														.getPluralsId("tracks_add_to"),
												trackCount, trackCount,
												playlistName),
								Toast.LENGTH_LONG).show();

		}
				
		if (tabIndex == MainActivity.queueTabPosition) {
			if (playlistCreated) {
				try {
					// A new list object was put into itemsByPage at 123, so a new adapter is built
					// around it instead of notifying the old one.
					NowPlayingFragment.queueAdapter = new DragDropAdapter<Item>(
							context, ResourceHelper.getLayoutId("fragment_nowplaying_listview_item_layout"),
							MainActivity.itemsByPage.get(tabIndex));
				} catch (NullPointerException e) {
					e.printStackTrace();
					// Returning here skips the handler messages and the info texts below.
					return;
				}

			} else {
				if (NowPlayingFragment.queueAdapter != null)
					NowPlayingFragment.queueAdapter.notifyDataSetChanged();
			}
			// Sends message {9, tab, -1, -1} and then {1, tab} to playlistHandler, in that order,
			// and then shows the texts from computeQueueInfo.
			if (MainActivity.playlistHandler != null) {
				Message msg = new Message();
				msg.obj = new int[] { 9,
						tabIndex, -1, -1 };
				MainActivity.playlistHandler.sendMessage(msg);
			}
			Message msg = new Message();
			msg.obj = new int[] { 1,
					tabIndex };
			if (MainActivity.playlistHandler != null)
				MainActivity.playlistHandler.sendMessage(msg);
			FragmentTurn.setInfoTexts(trackCountText, sizeText, durationText);
			
		}
	}

}
