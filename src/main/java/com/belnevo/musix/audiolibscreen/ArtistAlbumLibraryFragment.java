/*
 * Shows the tracks inside one artist, album, genre or built-in playlist picked elsewhere, chosen
 * by MainActivity.currentPlaylistIndex (1, 2, 3 or 5) together with the MainActivity counters or
 * backStackDepth. onCreateView inflates and themes the screen, then starts one AsyncTask that
 * fills the shared trackItems list, either by filtering MainActivity.getAllTracks or by reading a
 * MediaDatabase cursor through loadTracks. A SortHelper listener then sets dataReady and fades the
 * list in, while menuCallback, installed as MainActivity.mainHandler3, builds the adapter. Most
 * state is static, so static helpers and other screens reach it without an instance. Selected rows
 * carry bit 1 in their flags, and the selection passes from onDestroyView to the next load through
 * MainActivity.playlistItems.
 */
package com.belnevo.musix.audiolibscreen;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.PrepareMusicListTask;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.SortHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.ItemListAdapter;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.AddToPlaylistDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.TrackLongClickDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.pulltosort.PullToSortBase;
import com.belnevo.musix.pulltosort.PullToSortListViewAudioLib;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ArtistAlbumLibraryFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Identifier of the list source, recorded once loading finishes: counterV on artist pages,
	 * counterW on album pages, counterY on genre pages, backStackDepth on playlist pages.
	 * onItemClick compares it with NowPlayingFragment.sourceId to tell whether the current queue
	 * was built from this same list.
	 */
	private int sortType;
	private static final String LOG_TAG = ArtistAlbumLibraryFragment.class
			.getSimpleName();
	/**
	 * Static, so each onCreateView overwrites it for every instance, and static helpers such as
	 * setListBottomSpacer and showSelectBarAt act on whichever view was created last.
	 */
	public static PullToSortListViewAudioLib listView;
	public static ItemListAdapter trackAdapter;
	/**
	 * Rows shown by the adapter. loadTracks or loadTracksBySort replace the whole list; selection
	 * toggles and deletion then edit it in place, so the adapter must be notified after each edit.
	 */
	public static ArrayList<Item> trackItems;
	public static Activity hostActivity;
	public static String headerTitle;
	/**
	 * Owned by this class: closeQueryCursor runs before every replacement, and onDestroy closes
	 * it.
	 */
	public static Cursor queryCursor;
	private FrameLayout headerContainer;
	private MediaDatabase mediaQueryHelper;
	private ImageView headerIcon, topBarGlow;
	private int sortBy, sortOrder;
	/**
	 * Reset and summed by both loaders; the album header shows it through
	 * MiscUtils.formatDuration.
	 */
	private int totalDuration;
	private RelativeLayout topBarLayout;
	MediaScanner playlistHelper;
	static LinearLayout selectBar, selectBarForSize;
	private FontTextView titleView;
	private static FontTextView selectedCountView, selectedSizeView;
	ThemeBinder.ImageViewBinder iconHolder;
	ResourceHelper.ChangeListener adapterRefreshListener;
	/**
	 * Goes false when a view or loader starts and true only inside a loader's sort listener;
	 * onResume empties MainActivity.playlistItems only while it is true, so a pending hand-over is
	 * not lost before a load reads it.
	 */
	private boolean dataReady = true;
	ThemeBinder.AbsListViewBinder fastScrollHelper;
	View.OnAttachStateChangeListener attachStateListener;
	/**
	 * Written by the list's touch listener before the click is delivered; while true, a tap
	 * toggles the row's selection bit instead of starting playback.
	 */
	private boolean dragging = false;
	/**
	 * Set by the caller before the view is created. Artist, genre and playlist pages show it as
	 * the title until loading finishes, and genre pages pass it as the parent label to dialogs.
	 */
	private String parentName = null;

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	/**
	 * The attached arguments bundle is empty; everything that selects the content comes from
	 * setParentName and MainActivity static fields.
	 */
	public static ArtistAlbumLibraryFragment newInstance() {
		ArtistAlbumLibraryFragment fragment = new ArtistAlbumLibraryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * First visible row shared across instances, applied by restoreScrollPosition. A value of 0
	 * means nothing to restore, and onDestroy resets it to 0.
	 */
	static volatile int savedListPosition = 0;

	/**
	 * Called from menuCallback right after the adapter is attached, so setSelection has rows to
	 * move to.
	 */
	private synchronized void restoreScrollPosition() {
		if (savedListPosition != 0 && listView != null) {
			listView.setSelection(savedListPosition);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saved under "listItem"; onCreate reads it back into savedListPosition.
		if (listView != null) {
			state.putInt("listItem", listView.getRefreshableView()
					.getFirstVisiblePosition());
		}

	}

	// Fragment lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate: " + this.getClass().getSimpleName());

		// On a fresh start the earlier static value is kept, so a position from a prior instance
		// can still be restored.
		if (savedInstanceState != null) {
			savedListPosition = savedInstanceState.getInt("listItem");
		}

		// Static copy used by static helpers and by callbacks that run after the fragment may have
		// lost its activity.
		hostActivity = getActivity();
		mediaQueryHelper = MediaDatabase.getInstance(getActivity());
		playlistHelper = new MediaScanner(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cleared so that onResume does not empty MainActivity.playlistItems before the new load
		// has read the saved selection from it.
		dataReady = false;
		// The album page (index 2) inflates its own layout with an extended header and uses a
		// different list view id below.
		View result = inflater
				.inflate(
						MainActivity.currentPlaylistIndex == 2 ? ResourceHelper
								.getLayoutId("fragment_audiolib_listview_album")
								: ResourceHelper
										.getLayoutId("fragment_audiolib_listview"),
						container, false);
		
		titleView = (FontTextView) result
				.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
		headerIcon = (ImageView) result.findViewById(ResourceHelper.getViewId("topbar_iv_icon"));
		headerContainer = (FrameLayout) result.findViewById(ResourceHelper.getViewId("include"));
		topBarGlow = (ImageView) result.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
		
		// The album header gets fixed theme drawables and the default cover here; AlbumLoadTask
		// may replace the cover with the album art later.
		if (MainActivity.currentPlaylistIndex == 2) {
			// album
			ThemeBinder.bindBackgroundDrawable(headerContainer, "top_bar_album");
			ThemeBinder.bindImageDrawable(topBarGlow, "top_bar_p");
			headerIcon.setImageDrawable(ResourceHelper
					.getDrawable2("lib_album_cover"));
			
			ThemeBinder.bindImageDrawable(
					(ImageView) result.findViewById(ResourceHelper.getViewId("topbar_iv_left_back")),
					"lib_icon_back");
			ThemeBinder.bindBackgroundDrawable(
					(View) ((ImageView) result.findViewById(ResourceHelper.getViewId("topbar_iv_divider"))),
					"eq_divider");		
		} else {
			// iconHolder is created only on non-album pages, and the switch below binds the
			// artist, genre or playlist icon through it.
			iconHolder = new ThemeBinder.ImageViewBinder(headerIcon);
			TopBarStyler.styleTopBar(headerContainer, null);
		}
		// initializing select bar
		selectBar = (LinearLayout) result
				.findViewById(ResourceHelper.getViewId("audiolib_ll_select_bar"));
		selectBarForSize = (LinearLayout) result
				.findViewById(ResourceHelper.getViewId("audiolib_ll_select_bar_for_size"));
		
		// Portrait uses the select_bar background for the size strip, landscape uses bottom_bar.
		if (hostActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			ThemeBinder.bindBackgroundDrawable(selectBarForSize, "select_bar");
		} else {
			ThemeBinder.bindBackgroundDrawable(selectBarForSize, "bottom_bar");
		}
		// Posted so it runs after the first layout pass; an INVISIBLE bar still takes space in the
		// layout, while GONE frees that space.
		selectBar.post(new Runnable() {			
			@Override
			public void run() {
				if (selectBar.getVisibility() == View.INVISIBLE) {
					selectBar.setVisibility(View.GONE);
				}
			}
		});
		
		// initializing top bar
		topBarLayout = (RelativeLayout) result
				.findViewById(ResourceHelper.getViewId("topbar_layout"));
		topBarLayout.setOnTouchListener(new TopBarTouchListener());
		
		// initializing list view
		listView = (PullToSortListViewAudioLib) result
				.findViewById(MainActivity.currentPlaylistIndex == 2 ? ResourceHelper
						.getViewId("album_audiolib_list") : ResourceHelper
						.getViewId("audiolib_list"));
		ThemeBinder.bindSelectorDrawable((AbsListView) listView.getRefreshableView(), "queue_item_selector");
		ThemeBinder.bindDividerDrawable((ListView) listView.getRefreshableView(), "list_divider");
		
		// onCreateView can run again on the same instance, so the previous fast-scroll binder,
		// attach listener and change listener are released before new ones replace them; otherwise
		// they would pile up.
		if (fastScrollHelper != null)
			fastScrollHelper.unbind();
		
		fastScrollHelper = new ThemeBinder.AbsListViewBinder(
				listView.getRefreshableView(),
				"fastscroll_thumb_selector");
		
		if (attachStateListener != null)
			listView.removeOnAttachStateChangeListener(attachStateListener);
		
		if (adapterRefreshListener != null)
			ResourceHelper.removeChangeListener(adapterRefreshListener);
		
		// When ResourceHelper reports a change, the current rows are redrawn through
		// notifyDataSetChanged without reloading data.
		adapterRefreshListener = new ResourceHelper.ChangeListener() {
			@Override
			public void getPositiveButton() {
				Log.d("RefreshFrag4Adapter", "fire");
				if (trackAdapter != null)
					trackAdapter.notifyDataSetChanged();
			}
		};
		// The returned listener is kept so the next onCreateView can remove it from the list view.
		attachStateListener = ThemeBinder.bindWindowListener(listView, adapterRefreshListener);

		// a touch left of the drag handle's right edge counts as a drag-handle tap
		((EdgeEffectListView) listView.getRefreshableView())
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Uses the drag handle in child 1 as the reference. Example: with the
						// handle's right edge at 96 px, a touch at x = 40 sets dragging, a touch
						// at x = 300 clears it. Returning false lets the list still process the
						// touch and deliver the click.
						if (listView.getChildCount() >= 2) {
							RelativeLayout tempDrager = (RelativeLayout) listView
									.getChildAt(1)
									.findViewById(
											ResourceHelper
													.getViewId("rl_drager"));
							if (tempDrager != null) {
								if (tempDrager.getRight() > event.getX()) {
									dragging = true;
								} else {
									dragging = false;
								}
							}
						}
						return false;
					}
				});
		
		// A pull from the top calls pullEventListener while pulling and pullRefreshListener on
		// release.
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnRefreshListener(pullRefreshListener);
		listView.setOnPullEventListener(pullEventListener);
		listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);
		
		// Each of the cases starts exactly one loader; the list stays hidden until that loader's
		// sort listener calls fadeInList.
		switch (MainActivity.currentPlaylistIndex) {
		case 1:
			// artist
			ImageView imageView = (ImageView) result
					.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
			if (imageView != null) {
				imageView.setImageDrawable(ResourceHelper
						.getDrawable2("lib_bg_artist"));
			}
			iconHolder.bind("lib_icon_artist");
			if (titleView != null) {
				// The caller's name shows at once; ArtistLoadTask replaces it with the first
				// track's artist once data is loaded.
				titleView.setText(parentName);
			}
			new ArtistLoadTask(result).execute();
			break;
		case 2:
			// album			
			new AlbumLoadTask(result).execute();
			break;
		case 3:
			// genre
			ImageView image = (ImageView) result
					.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
			if (image != null) {
				image.setImageDrawable(ResourceHelper
						.getDrawable2("lib_bg_genre"));
			}
			if (headerIcon != null)
				iconHolder.bind("lib_icon_genre");
			if (titleView != null) {
				titleView.setText(parentName);
			}
			new GenreLoadTask(result).execute();
			break;
		case 5:
			// playlist
			ImageView iv = (ImageView) result
					.findViewById(ResourceHelper
							.getViewId("audiolib_iv_background"));
			if (iv != null) {
				iv.setImageDrawable(ResourceHelper
						.getDrawable2("lib_bg_playlist"));
			}
			if (headerIcon != null)
				iconHolder.bind("lib_icon_playlist");
			if (titleView != null) {
				titleView.setText(parentName);
			}
			new PlaylistLoadTask(result).execute();
			break;
		}

		// The whole top bar acts as a back button; TopBarTouchListener returns false, so this
		// click still fires after the glow animation.
		topBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		
		ImageView sendTracks = (ImageView) result
				.findViewById(ResourceHelper.getViewId("audiolib_btn_send_tracks"));
		ThemeBinder.bindImageDrawable(sendTracks, "select_bar_send_selector");
		ImageView removeTracks = (ImageView) result
				.findViewById(ResourceHelper.getViewId("audiolib_btn_remove_tracks"));
		ThemeBinder.bindImageDrawable(removeTracks, "select_bar_delete_selector");
		ImageView playTracks = (ImageView) result
				.findViewById(ResourceHelper.getViewId("audiolib_btn_play_tracks"));
		ThemeBinder.bindImageDrawable(playTracks, "select_bar_play_selector");
		ImageView addTracks = (ImageView) result
				.findViewById(ResourceHelper.getViewId("audiolib_btn_add_tracks"));
		ThemeBinder.bindImageDrawable(addTracks, "select_bar_add_selector");
		
		// All four buttons act on trackAdapter's selected items.
		addTracks.setOnClickListener(new AddToPlaylistClickListener());
		sendTracks.setOnClickListener(new ShareTracksClickListener());
		removeTracks.setOnClickListener(new DeleteTracksClickListener());
		playTracks.setOnClickListener(new PlayTracksClickListener());
		// Tracks selected text views init
		selectedCountView = (FontTextView) result.findViewById(ResourceHelper
				.getViewId("audiolib_tv_selected_count"));
		ThemeBinder.bindFontTextView(selectedCountView, "LibInnerSelectedQtyText");

		selectedSizeView = (FontTextView) result.findViewById(ResourceHelper
				.getViewId("audiolib_tv_selected_size"));
		ThemeBinder.bindFontTextView(selectedSizeView, "LibInnerSelectedSizeText");

		// Create a new Handler for menu actions.
		MainActivity.mainHandler3 = new Handler(menuCallback);
		MainActivity.notifyPlayerState();
		if (dataReady) {
			playIntroAnimation();
		}
		// The list stays hidden until a loader's sort listener calls fadeInList.
		listView.setVisibility(View.INVISIBLE);
		return result;
	}
	
	/**
	 * Makes the list visible but fully transparent before the animator starts, so no frame is
	 * drawn at full opacity; alpha then rises from 0 to 1 over 100 ms.
	 */
	private void fadeInList() {
		listView.setVisibility(View.VISIBLE);
		listView.setAlpha(0.0f);
		ValueAnimator alphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
		alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float cVal = (Float) animation.getAnimatedValue();
				listView.setAlpha(cVal);
			}
		});
		alphaAnim.setDuration(100);
		alphaAnim.start();
	}

	/**
	 * Acts only when a page is selected and NowPlayingFragment.flagPlaying is set: it strips
	 * layout animations and hides the pull indicator, locks the pager and clears the flag at 100
	 * ms, unlocks the pager at 600 ms and restores the indicator at 700 ms. Clearing the flag
	 * makes calls after that point skip the block.
	 */
	private void playIntroAnimation() {

		if (MainActivity.currentPlaylistIndex != 0
				&& NowPlayingFragment.flagPlaying) {
			if (listView != null) {
				((EdgeEffectListView) listView.getRefreshableView())
						.clearAnimation();
				((EdgeEffectListView) listView.getRefreshableView())
						.setLayoutAnimation(null);
				listView.clearAnimation();
				listView.setLayoutAnimation(null);
				listView.setShowIndicator(false);
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.pager.lock();
					NowPlayingFragment.flagPlaying = false;
				}
			}, 100);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.pager.unlock();
				}
			}, 600);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setShowIndicator(true);
				}
			}, 700);

		}
	}

	/**
	 * The layout animation is removed only when MainActivity.reshuffle is set, and the flag is
	 * consumed so this runs once per reshuffle.
	 */
	private void clearListAnimation() {
		if (MainActivity.reshuffle) {
			((EdgeEffectListView) listView.getRefreshableView())
					.setLayoutAnimation(null);
			((EdgeEffectListView) listView.getRefreshableView()).clearAnimation();
			MainActivity.reshuffle = false;
		}
	}

	/**
	 * Collects the paths of rows with bit 1 by scanning from last to first, deletes them through
	 * MediaScanner, then drops the same rows from trackItems, clears the selection, hides the bar
	 * and updates the title. Example: 5 rows with rows 1 and 3 selected give 2 paths, 3 remaining
	 * rows and the title "Tracks - 3".
	 */
	private void deleteSelectedTracks() {
		if (trackAdapter != null) {
			int cnt = trackAdapter.getCount();

			ArrayList<String> selectedTracksIds = new ArrayList<String>();

			while (cnt > 0) {
				cnt--;
				Item tempItem = trackAdapter.getItemAt(cnt);
				if ((tempItem.getFlags() & 1) > 0) {
					selectedTracksIds.add(tempItem.getPath());
				}
			}
			// When every row is selected the page is popped at once, but the deletion and list
			// updates below still run.
			if (selectedTracksIds.size() == trackAdapter.getCount())
				getActivity().onBackPressed();

			MediaScanner currentPl = new MediaScanner(hostActivity);

			currentPl.deleteTracks(selectedTracksIds);
			// Iterator.remove allows rows to be dropped while walking the same list.
			Iterator<Item> remaining = trackItems.iterator();
			while (remaining.hasNext()) {
				if ((remaining.next().getFlags() & 1) > 0)
					remaining.remove();
			}
			trackAdapter.getSelectedItems().clear();
			hideSelectBar(getActivity());
			trackAdapter.notifyDataSetChanged();
			titleView.setText("Tracks - " + trackItems.size());
		}
	}
	
	/**
	 * Builds a new trackItems from every cursor row. The first ten values are read by fixed
	 * positions 0 to 9, the rest by column name (year, date_added, file_date, _id, track,
	 * listing_count, duration), so the query has to supply them in that shape. Each row's album
	 * name comes from MainActivity.getAlbumName, and durations are summed into totalDuration.
	 */
	public void loadTracks() {
		int totalTracks = queryCursor.getCount();

		totalDuration = 0;
		trackItems = new ArrayList<Item>(queryCursor.getCount());
		for (int i = 0; i < totalTracks; i++) {
			queryCursor.moveToPosition(i);
			
			int idx = queryCursor.getInt(queryCursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String albumName = MainActivity.getAlbumName(mediaQueryHelper, idx);
			
			trackItems.add(new Item(
					queryCursor.getInt(0),
					queryCursor.getString(1),
					queryCursor.getInt(2),
					queryCursor.getInt(3),
					queryCursor.getString(4),
					queryCursor.getLong(5),
					queryCursor.getString(6),
					queryCursor.getString(7),
					queryCursor.getString(8),
					0, 0, 0, queryCursor.getInt(9),
					queryCursor.getInt(queryCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
					queryCursor.getLong(queryCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)),
					queryCursor.getLong(queryCursor.getColumnIndex("file_date")),
					queryCursor.getInt(queryCursor.getColumnIndex(MediaStore.Audio.Media._ID)),
					queryCursor.getInt(queryCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
					queryCursor.getLong(queryCursor.getColumnIndex("listing_count")), albumName));
			
			// Restores the selection handed over by onDestroyView: a row whose column 0 id matches
			// a saved item gets bit 1. Setting the bit is idempotent, so duplicate saved items
			// change nothing.
			if (MainActivity.playlistItems.size() != 0) {
				for (Item cTrack : MainActivity.playlistItems) {
					if (cTrack.getId() == queryCursor.getInt(0)) {
						// trackItems.get(i) is the item added just above, because the list starts
						// empty and grows by one per row.
						try {
							trackItems.get(i)
									.setFlags(trackItems.get(i).getFlags() | 1);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
			}
			totalDuration += queryCursor.getInt(queryCursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION));
		}
		// Emptied after the read so the saved selection is applied to one load only.
		MainActivity.playlistItems.clear();
	}

	/**
	 * Filters MainActivity.getAllTracks: arg 1 keeps tracks whose getDateAdded equals
	 * MainActivity.counterV, arg 2 keeps those whose getDateModified equals counterW, any other
	 * arg keeps none. Example: counterV = 7 and three of 200 tracks return 7 gives a 3-row list.
	 * Kept tracks are copied into new Items, and saved selections are restored as in loadTracks.
	 */
	public void loadTracksBySort(int arg) {
		totalDuration = 0;
		trackItems = new ArrayList<Item>();

		for (Item curTrack : MainActivity.getAllTracks(getActivity())) {
			boolean isCurrent = false;
			switch (arg) {
			// for artist
			case 1:
				if ((curTrack.getDateAdded() == MainActivity.counterV))
					isCurrent = true;
				break;
			// for album
			case 2:
				if ((curTrack.getDateModified() == MainActivity.counterW))
					isCurrent = true;
				break;
			}

			if (isCurrent) {
				Item tempTrack = new Item(

				curTrack.getId(), curTrack.getTitle(), curTrack.getDateAdded(), curTrack.getDateModified(),

				curTrack.getPath(), curTrack.getSize(), curTrack.getDisplayName(), curTrack.getArtist(),
						curTrack.getAlbum(), 0, 0, 0, curTrack.getBookmark(), curTrack.getPlayCount(),
						curTrack.getArtistId(), curTrack.getFileDate(), curTrack.getMediaId(),
						curTrack.getTrack(), curTrack.getListingCount(), curTrack.getAlbumArt());

				trackItems.add(tempTrack);

				// Same selection hand-over as loadTracks, matched on getId.
				if (MainActivity.playlistItems.size() != 0) {
					for (Item cTrack : MainActivity.playlistItems) {
						if (cTrack.getId() == curTrack.getId()) {
							tempTrack.setFlags(tempTrack.getFlags() | 1);
						}
					}
				}
				totalDuration += curTrack.getSize();
			}
		}
		MainActivity.playlistItems.clear();
	}

	/**
	 * The list's first adapter position is not a track, so positions above 0 are shifted down by
	 * one; tapping position 4 opens trackItems index 3, and positions 0 and 1 both map to index 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, final long id) {
		int savedPosition = position;
		if (position > 0) {
			savedPosition -= 1;
		}

		// A tap on the drag handle only flips bit 1 of the row and redraws; no playback starts.
		if (dragging) {
			if ((trackItems.get(savedPosition).getFlags() & 1) == 0) {
				trackItems.get(savedPosition).setFlags(trackItems.get(savedPosition).getFlags() | 1);
			} else {
				trackItems.get(savedPosition).setFlags(trackItems.get(savedPosition).getFlags()
						& ~1);
			}
			trackAdapter.notifyDataSetChanged();
		} else {
			// The pressed background is shown only on unselected rows; both branches below reset
			// it to transparent later.
			if ((trackItems.get(savedPosition).getFlags() & 1) == 0)
				view.setBackgroundDrawable(ResourceHelper
						.getDrawable2("queue_item_play_pause"));
			NowPlayingFragment.setEmptyState(0, false);
			final Animator animator = AnimatorInflater.loadAnimator(getActivity(),
					ResourceHelper.getAnimatorId("scale_in_out"));
			animator.setTarget(view);
			view.post(new Runnable() {
				@Override
				public void run() {
					animator.start();
				}
			});
			final int clickedPosition = savedPosition;
			// After 350 ms the first tab and the previous pager page are shown, then the queue is
			// either reused or rebuilt.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					resetTabs();
					// This branch is taken when deleteDialogOpen is already set, the queue was built
					// from this list (same source page and sortType), the queue's first page has as
					// many items as this list, and the tapped row is unselected. Here
					// the queue is not rebuilt; only the default sort is applied at the tapped
					// position.
					if (MainActivity.deleteDialogOpen
							&& NowPlayingFragment.sourceType == MainActivity.currentPageIndex
							&& NowPlayingFragment.sourceId == sortType
							&& MainActivity.itemsByPage.get(0).size() == trackItems.size()
							&& (trackItems.get(clickedPosition).getFlags() & 1) <= 0
					) {
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									view.setBackgroundResource(android.R.color.transparent);
								}
							});
							try {
								// The timer starts only when the service reports inactive and no
								// timer exists yet; a RemoteException makes MainActivity reconnect
								// to the service.
								if (!MainActivity.playerService.isActive()
										&& FragmentPlayer.timer == null) {

									FragmentPlayer.startTimer();

								}
							} catch (RemoteException e) {
								e.printStackTrace();
								MainActivity.reconnectService();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
					
							// Both branches wait 500 ms, then ask
							// NowPlayingFragment.animateListSwap for its duration and run the
							// queue work only after that, so the swap animation finishes first.
							new Handler().postDelayed(new Runnable() {
	                            @Override
	                            public void run() {
	                                long delay = NowPlayingFragment.animateListSwap();
	                                new Handler().postDelayed(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        new SortHelper(getActivity()).applyDefaultSort(clickedPosition);
	                                        saveScrollPosition();
	                                    }
	                                }, delay);
	                            }
	                        }, 500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.i("sort", "ActivityMain.ADDED_TO_QUEUE = "
								+ MainActivity.deleteDialogOpen);
						// From here on deleteDialogOpen is true, so the next tap on this same list,
						// while the queue size matches, takes the branch above. The source page and sortType are
						// recorded for NowPlayingFragment before the queue is built.
						MainActivity.deleteDialogOpen = true;
						NowPlayingFragment.sourceType = MainActivity.currentPageIndex;
						NowPlayingFragment.sourceId = sortType;

						// Keys 1 and 3 of SortHelper.getSortKeys name the stored preferences,
						// defaulting to 0. These locals hide the fields of the same names and are
						// passed to PrepareMusicListTask and the tab styling.
						final int sortBy = CachedPrefs.getInstance(hostActivity).getInt(
								(new SortHelper(hostActivity))
										.getSortKeys()[1], 0);
						final int sortOrder = CachedPrefs
								.getInstance(hostActivity)
								.getInt(new SortHelper(hostActivity)
										.getSortKeys()[3], 0);
						new Handler().postDelayed(new Runnable() {
	                        @Override
	                        public void run() {
	                            long delay = NowPlayingFragment.animateListSwap();
	                            new Handler().postDelayed(new Runnable() {
	                                @Override
	                                public void run() {
	                                    // The boolean argument is true when the tapped row is
	                                    // selected; in that case the selection is cleared and the
	                                    // bar hidden once the task has started.
	                                    new PrepareMusicListTask(clickedPosition, getActivity(), 0, sortOrder,
	                                            sortBy, (trackItems.get(clickedPosition).getFlags() & 1) > 0,
	                                            null).execute(trackItems);
	                                    if ((trackItems.get(clickedPosition).getFlags() & 1) > 0) {
	                                        trackAdapter.clearSelectedItems();
	                                        hideSelectBar(hostActivity);
	                                    }
	                                    saveScrollPosition();
	                                }
	                            }, delay);
	                        }
	                    }, 500);
						// These tab updates run immediately, before the delayed queue build.
						FragmentTurn.updateTabStyles(
								 sortBy);
						FragmentTurn.scrollToTab(
								(sortOrder));
						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if ((trackItems.get(clickedPosition).getFlags() & 1) == 0)
									view.setBackgroundResource(android.R.color.transparent);
							}
						});
					}
				}
			}, 350);
			// The scroll position is saved now and again once the queue work has run.
			saveScrollPosition();
		}
	}

	/**
	 * Stores the first visible row and the pixel offset of its top edge; row 12 scrolled 30 px up
	 * gives (12, -30), and with no children the offset is 0.
	 */
	private void saveScrollPosition() {
		int scrollY = listView.getRefreshableView()
				.getFirstVisiblePosition();
		View viewC = listView.getRefreshableView().getChildAt(0);
		int pos = viewC == null ? 0 : viewC.getTop();
		NowPlayingFragment.setSavedScroll(scrollY, pos);
	}
	
	/**
	 * Reads the stored sort-by and sort-order for the current page type and maps each through
	 * SortMapper.toResourceId into the fields. Page types other than 1, 2, 3 and 5 leave the
	 * previous field values. PlayTracksClickListener calls it before building the queue.
	 */
	private void loadSortPreferences() {
		switch (MainActivity.currentPlaylistIndex) {
		case 1:
			// artists sort
			sortBy = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_artist_sort_by", 0));
			sortOrder = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_artist_sort_order", 0));
			break;
		case 2:
			// albums sort
			sortBy = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_album_sort_by", 0));
			sortOrder = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_album_sort_order", 0));
			break;
		case 3:
			// genre sort
			sortBy = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_genre_sort_by", 0));
			sortOrder = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_genre_sort_order", 0));
			break;
		case 5:
			// playlist sort
			sortBy = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_playlist_sort_by", 0));
			sortOrder = SortMapper.toResourceId(CachedPrefs.getInstance(
					getActivity()).getInt("inside_playlist_sort_order", 0));

			break;

		}
		Log.v("sort", "sortFolderBy= " + getString(sortBy));
		Log.v("sort", "sortFolderOrder= " + getString(sortOrder));
	}

	/**
	 * Pads the list bottom by h pixels so the last rows are not covered by the select bar; 0
	 * removes the padding.
	 */
	public static void setListBottomSpacer(int h) {
		listView.setViewBottomSpacer(h);
	}

	public static void showSelectBar(final Context context) {
		showSelectBarAt(context, -1);
	}

	/**
	 * Acts only when the bar is not yet visible: it slides the bar up, refreshes the counts, and
	 * after twice the animation's duration hint pads the list by the bar height measured now. The
	 * list also scrolls by that height when position equals item count minus 3, e.g. position 17
	 * of 20; the -1 from showSelectBar matches only when the count is 2.
	 */
	public static void showSelectBarAt(final Context context,
			final int position) {

		if (selectBar.getVisibility() != View.VISIBLE) {
			final Animation slideUpanimation = AnimationUtils.loadAnimation(
					context, ResourceHelper.getAnimId("slide_up"));
			selectBar.startAnimation(slideUpanimation);
			selectBar.setVisibility(View.VISIBLE);
			updateSelectionInfo();
			final int last = ((EdgeEffectListView) listView.getRefreshableView())
					.getCount();
			final int viewHeight = selectBarForSize.getHeight();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setListBottomSpacer(viewHeight);
					if (position == last - 3) {
						((EdgeEffectListView) listView.getRefreshableView())
								.smoothScrollBy(viewHeight, (int) slideUpanimation
										.computeDurationHint() * 2);
					}
				}
			}, slideUpanimation.computeDurationHint() * 2);
		}
	}

	/**
	 * Only a visible bar is hidden. It becomes GONE as soon as the slide starts, and the bottom
	 * padding is removed at once.
	 */
	public static void hideSelectBar(final Context context) {
		int vState = selectBar.getVisibility();

		if (vState == View.VISIBLE) {
			Animation slideDownAnimation = AnimationUtils.loadAnimation(
					context, ResourceHelper.getAnimId("slide_down"));
			selectBar.startAnimation(slideDownAnimation);
			selectBar.setVisibility(View.GONE);
			setListBottomSpacer(0);
		}
	}

	/**
	 * Size is the sum of File.length over the selected paths, so a missing file counts as 0 bytes.
	 * The count is appended to the now_playing_selected text, and the size is formatted by
	 * MiscUtils.formatSize with " Mb" added.
	 */
	public static void updateSelectionInfo() {
		String selectedNotice = hostActivity.getResources().getString(
				ResourceHelper.getStringId("now_playing_selected"));
		long selectedSize = 0;
		for (Item curItem : trackAdapter.getSelectedItems()) {
			selectedSize += new File(curItem.getPath()).length();
		}
		selectedCountView.setText(selectedNotice
				+ trackAdapter.getSelectedItems().size());
		selectedSizeView.setText(MiscUtils.formatSize(selectedSize) + " Mb");
	}

	/**
	 * With a selection still held by the adapter, the select bar is shown again through
	 * AudioLibFragment2.showSelectBar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "item contains ");
		if (trackAdapter != null && trackAdapter.getSelectedItems().size() != 0) {
			AudioLibFragment2.showSelectBar(hostActivity);

		}
		// playlistItems is only the hand-over from onDestroyView to the next load, so the load
		// empties it after reading it; here it is emptied only once the data is ready.
		if (dataReady) {
			MainActivity.playlistItems.clear();
		}
	}

	/**
	 * Hands the selection to the next load: MainActivity.playlistItems is emptied, then replaced
	 * by the list that getSelectedItems returns, and loadTracks or loadTracksBySort mark those
	 * rows and clear it. mainHandler3 is set to null so this instance's callback is detached from
	 * MainActivity.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (trackAdapter != null) {

			MainActivity.playlistItems.clear();
			MainActivity.playlistItems = trackAdapter.getSelectedItems();
		}
		MainActivity.mainHandler3 = null;
	}

	/**
	 * Resets the shared scroll position and closes the cursor, since both outlive the view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		savedListPosition = 0;
		closeQueryCursor();
	}

	/**
	 * Uses the same position shift as onItemClick and opens the context menu on a posted task.
	 * Returning true consumes the long press, so no click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		int curPos = position;
		if (position > 0) {
			curPos -= 1;
		}
		final int savedPos = curPos;
		view.post(new Runnable() {
			@Override
			public void run() {
				new TrackContextMenuTask(view).execute(savedPos);
			}
		});

		return true;
	}

	/*
	 * Listener for menu actions.
	 */
	Handler.Callback menuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int[] m = (int[]) msg.obj;
			boolean retVal = false;
			switch (m[0]) {
			case 2:
				// A new adapter is built on the current trackItems, so data loaded before this
				// message is what gets shown; a non-empty selection brings the select bar back.
				trackAdapter = new ItemListAdapter(hostActivity,
						trackItems);
				if (listView != null) {
					listView.setAdapter(trackAdapter);
					((EdgeEffectListView) listView.getRefreshableView())
							.setVisibility(View.VISIBLE);
				}
				if (trackAdapter.getSelectedItems().size() != 0) {
					showSelectBar(hostActivity);
				}
				restoreScrollPosition();
				retVal = true;
				break;
			case 8:
				// Reloads without touching the views: artist and album pages filter again, genre
				// and playlist pages query again, then sortLibrary runs with no listener set.
				switch (MainActivity.currentPlaylistIndex) {

				case 1:
					loadTracksBySort(1);
					break;
				case 2:
					loadTracksBySort(2);
					break;
				case 3:
					int counterG = MainActivity.counterY;
					closeQueryCursor();
					queryCursor = mediaQueryHelper.getSongsInGenre(counterG, "");
					loadTracks();
					break;
				case 5:
					switch (MainActivity.backStackDepth) {
					case 0:
						closeQueryCursor();
						queryCursor = mediaQueryHelper.getSongsByFileDate();
						loadTracks();

						break;
					case 1:
						closeQueryCursor();
						queryCursor = mediaQueryHelper.getMostListenedSongs();
						loadTracks();

						break;
					case 2:
						closeQueryCursor();
						queryCursor = mediaQueryHelper.getRecentlyPlayedSongs();
						loadTracks();

						break;
					case 3:
						closeQueryCursor();
						queryCursor = mediaQueryHelper.getUnlistenedSongs();
						loadTracks();

						break;

					}

					break;
				}

				new SortHelper(
						getActivity().getApplicationContext()).sortLibrary(
						0,
						MainActivity.currentPlaylistIndex, 0, 0, -1, -1);
				retVal = true;
				break;
			case 9:
				if (hostActivity == null) {
					return true;
				}

				// m[1] and m[2] are candidate sort-by and order values; a value of 0 or less falls
				// back to the page's stored preference. Both are mapped through SortMapper, and
				// setOrder runs only when both results are positive. Example: {9, 0, 3} takes
				// sort-by from preferences and maps 3 for the order.
				int sortByText = m[1];
				int sortOrderText = m[2];

				String sBString = "";
				String sOString = "";
				switch (MainActivity.currentPlaylistIndex) {

				case 1:
					sBString = "inside_artist_sort_by";
					sOString = "inside_artist_sort_order";
					break;
				case 2:
					sBString = "inside_album_sort_by";
					sOString = "inside_album_sort_order";
					break;
				case 3:
					sBString = "inside_genre_sort_by";
					sOString = "inside_genre_sort_order";
					break;
				case 4:
					sBString = "inside_folder_sort_by";
					sOString = "inside_folder_sort_order";
					break;
				case 5:
					sBString = "inside_playlist_sort_by";
					sOString = "inside_playlist_sort_order";
					break;
				}

				int sBInt = sortByText <= 0 ? CachedPrefs
						.getInstance(hostActivity).getInt(sBString, 0)
						: sortByText;
				int sOInt = sortOrderText <= 0 ? CachedPrefs
						.getInstance(hostActivity).getInt(sOString, 0)
						: sortOrderText;

				sortByText = SortMapper.toResourceId(sBInt);
				sortOrderText = SortMapper.toResourceId(sOInt);

				if (sortByText > 0 && sortOrderText > 0) {
					listView.setOrder(sortByText, sortOrderText);
				}

				retVal = true;
				break;

			// Adds m[1] pixels to the list height and to both header height values; a height of
			// 800 with m[1] = 120 becomes 920, and a negative value shrinks it.
			case 19:
				if (listView != null) {
					int receivedType = m[1];
					ViewGroup.LayoutParams listParams = ((EdgeEffectListView) listView
							.getRefreshableView()).getLayoutParams();
					listParams.height += receivedType;
					((EdgeEffectListView) listView.getRefreshableView())
							.setLayoutParams(listParams);
					listView.setRefViewRealHeight(listView
							.getRefViewRealHeight() + receivedType);
					listView.setRefViewInitialHeight(receivedType
							+ listView.getRefViewInitialHeight());
				}
				retVal = true;
				break;
			}
			return retVal;
		}
	};

	/**
	 * Builds the TrackLongClickDialog off the main thread with the track's title, artist and
	 * position plus a parent label: the artist on page 1, the album on page 2 and parentName on
	 * page 3, none on playlist pages. It vibrates for the time that playerService.getGlobalSetting
	 * returns, and any failure there is only logged.
	 */
	private class TrackContextMenuTask extends
			AsyncTask<Integer, Void, TrackLongClickDialog> {
		private View anchorView;
		private FragmentManager contextFragmentManager;

		public TrackContextMenuTask(View hostView) {
			anchorView = hostView;
		}

		@Override
		protected TrackLongClickDialog doInBackground(Integer... params) {
			Log.d("AsyncTask", "Fragment4 1148 start");
			int clickPos = params[0];
			try {
				((Vibrator) getActivity().getSystemService(
						Context.VIBRATOR_SERVICE)).vibrate(MainActivity.playerService
						.getGlobalSetting());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Captured here because onPostExecute shows the dialog with it on the UI thread.
			contextFragmentManager = getFragmentManager();

			TrackLongClickDialog dialog = createContextDialog();
			Bundle bundle = new Bundle();
			bundle.putString("trackTitle", trackItems
					.get(clickPos).getTitle());
			bundle.putString("trackArtist", trackItems
					.get(clickPos).getArtist());
			switch (MainActivity.currentPlaylistIndex) {
			case 1: {
				bundle.putString(
						"parentNameForList",
						(trackItems.get(clickPos)
								.getArtist()));
				break;
			}
			case 2: {
				bundle.putString("parentNameForList",
						(trackItems.get(clickPos)
								.getAlbum()));
				break;
			}
			case 3: {
				bundle.putString("parentNameForList", parentName);
				break;
			}
			}
			bundle.putInt("trackPosition", clickPos);
			dialog.setArguments(bundle);
			Log.d("AsyncTask", "Fragment4 1148 end");
			return dialog;
		}

		@Override
		protected void onPostExecute(TrackLongClickDialog dialog) {
			super.onPostExecute(dialog);
			dialog.show(contextFragmentManager,
					"fragment_dialog_audiolib_context");
		}
	}

	/**
	 * onPreExecute hides the list and drops the adapter; doInBackground filters tracks for
	 * counterV and takes the header from the first one. With tracks found, onPostExecute sets the
	 * title and starts a sort whose listener sets dataReady and fades the list in, then notifies
	 * the player. With no tracks nothing further happens and the list stays hidden.
	 */
	private class ArtistLoadTask extends AsyncTask<Void, Void, Void> {
		private final View artistView;
		public Item currentItem;

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("AsyncTask", "Fragment4 1360 start");
			loadTracksBySort(1);
			// sortType and headerTitle are set only when at least one track matched.
			if (trackItems != null && trackItems.size() > 0) {
				currentItem = trackItems.get(0);
				headerTitle = currentItem.getArtist();
				sortType = MainActivity.counterV;
				Log.d("AsyncTask", "Fragment4 1360 end");
			} else {
				currentItem = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (currentItem != null) {
				titleView.setText(currentItem.getArtist());
				
				SortHelper sortHelper = new SortHelper(hostActivity);
				sortHelper.setListener(new SortHelper.SortListener() {
					@Override
					public void onSortChanged(int type) {
						dataReady = true;  
						playIntroAnimation();
						fadeInList();
					}
				});
				sortHelper.sortLibrary(0, 1, 0, 0, -1, -1);	
				MainActivity.sendPlayerMessageFor(0, 1, 1);
			}
		}

		public ArtistLoadTask(View view) {
			artistView = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dataReady = false;
			((EdgeEffectListView) listView.getRefreshableView())
					.setVisibility(View.INVISIBLE);
			trackAdapter = null;
			listView.setAdapter(null);
			clearListAnimation();
		}
	}

	/**
	 * Unlike the other loaders, filtering and the sort start in onPreExecute on the UI thread,
	 * which sets albumItem before doInBackground reads it. The background step derives artist,
	 * album title, year, genre and bitrate from the first track; onPostExecute writes them into
	 * the header views found in onPreExecute.
	 */
	private class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
		private final View headerView;
		private Item albumItem;
		private FontTextView artistTextView;
		private FontTextView albumTitleView;
		private FontTextView yearView;
		private FontTextView genreView;
		private FontTextView durationView;
		private FontTextView qualityView;
		private String artistName;
		private String techInfo;
		private int albumYear;
		private String genreName;

		private AlbumLoadTask(View container) {
			headerView = container;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("AsyncTask", "Fragment4 962 start");
			if (albumItem != null) {
				long cAlbumId = albumItem.getId();

				artistName = albumItem.getArtist();
				headerTitle = albumItem.getAlbum();
				sortType = MainActivity.counterW;
				// loadTracksBySort copies getPlayCount into the constructor slot that loadTracks
				// fills from the YEAR column, and this value is shown as the year.
				albumYear = albumItem.getPlayCount();
				// The genre is looked up with the id of the first track.
				genreName = mediaQueryHelper.getGenreNameForSong(cAlbumId);

				techInfo = "---";
				String trackName = albumItem.getPath();

				File localFile = new File(trackName);
				// Only an existing, non-empty regular file is probed; otherwise techInfo stays
				// "---".
				if (localFile.exists()
						&& !localFile.isDirectory() && localFile.length() > 0) {
					MediaMetadataRetriever m = new MediaMetadataRetriever();
					try {
						m.setDataSource(trackName);
						String temp1 = m
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
						int bitRate = 0;
						try {
							// Converts bits per second to whole kbps by integer division: "320000"
							// gives 320 and "128500" gives 128. A null or non-numeric value throws
							// NumberFormatException and leaves 0, shown as "0 kbps".
							bitRate = Integer.parseInt(temp1) / 1000;
						} catch (NumberFormatException e) {

						}
						techInfo = String.valueOf(bitRate) + " kbps";
					} catch (Exception e) {
						// A failure in setDataSource or extraction shows "NA".
						techInfo = "NA";
						e.printStackTrace();
					}
					// Release runs after the try, so the retriever is freed both on success and
					// after a caught exception. From API 29 release itself may throw IOException;
					// that is only logged.
					try {
						m.release();
					} catch (java.io.IOException e) {
						e.printStackTrace();
					}
				}
				Log.d("AsyncTask", "Fragment4 962 end");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dataReady = false;
			artistTextView = (FontTextView) headerView
					.findViewById(ResourceHelper.getViewId("topbar_tv_artist"));
			ThemeBinder.bindFontTextView(artistTextView, "LibInnerAlbumArtistHeadText");

			albumTitleView = (FontTextView) headerView
					.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
			ThemeBinder.bindFontTextView(albumTitleView, "LibInnerAlbumNameHeadText");

			yearView = (FontTextView) headerView
					.findViewById(ResourceHelper.getViewId("topbar_tv_year"));
			genreView = (FontTextView) headerView
					.findViewById(ResourceHelper.getViewId("topbar_tv_genre"));
			durationView = (FontTextView) headerView
					.findViewById(ResourceHelper.getViewId("topbar_tv_duration"));
			qualityView = (FontTextView) headerView
					.findViewById(ResourceHelper.getViewId("topbar_tv_quality"));
			ThemeBinder.bindFontTextViews(new FontTextView[] {
					yearView, genreView, durationView, qualityView
			}, "LibInnerAlbumTechDataHeadText", headerView);
			ThemeBinder.bindFontTextViews(new FontTextView[] {
					(FontTextView) headerView.findViewById(ResourceHelper
							.getViewId("topbar_tv_year_title")),
					(FontTextView) headerView.findViewById(ResourceHelper
							.getViewId("topbar_tv_genre_title")),
					(FontTextView) headerView.findViewById(ResourceHelper
							.getViewId("topbar_tv_duration_title")),
					(FontTextView) headerView.findViewById(ResourceHelper
							.getViewId("topbar_tv_quality_title"))
					}, "LibInnerAlbumTechNameHeadText", headerView);

			loadTracksBySort(2);
			((EdgeEffectListView) listView.getRefreshableView())
					.setVisibility(View.INVISIBLE);
			trackAdapter = null;
			listView.setAdapter(null);
			clearListAnimation();

			SortHelper sortHelper = new SortHelper(getActivity()
					.getApplicationContext());
			sortHelper.setListener(new SortHelper.SortListener() {
				@Override
				public void onSortChanged(int type) {
					dataReady = true;
					playIntroAnimation();
					fadeInList();
				}
			});

			sortHelper.sortLibrary(0, 2, 0, 0, -1, -1);
			if (trackItems.size() > 0) {
				albumItem = trackItems.get(0);
				String pathToArt = albumItem.getAlbumArt();

				// Glide loads the art file as a Bitmap; a null or zero-sized bitmap and a failed
				// load both fall back to lib_album_cover. Without an art path the cover set in
				// onCreateView stays.
				if (pathToArt != null && pathToArt.length() > 0) {
					String imageUri = Uri.fromFile(new File(pathToArt))
							.toString();
					Glide.with(hostActivity)
							.load(imageUri).asBitmap()
							.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
								private void showDefaultCover() {
									headerIcon.setImageBitmap(null);
									headerIcon
											.setImageDrawable(ResourceHelper
													.getDrawable2("lib_album_cover"));
								}

								@Override
								public void onResourceReady(Bitmap bitmap,
										com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
									if (bitmap != null
											&& bitmap.getHeight() > 0
											&& bitmap.getWidth() > 0) {
										headerIcon.setImageDrawable(null);
										headerIcon.setImageBitmap(bitmap);
									} else {
										showDefaultCover();
									}
								}

								@Override
								public void onLoadFailed(
										Exception e,
										Drawable errorDrawable) {
									showDefaultCover();
								}
							});
				}
			} else {
				albumItem = null;
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String headerString = "";
			// With no album, every header value is blanked, so the view shows empty artist and
			// title, "---" for genre and year and the formatted 0 duration.
			if (albumItem == null) {
				artistName = "";
				genreName = null;
				albumYear = 0;
				techInfo = "";
				totalDuration = 0;

			} else {
				headerString = albumItem.getAlbum();
			}
			artistTextView.setText(artistName);
			albumTitleView.setText(headerString);
			durationView.setText(MiscUtils.formatDuration(totalDuration));
			genreView.setText(genreName != null ? genreName : "---");
			yearView.setText(albumYear != 0 ? (String.valueOf(albumYear))
					: "---");
			qualityView.setText(techInfo);
			MainActivity.sendPlayerMessageFor(0, 1, 2);
		}
	}

	/**
	 * In the background it closes the old cursor, reads the genre name and the songs for counterY
	 * and fills trackItems through loadTracks. onPostExecute sets the title, using unknown_genre
	 * when the name is empty, then starts the sort whose listener reveals the list.
	 */
	private class GenreLoadTask extends AsyncTask<Void, Void, Void> {
		private final View genreView;
		public String genreName;

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("AsyncTask", "Fragment4 1213 start");
			closeQueryCursor();
			genreName = mediaQueryHelper
					.getGenreName(MainActivity.counterY);
			queryCursor = mediaQueryHelper.getSongsInGenre(MainActivity.counterY,
					"");
			loadTracks();
			Log.d("AsyncTask", "Fragment4 1213 end");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			clearListAnimation();
			headerTitle = genreName;
			sortType = MainActivity.counterY;

			if (titleView != null) {
				if (genreName != null && genreName.length() > 0) {
					titleView.setText(genreName);
				} else {
					titleView.setText(ResourceHelper.getStringId("unknown_genre"));
				}
				titleView.setSelected(true);
			}

			SortHelper sortHelper = new SortHelper(hostActivity);
			sortHelper.setListener(new SortHelper.SortListener() {
				@Override
				public void onSortChanged(int type) {
					dataReady = true;
					playIntroAnimation();
					fadeInList();
				}
			});

			sortHelper.sortLibrary(0, 3, 0, 0, -1, -1);
			MainActivity.sendPlayerMessageFor(0, 1, 3);
		}

		public GenreLoadTask(View view) {
			genreView = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dataReady = false;
			((EdgeEffectListView) listView.getRefreshableView())
					.setVisibility(View.INVISIBLE);
			listView.setAdapter(null);
			trackAdapter = null;			
		}
	}

	/**
	 * MainActivity.backStackDepth 0 to 3 picks both the query and the title string. Any other
	 * depth leaves playlistName null and trackItems as they were. An exception in the background
	 * is only logged.
	 */
	private class PlaylistLoadTask extends AsyncTask<Void, Void, Void> {
		private final View playlistView;
		public String playlistName;

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("AsyncTask", "Fragment4 1276 start");
			try {
				switch (MainActivity.backStackDepth) {
				case 0:
					closeQueryCursor();
					playlistName = getResources().getString(
							ResourceHelper.getStringId("playlist_new_tracks"));
					queryCursor = mediaQueryHelper.getSongsByFileDate();
					loadTracks();
					break;
				case 1:
					closeQueryCursor();
					playlistName = getResources().getString(
							ResourceHelper
									.getStringId("playlist_most_played"));
					queryCursor = mediaQueryHelper.getMostListenedSongs();
					loadTracks();
					break;

				case 2:
					closeQueryCursor();
					playlistName = getResources().getString(
							ResourceHelper
									.getStringId("playlist_recently_played"));
					queryCursor = mediaQueryHelper.getRecentlyPlayedSongs();
					loadTracks();
					break;
				case 3:
					closeQueryCursor();
					playlistName = getResources().getString(
							ResourceHelper
									.getStringId("playlist_never_played"));
					queryCursor = mediaQueryHelper.getUnlistenedSongs();
					loadTracks();
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("AsyncTask", "Fragment4 1276 start");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			headerTitle = playlistName;
			// Playlist pages record the depth itself as their source identifier.
			sortType = MainActivity.backStackDepth;
			if (titleView != null)
				titleView.setText(playlistName);
			SortHelper sortHelper = new SortHelper(hostActivity);
			sortHelper.setListener(new SortHelper.SortListener() {
				@Override
				public void onSortChanged(int type) {
					dataReady = true;
					playIntroAnimation();
					fadeInList();
				}
			});
			sortHelper.sortLibrary(0, 5, 0, 0, -1, -1);
			MainActivity.sendPlayerMessageFor(0, 1, 5);
		}

		public PlaylistLoadTask(View view) {
			playlistView = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dataReady = false;
			playlistName = null;
			trackAdapter = null;
			listView.setAdapter(null);
			clearListAnimation();
		}
	}

	/**
	 * Opens AddToPlaylistDialog with flags for an audio library category. The parent label is the
	 * first selected track's artist on page 1, its album on page 2 and parentName on page 3;
	 * playlist pages pass none.
	 */
	private class AddToPlaylistClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			AddToPlaylistDialog selectPlaylistNameCreator = new AddToPlaylistDialog();
			FragmentManager fm4 = getFragmentManager();

			Bundle dialogBundle = new Bundle();
			dialogBundle.putBoolean("fromQueue", false);
			dialogBundle.putBoolean("fromAudiolibCategory", true);
			switch (MainActivity.currentPlaylistIndex) {
			case 1: {
				dialogBundle.putString("parentNameForList", trackAdapter
						.getSelectedItems().get(0).getArtist());
				break;
			}
			case 2: {
				dialogBundle.putString("parentNameForList", trackAdapter
						.getSelectedItems().get(0).getAlbum());
				break;
			}
			case 3: {
				dialogBundle.putString("parentNameForList", parentName);
				break;
			}
			}

			selectPlaylistNameCreator.setArguments(dialogBundle);
			selectPlaylistNameCreator.show(fm4,
					"fragment_dialog_add_to_playlist_context");
		}

	}

	private class ShareTracksClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (trackAdapter.getSelectedItems().size() != 0) {
				Iterator<Item> selectedIterator = trackAdapter
						.getSelectedItems().iterator();
				while (selectedIterator.hasNext()) {
					uris.add(Uri.fromFile(new File(
							selectedIterator.next().getPath())));

				}
				Intent iShareSound = new Intent();
				iShareSound.setAction(Intent.ACTION_SEND_MULTIPLE);
				iShareSound.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						uris);
				iShareSound.setType("*/*");

				startActivity(Intent.createChooser(iShareSound,
						getString(ResourceHelper.getStringId("share_sound"))));
			}
		}
	}

	/**
	 * Asks for confirmation with the selected count; OK calls deleteSelectedTracks, Cancel only
	 * closes the dialog.
	 */
	private class DeleteTracksClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getActivity() == null) {
				return;
			}
			BaseDialog.Builder alertBuilder = new BaseDialog.Builder(
					getActivity());
			alertBuilder.setIcon("menu_ic_delete");

			alertBuilder.setTitle(ResourceHelper
					.getStringId("dialog_delete_track_title"));
			alertBuilder
					.setMessage(
							String.format(
									getResources()
											.getString(
													ResourceHelper
															.getStringId("dialog_delete_track_message")),
									trackAdapter.getSelectedItems()
											.size())).setPositiveButton(
							ResourceHelper.getStringId("alert_dialog_ok"),

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteSelectedTracks();

								}
							})
					.setNegativeButton(
							ResourceHelper.getStringId("alert_dialog_cancel"),

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			alertBuilder.create();
			alertBuilder.show();
		}
	}

	/**
	 * Switches to the first tab and the previous pager page, waits 500 ms plus the swap animation,
	 * reloads the sort preferences, then builds the queue from trackItems with the selected-only
	 * flag set, and finally clears the selection and hides the bar.
	 */
	private class PlayTracksClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (FragmentTurn.tabHost.getChildCount() > 0) {
				FragmentTurn.tabHost.setCurrentTab(0);
			}
			MainActivity.pager.scrollToPreviousDefault();
			new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long delay = NowPlayingFragment.animateListSwap();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadSortPreferences();
                            new PrepareMusicListTask(   0,   getActivity(),
                                    0, 9, 16, true, null)
                                    .execute(trackItems);
                            trackAdapter.clearSelectedItems();
                            hideSelectBar(hostActivity);
                        }
                    }, delay);
                }
            }, 500);
		}
	}
	
	/**
	 * Factory for the long-press dialog; TrackContextMenuTask calls it, so a subclass can supply
	 * another dialog.
	 */
	protected TrackLongClickDialog createContextDialog() {
		return new TrackLongClickDialog();
	}
	
	/**
	 * The field is nulled only after it has been closed here; a cursor that is already closed
	 * keeps its reference until the next replacement.
	 */
	public static void closeQueryCursor() {
		if (queryCursor != null && !queryCursor.isClosed()) {
			queryCursor.close();
			queryCursor = null;
		}
	}
	
	/**
	 * Both targets are null-checked, since they belong to other screens that may not exist yet.
	 */
	private void resetTabs() {
		if (FragmentTurn.tabHost != null) {
			FragmentTurn.tabHost.setCurrentTab(0);
		}
		if (MainActivity.pager != null) {
			MainActivity.pager.scrollToPreviousDefault();
		}
	}
	
	private PullToSortBase.RefreshListener pullRefreshListener = new PullToSortBase.RefreshListener() {
		@Override
		public void onRefresh(PullToSortBase refreshView) {
			// Acts only when the host is MainActivity, because the page and popup calls exist only
			// there.
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).showCurrentFragment();

				// The page is brought forward now and the sort popup opens 300 ms later.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						((MainActivity) getActivity()).showSortPopup();
					}
				}, 300);
			}

		}
	};
	
	/**
	 * Locks the pager while the list is being pulled, vibrates once the pull passes the sort
	 * threshold, and unlocks the pager when the pull resets. MainActivity.notifyPlayerState runs
	 * on every pull event.
	 */
	private PullToSortBase.PullEventListener pullEventListener = new PullToSortBase.PullEventListener() {
		@Override
		public void onPullEvent(
                PullToSortBase refreshView, PullToSortBase.PullState state,
                PullToSortBase.PullMode direction) {
            MainActivity.notifyPlayerState();
            if (state == PullToSortBase.PullState.RELEASE_TO_SORT) {
                try {
                    ((Vibrator) getActivity().getSystemService(
                            Context.VIBRATOR_SERVICE)).vibrate(MainActivity.playerService
                            .getGlobalSetting());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (state == PullToSortBase.PullState.PULL_TO_SORT) {
                MainActivity.pager.lock();
            } else if (state == PullToSortBase.PullState.RESET) {
                if (MainActivity.pager.isLocked()) {
                    MainActivity.pager.unlock();
                }
            }
		}
	};
	
	/**
	 * The pressed glow fades in on touch down; on up or cancel it fades out and becomes INVISIBLE
	 * after the animation's duration hint. Returning false leaves the top bar's click listener
	 * working.
	 */
	private final class TopBarTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final Animation funAnimD = AnimationUtils.loadAnimation(
						hostActivity, ResourceHelper.getAnimId("fast_fade_in"));
				topBarGlow.setVisibility(View.VISIBLE);
				topBarGlow.startAnimation(funAnimD);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				final Animation funAnimE = AnimationUtils.loadAnimation(
						hostActivity, ResourceHelper.getAnimId("fast_fade_out"));
				topBarGlow.startAnimation(funAnimE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						topBarGlow.setVisibility(View.INVISIBLE);
					}
				}, funAnimE.computeDurationHint());
				break;
			}
			return false;
		}
	}
}
