package com.belnevo.musix;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.billing.ItemLists;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.turn.FragmentTurn;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * App-wide UI state lives in static fields. buildMenuItems rebuilds the menu and stores it in the
 * static mediaItems, so the last menu built stays readable from anywhere.
 */
public class MainActivity extends FragmentActivity {
	
	public static int currentPageIndex = 0;
	public static String[] labels, artists;
	public static int currentPlaylistId = 0, currentPosition = 0;
	public static HashMap<Integer, ArrayList<Item>> itemsByPage;
	public static int currentPlaylistIndex = 0;
	/**
	 * Each build assigns a new list here. If a build matches no branch, the previous list is kept
	 * and returned again.
	 */
	public static ArrayList<com.belnevo.musix.g.MenuItem> mediaItems = null;
	public static ItemLists backgroundLoader;
	public static Activity currentActivity;
	public static int queueTabPosition = 0;
	public static boolean isMediaReady = false, inResetMode = false, inEditMode = false;
	public static boolean equalizerShown = false, inSettings = false, inTagMode = false;
	public static long lastEventTime = 0;
	
	
	// resetting stored sorting values to defaults
	private void resetSortPreferences() {
		// Writes every sort key, then flushes once at the end. All of the keys are set before the
		// single flush.
		CachedPrefs pref = CachedPrefs.getInstance(MainActivity.currentActivity);
	
		// search sorting default
		pref.putInt("audiolib_search_sort_by_position", 1);
		pref.putInt("audiolib_search_sort_order_position", 10);
		pref.putInt("audiolib_search_sort_by", 1);
		pref.putInt("audiolib_search_sort_order", 16);
		
		// audiolib sorting default
		pref.putInt("audiolib_sort_by_position", 1);
		pref.putInt("audiolib_sort_order_position", 10);
		pref.putInt("audiolib_sort_by", 1);
		pref.putInt("audiolib_sort_order", 16);
		
		// artists sorting default
		pref.putInt("audiolib_artists_sort_by_position", 1);
		// Unlike the by keys next to them, these order keys have no audiolib_ prefix. Keys are
		// looked up as literal strings, so keep each name exactly as written.
		pref.putInt("artists_sort_order_position", 4);
		pref.putInt("audiolib_artists_sort_by", 1);
		pref.putInt("artists_sort_order", 16);
	
		// genres sorting default
		pref.putInt("audiolib_genres_sort_by_position", 1);
		pref.putInt("genres_sort_order_position", 4);
		pref.putInt("audiolib_genres_sort_by", 11);
		pref.putInt("genres_sort_order", 16);
		
		// albums sorting default
		pref.putInt("audiolib_albums_sort_by_position", 1);
		pref.putInt("albums_sort_order_position", 6);
		pref.putInt("audiolib_albums_sort_by", 1);
		pref.putInt("albums_sort_order", 16);
		
		// playlists sorting default
		pref.putInt("audiolib_playlist_sort_by_position", 1);
		
		// inside artist sorting default
		pref.putInt("inside_artist_sort_by_position", 1);
		pref.putInt("inside_artist_sort_order_position", 8);
		pref.putInt("inside_artist_sort_by", 2);
		pref.putInt("inside_artist_sort_order", 16);

		// inside album sorting default
		pref.putInt("inside_album_sort_by_position", 3);
		pref.putInt("inside_album_sort_order_position", 6);
		pref.putInt("inside_album_sort_by", 3);
		pref.putInt("inside_album_sort_order", 16);

		// inside genre sorting default
		pref.putInt("inside_genre_sort_by_position", 1);
		pref.putInt("inside_genre_sort_order_position", 9);
		pref.putInt("inside_genre_sort_by", 1);
		pref.putInt("inside_genre_sort_order", 16);

		// inside playlist sorting default
		pref.putInt("inside_playlist_sort_by_position", 1);
		pref.putInt("inside_playlist_sort_order_position", 10);
		pref.putInt("inside_playlist_sort_by", 1);
		pref.putInt("inside_playlist_sort_order", 16);
		
		// inside folder sorting default
		pref.putInt("inside_folder_sort_by_position", 2);
		pref.putInt("inside_folder_sort_order_position", 10);
		pref.putInt("inside_folder_sort_by", 1);
		pref.putInt("inside_folder_sort_order", 16);
		
		pref.flush();
	}

	
	/**
	 * Factory hook so a subclass can supply its own DialogManager.
	 */
	protected DialogManager createNavigationBar(Activity activity) {
		return new DialogManager(activity);
	}
	
	
	/**
	 * Does nothing here. Subclasses may override it.
	 */
	protected void resetMenuState() {
	}
	
	
	// mark the items whose indexes are saved under the keys markLabels[2] and markLabels[0]
	private void markSavedSelections(String[] markLabels) {
		// Expects at least three keys, and only entries 2 and 0 are read. The stored values are
		// used as indexes into mediaItems, so mediaItems must already be built and each value must
		// be below its size.
		final int savedLabel = CachedPrefs.getInstance(MainActivity.currentActivity).getInt(markLabels[2], 0);
		final int savedOrder = CachedPrefs.getInstance(MainActivity.currentActivity).getInt(markLabels[0], 0);
		
		// A stored or default 0 marks nothing, so item 0 can never be marked from a saved value.
		if (savedLabel > 0) {
			mediaItems.get(savedLabel).setReversed(true);
		}
		
		if (savedOrder > 0) {
			mediaItems.get(savedOrder).setReversed(true);
		}
	}
	
	
	/**
	 * Mode flags override index. Settings, equalizer or reset mode win over tag or edit mode, and
	 * both win over the index switch. buildSleeper sets the visibility of the player tab's track
	 * items. For an index with no case, or an unmatched page in case 6, the previous mediaItems is
	 * returned unchanged.
	 */
	public ArrayList<com.belnevo.musix.g.MenuItem> buildMenuItems(final int index, final boolean buildSleeper) {
		
		// reset menu
		if (MainActivity.inSettings || MainActivity.equalizerShown || MainActivity.inResetMode) {
			mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_reset_settings"), "menu_ic_reset"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));

			return mediaItems;
			
		// in tag edit mode
		} else if (MainActivity.inTagMode || MainActivity.inEditMode) {
			mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_tags"), "menu_ic_tag_editor"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));
			
			return mediaItems;
		}
		
		// audio library first page, not searching
		if (index == 0 && MainActivity.currentPageIndex == 0 && !AudioLibFragment.getSearchMode()) {
			mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();

			// With no loader, no buy item is added. The player tab adds one more condition: the
			// loader must also be free.
			if (MainActivity.backgroundLoader != null && !backgroundLoader.isPro()) {
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_buy_pro"), "dialog_buy_icon"));
			}

			final com.belnevo.musix.g.MenuItem libController = getController();
			if (libController != null)
				mediaItems.add(libController);

			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_refresh_lib"), "menu_ic_rescan_mediastore"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_settings"), "menu_ic_settings"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
			mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));

			return mediaItems;
		}
		
		com.belnevo.musix.g.MenuItem playlistMI;
		
		switch (index) {
			// audio library menu
			case 0:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				
				// The selection item appears only for these page and playlist-index pairs, or in
				// search mode. Every other page falls to the else branch.
				if ((MainActivity.currentPageIndex == 2 && MainActivity.currentPlaylistIndex == 1) || 
						(MainActivity.currentPageIndex == 3 && MainActivity.currentPlaylistIndex == 2) || 
						(MainActivity.currentPageIndex == 4 && MainActivity.currentPlaylistIndex == 3) || 
						(MainActivity.currentPageIndex == 6 && MainActivity.currentPlaylistIndex == 5) ||
						(MainActivity.currentPageIndex == 1 && MainActivity.currentPlaylistIndex == 0) || 
						(MainActivity.currentPageIndex == 5 && MainActivity.currentPlaylistIndex == 0) || AudioLibFragment.getSearchMode()) {
					
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_sort"), "menu_ic_sort", true));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_selection"), "menu_ic_select", true));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_settings"), "menu_ic_settings"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));
				} else {
					// Page 6 outside the pairs above gets no sort item.
					if (MainActivity.currentPageIndex != 6) {
						mediaItems.add(
							new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_sort"), "menu_ic_sort", true));
					}
	
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_settings"), "menu_ic_settings"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_help"), "menu_ic_help"));
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_audiolib_exit"), "menu_ic_exit"));
				}
				
				break;
				
			// player tab
			case 1:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();

				if (MainActivity.backgroundLoader != null && MainActivity.backgroundLoader.isFree && !backgroundLoader.isPro()) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_buy_pro"), "dialog_buy_icon"));
				}
				
				final com.belnevo.musix.g.MenuItem pcontroller = getController();
				if (pcontroller != null)
					mediaItems.add(pcontroller);
				
				// only when the current position lies within the current playlist
				if (itemsByPage.get(currentPlaylistId) != null && itemsByPage.get(currentPlaylistId).size() > currentPosition) {
					// Hidden rather than left out when buildSleeper is false, so the rest of the
					// list keeps the same order.
					playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_add_to_playlist"), "menu_ic_track_add");
					playlistMI.setVisible(buildSleeper);
					mediaItems.add(playlistMI);
				}
				
				// search track
				playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_search_track"), "menu_ic_search", true);
				playlistMI.setVisible(buildSleeper);
				mediaItems.add(playlistMI);
				
				// file operations
				playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_file"), "menu_ic_file", true);
				playlistMI.setVisible(buildSleeper);
				mediaItems.add(playlistMI);
				
				// timer
				playlistMI = new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_timer"), "menu_ic_timer");
				playlistMI.setVisible(buildSleeper);
				mediaItems.add(playlistMI);
				
				// add settings and other things
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_settings"), "menu_ic_settings"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_help"), "menu_ic_help"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_exit"), "menu_ic_exit"));
				break;

			// queue tab
			case 2:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();

				if (MainActivity.backgroundLoader != null && !backgroundLoader.isPro()) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_buy_pro"), "dialog_buy_icon"));
				}
				
				final com.belnevo.musix.g.MenuItem queueController = getController();
				if (queueController != null)
					mediaItems.add(queueController);

				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_sort"), "menu_ic_sort", true));
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_playlist"), "menu_ic_playlist", true));
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_selection"), "menu_ic_select", true));
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_settings"), "menu_ic_settings"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_help"), "menu_ic_help"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_queue_exit"), "menu_ic_exit"));
				
				break;

			// queue playlists tabs -- sub-menu
			case 3:
				// Falls back to the current playlist id when the tab tag is missing or not a
				// number. The exception is printed and then ignored.
				int tabPos = MainActivity.currentPlaylistId;
				
				try {
					tabPos = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_titles_playlist"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_new"), "menu_ic_playlist_new"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_copy"), "menu_ic_playlist_copy"));

				// Tab ids 0 and 1 get neither rename nor delete.
				if (tabPos > 1) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_rename"), "menu_ic_playlist_rename"));
				}
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_clear"), "menu_ic_playlist_clear"));

				if (tabPos > 1) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_delete"), "menu_ic_delete"));
				}
				
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_arrange_tabs"), "menu_ic_playlist_arrange"));
				
				// Close is left out for queue tab position 0.
				if (MainActivity.queueTabPosition != 0) {
					mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_playlist_close"), "menu_ic_playlist_close"));
				}
				
				break;
				
			// queue selection -- sub-menu
			case 4:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_titles_selection"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_selection_select_all"), 
					"menu_ic_select_all"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_selection_invert"), "menu_ic_select_invert"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("submenu_queue_selection_cancel"), "menu_ic_select_cancel"));
				break;
				
			// queue sort -- sub-menu
			case 5:
				mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortManualIds);
				
				// positions of the tab's current sort type and sort order
				final int subPos1 = getIndexById(
						com.belnevo.musix.g.SortMapper.toResourceId(FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).getSortType()),
						mediaItems);

				final int subPos2 = getIndexById(
						com.belnevo.musix.g.SortMapper.toResourceId(FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).getSortOrder()),
						mediaItems);
				
				// The last built item is relabeled and disabled. The manual item removed below is
				// found by id, and this relabeling happens before that removal.
				mediaItems.get(mediaItems.size() - 1).setLabel("menu_ic_shuffle");
				mediaItems.get(mediaItems.size() - 1).setEnabled(false);
				
				// Index 0 is never marked, and negative results are skipped.
				if (subPos1 > 0) {
					mediaItems.get(subPos1).setReversed(true);
				}
					
				if (subPos2 > 0) {
					mediaItems.get(subPos2).setReversed(true);
				}
							
				// drop the "manual sort" item unless the tab uses it
				final int
					tabSubitem = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).getSortType();
				final boolean 
					manual = FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).isManual();
					
				// Items are marked above before this removal, so any index shift caused by the
				// removal cannot move a mark onto the wrong item. The manual item stays when the
				// sort type is 9 or the tab is flagged manual.
				if (tabSubitem != 9 && !manual) {
					final int remIndex = getIndexById(ResourceHelper.getStringId("submenu_sort_manual"), mediaItems);
					
					// A negative index means the item is absent from the built list.
					if (remIndex >= 0) {
						mediaItems.remove(remIndex);
					}
				}
					
				break;
				
			// sort sub-menus of the audio library
			case 6:
				// top-level tabs
				if (MainActivity.currentPlaylistIndex == 0) {
					// Only pages 0 to 5 build a list. Any other page leaves mediaItems as it was.
					switch (MainActivity.currentPageIndex) {
						case 0:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortIds);
							// Each list is built first, because markSavedSelections indexes into
							// it.
							markSavedSelections(AppConstants.audiolibSearchSortKeys);
							break;
							
						case 1:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortOrderIds);
							markSavedSelections(AppConstants.audiolibSortKeys);
							break;
							
						case 2:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortTrackCountIds);
							markSavedSelections(AppConstants.artistsSortKeys);
							break;
							
						case 3:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortAlbumIds);
							markSavedSelections(AppConstants.albumsSortKeys);
							break;
							
						case 4:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortGenreIds);
							markSavedSelections(AppConstants.genresSortKeys);
							break;
	
						case 5:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortFolderIds);
							// Page 5 reads the inside-folder keys, not a top-level key set.
							markSavedSelections(AppConstants.insideFolderSortKeys);
							break;
							
						default:
							break;
					}
				// inside tabs
				} else {
					// Only playlist indexes 1, 2, 3 and 5 build a list. Index 4 and others leave
					// mediaItems unchanged.
					switch (MainActivity.currentPlaylistIndex) {
						case 1:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortShortIds);
							markSavedSelections(AppConstants.insideArtistSortKeys);
							break;
							
						case 2:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortCompactIds);
							markSavedSelections(AppConstants.insideAlbumSortKeys);
							break;
							
						case 3:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortDateIds);
							markSavedSelections(AppConstants.insideGenreSortKeys);
							break;
							
						case 5:
							mediaItems = com.belnevo.musix.g.MenuBuilder.buildItems(com.belnevo.musix.g.MenuBuilder.sortDefaultIds);
							markSavedSelections(AppConstants.insidePlaylistSortKeys);
							break;
							
						default:
							break;
					}
				}
				
				break;
			
			// track info search submenu
			case 7:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_titles_search"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("info_track_dialog_youtube"), "menu_ic_info_youtube"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("info_track_dialog_google"), "menu_ic_info_google"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("info_track_dialog_copy"), "menu_ic_info_copy"));

				break;
				
			// file operations submenu
			case 8:
				mediaItems = new ArrayList<com.belnevo.musix.g.MenuItem>();
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_file"), true));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_on_ringtone"), "menu_ic_ringtone"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_send_file"), "menu_ic_send"));
				mediaItems.add(new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_player_delete_file"), "menu_ic_delete"));
				break;
				
			default:
				break;
		}

		// Returns the shared static list itself, so a caller that mutates it also changes
		// mediaItems.
		return mediaItems;
	}
	
}
