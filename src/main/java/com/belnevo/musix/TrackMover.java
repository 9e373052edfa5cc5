/*
 * Keeps a track's membership of playlist 1 consistent wherever the track appears: that playlist's
 * list in MainActivity.itemsByPage, copies on other pages, the library fragments' lists and the
 * bound player service, with each copy's disc number used as a 1/0 flag. moveTracks runs on an
 * AsyncTask: onPreExecute sends 22 to playerHandler3, the background step edits the shared static
 * lists and calls the service, and onPostExecute refreshes only changed adapters, sends 17 and
 * runs the callback. removeTracks drops tracks whose track number has bit 0 set, shifts
 * MainActivity.currentPosition, syncs the service, and for playlist 1 hands the work to
 * moveTracks.
 */
package com.belnevo.musix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class TrackMover {
	
	/**
	 * Null when built with the no-argument constructor; removeTracks then returns at once, and
	 * finishMove skips the player-button update.
	 */
	private Context context;
	
	public TrackMover(Context c) {
		context = c;
	}
	
	public TrackMover() {
		context=null;
	}
	
	/**
	 * Linear search comparing paths with equals and returning the first match; for paths [a, b, a]
	 * and b it gives 1. Null, empty or no match give -1.
	 */
	public int indexOfTrack(String trackPath, ArrayList<Item> arr) {
		if (arr == null || arr.size() == 0)
			return -1;
		int i=0;
		for (Item item : arr) {
			if (!item.getPath().equals(trackPath))
				i++;
			else
				return i;
		}
		return -1;
	}
	
	/**
	 * Clamps currentPosition into the service playlist before reloading: with 5 entries, 7 becomes
	 * 4 and -2 becomes 0. This runs only when getPlaylistSize exceeds getEmptyCount; otherwise the
	 * service index goes to -1. Any exception, not only RemoteException, triggers
	 * reconnectService.
	 */
	public void resumePlayback() {
		try {
			if (MainActivity.playerService.getPlaylistSize()>MainActivity.playerService.getEmptyCount()) {
				if (MainActivity.currentPosition<0)
					MainActivity.currentPosition=0;
				if (MainActivity.playerService.getPlaylistSize()<=MainActivity.currentPosition)
					MainActivity.currentPosition=MainActivity.playerService.getPlaylistSize()-1;															
				// Each branch wraps its service call between requestReload and prepare.
				if (MainActivity.playerService.isPlaying()) {
					MainActivity.playerService.requestReload();
					MainActivity.playerService.playFrom(MainActivity.currentPosition, 0);
					MainActivity.playerService.prepare();
				} else {
					MainActivity.playerService.requestReload();
					MainActivity.playerService.setSongIndex(MainActivity.currentPosition);	
					MainActivity.playerService.prepare();
				}
			} else {
				MainActivity.playerService.requestReload();
				MainActivity.playerService.setCurrentIndex(-1);	
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.reconnectService();
		}
	}
	
	/**
	 * Points the service at currentPosition without clamping it, unlike resumePlayback, then
	 * prepares.
	 */
	public void playCurrentTrack() {
		try {
			MainActivity.playerService.setSongIndex(MainActivity.currentPosition);
			MainActivity.playerService.prepare();
		} catch (RemoteException e) {
			e.printStackTrace();
			MainActivity.reconnectService();				
		}
	}	
	
	public void moveTrack(Item trackItem, boolean add, boolean deleteFile, boolean doNotModifySongClass, Runnable runnable) {
		ArrayList<Item> trackItems = new ArrayList<Item>();
		trackItems.add(trackItem);
		moveTracks(trackItems, add, deleteFile, doNotModifySongClass, runnable);
	}
	
	/**
	 * add true sets the flag on every copy of the tracks; false clears it and, unless
	 * doNotModifySongClass, also removes them from playlist 1 and the service. deleteFile deletes
	 * the files afterwards, and runnable runs on the UI thread after all refreshes.
	 */
	public void moveTracks(final ArrayList<Item> tracksData, final boolean add, final boolean deleteFile, final boolean doNotModifySongClass, final Runnable runnable) {		
		new AsyncTask<Object,Void,Boolean[]>() {
					
			@Override
			protected void onPreExecute() {
		       if (MainActivity.playerHandler3!=null) {
		    	   Message m = new Message();
		    	   m.obj = 22;
		    	   MainActivity.playerHandler3.sendMessage(m);	    	   
		       }				
			}			
			
			@Override
			protected Boolean[] doInBackground(Object... arg0) {	
				return moveInBackground(arg0);
			}
			
			@Override
			protected void onPostExecute(Boolean[] res) {
				finishMove(res);
			}
			
			protected Boolean[] moveInBackground(Object... arg0) {
				Log.d("AsyncTask","TracksMove 96 start");
				// Indices follow the execute call's order (list, add, doNotModifySongClass,
				// deleteFile), not the parameter order of moveTracks, so the two must change
				// together.
				ArrayList<Item> tracksData = (ArrayList<Item>)arg0[0];
				boolean add = (Boolean)arg0[1];
				boolean doNotModifySongClass = (Boolean)arg0[2];
				boolean deleteFile = (Boolean)arg0[3];
				boolean queueChanged = false;
				boolean queueNeedsRestart = false;
				boolean audiolib1Changed = false;
				boolean audiolib2Changed = false;
				boolean libraryChanged = false;
				ArrayList<String> paths = new ArrayList<String>();
				ArrayList<String> albums = new ArrayList<String>();
				ArrayList<String> titles = new ArrayList<String>();
				ArrayList<String> artists = new ArrayList<String>();
				ArrayList<String> mimetypes = new ArrayList<String>();
				ArrayList<Long> durations = new ArrayList<Long>();
				ArrayList<Integer> sizes = new ArrayList<Integer>();
				int queueTurnPos = FragmentTurn.indexOfTurn(1);
				for (Item trackData : tracksData) {
					// Every update for a track runs only when its path is already in playlist 1 at
					// this point; other tracks are left alone apart from the file deletion at the
					// end.
					int pos = indexOfTrack(trackData.getPath(),MainActivity.itemsByPage.get(Integer.valueOf(1)));									
					// Kept because the removal below takes the track out of page 1, after which a
					// fresh search there would return -1.
					int page1Pos = pos;
					if (pos>=0) {							  		
		    			try {
		    				if (!add) {
		    					// The flag is cleared even when doNotModifySongClass keeps the
		    					// entry in the list; the service is told only when playlist 1 is
		    					// the playing list.
		    					MainActivity.itemsByPage.get(1).get(pos).setDiscNumber(0);
		    					if (!doNotModifySongClass) {
			    					MainActivity.itemsByPage.get(1).remove(pos);
			    					//do change to queue itself
			    					if (MainActivity.currentPlaylistId == 1 && MainActivity.playerService!=null) {
		    	    						MainActivity.playerService.removeTrack(pos);
			    					}
		    					}			    					
		    				} else {
		    					// The re-search keeps a duplicate out; pos then comes from
		    					// indexOf, which matches by Item.equals rather than by path.
		    					if (!doNotModifySongClass && indexOfTrack(trackData.getPath(),MainActivity.itemsByPage.get(Integer.valueOf(1)))<0)		    						
		    						MainActivity.itemsByPage.get(1).add(trackData);
			    							    						    					
		    					pos=MainActivity.itemsByPage.get(1).indexOf(trackData);
		    					for (Item item : MainActivity.itemsByPage.get(1)) 
		    						item.setDiscNumber(1);
		    					// The seven lists grow together, so index i in each describes the
		    					// same track; they reach the service only while playlist 1 is
		    					// playing.
		    					if (!doNotModifySongClass && MainActivity.currentPlaylistId==1) {			    					
			    					paths.add(trackData.getPath());
			    					albums.add(trackData.getAlbum());
			    					titles.add(trackData.getTitle());
			    					artists.add(trackData.getArtist());
		    	    				mimetypes.add(trackData.getMimeType());
		    	    				durations.add(trackData.getDuration());
		    	    				sizes.add((int)trackData.getSize());
		    					} 
		    				}
		    			} catch (RemoteException e) {
		    				e.printStackTrace();
		    				MainActivity.reconnectService();        				
        				}
						// Each page's key is found by identity against the map's entries, and page
						// stays -1 when nothing matches.
						for (ArrayList<Item> items : MainActivity.itemsByPage.values()) {
							pos=indexOfTrack(trackData.getPath(), items);									
							int page = -1;
							for (Map.Entry<Integer,ArrayList<Item>> item : MainActivity.itemsByPage.entrySet())
								if (item.getValue()==items) {
									page = item.getKey();
									break;
								}
							// On page 1 the track was just removed, so the index saved before
							// removal is used for the position checks.
							if (page == 1 && !add && !doNotModifySongClass)
								pos = page1Pos;
							// queueChanged means the track sits at the playing position, which
							// later decides between resumePlayback and playCurrentTrack.
							if (page == MainActivity.currentPlaylistId && pos== MainActivity.currentPosition)
								queueChanged=true;
							// When the playing list is the turn located by indexOfTurn(1) and the
							// track lies at or before the playing position, a removal shifts
							// currentPosition back: removing index 2 while at 5 leaves 4.
							if (queueTurnPos>=0 && MainActivity.currentPlaylistId==FragmentTurn.turnInfos.get(queueTurnPos).getTurnId() && page == MainActivity.currentPlaylistId && pos<= MainActivity.currentPosition) {
								if (!add && !doNotModifySongClass)                			
									MainActivity.currentPosition--;
							}
							// Copies on other known pages get the flag too; a hit on the queue
							// tab's page marks the queue for refresh.
							if (pos>=0 && page!=1 && page>=0) { 
								MainActivity.itemsByPage.get(page).get(pos).setDiscNumber(add?1:0);							
								if (page == MainActivity.queueTabPosition) {
	                				queueNeedsRestart=true;
	                			} 
							}
						}	
        				// The same flag goes onto the library lists' copies, each setting its own
        				// refresh flag.
        				pos=indexOfTrack(trackData.getPath(), AudioLibFragment.allTracks);
        				if (pos>=0) {
        					AudioLibFragment.allTracks.get(pos).setDiscNumber(add?1:0);
        					audiolib1Changed=true;
        				}
        				ArrayList<Item> items = MainActivity.getAllTracks(MainActivity.currentActivity);
        				pos=indexOfTrack(trackData.getPath(), items);
        				if (pos>=0) {
        					items.get(pos).setDiscNumber(add?1:0);
        					audiolib2Changed=true;
        				}    
        				pos=indexOfTrack(trackData.getPath(), ArtistAlbumLibraryFragment.trackItems);
        				if (pos>=0) {
        					ArtistAlbumLibraryFragment.trackItems.get(pos).setDiscNumber(add?1:0);
        					libraryChanged=true;
        				}    
					}
				}
				if (paths!=null && paths.size()>0) { 
                    int size = paths.size();
					String[] pathsArr = new String[size];
					String[] albumArr = new String[size];
					String[] titleArr = new String[size];
					String[] artistArr = new String[size];
					String[] mimetypesArr = new String[size];
					long durationsArr[] = new long[size];
					int sizesArr[] = new int[size];
					for (int i=0;i<size;i++) {
						pathsArr[i]=paths.get(i);
						albumArr[i]=albums.get(i);
						titleArr[i]=titles.get(i);
						artistArr[i]=artists.get(i);
   	    				mimetypesArr[i]=mimetypes.get(i);
   	    				durationsArr[i]=durations.get(i);
   	    				sizesArr[i]=sizes.get(i);
					}
					try {
						// large lists are passed to the service in chunks of 1000 tracks
	    				if (pathsArr.length > 1000) {
	    					// For example, 2500 tracks give q=2. addPlaylistChunk gets [0,1000) and
	    					// [1000,2000), then addToPlaylist gets [2000,2500), since start = 2500
	    					// - 500. With exactly 2000 tracks, addToPlaylist gets empty arrays.
	    					int q = pathsArr.length/1000;
	    					for (int i=0;i<q;i++) {
	    						MainActivity.playerService.addPlaylistChunk(size, Arrays.copyOfRange(pathsArr, i*1000, i*1000+1000), Arrays.copyOfRange(albumArr, i*1000, i*1000+1000),
	    								Arrays.copyOfRange(titleArr, i*1000, i*1000+1000), Arrays.copyOfRange(artistArr, i*1000, i*1000+1000),
	        							Arrays.copyOfRange(mimetypesArr, i*1000, i*1000+1000), Arrays.copyOfRange(durationsArr, i*1000, i*1000+1000),
	    								Arrays.copyOfRange(sizesArr, i*1000, i*1000+1000));
	    					}
	    					int start = pathsArr.length-pathsArr.length%1000;
	    					MainActivity.playerService.addToPlaylist(Arrays.copyOfRange(pathsArr, start, pathsArr.length), Arrays.copyOfRange(albumArr, start, albumArr.length),
	    							Arrays.copyOfRange(titleArr, start, titleArr.length), Arrays.copyOfRange(artistArr, start, artistArr.length),
	    							Arrays.copyOfRange(mimetypesArr, start, mimetypesArr.length), Arrays.copyOfRange(durationsArr, start, durationsArr.length),
	    							Arrays.copyOfRange(sizesArr, start, sizesArr.length));   
	    				} else {
	    					// Small batches still call addPlaylistChunk first, with -1 and null
	    					// arrays, before the single addToPlaylist.
	    					MainActivity.playerService.addPlaylistChunk(-1,null,null,null,null,null,null,null);
    						MainActivity.playerService.addToPlaylist(pathsArr,albumArr,titleArr,artistArr,mimetypesArr,durationsArr,sizesArr);      						    			    				
	    				}
						MainActivity.playerService.prepare();
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}
            	// The service is re-pointed only when playlist 1 is playing and was changed:
            	// resumePlayback re-clamps and reloads if the playing track itself was affected,
            	// otherwise playCurrentTrack applies the shifted currentPosition.
            	if (MainActivity.currentPlaylistId==1 && !doNotModifySongClass) {
            		if (queueChanged)
            			resumePlayback();	
            		else
            			playCurrentTrack();
            	}
            	// Files are deleted after every list and service update, for all given tracks,
            	// including those not found in playlist 1.
            	if (deleteFile) {
            			for (Item trackData : tracksData) {
            				new MediaScanner(context).deleteTrack(trackData.getPath());
            			}	        
            	}
            	Log.d("AsyncTask","TracksMove 96 end");
            	// finishMove reads this array back by index, so its order must match there.
            	return new Boolean[] {add,queueChanged,queueNeedsRestart,audiolib1Changed,audiolib2Changed,libraryChanged,deleteFile};
            }
            
            //do here ui thread stuff
			protected void finishMove(Boolean... res) {				
				boolean add = res[0];
				boolean queueChanged = res[1];
				boolean queueNeedsRestart = res[2];
				boolean audiolib1Changed = res[3];
				boolean audiolib2Changed = res[4];
				boolean libraryChanged = res[5];
				boolean deleteFile = res[6];
            	if (queueChanged && context!=null && FragmentPlayer.favoritesButtonView!=null) 
        			FragmentPlayer.setFavoriteState(add);					            		
    			if ((queueNeedsRestart || MainActivity.queueTabPosition==1) && NowPlayingFragment.queueAdapter!=null) {
    				NowPlayingFragment.queueAdapter.notifyDataSetChanged();
    				NowPlayingFragment.refreshInfoTexts();
    			}
    			if (audiolib1Changed && AudioLibFragment.trackAdapter!=null) 
    				AudioLibFragment.trackAdapter.notifyDataSetChanged();
            	if (audiolib2Changed && AudioLibFragment2.trackAdapter!=null) 
                	AudioLibFragment2.trackAdapter.notifyDataSetChanged();
            	if (libraryChanged && ArtistAlbumLibraryFragment.trackAdapter!=null)
                	ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
            	// Message 17 goes out after all refreshes, and the callback runs last so it sees
            	// the updated lists.
            	if (MainActivity.playerHandler3!=null) {
    		    	Message m = new Message();
    		    	m.obj = 17;
    		    	MainActivity.playerHandler3.sendMessage(m);	    	   
            	}
	        	if (runnable!=null)
	        		runnable.run();            	
			}
			
                	
        }.execute(tracksData, add, doNotModifySongClass, deleteFile);  
	}
	
	/**
	 * Position -1 selects the bulk path: every track whose track number has bit 0 set.
	 */
	public void removeTracks(int playlistId, boolean deleteFiles) {
		removeTracks(playlistId,-1,deleteFiles);
	}
	
	/**
	 * For playlist 1 the tracks are only collected and passed to moveTracks with add false; for
	 * other playlists currentPosition is shifted, files are deleted if asked, and the items leave
	 * the list and the service. Returns at once when there is no context.
	 */
	public void removeTracks(int playlistId, int position, boolean delete) {
		if (context==null)
			return;
		MediaDatabase db = MediaDatabase.getInstance(context);
		// True when this playlist is playing, its list holds currentPosition, and the track there
		// is marked or is the given position; currentPosition 3 with position 3 gives true.
		boolean needPause = MainActivity.currentPlaylistId==playlistId && MainActivity.itemsByPage.size()>playlistId && MainActivity.itemsByPage.get(playlistId).size()>MainActivity.currentPosition && ( ((MainActivity.itemsByPage.get(playlistId).get(MainActivity.currentPosition).getTrackNumber()&1)>0) || MainActivity.currentPosition==position);
		ArrayList<Integer> positions = new ArrayList<Integer>();
		try {		
			ArrayList<Item> array = new ArrayList<Item>();
			ArrayList<Long> tracks = new ArrayList<Long>();
			if (position<0) {
				// Walking from the end gives positions in descending order, and inserting at index
				// 0 of array keeps the playlist-1 tracks in list order.
				for (int i=MainActivity.itemsByPage.get(playlistId).size()-1;i>=0;i--) {
					Item trackData = MainActivity.itemsByPage.get(playlistId).get(i);
					if ((trackData.getTrackNumber()&1)>0) {
						if (playlistId==MainActivity.currentPlaylistId && playlistId!=1)
							positions.add(i);
						// Their getDuration values are passed to deleteTurnSupportAsync below.
						if (playlistId==1) {				
							array.add(0, trackData);
							tracks.add(trackData.getDuration());						    					 
						}
						else {
	    					// Each marked track before the playing one shifts it back: playing at
	    					// 4 with marks at 1 and 2 leaves 2.
	    					if (MainActivity.currentPlaylistId==playlistId) {
		        				int pos = MainActivity.itemsByPage.get(playlistId).indexOf(trackData);
		    					if (pos<MainActivity.currentPosition)
		    						MainActivity.currentPosition--;
	    					}							    							    					
	    					if (delete)
	    						new MediaScanner(context).deleteTrack(trackData.getPath());
						} 							
					}
				}
			} else {
				Item trackData = MainActivity.itemsByPage.get(playlistId).get(position);
				if (playlistId==MainActivity.currentPlaylistId && playlistId!=1)
					MainActivity.playerService.removeTrack(position);
				if (playlistId==1) {				
					array.add(0, trackData);
					tracks.add(trackData.getDuration());						    					 
				}
				else {
					if (MainActivity.currentPlaylistId==playlistId) {
        				int pos = MainActivity.itemsByPage.get(playlistId).indexOf(trackData);
    					if (pos<MainActivity.currentPosition)
    						MainActivity.currentPosition--;
					}							    							    					
					if (delete)
						new MediaScanner(context).deleteTrack(trackData.getPath());
				} 							
			}
			// The turn's in-memory position is also set to 0; sort 9 and flags 16 are set on it
			// below, the same pair sent to the player when its tab is showing.
			db.setTurnFromDefault(playlistId,0);
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setPosition(0);
			if (tracks.size()>0)
				db.deleteTurnSupportAsync(tracks);
			// moveTracks runs asynchronously, so the playlist-1 lists are still unchanged when
			// this method returns.
			if (playlistId==1)
				moveTracks(array, false, delete, false, null);
			
			if (MainActivity.queueTabPosition==playlistId)
				MainActivity.sendPlayerMessage(9, 16);
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setPosition(0);
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setSortBy(9);
			FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setFlags(16);
		} catch (RemoteException e1) {
			e1.printStackTrace();
			MainActivity.reconnectService();			
		}
		// Runs only while the queue tab is not page 1. Walking backward keeps the remaining
		// indices valid as items are removed; each removed item's mark is cleared and its
		// getDuration value queued in deleteIds.
		if (MainActivity.itemsByPage.get(playlistId).size()>0 && MainActivity.queueTabPosition!=1 && playlistId!=1) {			
			if (position<0) {
				for (int i=MainActivity.itemsByPage.get(playlistId).size()-1;i>=0;i--) {
					Item trackData = MainActivity.itemsByPage.get(playlistId).get(i);
					if ((trackData.getTrackNumber()&1)>0) {						
						trackData.setTrackNumber(0);
						MainActivity.itemsByPage.get(playlistId).remove(trackData);
						MainActivity.deleteIds.add(trackData.getDuration());
					}
				}
			} else {
				Item trackData = MainActivity.itemsByPage.get(playlistId).get(position);
				trackData.setTrackNumber(0);
				MainActivity.itemsByPage.get(playlistId).remove(trackData);
				MainActivity.deleteIds.add(trackData.getDuration());
			}
		}
		if (playlistId == MainActivity.currentPlaylistId) {
			try {
				if (MainActivity.playerService!=null) {			
					// The service index is synced after the currentPosition adjustments. If the
					// current track was affected, a playing track is restarted through
					// stopSilently and playFrom, and a paused one is seeked to 0.
					MainActivity.playerService.setCurrentIndex(MainActivity.currentPosition);
					if (needPause) {
						if (MainActivity.playerService.isPlaying()) {
							MainActivity.playerService.stopSilently();
							MainActivity.playerService.playFrom(MainActivity.currentPosition, 0);							
						} else {				 								
							MainActivity.playerService.rewindToStart();
						}
					}
				}	
			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}
			int[] pos = new int[positions.size()];
			int i=0;
			for (Integer p : positions)
				pos[i++]=p;
			// Positions reach the service highest first, as collected, after setCurrentIndex has
			// run.
			try {
				if (MainActivity.playerService!=null)
					if (pos!=null && pos.length>0)
						MainActivity.playerService.removeTracks(pos);		
			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}	    	
		}
		if (NowPlayingFragment.selectedItems!=null && position<0)
			NowPlayingFragment.selectedItems.clear();
		if (MainActivity.queueTabPosition==playlistId && playlistId!=1)
			NowPlayingFragment.refreshInfoTexts();
        if (MainActivity.queueTabPosition==playlistId) {
        	if (playlistId!=1) {        		
        		if (NowPlayingFragment.queueAdapter!=null)
        			NowPlayingFragment.queueAdapter.notifyDataSetChanged();
        	}
    		NowPlayingFragment.sourceType=0;        			    			    		
        }  
        // The broadcast to the command receiver reports one removed track whatever the count, and
        // asks for an audio library refresh without a dialog.
        if (delete) {
            Intent intent = new Intent(AppConstants.getUiUpdateAction());//define intent action
    	    intent.setComponent(new ComponentName(context, AppConstants.getCommandReceiverClass()));//define receiver class
    	    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 4);
    	    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksAddedCount", 0);
    	    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksRemovedCount", 1);
    	    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateShowDialog", false);
    	    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateAudiolibScreen", true);
    	    context.sendBroadcast(intent);
        }
        // playlistHandler gets {1, 0} at the end whenever it exists, whichever branch ran.
        if (MainActivity.playlistHandler!=null) {
            Message m = new Message();
    	    m.obj = new int[] {1,0};
    	    MainActivity.playlistHandler.sendMessage(m);
        }
	}
}
