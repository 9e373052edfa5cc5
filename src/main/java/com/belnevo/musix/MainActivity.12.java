package com.belnevo.musix;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dialogs.ArrangePlaylistDialog;
import com.belnevo.musix.dialogs.CopyPlaylistDialog;
import com.belnevo.musix.dialogs.DeletePlaylistDialog;
import com.belnevo.musix.dialogs.NewPlaylistDialog;
import com.belnevo.musix.dialogs.RenamePlaylistDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.equalizer.EqualizerSettings;
import com.belnevo.musix.equalizer.VerticalSeekBarForVolume;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.SettingsFragment;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MainActivity extends FragmentActivity {
	public static int mainTabIndex = 0;
	public static int viewPagerPosition = 1;
	/**
	 * Current audio library fragment
     */
	public static int currentPageIndex = 0;
	/**
	 * Id of the playlist the player is using
	 */
	public static int currentPlaylistId = 0;
	static final String logTag = MainActivity.class.getSimpleName();

	public static String[] labels;
	public static String[] artists;
	public static String[] paths;
	public static String[] albums;
	/**
	 * Reference to current visible activity
	 */
	public static Activity currentActivity;
	/**
	 * Loaded items lists by playlist id
	 */
	public static HashMap<Integer, ArrayList<Item>> itemsByPage;
	/**
	 * Library items
	 */
	public static ArrayList<Item> libraryItems;
	/**
	 * Position in the current playlist
	 */
	public static int currentPosition = 0;

	/**
	 * Reference to service facade
	 */
	public static UpdateService playerService = null;
	public static Bitmap coverBitmap;
	public static FrameLayout mainContainer;
	public static Handler playerHandler3 = null;
	public static Handler playlistHandler = null;
	public static Handler playerHandler = null;
	public static Handler listHandler = null;
	public static Handler mainHandler = null;
	public static Handler mainHandler3 = null;
	private static MediaDatabase genreResolver;
	public static Handler deleteHandler = null;
	public static Handler helpHandler = null;
	public static Handler eventHandler = null;

	public static ImageView leftPrevIcon;
	private static Context appContext;

	public static int lastTab = 0;
	/**
	 * Currently edited tab
	 */
	public static int queueTabPosition = 0;
	public static boolean inResetMode = false;

	public static boolean resumed = false;
	public static boolean helpShown = false;

	public static boolean pendingRestore = false;
	public static boolean deleteDialogOpen = false;
	public static boolean reshuffle = false;

	/**
	 * View (menu items container) of popup menu
	 */
	protected PopupWindow menuPopup;
	public static RelativeLayout helpLayout;

	private AudioManager audioManager;
	private boolean isHandlingTouch = false;

	public interface ActionCallback {
		public void onAction();
	}

	// Queue 1 is never cleared. Steps run in order database, turn info, in-memory list, selection,
	// player, so an exception ends the method at the failing step, is only logged, and leaves the
	// later steps undone.
	public static void clearPlaylist(int pageId) {
		if (pageId == 1) return;
		try {
			deleteDialogOpen = false;
			genreResolver.removeAllTracksFromQueue(pageId);
			genreResolver.setTurnFromDefault(pageId, 0);
			if(FragmentTurn.turnInfos != null)
                FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(pageId)).setTrackCount(0);
			itemsByPage.get(pageId).clear();
			if (NowPlayingFragment.selectedItems != null) {
				NowPlayingFragment.selectedItems.clear();
				if (currentActivity != null) {
					NowPlayingFragment.hideBottomBar(currentActivity);
				}
			}
			if (NowPlayingFragment.queueAdapter != null)
				NowPlayingFragment.queueAdapter.notifyDataSetChanged();
			// Only when the cleared queue is the one the player uses is the player stopped and its
			// state saved.
			if (pageId == currentPlaylistId) {
				if (playerService.isReady()) {
					playerService.isPlaying3();
					playerService.clear();
				}
				playerService.save();
				playerService.removeAt(-1);
			}
            if (playlistHandler != null) {
				Message message = new Message();
				// The handler receives an int pair: action code 2 and the cleared queue id.
				message.obj = new int[] { 2, pageId };
				playlistHandler.sendMessage(message);
			}
		} catch (Exception e) {
			Log.e("ActivityMain",
					"clearPlaylist:::ERROR:::" + e.toString());
		}
	}

	/**
	 * Position of the entry with the given id
     * @return position, or -1 if there is none
     */
	public static int indexOfItemById(int album_id, ArrayList<MenuItem> itemArrayList) {
		int i = 0;
		for (MenuItem item : itemArrayList) {
			if (item.getId() == album_id) {
				return i;
			}
			i++;
		}
		return -1;
	}
	/**
	 * form a copy of items
     * @param track
     * @return
     */
	public static ArrayList<Item> copyItems(ArrayList<Item> track) {
		ArrayList<Item> dest = new ArrayList<Item>();
		for (int i = 0; i < track.size(); i++) {
			dest.add(track.get(i).copy());
		}
		return dest;
	}
	/**
	 * count all favorite items
     * @param pos - tab id
     * @return - count
     */
	public static int countStarredItems(int pos) {
		int l = 0;
		for (Item item : itemsByPage.get(pos)) {
			// flag 4 marks a starred item
			if ((item.getFlags() & 4) > 0) {
				l++;
			}
		}
		return l;
	}

	// MODE_MULTI_PROCESS makes a value written from another process visible here. The flag is
	// cleared when the preference is off, so calling this again after a change applies it either
	// way.
	public static void applyKeepScreenOn(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(
				AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
		boolean keepScreenOn = settings.getBoolean(
				"preference_key_keep_screen_turned", false);
		if (keepScreenOn) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// Does nothing unless the activity is resumed; if dismissing the popup throws, the broadcast
	// and finish are skipped.
	private void closeActivity() {
		if (resumed) {
			try {
				menuPopup.dismiss();
				sendUpdateBroadcast();
			    finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sets the current track as the default ringtone, asking for the
	 * write settings permission first where needed
	 */
	private void setAsRingtone() {
		// Needs a loaded current queue with at least one item; currentPosition must be a valid
		// index in it.
		if (itemsByPage.size() != 0 && itemsByPage.get(currentPlaylistId).size() != 0) {
			File f = new File(itemsByPage.get(currentPlaylistId).get(currentPosition).getPath());
			if (f != null && f.exists() && !f.isDirectory()) {
				try {
					// On API 23 and later without the write-settings permission, only the system
					// settings screen is opened; the ringtone is not set, and the action has to be
					// chosen again after granting it.
					if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:" + getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						isHandlingTouch = true;
						startActivity(intent);
					} else {
						Item metaData = itemsByPage.get(currentPlaylistId).get(currentPosition);
						if (metaData != null) {
							ContentValues values = new ContentValues();
							values.put("_data", metaData.getPath());
							values.put("title", metaData.getTitle());
							values.put("_size", Long.valueOf(f.length()));
							values.put("mime_type", "audio/mpeg");
							values.put("artist", metaData.getArtist());
							values.put("duration", Long.valueOf(metaData.getDuration()));
							values.put("is_ringtone", Boolean.valueOf(true));
							values.put("is_notification", Boolean.valueOf(false));
							values.put("is_alarm", Boolean.valueOf(false));
							values.put("is_music", Boolean.valueOf(true));
							Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
							// drop any existing entry for this file before inserting it again
							getContentResolver().delete(contentUri, "_data=?",
									new String[] { f.getAbsolutePath() });
							RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
									getContentResolver().insert(contentUri, values));
							MessageToast.makeCustomToast(this,
									String.format(getString(ResourceIds.getStringId("menu_player_on_ringtone_notif2")),
											metaData.getTitle()), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Log.e("menu", "Error:::cant set as ringtone:::" + e.toString());
				}
			} else {
				MessageToast.makeCustomToast(this,
						getResources().getString(ResourceIds.getStringId("menu_player_on_ringtone_notif1")),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Precondition: the current queue is loaded and currentPosition is a valid index in it.
	// Database rows go first, then the first library entry with the same path, then the item in
	// the current queue.
	private void deleteCurrentItem() {
		MediaDatabase resolver = MediaDatabase.getInstance(this);
		Item metaData = itemsByPage.get(currentPlaylistId).get(
				currentPosition);
		resolver.deleteSong(metaData.getSongId());
		resolver.deleteTurnSupportById((int) metaData.getTurnSupportId());
		for (int i = 0; i < libraryItems.size(); i++) {
			if (libraryItems.get(i).getPath().equals(metaData.getPath())) {
				libraryItems.remove(i);
				break;
			}
		}
		// Removal by object shifts the following items down by one, so the currentPosition later
		// given to the player points at the item that followed.
		itemsByPage.get(currentPlaylistId).remove(metaData);
		File f = new File(metaData.getPath());
		if (f.exists()) {
			try {
                Log.i("logs", "deleted - " + f.delete());
				// The scan broadcast on the deleted path lets the media store drop its entry for
				// the file.
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(f));
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (playerService != null) {
					if (playerService.isReady()) {
						playerService.isPlaying3();
					}
					playerService.setPosition(currentPosition);
					playerService.release2();
				}
			} catch (RemoteException e) {
				reconnectService();
				e.printStackTrace();
			}
		}
		MessageToast.makeCustomToast(this,
				"File: " + f.getName()
						+ " successfully deleted.", Toast.LENGTH_SHORT);
	}

	public interface Finishable {
		public void onDismiss2();
	}

	public interface Callback {
		public void onFinished();
	}

	private void showAddPlaylistDialog() {
		final FragmentManager fm = getSupportFragmentManager();
		new NewPlaylistDialog().show(fm, "fragment_add_playlist");
	}

	private void showArrangePlaylistDialog() {
		final FragmentManager fm = getSupportFragmentManager();
		new ArrangePlaylistDialog().show(fm, "fragment_arrange_playlist");
	}

	/**
	 * confirmation dialog for deleting a queue
	 */
	private void showDeleteDialog(int pos) {
		// Queues 0 and 1 cannot be deleted; deleteDialogOpen is reset whether or not the dialog is
		// shown.
		if (pos != 1 && pos != 0) {
			FragmentManager fm = getSupportFragmentManager();
			DeletePlaylistDialog deletePlaylistDialogFragment = new DeletePlaylistDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("turn_id", pos);
			deletePlaylistDialogFragment.setArguments(bundle);
			deletePlaylistDialogFragment.show(fm, "fragment_dialog_delete");
		}
		deleteDialogOpen = false;
	}

	/**
	 * input dialog for new queue name
	 */
	private void showRenameDialog(int pos) {
		if (pos != 1 && pos != 0) {
			FragmentManager fm = getSupportFragmentManager();
			RenamePlaylistDialog renamePlaylistDialogFragment = new RenamePlaylistDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("turn_id", pos);
			renamePlaylistDialogFragment.setArguments(bundle);
			renamePlaylistDialogFragment.show(fm, "fragment_rename_playlist");
		}
	}

	/**
	 * dialog for turn copying
	 * 
	 * @param pos
	 * 
	 */
	private void showCopyDialog(int pos) {
		// Copying is allowed for every queue, including 0 and 1.
		FragmentManager fm = getSupportFragmentManager();
		CopyPlaylistDialog copyPlaylistDialogFragment = new CopyPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("turn_id", pos);
		copyPlaylistDialogFragment.setArguments(bundle);
		copyPlaylistDialogFragment.show(fm, "fragment_dialog_copy");
	}

	/**
	 * removes the queue and reloads the turns in the background
	 */
	private void deletePlaylist(int pos) {
		// Only id 0 is refused here; the delete and rename dialogs also refuse 1.
		if (pos != 0) {
			genreResolver.deleteTurn(pos, 0);
			FragmentTurn.turnInfos.remove(FragmentTurn.indexOfTurn(pos));
			// The loop below decrements at least once and stops at the first lower id that still
			// has a turn. Queue 0 is never deleted here, so it ends at 0 at the latest as long as
			// queue 0 is listed.
			if (pos == queueTabPosition) {
				// step back to the nearest queue that still exists
				do {
					queueTabPosition--;
				} while (FragmentTurn.indexOfTurn(queueTabPosition) < 0);
			}
			// Turns are reloaded off the UI thread; selecting the turn and reloading playlists
			// wait for onPostExecute, which runs after the reload on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Log.d("AsyncTask", "ActivityMain 6741 start");
					FragmentTurn.reloadTurns(MainActivity.this);
					Log.d("AsyncTask", "ActivityMain 6741 end");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					FragmentTurn.selectTurn(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), MainActivity.this);
					AudioLibFragment2.reloadPlaylists(MainActivity.this);
				}
			}.execute();
		}
	}

	private void showHelpFragment() {
		if (resumed) {
			if (playerService != null) {
				try {
					playerService.startPlayback();
				} catch (RemoteException e) {
					reconnectService();
					e.printStackTrace();
				}
			}
			if (menuPopup != null) {
				menuPopup.dismiss();
			}
			// helpShown keeps the help fragment from being added twice; a failed commit is ignored
			// and leaves helpShown set.
			if (!helpShown) {
				helpShown = true;
				helpLayout.setVisibility(View.VISIBLE);
				try {
					getFragmentManager()
							.beginTransaction()
							.setCustomAnimations(
									ResourceIds.getAnimatorId("pop_enter_prefs"),
									ResourceIds.getAnimatorId("pop_exit_prefs"),
									ResourceIds.getAnimatorId("enter_prefs"),
									ResourceIds.getAnimatorId("exit_prefs"))
							.add(ResourceIds.getViewId("help_layout"), HelpFragment.newInstance(), "mHelpFragment")
									.commit();
				} catch (Exception e) {
				}
			}
		}
	}

	protected void showSettingsFragment() {
		if (resumed) {
			inResetMode = true;
			mainContainer.setVisibility(View.VISIBLE);
			// Added to the back stack so Back removes the settings fragment.
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(ResourceIds.getAnimatorId("pop_enter_prefs"),
							ResourceIds.getAnimatorId("pop_exit_prefs"),
							ResourceIds.getAnimatorId("enter_prefs"),
							ResourceIds.getAnimatorId("exit_prefs"))
							.add(ResourceIds.getViewId("main_container"), SettingsFragment.newInstance(),
						"mSettingsFragment").addToBackStack(null).commit();
			updateOtherButtons();
			if (menuPopup != null) {
				menuPopup.dismiss();
			}
		}
	}

	private void shuffleArray(int[] ar) {
		// Each pass is a full Fisher–Yates shuffle; nextInt(j + 1) picks from 0 to j, so an
		// element may stay where it is. One pass already gives every order the same chance, so the
		// later passes leave the distribution unchanged.
		for (int i = 0; i < 5; i++) {
			Random rnd = new Random();
			for (int j = ar.length - 1; j > 0; j--) {
				int index = rnd.nextInt(j + 1);
				int a = ar[index];
				ar[index] = ar[j];
				ar[j] = a;
			}
		}
	}

	public void shufflePlaylist() {
		// Builds a permutation of positions and reorders the queue by it. For three items and a =
		// {2, 0, 1}, the result is the old items 2, 0, 1, renumbered 0, 1, 2.
		int[] a = new int[itemsByPage.get(queueTabPosition).size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = i;
		}
		shuffleArray(a);
		ArrayList<Item> shuffled = new ArrayList<Item>();
		for (int i = 0; i < a.length; i++) {
			shuffled.add(itemsByPage.get(queueTabPosition).get(a[i]));
			// Indexes are rewritten to match the new order, and the year marker is cleared on
			// every item so only the playing item is marked again below.
			shuffled.get(shuffled.size() - 1).setIndex(i);
			shuffled.get(shuffled.size() - 1).setYear(0);
			if (a[i] == currentPosition)
				;
		}
		// The map entry is replaced rather than the list edited in place, so anything holding the
		// old list keeps the old order.
		itemsByPage.remove(queueTabPosition);
		itemsByPage.put(queueTabPosition, shuffled);
		FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueTabPosition)).setSortMode(9);
		FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueTabPosition)).setSortFlags(16);
		pendingRestore = true;
		// Playback restarts only when the shuffled queue is the one the player uses; the callback
		// reads the player's cursor back into currentPosition and marks that item with year 1 when
		// the player is ready.
		if (queueTabPosition == currentPlaylistId) {
			startPlayback(-1, false, new Runnable() {
				@Override
				public void run() {
					try {
						try {
							currentPosition = playerService.getCursor();
							if (playerService.isReady()) {
								itemsByPage.get(queueTabPosition).get(currentPosition)
										.setYear(1);
								playerService.release2();
							} else {
								itemsByPage.get(queueTabPosition).get(currentPosition)
										.setYear(0);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							reconnectService();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		SortHelper sortHelper = new SortHelper(currentActivity);
		sortHelper.startSort(-1, -1, queueTabPosition);
		if (menuPopup != null) {
			menuPopup.dismiss();
		}
	}

	/**
	 * leaves the multiple selection mode of the visible list
	 */
	private void applyBulkAction() {
		// Only pages 0 and 2 of the view pager have a selection to clear; any other position does
		// nothing.
		switch (viewPagerPosition) {
		case 0:
			if (currentPageIndex == 1) {
				AudioLibFragment2.trackAdapter.clearSelection();
				for (Item item : getAllTracks(getApplicationContext())) {
					// Clears only bit 1 and keeps the other flag bits, such as 4.
					item.setFlags(item.getFlags() & ~1);
				}
				AudioLibFragment2.trackAdapter.notifyDataSetChanged();
				AudioLibFragment2.hideSelectBar(this);
			} else if (currentPageIndex == 5) {
				AudioLibFragment2.folderAdapter.clearChecked();
				AudioLibFragment2.folderAdapter.notifyDataSetChanged();
				for (Track track : AudioLibFragment2.folderItems) {
					track.setSelected(false);
				}
				AudioLibFragment2.hideSelectBar(this);
			} else {
				if (currentPageIndex == 0) {
					AudioLibFragment.trackAdapter.clearSelection();
					for (Item item : AudioLibFragment.allTracks) {
						// Unlike the other lists, every flag is reset here, not only bit 1.
						item.setFlags(0);
					}
					AudioLibFragment.trackAdapter.notifyDataSetChanged();
					AudioLibFragment.hideSelectBar(this);
				} else {
					ArtistAlbumLibraryFragment.trackAdapter
					.clearSelection();
					for (Item item : ArtistAlbumLibraryFragment.trackItems) {
						item.setFlags(item.getFlags() & ~1);
					}
					ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
					ArtistAlbumLibraryFragment.hideSelectBar(this);
				}
			}
			break;
		case 2:
			// The tab tag holds the queue id as a decimal string; a non-numeric tag throws
			// NumberFormatException.
			int currentTabPositionById = Integer.parseInt(FragmentTurn.tabHost
					.getCurrentTabTag());
			for (Item item : itemsByPage.get(currentTabPositionById)) {
				item.setFlags(item.getFlags() & ~1);
			}
			NowPlayingFragment.selectedItems.clear();
			NowPlayingFragment.queueAdapter.notifyDataSetChanged();
			NowPlayingFragment.hideBottomBar(this);
			pendingRestore = true;
			break;
		}
	}

	private class MediaScanReceiver extends BroadcastReceiver {
		// Handles MEDIA_SCANNER_STARTED, MEDIA_SCANNER_FINISHED and
		// MEDIA_SCANNER_SCAN_FILE

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				Log.d(logTag, "Media Scanner Started");
			}

			if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				Log.d(logTag, "Media Scanner Finished - trying to update our DB");

				// After the system scan finishes, the app's own database is updated in the
				// background.
				MediaScanner mScanner = new MediaScanner(appContext);
				mScanner.startBackgroundScan(5);
			}
			if (intent
					.getAction()
					.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
				Log.d(logTag, "Media Scanner File "
						+ intent.getData().toString());
			}
		}
	}

	/**
	 * toggles the equalizer and applies the stored preset
	 */
	private class EqualizerToggleTask extends AsyncTask<Void, Void, Void> {
		private boolean equalizerOn;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setEqualizerButtonState(equalizerOn);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("AsyncTask", "ActivityMain 2543 start");
            Log.i("sideBar", "longClock - Equalizer");
			try {
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(playerService.getBatteryLevel());
			} catch (Exception e) {
				e.printStackTrace();
			}
			EqualizerSettings preset = new EqualizerSettings();
			// The returned value picks the row of the presets cursor used below; if that row does
			// not exist, no band values are sent or saved.
			int effect = preset.restore(appContext);
			equalizerOn = CachedPrefs.getInstance(currentActivity).getBoolean("equalizer",
					false);
			// Inverts the stored state: the equalizer is turned on when the saved "equalizer" flag
			// is false and off otherwise.
			if (!equalizerOn) {
				equalizerOn = true;
				try {
					playerService.setFlag(preset.balance, equalizerOn);
				} catch (RemoteException e) {
					e.printStackTrace();
					reconnectService();
				}
			} else {
				equalizerOn = false;
				try {
					playerService.setFlag(5, equalizerOn);
				} catch (RemoteException e) {
					e.printStackTrace();
					reconnectService();
				}
			}
			// Lets onProgressUpdate set the button state on the UI thread right away, before the
			// preference write and the database read.
			publishProgress();
			CachedPrefs prefs = CachedPrefs.getInstance(currentActivity);
			prefs.putBoolean("equalizer", equalizerOn);
			prefs.flush();
			Cursor cursor = genreResolver.getEqualizerPresets();
			if (cursor.moveToPosition(effect)) {
				try {
                    Log.i("eq", "changeEqualizer");
                    // The stored values are offsets: POWER is centred on 650 and each band on
                    // 1000, and power is added to every band. For POWER 700 and EQ_1 1100, power
                    // is 50 and hz32 is 1100 - 1000 + 50 = 150.
                    int power = cursor.getInt(cursor
							.getColumnIndex("POWER")) - 650;
					int hz32 = cursor.getInt(cursor
							.getColumnIndex("EQ_1")) - 1000 + power;
					int hz63 = cursor.getInt(cursor
							.getColumnIndex("EQ_2")) - 1000 + power;
					int hz125 = cursor.getInt(cursor
							.getColumnIndex("EQ_3")) - 1000 + power;
					int hz250 = cursor.getInt(cursor
							.getColumnIndex("EQ_4")) - 1000 + power;
					int hz500 = cursor.getInt(cursor
							.getColumnIndex("EQ_5")) - 1000 + power;
					int khz1 = cursor.getInt(cursor
							.getColumnIndex("EQ_6")) - 1000 + power;
					int khz2 = cursor.getInt(cursor
							.getColumnIndex("EQ_7")) - 1000 + power;
					int khz4 = cursor.getInt(cursor
							.getColumnIndex("EQ_8")) - 1000 + power;
					try {
						
						playerService.configure(hz32, hz63, hz125, hz250,
								hz500, khz1, khz2, khz4, preset.balance, preset.bass,
								preset.height, equalizerOn);
						
					} catch (RemoteException e) {
						e.printStackTrace();
						reconnectService();
					}

					// POWER is saved as the raw column value, while the bands are saved already
					// shifted.
					preset.save(appContext, cursor.getInt(cursor
							.getColumnIndex("POWER")), hz32, hz63, hz125, hz250,
							hz500, khz1, khz2, khz4, preset.bass, preset.height,
							preset.balance, effect);
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.d("AsyncTask", "ActivityMain 2543 end");
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (equalizerOn) {
				showMessage(ResourceIds.getStringId("equalizer_on"));
			} else {
				showMessage(ResourceIds.getStringId("equalizer_off"));
			}
		}
	}

	// SeekBars for volume level
	private static VerticalSeekBarForVolume leftVolumeSlider,
			rightVolumeSlider;

	public class VolumeObserver extends ContentObserver {

		int changeCount = 0;
		Context context;
		boolean pending;

		public VolumeObserver(Context c, Handler handler) {
			super(handler);
			this.context = c;
			this.pending = false;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		/**
		 * Both sliders follow the music stream volume; onChange runs on the thread of the handler
		 * passed to the constructor.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (leftVolumeSlider != null)
			leftVolumeSlider
					.setProgressAndThumb(audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC));
			if (rightVolumeSlider != null)
			rightVolumeSlider
					.setProgressAndThumb(audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

	}

}
