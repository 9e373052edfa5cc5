/*
 * Re-sorts the music library views and the play queues (turns) on request, and keeps the chosen
 * sort and order codes both in preferences and in each turn's FragmentTurn.PlInfo. sortLibrary
 * picks the target from MainActivity's page and tab indexes. Artist, album, genre and folder lists
 * are re-queried or re-sorted at once on the calling thread. Track lists go to AsyncTaskRunner,
 * which sorts the shared list in place in the background and then, on the UI thread, updates turn
 * state, the player service and the owning screen's handler. Menu markers in
 * MainActivity.mediaItems are refreshed alongside each sort.
 */
package com.belnevo.musix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.belnevo.musix.database.AlbumGridAdapter;
import com.belnevo.musix.database.ArtistCursorAdapter;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.g.MenuBuilder;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Instances keep only a Context, a listener and two flags; the lists being sorted and the current
 * page and tab live in static fields of MainActivity, the fragments and FragmentTurn.
 */
public class SortHelper {

	public static String TAG = SortHelper.class.getSimpleName();
	
	/**
	 * Told the update type of each finished sort: 1 queue, 2 all songs or category lists, 3
	 * search, 4 inside lists.
	 */
	private SortListener listener;
	/**
	 * Used for preferences, the media database and resource strings.
	 */
	public Context context = null;
	/**
	 * When false, finishQueueSort neither restarts playback nor marks MainActivity as loaded for
	 * the current playlist.
	 */
	public boolean sortNotify = true;
	
	public SortHelper(Context context) {
		super();
		this.context = context;
	}
	
	public void setListener(SortListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Static, so all instances share the first CachedPrefs fetched, using the context of whichever
	 * instance called getPrefs first.
	 */
	private static CachedPrefs prefsCache = null;
	
	/**
	 * Fills the shared cache on first use and returns it afterwards without touching context
	 * again.
	 */
	public synchronized CachedPrefs getPrefs() {
		if (prefsCache == null) {
			prefsCache = CachedPrefs.getInstance(context);
		}
		return prefsCache;
	}
	
	/**
	 * Gates only sendSortMessage; sorting and state updates still happen when this is false.
	 */
	private boolean sortingEnabled = true;
	
	public void setSortingEnabled(boolean sortingEnabled) {
		this.sortingEnabled = sortingEnabled;
	}
	
	/**
	 * Sorts whatever is showing now by passing MainActivity's pager, playlist, page and queue-tab
	 * indexes to sortLibrary; a negative sort or order keeps the saved one.
	 */
	public void sortCurrent(int sort, int order)
	{
		sortLibrary(MainActivity.viewPagerPosition, MainActivity.currentPlaylistIndex, MainActivity.currentPageIndex, MainActivity.queueTabPosition, sort, order);
	}
			
	/**
	 * vtp is the pager page (0 library, 2 queue), cp the inside-list kind (0 for top level), cpi
	 * the library category page and qtp the queue turn id; other combinations do nothing. For
	 * example vtp 0, cp 0, cpi 1 sorts all songs in the background with update type 2.
	 */
	public void sortLibrary(int vtp, int cp, int cpi, int qtp, int sort, int order)
	{
	  switch (vtp)
	  {
	    case 0:
	      // library audiolib lists and grids
	      switch (cp)
	      {
	        case 0:
	          switch (cpi)
	          {
	            case 0:
	              // An empty or missing search list starts no task and saves no sort.
	              if (AudioLibFragment.allTracks == null || AudioLibFragment.allTracks.size() == 0) break;
	              AsyncTaskRunner searchRunner = new AsyncTaskRunner();
	              // Non-queue tasks take update type, list, sort, order and a ready comparator;
	              // getSortComparator fills negative codes from saved preferences and sends the
	              // pair to the player.
	              searchRunner.execute(3, AudioLibFragment.allTracks, sort, order, getSortComparator(sort, order, AppConstants.audiolibSearchSortKeys));
	              // Runs after execute, but the task reads nothing from preferences, so saving
	              // here cannot change the sort already started.
	              applySortChange(sort, order, AppConstants.audiolibSearchSortKeys);
	              break;
	            case 1:
	            	// allSongs
	                ArrayList<Item> allItems = MainActivity.getAllTracks(context);
	                if (allItems == null || allItems.size() == 0) break;
	                AsyncTaskRunner allRunner = new AsyncTaskRunner();
	                allRunner.execute(2, allItems, sort, order, getSortComparator(sort, order, AppConstants.audiolibSortKeys));
	                applySortChange(sort, order, AppConstants.audiolibSortKeys);
	                break;
	            // For the category lists the comparator call acts through its
	            // MainActivity.sendPlayerMessage step; the rows are re-queried from the database
	            // by sortArtists and its siblings, synchronously, before the listener hears type
	            // 2.
	            case 2:
	              // artists
	              getSortComparator(sort, order, AppConstants.artistsSortKeys);
	              applySortChange(sort, order, AppConstants.artistsSortKeys);
	              sortArtists(context, order);
	              if (listener != null) {
	            	  listener.onSortChanged(2);
	              }
	              break;
	            case 3:
	              // albums
	              getSortComparator(sort, order, AppConstants.albumsSortKeys);
	              applySortChange(sort, order, AppConstants.albumsSortKeys);
	              sortAlbums(context, order);
	              if (listener != null) {
	            	  listener.onSortChanged(2);
	              }
	              break;
	            case 4:
	              // genres
	              getSortComparator(sort, order, AppConstants.genresSortKeys);
	              applySortChange(sort, order, AppConstants.genresSortKeys);
	              sortGenres(context, order);
	              if (listener != null) {
	            	  listener.onSortChanged(2);
	              }
	              break;
	            case 5:
	              // folders
	              getSortComparator(sort, order, AppConstants.insideFolderSortKeys);
	              applySortChange(sort, order, AppConstants.insideFolderSortKeys);
	              sortFolders(context, order);
	              if (listener != null) {
	            	  listener.onSortChanged(2);
	              }
	              break;
	          }
	          break;
	        // cp 1, 2, 3 and 5 sort the opened artist, album, genre or playlist track list; they
	        // share trackItems and update type 4 and differ only in which preference keys store
	        // the choice.
	        default:
	          // insides
	          if (ArtistAlbumLibraryFragment.trackItems == null || ArtistAlbumLibraryFragment.trackItems.size() == 0) break;
	          AsyncTaskRunner insideRunner = new AsyncTaskRunner();
	          switch (cp)
	          {
	            case 1: // artist
	              insideRunner.execute(4, ArtistAlbumLibraryFragment.trackItems, sort, order, getSortComparator(sort, order, AppConstants.insideArtistSortKeys));
	              applySortChange(sort, order, AppConstants.insideArtistSortKeys);
	              break;
	            case 2: // album 
	              insideRunner.execute(4, ArtistAlbumLibraryFragment.trackItems, sort, order, getSortComparator(sort, order, AppConstants.insideAlbumSortKeys));
	              applySortChange(sort, order, AppConstants.insideAlbumSortKeys);
	              break;
	            case 3: // genre
	              insideRunner.execute(4, ArtistAlbumLibraryFragment.trackItems, sort, order, getSortComparator(sort, order, AppConstants.insideGenreSortKeys));
	              applySortChange(sort, order, AppConstants.insideGenreSortKeys);
	              break;
	            case 5: // playlist
	              insideRunner.execute(4, ArtistAlbumLibraryFragment.trackItems, sort, order, getSortComparator(sort, order, AppConstants.insidePlaylistSortKeys));
	              applySortChange(sort, order, AppConstants.insidePlaylistSortKeys);
	              break;
	          }
	      }
	      break;
	    // Queue page: the sort runs on the turn whose id is the queue tab position.
	    case 2:
	      // queue
	      startSort(sort, order, qtp);
	      break;
	  }
	}

	/**
	 * Applies the saved sort of the current view's key set to turn 0 and sorts it; a
	 * queueItemIndex of 0 or more becomes the play position handed to the player if turn 0 is the
	 * current playlist.
	 */
	public void applyDefaultSort(int queueItemIndex)
	{
		CachedPrefs prefs = getPrefs();
		// Slot 1 of a key set holds the saved order code and slot 3 the saved sort code, as
		// applySortChange writes them.
		int uSortOrder = prefs.getInt(getSortKeys()[1], 0);
		int uSortBy = prefs.getInt(getSortKeys()[3], 0);
		
		// saved sort 12 falls back to manual sort (9), ascending (16)
		if (uSortBy == 12)
		{
			uSortBy = 9;
			uSortOrder = 16;
		}
		
		// Only sort codes whose menu id is among the manual-sort menu items are stored on turn 0;
		// any other is stored as 9, while the sort itself still runs with uSortBy.
		if (MainActivity.indexOfItemById(SortMapper.toResourceId(uSortBy), MenuBuilder.buildItems(MenuBuilder.sortManualIds)) >= 0)
		{
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(0)).setSortBy(uSortBy);
		}
		else
		{
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(0)).setSortBy(9);
		}
		
		// Storing the codes before starting means finishQueueSort sees no change when uSortBy was
		// accepted, so playback restarts only for a play position; when 9 was stored instead, the
		// run counts as a resort.
		FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(0)).setSortOrder(uSortOrder);
		startSortAt(uSortBy, uSortOrder, 0, queueItemIndex);
	}
	
	/**
	 * Returns an inside sort code only when the current key set is the albums, artists or genres
	 * one, otherwise 0; the arrays are compared by reference, which matches because getSortKeys
	 * returns the AppConstants arrays themselves.
	 */
	public int getSortBy()
	{
		int value = 0;
		String[] sk = getSortKeys();
		
		if (sk == AppConstants.albumsSortKeys) value = getPrefs().getInt("inside_album_sort_by", 0); else
		if (sk == AppConstants.artistsSortKeys) value = getPrefs().getInt("inside_artist_sort_by", 0); else
		if (sk == AppConstants.genresSortKeys) value = getPrefs().getInt("inside_genre_sort_by", 0);

		return value;
	}

	/**
	 * Same lookup as getSortBy, for the order code.
	 */
	public int getSortOrder()
	{
		int value = 0;
		String[] sk = getSortKeys();
		
		if (sk == AppConstants.albumsSortKeys) value = getPrefs().getInt("inside_album_sort_order", 0); else
		if (sk == AppConstants.artistsSortKeys) value = getPrefs().getInt("inside_artist_sort_order", 0); else
		if (sk == AppConstants.genresSortKeys) value = getPrefs().getInt("inside_genre_sort_order", 0);		

		return value;		
	}

	/**
	 * Reads the order code (slot 1) saved for the current view; getSortKeys has to return a key
	 * set here.
	 */
	public int getSavedSortOrder()
	{
		return getPrefs().getInt(getSortKeys()[1], 0); 
	}

	/**
	 * Reads the sort code (slot 3) saved for the current view.
	 */
	public int getSavedSortBy()
	{
		return getPrefs().getInt(getSortKeys()[3], 0); 
	}	
	
	/**
	 * Maps the current view to its preference key set, by page index when no inside list is open
	 * and by inside-list kind otherwise; any other combination returns null.
	 */
	public String[] getSortKeys()
	{
		String[] sk = null;
		
		if (MainActivity.currentPlaylistIndex == 0)
		switch (MainActivity.currentPageIndex)
		{
			case 0: sk = AppConstants.audiolibSearchSortKeys; break;
			case 1: sk = AppConstants.audiolibSortKeys; break;
			case 2: sk = AppConstants.artistsSortKeys; break;
			case 3: sk = AppConstants.albumsSortKeys; break;
			case 4: sk = AppConstants.genresSortKeys; break;
			case 5: sk = AppConstants.insideFolderSortKeys; break;
		}
		else 
		switch (MainActivity.currentPlaylistIndex)
		{
			case 1: sk = AppConstants.insideArtistSortKeys; break;
			case 2: sk = AppConstants.insideAlbumSortKeys; break;
			case 3: sk = AppConstants.insideGenreSortKeys; break;
			case 5: sk = AppConstants.insidePlaylistSortKeys; break;
		}
		
		return sk;
	}

	/**
	 * applySortChange passes the order item's menu index as sort and the order code as order, so
	 * slot 0 gets that index and slot 1 the code; flush persists both together.
	 */
	private void savePrimarySort(int sort, int order, String[] sortKeys)
	{
		CachedPrefs prefs = getPrefs();
		prefs.putInt(sortKeys[0], sort);
		prefs.putInt(sortKeys[1], order);
		prefs.flush();
	}

	/**
	 * Slot 2 gets the sort item's menu index and slot 3 the sort code, as applySortChange passes
	 * them.
	 */
	private void saveSecondarySort(int sort, int order, String[] sortKeys)
	{
		CachedPrefs prefs = getPrefs();
		prefs.putInt(sortKeys[2], sort);
		prefs.putInt(sortKeys[3], order);
		prefs.flush();
	}
	
	/**
	 * Menu markers are updated first, while preferences still hold the old codes, then the new
	 * codes are saved.
	 */
	private void applySortChange(int sort, int order, String[] sortKeys)
	{
		// apply sort to sort menu
		if (MainActivity.mediaItems != null &&
			MainActivity.viewPagerPosition == 0)
		{
			// Old codes come from slots 3 and 1, so refreshSortMarkers can tell whether a value
			// was set before.
			refreshSortMarkers(getPrefs().getInt(sortKeys[3], 0), sort, getPrefs().getInt(sortKeys[1], 0), order);
		}
			
		// save sort according to sorted list and sort order
		if (order > 0)
			savePrimarySort(MainActivity.indexOfItemById(SortMapper.toResourceId(order), MainActivity.mediaItems), order, sortKeys);
		// Only positive codes are saved; a negative or 0 value leaves its slot pair as it was. The
		// saved index is the item's position in mediaItems, or -1 if it is absent.
		if (sort > 0)
			saveSecondarySort(MainActivity.indexOfItemById(SortMapper.toResourceId(sort), MainActivity.mediaItems), sort, sortKeys);
	}	
	
	/**
	 * Flags the chosen sort and order entries of mediaItems with setReversed(true) after clearing
	 * the others; each half runs only when both its old and new codes are positive.
	 */
	private void refreshSortMarkers(int oldSort, int sort, int oldOrder, int order)
	{
		// All items except the last two are sort entries and are cleared before the new one is
		// flagged.
		if (oldSort > 0 && sort > 0)
		{
			// the last two menu items are the order entries
			for (int i = 0; i < MainActivity.mediaItems.size() - 2; i++)
				MainActivity.mediaItems.get(i).setReversed(false);
			int si = MainActivity.indexOfItemById(SortMapper.toResourceId(sort), MainActivity.mediaItems);
			if (si >= 0)
				MainActivity.mediaItems.get(si).setReversed(true);
			
			// Reads the changed flag of the turn for the visible queue tab, also when the call
			// comes from a library view.
			boolean changed = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).isChanged();			
			
			// Unless the new sort is manual (9) or that turn was changed, the manual-sort entry is
			// removed from the menu.
			if (sort != 9 && !changed)
			{
			    si = MainActivity.indexOfItemById(ResourceHelper.getStringId("submenu_sort_manual"), MainActivity.mediaItems);
				if (si >= 0)
				{
					MainActivity.mediaItems.remove(si);
				}
			}
		} 
		if (oldOrder > 0 && order > 0)
		{
			// Clears just the two order entries at the end of the list.
			for (int i = MainActivity.mediaItems.size() - 2; i < MainActivity.mediaItems.size(); i++)
				MainActivity.mediaItems.get(i).setReversed(false);
			int si = MainActivity.indexOfItemById(SortMapper.toResourceId(order), MainActivity.mediaItems);
			if (si >= 0)
				MainActivity.mediaItems.get(si).setReversed(true);			
		}
		
		// The adapter is notified even when neither half ran.
		if (MainActivity.mediaAdapter != null)
		{
			MainActivity.mediaAdapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * Queue sort with no play position, so finishQueueSort restarts playback only if the sort or
	 * order changed.
	 */
	public void startSort(int sort, int order, int index)
	{
		startSortAt(sort, order, index, -1);
	}
	
	/**
	 * Inner class, so it reaches the outer listener, sortingEnabled and sortNotify; arguments and
	 * results are positional Object arrays.
	 */
	class AsyncTaskRunner extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... sortNums) {
			return sortInBackground(sortNums);
		}	

		@Override
	    protected void onPostExecute(Object[] result) {
	    	applySortResult(result);
	    }

		/**
		 * For update type 1 the arguments are type, list, sort, order, turn id and play position;
		 * for types 2 to 4 they are type, list, sort, order and a comparator. The result has seven
		 * entries: type, turn id, sort, order, play position, requested index and duration.
		 */
		protected Object[] sortInBackground(Object... sortNums) {
			Log.d("AsyncTask", "SortHelper 121 start");
			Log.d(TAG, "SortAsync Started");
			Integer sortUType = (Integer)sortNums[0];
			ArrayList<Item> itemList = (ArrayList<Item>)sortNums[1];
			Object[] result;

			// An empty list gives type -1, so applySortResult returns at once.
			if (itemList == null || itemList.size() == 0) {
				result = new Object[]{-1, -1, -1, -1, -1, -1, -1L};
				return result;
			}
			
			Integer sortBy = (Integer)sortNums[2];
			Integer sortOrder = (Integer)sortNums[3];
			// Defaults kept for non-queue sorts: turn id 0 and no play position.
			Integer queueId = 0;
			Integer queuePlayPosition = -1;
			Integer itemRequestedIndex = -1;
			Long duration = -1L;
			Item currentlyPlaying = null;
			
			if (sortUType == 1) {
				queueId = (Integer)sortNums[4];
				queuePlayPosition = (Integer)sortNums[5];

				// The playing item is captured before sorting, and only for the current playlist,
				// so its new index can be found afterwards. A negative currentPosition is reset to
				// 0 in MainActivity itself, and a position past the end falls back to the first
				// item.
				if (queueId == MainActivity.currentPlaylistId) {
					if (MainActivity.currentPosition < 0) {
						MainActivity.currentPosition = 0;
					}
					if (MainActivity.currentPosition < itemList.size()) {
						currentlyPlaying = itemList.get(MainActivity.currentPosition);
					} else if (itemList.size() > 0) {
						currentlyPlaying = itemList.get(0);
					}
				}
				
				if (itemList.size() > 0) {
					for (Item track: itemList) {
						// Every queue item's play state (the year field) is reset to 0 before
						// sorting; the broadcast after the sort marks the playing row again.
						track.setYear(0);
					}
				}
				
	            // Negative codes keep the turn's stored sort or order.
	            if (sortBy < 0)
	            {
	            	sortBy = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueId)).getSortBy();
	            }
	            if (sortOrder < 0)
	            {
	            	sortOrder = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueId)).getSortOrder();
	            }
	            
				Comparator<Item> sorting = getItemComparator(sortBy, sortOrder);
				
				// Collections.sort is stable, so sorting by path first leaves ties on the chosen
				// key in path order; two tracks with equal play counts, for example, stay ordered
				// by path.
				Collections.sort(itemList, Item.sortByPathAsc);
				Collections.sort(itemList, sorting);
			}
			else {
				Collections.sort(itemList, Item.sortByPathAsc);
				// Non-queue lists use the comparator built on the calling thread.
				Collections.sort(itemList, (Comparator<Item>)sortNums[4]);
			}

			if (currentlyPlaying != null) {
				// The turn's stored codes change only later in finishQueueSort, so this compares
				// against the previous sort: if it is unchanged the current position is kept,
				// otherwise the playing item's new index is looked up.
				if (sortBy == FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueId)).getSortBy() &&
						sortOrder == FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueId)).getSortOrder()) {
					itemRequestedIndex = MainActivity.currentPosition;
				} else {
					itemRequestedIndex = itemList.indexOf(currentlyPlaying);
				}
				// An index past the end is reset to the first item.
				if (itemRequestedIndex >= itemList.size()) {
					itemRequestedIndex = 0;
				}
				// Duration comes from the play position when it lies inside the list, else from
				// the requested index.
				if (queuePlayPosition >= 0 && itemList.size() > queuePlayPosition) {
					duration = itemList.get(queuePlayPosition).getDuration();
				} else if (itemList.size() > itemRequestedIndex) {
					duration = itemList.get(itemRequestedIndex).getDuration();
				}
			}
			Log.d("AsyncTask", "SortHelper 121 end");
			result = new Object[]{sortUType, queueId, sortBy, sortOrder, queuePlayPosition, itemRequestedIndex, duration};
			return result;
		}
		
	    /**
	     * Runs on the UI thread through onPostExecute and reads the entries in the order
	     * sortInBackground wrote them.
	     */
	    protected void applySortResult(Object[] result) {
			int sortUType = (Integer)result[0];
			if (sortUType < 0) {
				return;
			}
			int queueId = (Integer)result[1];
			int sortBy = (Integer)result[2];
			int sortOrder = (Integer)result[3];
			int queuePlayPosition = (Integer)result[4];
			int itemRequestedIndex = (Integer)result[5];
			long duration = (Long)result[6];
				
			if (sortUType == 1) {
				// On the first sort of the current playlist with no play position, the queue
				// scroll is saved one row past the playing item, with an offset of 80% of half the
				// list height; a 1000 px list gives 400.
				if (MainActivity.isLoaded == false && queueId == MainActivity.currentPlaylistId && queuePlayPosition < 0) { 
					queuePlayPosition = -1;
					int calculatedOffset = 0;
					if (NowPlayingFragment.queueList != null) {
						calculatedOffset = (int)((NowPlayingFragment.queueList.getMeasuredHeight() / 2 ) * 0.8);
					}
					NowPlayingFragment.setSavedScroll(MainActivity.currentPosition + 1, calculatedOffset);
				}
				
				// Turn codes are updated before the player is touched, so later sorts compare
				// against the new codes.
				finishQueueSort(queueId, sortBy, sortOrder, queuePlayPosition);
				
				// A play position on the current playlist reloads the player; otherwise the
				// service is only asked to rebroadcast its UI state, with a reconnect if the call
				// fails.
				if (queuePlayPosition >= 0 && queueId == MainActivity.currentPlaylistId) {
					applyPlaybackSort(queueId, queuePlayPosition);
				} else if (MainActivity.playerService != null) {
					try {
						MainActivity.playerService.broadcastUiUpdate();
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}

			}

			if (listener != null) {
	        	listener.onSortChanged(sortUType);
	        }
	        
			// Queue sorts notify the screen only for the visible tab or a negative id; other types
			// always do, since their turn id stays 0.
			if (queueId == MainActivity.queueTabPosition || queueId < 0 || sortUType != 1) {
				sendSortMessage(sortUType, queueId);
			}
			Log.d(TAG, "SortAsync Finished");    	
	    }
	}

	/**
	 * The playlist is set before the position and both come before prepare, so the service
	 * reloads at the right track. A RemoteException triggers a reconnect.
	 */
	public void applyPlaybackSort(int queueId, int queuePlayPosition) {
		try {
			// Nothing happens without a bound service or with a negative position.
			if (MainActivity.playerService != null && queuePlayPosition >= 0) {
				MainActivity.playerService.setPlaylistId(queueId);
				MainActivity.playerService.setCurrentIndex(queuePlayPosition);
				MainActivity.playerService.prepare();
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			MainActivity.reconnectService();
		}
	}

	/**
	 * Once the playlist is loaded, the player gets the sorted order when a play position is given
	 * or when the sort changed (it keeps its track then). The first sort of the current playlist
	 * just marks it loaded, and sortNotify set to false skips both.
	 */
	public void finishQueueSort(int qi, int sortBy, int sortOrder, int queuePlayPosition) {
		Log.d(TAG, "finishQueueSort");
		// An unknown turn leaves resorted false and stores no codes.
		int index = FragmentTurn.indexOfTurn(qi);
		boolean resorted = false;
		if (index >= 0) {
			FragmentTurn.PlInfo plInfo = FragmentTurn.turnInfos.get(index);
			resorted = plInfo.getSortBy() != sortBy || plInfo.getSortOrder() != sortOrder;
			plInfo.setSortBy(sortBy);
			plInfo.setSortOrder(sortOrder);
		}
		// Only the visible queue tab's codes go to MainActivity.sendPlayerMessage.
		if (MainActivity.queueTabPosition == qi) {
			MainActivity.sendPlayerMessage(sortBy, sortOrder);
		}
		
		Log.d(TAG, "qi=" + qi +";vt=" + MainActivity.queueTabPosition + ";ti=" + MainActivity.currentPlaylistId);
		if (MainActivity.currentPlaylistId == qi && sortNotify) { 
			// queuePlayPosition can be -1 here when only the sort changed.
			if (MainActivity.isLoaded == true && (queuePlayPosition >= 0 || resorted)) {
				MainActivity.startPlaybackAt(queuePlayPosition);
			} 
			MainActivity.isLoaded = true;
		}
	}

	// sortOrder 16 is ascending, anything else descending
	private Comparator<Item> getItemComparator(int sortBy, int sortOrder) {
		Comparator<Item> result;
		
		// Example: sortBy 7 with order 17 gives duration descending; with 16 it gives duration
		// ascending.
		switch (sortBy) {
		    case 2:
		    	result = sortOrder == 16 
				    ? Item.sortByTitleAsc 
				    : Item.sortByTitleDesc;
		    	break;
		    case 1:
		    	result = sortOrder == 16 
				    ? Item.sortByArtistAsc 
				    : Item.sortByArtistDesc;
		    	break;
		    case 3:
		    	result = sortOrder == 16 
				    ? Item.sortByTrackNumberAsc 
				    : Item.sortByTrackNumberDesc; 
		    	break;
		    case 4:
		    	result = sortOrder == 16 
				    ? Item.sortByPathAscAlt 
				    : Item.sortByPathDescAlt; 
		    	break;
		    case 7:
		    	result = sortOrder == 16 
				    ? Item.sortByDurationAsc 
				    : Item.sortByDurationDesc; 
		    	break;
		    case 8:
		    	result = sortOrder == 16 
				    ? Item.sortByPlayCountAsc 
				    : Item.sortByPlayCountDesc; 
		    	break;
		    case 5:
		    	result = sortOrder == 16 
				    ? Item.sortByAlbumIdAsc 
				    : Item.sortByAlbumIdDesc; 
		    	break;
		    case 6:
		    	result = sortOrder == 16 
				    ? Item.sortByYearAsc 
				    : Item.sortByYearDesc; 
		    	break;
		    case 9:
		    	result = sortOrder == 16 
				    ? Item.sortBySortOrderAsc 
				    : Item.sortBySortOrderDesc;
		    	break;
		    case 15:
		    	result = sortOrder == 16 
				    ? Item.sortByAlbumAsc 
				    : Item.sortByAlbumDesc; 
		    	break;
		    // Any other code, such as 12, ignores the order and falls back to sortBySortOrder
		    // ascending.
		    default:
		    	result = Item.sortBySortOrderAsc;
		    	break;
		}
		
		return result;
	}

	/**
	 * Each message carries an int array starting with 2. Queue sorts add the turn id and wait
	 * until NowPlayingFragment is ready. Types 1 to 4 go to playlistHandler, playerHandler2,
	 * mainHandler2 and mainHandler3; a missing handler or another type sends nothing.
	 */
	private void sendSortMessage(int sortUType, final int queueId) {
		if (sortingEnabled) {
			switch (sortUType) {
				case 1:
					NowPlayingFragment.runWhenReady(new Runnable() {
						
						@Override
						public void run() {
							if (MainActivity.playlistHandler != null) {
								Message msg = new Message();
								msg.obj = new int[] { 2, queueId};
								MainActivity.playlistHandler.sendMessage(msg);
							}
						}
					});
					
					break;
				case 2:
					if (MainActivity.playerHandler2 != null) {
						Message msg = new Message();
						msg.obj = new int[] { 2 };
						MainActivity.playerHandler2.sendMessage(msg);
					}
					break;
				case 3:
					if (MainActivity.mainHandler2 != null) {
						Message msg = new Message();
						msg.obj = new int[] { 2 };
						MainActivity.mainHandler2.sendMessage(msg);
					}
					break;
				case 4:
					if (MainActivity.mainHandler3 != null) {
						Message msg = new Message();
						msg.obj = new int[] { 2 };
						MainActivity.mainHandler3.sendMessage(msg);
					}
					break;
			}
		}
	}

	/**
	 * Sorts the list of the turn with id index in the background; an unknown turn or an empty or
	 * missing list does nothing, and negative codes fall back to the turn's stored ones.
	 */
	public void startSortAt(int userNewSort, int userNewOrder, int index, int queuePlayPosition) {
		final int turnId = index;
		// index is a turn id; indexOfTurn turns it into a position in FragmentTurn.turnInfos.
		int turnIndex = FragmentTurn.indexOfTurn(index);
		if (turnIndex < 0) {
			return;
		}
		FragmentTurn.PlInfo plInfo = FragmentTurn.turnInfos.get(turnIndex);
		int plSortedBy = plInfo.getSortBy();
		int plOrderedBy = plInfo.getSortOrder();
		
		if (userNewSort < 0) {
			userNewSort = plSortedBy;
		}
		if (userNewOrder < 0) {
			userNewOrder = plOrderedBy;
		}
		
		// Menu markers are refreshed only while the queue page is showing, with the turn's stored
		// codes as the old values.
		if (MainActivity.mediaItems != null && MainActivity.viewPagerPosition == 2) {
			refreshSortMarkers(plInfo.getSortBy(), userNewSort, plInfo.getSortOrder(), userNewOrder);
		}
		
		if (!(MainActivity.itemsByPage == null 
				|| MainActivity.itemsByPage.get(turnId) == null || MainActivity.itemsByPage.get(turnId).size() <= 0)) {
			AsyncTaskRunner runner = new AsyncTaskRunner();
	        // itemsByPage is looked up by turn id, not by turnIndex.
	        runner.execute(1, MainActivity.itemsByPage.get(turnId), userNewSort, userNewOrder, turnId, queuePlayPosition);
		}		
	}
	
	/**
	 * Receives the update type of the finished sort.
	 */
	public interface SortListener {
		void onSortChanged(int updateUIType);
	}

	/**
	 * Fills negative codes from slots 1 and 3, sends the resolved pair to
	 * MainActivity.sendPlayerMessage and builds the comparator; with nothing saved, both read 0,
	 * which gives sortBySortOrder ascending.
	 */
	private Comparator<Item> getSortComparator(int sort, int order, String[] sortKeys) {
		if (order < 0) {
			order = getPrefs().getInt(sortKeys[1], 0);
		}
		if (sort < 0) {
			sort = getPrefs().getInt(sortKeys[3], 0);
		}
		
		MainActivity.sendPlayerMessage(sort, order);
		return getItemComparator(sort, order);
	}
	
	// order 17 is descending, anything else ascending
	public void sortFolders(Context context, int userSortOrder) {
		// Reads preferences through CachedPrefs.getInstance directly, not through the shared
		// cache.
		try {
			CachedPrefs prefs = CachedPrefs.getInstance(context);
			int sortBy = prefs.getInt("inside_folder_sort_by", 0);
			int order = userSortOrder;
			if (order < 0) {
				order = prefs.getInt("inside_folder_sort_order", 0);
			}
			// A sort code of 0 leaves folderItems and the adapter untouched.
			if (sortBy == 0) {
				return;
			}
			 
			// sorting to path is default
			Collections.sort(AudioLibFragment2.folderItems, Track.pathAscending);
			// Each branch re-sorts the path-ordered list, so ties stay in path order; another code
			// leaves the list by path and still refreshes the adapter.
			switch (sortBy) {
				case 2:
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.titleDescending);
					} else {
						Collections.sort(AudioLibFragment2.folderItems, Track.titleAscending);
					}
					break;				
				case 1: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.artistDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.artistAscending);
					}
					break;				
				case 3: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.trackNumberDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.trackNumberAscending);
					}
					break;				
				case 4: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.pathDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.pathAscending);
					}
					break;				
				case 5: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.durationDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.durationAscending);
					}
					break;				
				case 6: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.playCountDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.playCountAscending);
					}
					break;				
				case 7: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.sizeDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.sizeAscending);
					}
					break;				
				case 12: 
					if (order == 17) {
						Collections.sort(AudioLibFragment2.folderItems, Track.dateAddedDescending);
					} else {						
						Collections.sort(AudioLibFragment2.folderItems, Track.dateAddedAscending);
					}
					break;
			}
			
			// refresh list
			AudioLibFragment2.folderAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			// Any exception, such as Collections.sort meeting a null list, is only printed.
			ex.printStackTrace();
		}
	}	

	/**
	 * Replaces AudioLibFragment2.currentCursor with a newly ordered album query, closing the old
	 * cursor first. Codes 15, 8, 1 and 10 order by album, maxyear, artist and numsongs, and 0
	 * gives a query with no ORDER BY; any other code keeps the current cursor.
	 */
	public void sortAlbums(Context context, int userSortOrder) {
		try {
			MediaDatabase mediaDb = MediaDatabase.getInstance(context);
			CachedPrefs prefs = CachedPrefs.getInstance(context);
			int sortBy = prefs.getInt("audiolib_albums_sort_by", 0);
			int order = userSortOrder;
			if (order < 0) {
				order = prefs.getInt("albums_sort_order", 0);
			}
			if (sortBy != 0) {
				switch (sortBy) {
					case 15:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY album DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY album ASC");
						}
						break;
					case 8:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY maxyear DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY maxyear ASC");
						}
						break;
					case 1:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY artist DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY artist ASC");
						}
						break;
					case 10:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY numsongs DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy(" ORDER BY numsongs ASC");
						}
						break;
				}
			} else {
				// default sort
				AudioLibFragment2.closeCursor();
				AudioLibFragment2.currentCursor = mediaDb.getAlbumsGroupedBy("");
			}			
			// The title shows the category label, a dash and the row count, for example label - 42
			// for 42 albums.
			AudioLibFragment2.titleText.setText(context.getResources().getString(ResourceHelper.getStringId("audiolob_cat_albums"))
					+ " - " + AudioLibFragment2.currentCursor.getCount());
			// A new grid adapter is built on every sort and receives the cursor through
			// changeCursor.
			AudioLibFragment2.gridAdapter = new AlbumGridAdapter(context);
			AudioLibFragment2.gridView.setAdapter(AudioLibFragment2.gridAdapter);
			AudioLibFragment2.gridAdapter.changeCursor(AudioLibFragment2.currentCursor);
			AudioLibFragment2.gridView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as sortAlbums for the artist list: code 1 orders by artist, 10 by
	 * number_of_tracks, 0 passes no ordering, and other codes keep the current cursor. Exceptions
	 * are printed.
	 */
	public void sortArtists(Context context, int userSortOrder) {		
		try {
			Log.i("sort", "updateUIArtists sortOrder = " + userSortOrder);
			MediaDatabase mediaDb = MediaDatabase.getInstance(context);
			CachedPrefs prefs = CachedPrefs.getInstance(context);
			int sortBy = prefs.getInt("audiolib_artists_sort_by", 0);
			int order = userSortOrder;
			if (order < 0) {
				order = prefs.getInt("artists_sort_order", 0);
			}		
			if (sortBy != 0) {
				switch (sortBy) {
					case 1:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getArtistsOrderedBy("artist DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getArtistsOrderedBy("artist ASC");
						}
						break;
					case 10:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getArtistsOrderedBy("number_of_tracks DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getArtistsOrderedBy("number_of_tracks ASC");
						}
						break;
				}
			} else {
				// default artists sort
				AudioLibFragment2.closeCursor();
				// The cast gives the null argument the String type for the call.
				AudioLibFragment2.currentCursor = mediaDb.getArtistsOrderedBy((String)null);
			}
			AudioLibFragment2.titleText.setText(context.getResources().getString(ResourceHelper.getStringId("audiolob_cat_artists"))
					+ " - " + AudioLibFragment2.currentCursor.getCount());
			// A new ArtistCursorAdapter is built on each sort, taking the cursor in its
			// constructor.
			AudioLibFragment2.cursorAdapter = new ArtistCursorAdapter(context,
					AudioLibFragment2.currentCursor, true);
			AudioLibFragment2.listView.setAdapter(AudioLibFragment2.cursorAdapter);
			AudioLibFragment2.listView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Genre counterpart of sortArtists: code 11 orders by name, 10 by COUNT(song_id), and 0 uses
	 * no ORDER BY; the rows are shown through ArtistCursorAdapter.
	 */
	public void sortGenres(Context context, int userSortOrder) {
		try {
			MediaDatabase mediaDb = MediaDatabase.getInstance(context);
			CachedPrefs prefs = CachedPrefs.getInstance(context);
			int sortBy = prefs.getInt("audiolib_genres_sort_by", 0);
			int order = userSortOrder;
			if (order < 0) {
				order = prefs.getInt("genres_sort_order", 0);
			}			
			if (sortBy != 0) {
				switch (sortBy) {
					case 11:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getGenresWithCounts(" ORDER BY name DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getGenresWithCounts(" ORDER BY name ASC");
						}
						break;
					case 10:
						AudioLibFragment2.closeCursor();
						if (order == 17) {
							AudioLibFragment2.currentCursor = mediaDb.getGenresWithCounts(" ORDER BY COUNT(song_id) DESC");
						} else {
							AudioLibFragment2.currentCursor = mediaDb.getGenresWithCounts(" ORDER BY COUNT(song_id) ASC");
						}

						break;
				}
			} else {
				// default genre sort
				AudioLibFragment2.closeCursor();
				AudioLibFragment2.currentCursor = mediaDb.getGenresWithCounts("");
			}		
			AudioLibFragment2.titleText.setText(context.getResources().getString(ResourceHelper.getStringId("audiolob_cat_genre"))
					+ " - " + AudioLibFragment2.currentCursor.getCount());
			AudioLibFragment2.cursorAdapter = new ArtistCursorAdapter(context,
					AudioLibFragment2.currentCursor, true);
			AudioLibFragment2.listView.setAdapter(AudioLibFragment2.cursorAdapter);
			AudioLibFragment2.listView.setVisibility(View.VISIBLE);			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
