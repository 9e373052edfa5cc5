/*
 * Asks for a playlist name, suggesting one not yet taken in MediaDatabase, and on confirmation
 * inserts the playlist, reloads the playlist tabs in the background and then copies tracks into
 * it. The arguments bundle picks the source: trackPosition and turnId name one track, fromSelect
 * copies the selected entries of the queue or current library page, and unSelect clears those
 * selections afterwards. Tracks are added only when trackPosition is above -1; otherwise the
 * library's playlist view is refreshed. The listener hears onPlaylistCreated after the tabs are
 * rebuilt, or onCancelled on cancel or empty input.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MessageToast;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.util.ArrayList;

public class NewPlaylistDialog extends DialogFragment{
	
	/**
	 * -1 means no source track, which makes CreatePlaylistTask skip adding tracks; a turnId of -1
	 * makes the current playlist tab the source.
	 */
	private int trackPosition = -1;
	private int turnId = -1;
	private PlaylistListener listener;
	private boolean fromSelect;
	private boolean fromQueue;
	private boolean fromAudiolib;
	private boolean unselectAfter = false;
	
	public void setListener(PlaylistListener listener){
		this.listener = listener;
	}
	
	public interface PlaylistListener{
		public void onPlaylistCreated(int id, String name);
		public void onCancelled();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final MediaDatabase database = MediaDatabase.getInstance(getActivity());
        
        View rootView = inflater.inflate(ResourceHelper.getLayoutId("dialog_input_field"), null, false);
        Bundle args = getArguments();
        String presetName = null;
        if(args != null){
        	trackPosition = args.getInt("trackPosition", -1);
        	turnId = args.getInt("turnId", -1);
        	fromSelect = args.getBoolean("fromSelect", false);
        	fromQueue = args.getBoolean("fromQueue", false);
        	fromAudiolib = args.getBoolean("fromAudiolibCategory", false);
        	unselectAfter = args.getBoolean("unSelect", false);
        	presetName = args.getString("plName");
        }
        final EditText editText = (EditText)rootView.findViewById(ResourceHelper.getViewId("dialog_input_field"));
        ThemeBinder.bindEditTextTheme(getContext(), editText, "EditText");
        // Without a preset, the search starts at the count getTurnCountByName returns for
        // "Playlist", or at 1 when that count is 0, and steps up until the name is free. For
        // example, a count of 3 with "Playlist 3" taken and "Playlist 4" free suggests "Playlist
        // 4".
        if(presetName == null){
            int i = 0;
            int tc = database.getTurnCountByName("Playlist");
            if(tc == 0)
            	i = 1;
            else 
            	i = tc;
            while(database.turnExists("Playlist " + i)){
            	i++;
            }
            editText.setText("Playlist " + i);
        } else {
            // A preset gets no suffix while i is 0. For example, preset "Rock" with a count of 0
            // and "Rock" already taken moves to i = 1 and suggests "Rock 1".
            int i = database.getTurnCountByName(presetName);
            while(database.turnExists(presetName + (i > 0 ? " " + i : ""))){
            	i++;
            }
            editText.setText(presetName + (i > 0 ? " " + i : ""));
        }
        editText.setSelection(editText.length());
        builder.setTitle(getString(ResourceHelper.getStringId("new_playlist")));
        builder.setCustomView(rootView);
        builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d, int w){
            	String inputText = editText.getText().toString();
            	// Empty input creates nothing and reports onCancelled. Otherwise the row is
            	// inserted on the UI thread with the current time as both timestamps. The task
            	// then receives the name and the new id in that order, which doInBackground relies
            	// on when it casts them.
            	if(!inputText.equals("")){
	        		Time time = new Time();
	        		time.setToNow();
	        		int turnId = database.insertTurn(inputText, time.toString(), time.toString(), 0, 1);
		            CreatePlaylistTask createTask = new CreatePlaylistTask();
		            createTask.execute(inputText, turnId);
            	} else {
    				if(listener != null)
    					listener.onCancelled();
            		MessageToast.makeCustomToast(getActivity(), "Input new turn name", Toast.LENGTH_SHORT).show();
            	}
            }
        });
        builder.setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d, int w){
				if(listener != null)
					listener.onCancelled();
            }
        });
        BaseDialog createdDialog = builder.create();
        return createdDialog;
    }
	
	/**
	 * Bit 0 of an item's track number serves as its selection flag, and this clears it in the list
	 * the selection came from, refreshes that adapter and hides its selection bar. The library
	 * branch follows MainActivity.currentPageIndex: page 1 clears its items in a background task
	 * and refreshes afterwards on the UI thread, page 5 clears the favorite flag of folder tracks,
	 * and page 0 and any other page clear their own lists directly.
	 */
	private void clearSelections(){
		if(fromQueue){
		    NowPlayingFragment.selectedItems.clear();
			for(Item item : MainActivity.itemsByPage.get(MainActivity.queueTabPosition))
				item.setTrackNumber(item.getTrackNumber() & ~(1 << 0));
		    NowPlayingFragment.queueAdapter.notifyDataSetChanged();
		    NowPlayingFragment.hideBottomBar(NowPlayingFragment.mainActivity);
		} else if(fromAudiolib){
			if(MainActivity.currentPageIndex == 1){
				AudioLibFragment2.trackAdapter.clearSelectedItems();
				
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						Log.d("AsyncTask", "NewPlaylistDialog 158 start");
						for(Item item : MainActivity.libraryItems)
							item.setTrackNumber(item.getTrackNumber() & ~(1 << 0));
						Log.d("AsyncTask", "NewPlaylistDialog 158 end");
						return null;
					}
					
					protected void onPostExecute(Void result) {
						AudioLibFragment2.trackAdapter.notifyDataSetChanged();
						AudioLibFragment2.hideSelectBar(AudioLibFragment2.activity);
					}
					
				}.execute();
			} else if(MainActivity.currentPageIndex == 0){
				AudioLibFragment.trackAdapter.clearSelectedItems();
				for(Item item : AudioLibFragment.allTracks)
					item.setTrackNumber(item.getTrackNumber() & ~(1 << 0));
				AudioLibFragment.trackAdapter.notifyDataSetChanged();
				AudioLibFragment.hideSelectBar(AudioLibFragment.activity);
			} else if(MainActivity.currentPageIndex == 5){
				AudioLibFragment2.folderAdapter.clearSelection();
				for(Track track : AudioLibFragment2.folderItems){
					track.setFavorite(false);
				}
				AudioLibFragment2.folderAdapter.notifyDataSetChanged();
				AudioLibFragment2.hideSelectBar(AudioLibFragment2.activity);
			} else {
				ArtistAlbumLibraryFragment.trackAdapter.clearSelectedItems();
				for(Item item : ArtistAlbumLibraryFragment.trackItems)
					item.setTrackNumber(item.getTrackNumber() & ~(1 << 0));
				ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
				ArtistAlbumLibraryFragment.hideSelectBar(ArtistAlbumLibraryFragment.hostActivity);
			}
		}
	}
	
	/**
	 * Builds the entries handed to AddTracksTask for the new playlist. The turnId parameter is the
	 * new playlist's id and hides the field of the same name, which is read below as this.turnId.
	 */
	@SuppressWarnings("unchecked")
	private void addItemsToPlaylist(String turnName, int turnId){
		// The current tab tag must parse as an int, or Integer.parseInt throws
		// NumberFormatException. It names the source playlist for a single queue track unless the
		// turnId argument overrides it.
		int selectedTurnId = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
		ArrayList<Item> items = null;
		if(fromSelect){
			if(fromQueue)
				items = MainActivity.copyItems(NowPlayingFragment.selectedItems);
			else if(fromAudiolib){
				if(MainActivity.currentPageIndex == 1)
					items = MainActivity.copyItems(AudioLibFragment2.trackAdapter.getSelectedItems());
				else if(MainActivity.currentPageIndex == 0){
					items = MainActivity.copyItems(AudioLibFragment.trackAdapter.getSelectedItems());
				} else if(MainActivity.currentPageIndex == 5){
					// On the folder page the selection is gathered by collectItems rather than
					// read from an adapter.
					items = MainActivity.copyItems(AudioLibFragment2.collectItems(getActivity(), null));
				} else {
					items = MainActivity.copyItems(ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems());
				}
			}
		} else {
			items = new ArrayList<Item>();
			if(this.turnId >= 0)
				selectedTurnId = this.turnId;
			if(fromQueue){
				items.add(new Item(MainActivity.itemsByPage.get(Integer.valueOf(selectedTurnId)).get(trackPosition)));
			} else {
				if(MainActivity.currentPageIndex == 1)
					items.add(new Item(AudioLibFragment2.trackAdapter.getItemAt(trackPosition)));
				else if(MainActivity.currentPageIndex == 0)
					items.add(new Item(AudioLibFragment.trackAdapter.getItemAt(trackPosition)));
				else if(MainActivity.currentPageIndex == 5){
					// Folder entries are Track objects, so the matching library Item is looked up
					// by the track's file path.
					Track selectedFolderTrack = (Track)AudioLibFragment2.folderAdapter.getItem(trackPosition);
					items.add(new Item(AudioLibFragment2.findItemByPath(selectedFolderTrack.getPath(), MainActivity.currentActivity)));
				} else
					items.add(new Item(ArtistAlbumLibraryFragment.trackAdapter.getItemAt(trackPosition)));
			}
		}
		new AddTracksTask(getActivity(), turnId, turnName).execute(items);
	}
	
	/**
	 * Execute with a String name and then an Integer id. Only the reload of turns runs off the UI
	 * thread; tab setup, track adding and the listener call run in onPostExecute on the UI thread.
	 */
	class CreatePlaylistTask extends AsyncTask<Object, Void, Void>{
		
		String playlistName;
		int playlistId;
	
		@Override
		protected Void doInBackground(Object... params) {
			Log.d("AsyncTask", "NewPlaylistDialog 116 start");
        	playlistName = (String)params[0];
        	playlistId = ((Integer)params[1]).intValue();
        	FragmentTurn.loadTurns(getActivity());
			Log.d("AsyncTask", "NewPlaylistDialog 116 end");
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// Rebuilds the tabs so the new playlist appears, passing the index found for
			// MainActivity.queueTabPosition.
			FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), getActivity());
            // Adding runs only after the tabs are rebuilt, since addItemsToPlaylist reads the
            // current tab tag. Clearing comes after adding, so the selected entries are read
            // before their flags are reset.
            if(trackPosition > -1){
            	addItemsToPlaylist(playlistName, playlistId);
            	if (unselectAfter) {
					clearSelections();
				}
            } else {
            	AudioLibFragment2.preparePlaylistsView(AudioLibFragment2.activity);
            }
			if(listener != null)
				listener.onPlaylistCreated(playlistId, playlistName);
		}
	}
}
