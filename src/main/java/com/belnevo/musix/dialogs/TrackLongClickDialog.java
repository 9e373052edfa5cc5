/*
 * Builds the long-press menu for one track and runs the chosen action on it. The Item comes from
 * one of several static lists, picked by MainActivity's page and playlist indexes and by whether a
 * folder path was passed, using trackPosition as the index. The rows are a header reading "artist
 * - title", info, one favorite row chosen from the item, add to queue, add to playlist, delete and
 * send. Taps are routed by label id to private handlers, and each handler dismisses this menu,
 * either right away or before opening a follow-up dialog or fragment.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.TrackMover;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.util.ArrayList;

public class TrackLongClickDialog extends DialogFragment {

	ArrayList<MenuItem> menuItems;
	MenuItemAdapter adapter;
	int trackPosition;
	String trackTitle;
	String trackArtist;

	/**
	 * When non-null, the item is found by this path instead of by position; it is also forwarded
	 * to the playlist dialog.
	 */
	private String audiolibFolderPath = null;
	private String parentNameForList = null;
	Item currentItem;
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = getActivity().getLayoutInflater().inflate(ResourceIds.getLayoutId("dialog_long_click_playlist"), null, false);
		ThemeBinder.bindBackgroundDrawable((View) root.findViewById(ResourceIds.getViewId("rlBackground")),"menu_bg");
		Dialog dialog = new Dialog(getActivity(),ResourceIds.getStyleId("AlertDialogCustom"));
		dialog.setContentView(root);
		
		dialog.getWindow().setLayout(MiscUtils.getMenuWidth(getActivity()), LayoutParams.WRAP_CONTENT);
		
		trackTitle = getArguments().getString("trackTitle");
		trackArtist = getArguments().getString("trackArtist");
		trackPosition = getArguments().getInt("trackPosition");
		audiolibFolderPath = getArguments().getString("audiolibFolderPath");
		parentNameForList = getArguments().getString("parentNameForList");
		
		// Page 0 reads the library adapter's visible items, a nonzero playlist index reads the
		// artist/album track list, and otherwise the item is found by folder path or in the full
		// track list. trackPosition must be a valid index into whichever list is chosen.
		if(MainActivity.currentPageIndex==0) {
			currentItem = (Item) AudioLibFragment.trackAdapter.getVisibleItems().get(trackPosition);
		} else if(MainActivity.currentPlaylistIndex!=0) {
			currentItem= ArtistAlbumLibraryFragment.trackItems.get(trackPosition);
		} else {
			if(audiolibFolderPath!=null){
				Log.i("dia","path"+audiolibFolderPath);
				currentItem =AudioLibFragment2.findItemByPath(audiolibFolderPath, getActivity());
				// findItemByPath must return an item here, since its path is read at once.
				Log.i("dia","currentItem"+currentItem.getPath());
			} else {
				currentItem = (Item) MainActivity.getAllTracks(getActivity()).get(trackPosition);
			}
		}
		
		menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(trackArtist + " - " + trackTitle));
		menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_info"),"menu_ic_info"));
		// A disc number other than 1 offers adding to favorites, and exactly 1 offers removing
		// from them.
		if(currentItem.getDiscNumber()!=1){

        	menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_to_fav"), "menu_ic_favorite"));

		} else {

            menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_from_fav"), "menu_ic_favorite_off"));

        }
		menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_add_to_queue"), "menu_ic_track_add_queue"));
		menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_add_to_playlist"), "menu_ic_track_add"));
		menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_delete"), "menu_ic_delete"));
		menuItems.add(new MenuItem(ResourceIds.getStringId("audiolib_track_dialog_long_click_send"), "menu_ic_send"));

		adapter = new MenuItemAdapter(getActivity(), menuItems);
		
		EdgeEffectListView listview = (EdgeEffectListView)root.findViewById(ResourceIds.getViewId("dialog_long_click_lv"));
		ThemeBinder.bindSelectorDrawable((AbsListView)listview,"menu_item_selector");
		
		listview.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
		
		ThemeBinder.bindDividerDrawable(listview, "menu_divider");
		
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MenuItem currentItem = menuItems.get(position);
				
				// The header row has label id 0, so tapping it matches no branch and the menu
				// stays open.
				if(currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_info")) {
					openTrackInfo();

				} else if(currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_to_fav")
                        || currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_from_fav")) {
					
					// Both favorite labels lead to the same toggle, which checks membership in the
					// favorites list itself instead of trusting the row that was shown.
					toggleFavorite();
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_add_to_queue")) {
					addToQueue();
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_add_to_playlist")) {
					addToPlaylist();
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_delete")) {
					confirmDelete();
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("audiolib_track_dialog_long_click_send")) {
					shareTrack();
				}
				
			}
		});
		return dialog;

	}
	
	/**
	 * runOnUiThread runs the dismiss immediately when called on the UI thread, as it is from the
	 * click listener. The playlist dialog is then told the track came from a library category, not
	 * from the queue.
	 */
	private void addToPlaylist() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismiss();
			}
		});		
		
		PlaylistDialog dialog = new PlaylistDialog();
		Bundle args = new Bundle();
		args.putInt("trackPosition", trackPosition);
		args.putBoolean("fromAudiolibCategory", true);
		args.putBoolean("fromQueue", false);
		args.putString("audiolibFolderPath", audiolibFolderPath);
		args.putString("audiolibTitle", parentNameForList);
		
		dialog.setArguments(args );
		dialog.show(getFragmentManager(), "fragment_add_playlist");
	}
	
	/**
	 * Wraps the item's copy in a one-element list, marks the now-playing view as not empty and
	 * adds the track asynchronously to category 0, named by the queue_name string.
	 */
	private void addToQueue() {
		ArrayList<Item> tracks = new ArrayList<Item>();
		tracks.add(currentItem.copy());

		NowPlayingFragment.setEmptyState(0, false);
		
		String categoryName = getResources().getString(ResourceIds.getStringId("queue_name"));
		
		AddTracksTask addTracks = new AddTracksTask(getActivity(), 0, categoryName);
		addTracks.execute(tracks);	
		
		dismiss();
	}
	
	/**
	 * Sharing is done by file path, and the menu closes right after the share request.
	 */
	private void shareTrack() {
		new com.belnevo.musix.database.MediaScanner(getContext()).shareTrack(currentItem.getPath());
		dismiss();	
	}
	
	/**
	 * The menu closes first; only the OK button of the confirmation dialog calls deleteTrack, and
	 * Cancel does nothing.
	 */
	private void confirmDelete() {		
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismiss();
			}
		});	
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(ResourceIds.getStringId("dialog_delete_track_title"));
		builder.setIcon("menu_ic_delete");
		builder.setMessage(getResources().getString(ResourceIds.getStringId("dialog_delete_track_message_one_file")))
           .setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   deleteTrack();
               }
           })
           .setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
           });
		builder.create();
		builder.show();
	}	
	
	/**
	 * Does nothing when MainActivity.instance is null, and the dialog then stays open.
	 */
	private void deleteTrack() {
		// Outside page 5, when the artist/album list is missing or holds one track or none, the
		// screen navigates back before the file is deleted.
		if(MainActivity.instance!=null) {
			
			if(MainActivity.currentPageIndex != 5 && (ArtistAlbumLibraryFragment.trackAdapter==null || ArtistAlbumLibraryFragment.trackAdapter.getCount()<=1)) {
				MainActivity.instance.onBackPressed();
			}
			
			new com.belnevo.musix.database.MediaScanner(MainActivity.instance).deleteTrack(currentItem.getPath());
			dismiss();
		}	
	}	
	
		
	/**
	 * Membership is checked by path in the favorites list stored under key 1. When present, the
	 * track is moved out and the callback deletes the database row keyed by the matching entry's
	 * getDuration value. When absent, the callback adds a copy of the item to category 1, named by
	 * the favorites string. The menu is dismissed right away, without waiting for either callback.
	 */
	private void toggleFavorite() {
		final long trackId = currentItem.getId();
		boolean alreadyFav = false;
		
		alreadyFav = new TrackMover(getActivity()).indexOfTrack(currentItem.getPath(), MainActivity.itemsByPage.get(1))>=0;
		
		if(alreadyFav) {
		final long trackId2 = MainActivity.itemsByPage.get(1)
				.get(new TrackMover().indexOfTrack(currentItem.getPath(), MainActivity.itemsByPage.get(1)))
				.getDuration();
			new TrackMover(getActivity()).moveTrack(currentItem, false, false, false,new Runnable() {
			
				@Override
				public void run() {
					MediaDatabase  database = MediaDatabase.getInstance(getActivity());
					database.deleteTurnSupport(trackId2);	
				}
			});
		} else {
			
			ArrayList<Item> tracks = new ArrayList<Item>();
			tracks.add(currentItem.copy());
			
			final String categoryName = getResources().getString(ResourceIds.getStringId("favorites"));
			
			new com.belnevo.musix.TrackMover(getActivity()).moveTrack(currentItem, true, false, false,new Runnable() {
			
				@Override
				public void run() {
					AddTracksTask addTracks = new AddTracksTask(getActivity(), 1, categoryName, false);
					addTracks.execute(tracks);					
				}
			});

		}	
		
		dismiss();
	}
	
	/**
	 * Switches the activity into tag mode, shows the main container, fills a Bundle from the
	 * item's getters and opens InfoTrackFragment in main_container with custom animations and a
	 * back-stack entry, so Back returns to the previous screen. If any getter or the genre and
	 * file-info lookups throw, filling stops there, and the fragment still opens with only the
	 * keys set before the failure.
	 */
	private void openTrackInfo() {
		MainActivity.inTagMode = true;
		
	
	  final MediaDatabase mDatabase = MediaDatabase.getInstance(getActivity());
	  MainActivity.mainContainer.setVisibility(View.VISIBLE);
			
		Bundle args = new Bundle();
		try {
			args.putString("albumCover", currentItem.getMimeType());
			args.putString("artist", currentItem.getArtist());
			args.putString("title", currentItem.getTitle());
			args.putString("album", currentItem.getAlbum());
			args.putInt("number", currentItem.getSortOrder());
			args.putInt("year", currentItem.getPlayCount());
			args.putLong("duration", currentItem.getSize());
			args.putString("genre", mDatabase.getGenreNameForSong(currentItem.getId()));
			args.putString("file", currentItem.getPath());		
			
			args.putLong("dateFile", currentItem.getAlbumId());
			args.putLong("dateAdd", currentItem.getArtistId());	
			args.putLong("listingCount", currentItem.getDateTaken());				

			
			args.putLong("trackId", currentItem.getId());
			
			args.putString("other", FragmentPlayer.buildFileInfo(currentItem.getPath()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	  InfoTrackFragment infoFragment = createInfoFragment();
	  infoFragment.setArguments(args);
			getActivity().getFragmentManager().beginTransaction().setCustomAnimations(ResourceIds.getAnimatorId("pop_enter_prefs"), ResourceIds.getAnimatorId("pop_exit_prefs"), ResourceIds.getAnimatorId("pop_enter_prefs"), ResourceIds.getAnimatorId("pop_exit_prefs"))
			.replace(ResourceIds.getViewId("main_container"), infoFragment, "mInfoTrackFragment").addToBackStack(null).commit();	
			
			dismiss();
	}

    /**
     * Overridable factory, so a subclass can supply its own InfoTrackFragment to openTrackInfo.
     */
    protected InfoTrackFragment createInfoFragment() {
        return new InfoTrackFragment();
    }
}
