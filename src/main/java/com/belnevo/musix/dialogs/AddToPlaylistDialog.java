/*
 * Shows the playlists returned by getAllTurns, with a "new playlist" row on top, and adds the
 * tracks currently selected on another screen to the playlist the user taps. The arguments
 * fromQueue and fromAudiolibCategory, together with the static MainActivity.currentPageIndex,
 * decide which screen's selection is read. That selection lives in static fields of
 * NowPlayingFragment and the library fragments, so it is copied before it is cleared. The copy is
 * then handed to AddTracksTask, or first to TrackMover when the row's type is 1. Tapping the top
 * row opens NewPlaylistDialog instead and passes the same flags on.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;

import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.TrackMover;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.turn.PlaylistIconTextAdapter;
import com.belnevo.musix.turn.PlaylistItem;

import java.util.ArrayList;

public class AddToPlaylistDialog extends DialogFragment
{
	PlaylistIconTextAdapter adapter;
	private MediaDatabase database;
	/**
	 * Set from the "fromQueue" argument; when true, the selection is taken from the now-playing
	 * queue.
	 */
	private boolean fromQueue = false;
	/**
	 * Set from the "fromAudiolibCategory" argument; when true, the selection is taken from a
	 * library page chosen by currentPageIndex.
	 */
	private boolean fromAudiolibCategory = false;
	ArrayList<PlaylistItem> items;
	/**
	 * Passed on to NewPlaylistDialog as "plName" when the user asks for a new playlist.
	 */
	private String parentName = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(ResourceIds.getLayoutId("add_to_playlist"), null, false);
		ThemeBinder.bindBackgroundDrawable(view.findViewById(ResourceIds.getViewId("rlBackground")), "menu_bg");

		Dialog dialog = new Dialog(getActivity() , ResourceIds.getStyleId("AlertDialogCustom"));
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		new MiscUtils();
		window.setLayout(MiscUtils.getMenuWidth(getActivity()), LayoutParams.WRAP_CONTENT);
		
		// getArguments() is used without a null check, so the caller must set arguments before
		// showing the dialog.
		fromQueue = getArguments().getBoolean("fromQueue", false);
		fromAudiolibCategory = getArguments().getBoolean("fromAudiolibCategory", false);
		parentName = getArguments().getString("parentNameForList");
		database = MediaDatabase.getInstance(getActivity());
		Cursor turnCursor = database.getAllTurns();
		int count = turnCursor.getCount();
		items = new ArrayList<PlaylistItem>(count);
		// Each cursor row is copied into a PlaylistItem because the cursor is closed right after
		// the loop.
		for(int i = 0; i < count; i++)
		{
			turnCursor.moveToPosition(i);
			items.add(new PlaylistItem(turnCursor.getInt(turnCursor.getColumnIndex("turn_id")), 
					turnCursor.getString(turnCursor.getColumnIndex("turn")), 
					turnCursor.getInt(turnCursor.getColumnIndex("turn_order"))));
		}
		turnCursor.close();
		// The new-playlist row goes in at index 0 after loading, so list position p shows cursor
		// row p-1. Its type of -1 is what the click handler tests for.
		items.add(0, new PlaylistItem(-1, getString(ResourceIds.getStringId("audiolib_track_dialog_long_click_add_new_playlist"))));

		adapter = new PlaylistIconTextAdapter(getActivity(), ResourceIds.getLayoutId("icon_text_list_item"), items);
		EdgeEffectListView lv = (EdgeEffectListView)view.findViewById(ResourceIds.getViewId("dialog_long_click_lv"));
		ThemeBinder.bindDividerDrawable(lv, "menu_divider");
		lv.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// On the folder page, a tap before folderItems is loaded returns early and leaves
				// the dialog open, because the dismiss at the end is never reached.
				if(MainActivity.currentPageIndex == 5 && AudioLibFragment2.folderItems == null)
					return;

				int type = items.get(position).getType();
				String turnName = items.get(position).getName();
				ArrayList<Item> copiedItems = null;
				
				if(type == -1)
				{
					FragmentManager fm = getFragmentManager(); 
					NewPlaylistDialog playlistDialog = new NewPlaylistDialog();
					Bundle args = new Bundle();
					// "fromSelect" and "unSelect" tell the new dialog to take over the pending
					// selection, along with the source flags and parentName.
					args.putInt("trackPosition", 0);
					args.putBoolean("fromSelect", true);
					args.putBoolean("fromQueue",fromQueue);
					args.putBoolean("fromAudiolibCategory",fromAudiolibCategory);
					args.putBoolean("unSelect",true);
					args.putString("plName",parentName);
					playlistDialog.setArguments(args);
					playlistDialog.show(fm, "fragment_add_playlist");

				}
				else
				{
					if(fromQueue)
					{
						// The copy has to be taken before clear() below, because clear() empties
						// the same list the copy reads from.
						copiedItems = MainActivity.copyItems(NowPlayingFragment.selectedItems);

						NowPlayingFragment.selectedItems.clear();
						// Bit 0 of trackNumber marks a selected row, so every queue item has it
						// masked off. For example, 5 becomes 4 and 4 stays 4.
						for(Item it : MainActivity.itemsByPage.get(MainActivity.queueTabPosition)){
							// clear the selection bit
							int flags = it.getTrackNumber();
							it.setTrackNumber(flags & ~1);
						}

						NowPlayingFragment.queueAdapter.notifyDataSetChanged();
						NowPlayingFragment.hideBottomBar(NowPlayingFragment.mainActivity);
					}
					else if(fromAudiolibCategory)
					{
						NowPlayingFragment.setEmptyState(0, false);
						
						if(MainActivity.currentPageIndex == 1)
							{
								copiedItems = MainActivity.copyItems(AudioLibFragment2.trackAdapter.getSelectedItems());

								// Bit 0 is cleared over libraryItems on a background thread, and
								// the adapter refresh and select-bar hiding wait for onPostExecute
								// on the UI thread. The tracks to add were already copied, so the
								// add does not wait for this.
								AudioLibFragment2.trackAdapter.clearSelectedItems();
                                (new AsyncTask<Void,Void,Void>(){
                                    @Override
                                    protected Void doInBackground(Void... arg0)
                                    {
                                        Log.d("AsyncTask", "AddToPlaylistsListDialog 122 start");
                                        for(Item it : MainActivity.libraryItems){
                                            it.setTrackNumber(it.getTrackNumber() & (~1));
                                        }
                                        Log.d("AsyncTask", "AddToPlaylistsListDialog 122 end");
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Void result) {

										AudioLibFragment2.trackAdapter.notifyDataSetChanged();
										AudioLibFragment2.hideSelectBar(AudioLibFragment2.activity);

                                    }
                                }).execute();

							}
						else if(MainActivity.currentPageIndex == 0)
						{
							copiedItems = MainActivity.copyItems(AudioLibFragment.trackAdapter.getSelectedItems());

							AudioLibFragment.trackAdapter.clearSelectedItems();
							for(Item it : AudioLibFragment.allTracks){
								it.setTrackNumber(it.getTrackNumber() & (~1));
							}

							AudioLibFragment.trackAdapter.notifyDataSetChanged();
							AudioLibFragment.hideSelectBar(AudioLibFragment.activity);
						}
						else if(MainActivity.currentPageIndex == 5)//audiolib folder list
						{
							// On the folder page the tracks come from collectItems rather than an
							// adapter selection. Here the selection is reset through
							// folderAdapter.clearSelection and each Track's favorite flag, not
							// through bit 0.
							copiedItems = MainActivity.copyItems(AudioLibFragment2.collectItems(getActivity(), null));
                            AudioLibFragment2.folderAdapter.clearSelection();
							for(Track it : AudioLibFragment2.folderItems){
								it.setFavorite(false);
							}
                            AudioLibFragment2.folderAdapter.notifyDataSetChanged();
							AudioLibFragment2.hideSelectBar(AudioLibFragment2.activity);
						}
						else
						{
							// Any other page index falls through to the artist/album library's
							// selection.
							copiedItems = MainActivity.copyItems(ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems());

							ArtistAlbumLibraryFragment.trackAdapter.clearSelectedItems();
							for(Item it : ArtistAlbumLibraryFragment.trackItems){
								it.setTrackNumber(it.getTrackNumber() & (~1));
							}

							ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
							ArtistAlbumLibraryFragment.hideSelectBar(ArtistAlbumLibraryFragment.hostActivity);
						}

					}

					// If neither source flag is set, copiedItems is still null when it reaches
					// AddTracksTask. Type 1 goes through TrackMover first, and the add runs only
					// in its completion callback, with an extra false argument.
					if(type != 1)
                        new AddTracksTask(getActivity(), type, turnName).execute(copiedItems);
					else
					{
						// A final copy is needed because copiedItems is reassigned above, so the
						// anonymous Runnable cannot capture it directly.
						final ArrayList<Item> tracks = copiedItems;
						(new TrackMover(getActivity())).moveTracks(copiedItems, true, false, false, new Runnable() {
							@Override
							public void run()
							{
								new AddTracksTask(getActivity(), 1, turnName, false)
									.execute(tracks);
							}
						});
					}
				}
				// Runs on every path except the early return, including after NewPlaylistDialog is
				// shown, so that dialog replaces this one.
				dismiss();

			}
		});

		return dialog;

	}

}
