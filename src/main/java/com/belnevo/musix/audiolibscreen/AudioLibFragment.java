/*
 * Runs the audio library home screen: six category buttons with item counts, a bottom bar of
 * library totals, and a search mode that filters every track into a pull-to-sort list where tracks
 * can be selected, played, shared, deleted or added to a playlist. Nearly all views and the track
 * lists are static fields, so the static helpers (enterSearch, exitSearch, showSelectBar,
 * updateCategoryCounts) and other classes work on whichever instance last ran onCreateView. Counts
 * and totals load in AsyncTasks, which first show the values cached in ScheduleState and then
 * replace them. Other parts of the app talk to the screen through MainActivity.mainHandler2, whose
 * callback gets an int array holding a command code. bindViews must run before any listener or
 * helper touches the static views.
 */
package com.belnevo.musix.audiolibscreen;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.PrepareMusicListTask;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ScheduleState;
import com.belnevo.musix.SortHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.ItemListAdapter;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.AddToPlaylistDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.TrackLongClickDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.pulltosort.PullToSortBase;
import com.belnevo.musix.pulltosort.PullToSortListViewAudioLib;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class AudioLibFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener {

	/**
	 * Static so the static helpers and other classes can reach them; each onCreateView call points
	 * them at that instance's views.
	 */
	private static ImageView songIcon, artistIcon, albumIcon, genreIcon, folderIcon, playlistIcon;
	private static FontTextView songCountText, artistCountText, albumCountText, genreCountText, folderCountText, playlistCountText;
	private static FontTextView songNameText, artistNameText, albumNameText, genreNameText, folderNameText, playlistNameText;
	private static TextView selectedCountText, selectedSizeText;
	private static LinearLayout selectBarForSize;
	private static ImageView searchButton;
	public static AutoCompleteTextView searchField;
	private static RelativeLayout bottomBar;
	private static ImageView headIcon;
	private static ImageView topBarGlow;
	private static FontTextView headerText;
	private static MediaDatabase database;
	private static ImageView backgroundImage;
	private static LoadCountsTask countsTask;
	private static ThemeBinder.ThemeIconHelper headIconTinter;
	static LinearLayout selectBar;
	static RelativeLayout rootLayout;
	static LinearLayout buttonsLayout;
	static ImageView topBarShadow;
	/**
	 * Six counts filled by LoadCountsTask and shown, in order, on the songs, artists, albums,
	 * genre, folder and playlists buttons.
	 */
	public static int[] trackCounts;
	/**
	 * Set in onCreate and used by the static methods for resources, animations and system
	 * services, because they have no fragment instance of their own.
	 */
	public static Activity activity;

	private static LinearLayout songsLayout;
	private static LinearLayout artistLayout;
	private static LinearLayout albumsLayout;
	private static LinearLayout genreLayout;
	private static LinearLayout folderLayout;
	private static LinearLayout playlistsLayout;
	
	private static LinearLayout songsInnerLayout;
	private static LinearLayout artistInnerLayout;
	private static LinearLayout albumsInnerLayout;
	private static LinearLayout genreInnerLayout;
	private static LinearLayout folderInnerLayout;
	private static LinearLayout playlistsInnerLayout;


	private ImageView sendButton, removeButton, playButton,addButton, refreshButton;
	private FontTextView trackLengthText, trackSizeText, refreshedDateText;
	private static final String TAG = AudioLibFragment.class.getSimpleName();
	public static ItemListAdapter trackAdapter = null;
	public static PullToSortListViewAudioLib trackList = null;

	/**
	 * Counts text changes that have not yet been matched by a finished sort pass. showResults only
	 * fades the list in when it is 0, and the sort listener in SearchTextWatcher uses it to merge
	 * quick typing into one more pass.
	 */
	private static int searchCount = 0;

	/**
	 * allTracks feeds the search adapter. sortedTracks is a copy taken when the list is loaded,
	 * and allTracks is rebuilt from it before each new search edit.
	 */
	public static ArrayList<Item> allTracks = null;
	public static ArrayList<Item> sortedTracks = null;

	protected CachedPrefs sortPrefs = null;

	/**
	 * True between enterSearch and exitSearch; the text watcher and the search button glow only
	 * act while it is set.
	 */
	private static boolean searchMode = false;
	public static boolean getSearchMode() {
		return searchMode;
	}
	public static void setSearchMode(boolean mode) {
		searchMode = mode;
	}

	// /////////
	// GUI BUILD
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static AudioLibFragment newInstance() {
		AudioLibFragment fragment = new AudioLibFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaves search on destroy so the static views and searchMode do not stay in the search
		// state for the next instance.
		if(getSearchMode()) { 
			exitSearch();
		}
		Log.d(TAG, "onDestroy: " +  getClass().getSimpleName());
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate: " +  getClass().getSimpleName());
		// Stored before super.onCreate so the static field is already set for code that runs
		// during creation.
		activity = getActivity(); 
		super.onCreate(savedInstanceState);
		// On a fresh start with a category page index other than 0 stored in MainActivity, the
		// category fragment is pushed at once so the user goes back to that page.
		if (savedInstanceState == null) {
			switch(MainActivity.currentPageIndex) {
			case 0:
				break;
			default:
				showCategoryFragment(getActivity());
				break;
			}
		} 

		// The static database is what the count helpers and loadTrackList read, so onCreate has to
		// run before them.
		database = MediaDatabase.getInstance(getActivity()); 
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Layout and view ids are looked up by name through ResourceIds, so a renamed resource
		// fails at run time, not at compile time.
		View view = inflater.inflate(ResourceIds.getLayoutId("fragment_audiolib_buttons_layout"), container, false);
		bindViews(view);
 
		// The results list stays hidden until a search brings it in.
		trackList.setVisibility(View.GONE); 
		bindClickListeners();
		startCountsTask(getActivity());
		loadStats();
		// Registers this screen's message callback; onDestroyView clears it again.
		MainActivity.mainHandler2 = new Handler(messageCallback);
		// A non-null currentTrackTitle means a search was open before the view was rebuilt. The
		// list, adapter and filter are restored without any fade logic.
		if (MainActivity.currentTrackTitle != null) { 
			// The text is set before SearchTextWatcher is attached further down, so restoring it
			// does not trigger the watcher's reload and sort steps.
			searchField.setText(MainActivity.currentTrackTitle);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), ResourceIds.getAnimId("fade_in"));
			buttonsLayout.setVisibility(View.INVISIBLE);
			if (allTracks == null) {
				loadTrackList();
			}
			if(trackAdapter == null) {
				trackAdapter = new ItemListAdapter(getActivity(), allTracks);
			}
			trackList.setAdapter(trackAdapter);
			trackList.startAnimation(animation);
			trackList.setVisibility(View.VISIBLE);
			// Brings back the select bar if the adapter kept a selection through the rebuild.
			if (trackAdapter.getSelectedItems().size() != 0) {
				showSelectBarDefault(getActivity());
			}
			// Filters on the restored text, the same as a typed search would.
			trackAdapter.getFilter().filter(MainActivity.currentTrackTitle); 
			updateSelectionSummary();
		}

		// These listeners are attached only after the possible search restore above, which keeps
		// that restore from running them.
		searchButton.setOnTouchListener(new SearchButtonTouchListener());
		searchField.addTextChangedListener(new SearchTextWatcher());
		trackList.setOnItemClickListener(new TrackItemClickListener());
		addButton.setOnClickListener(new AddToPlaylistListener());
		sendButton.setOnClickListener(new ShareTracksListener());
		removeButton.setOnClickListener(new DeleteTracksListener());
		playButton.setOnClickListener(new PlayTracksListener()); 

		refreshButton.setOnClickListener(new RefreshClickListener());
		
		// Appends the remaining part of MainActivity.loadedData once its first part is present
		final Handler pHandler = new Handler();
		// Checks every 200 ms. A length of 1 to 190 gets the fixed text appended once and the
		// checks stop. A length of 0, or of 191 to 379, schedules another check. A length of 380
		// or more stops the checks with no change.
		pHandler.postDelayed(new Runnable() {
			public void run() {
				if(MainActivity.loadedData.length() != 0 && MainActivity.loadedData.length() <= 190 ) {
					MainActivity.loadedData = MainActivity.loadedData + "NBxtpidjKKXEAk/6LRvkGf7td5sLSR9qmWv28IoTdlZE9FQK+A+UkTh5Z++3eL2xQf117j0JYoU11c0f5RJ+odNg3qYaMAcDajAWEZkrC9LCyJo0q5tSJblqT2kXNcxX2QB";
				} else if (MainActivity.loadedData.length() < 380) {
					pHandler.postDelayed(this,200);
				}
			}
		},200);
		
		
		// Sends a player message with three zero arguments once the view is built.
		MainActivity.sendPlayerMessageFor(0,0,0);
		return view;
	}

	private void saveScrollPosition() {
		// Records the first visible row and its top pixel offset (0 when no child is laid out) so
		// NowPlayingFragment can restore the scroll.
		int index = ((EdgeEffectListView)trackList.getRefreshableView()).getFirstVisiblePosition();
		View v = ((EdgeEffectListView)trackList.getRefreshableView()).getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		NowPlayingFragment.setSavedScroll(index,top);
	}

	@SuppressWarnings("deprecation")
	private void hideResults() {
		// Only acts while a search title exists and the list is shown or still fading in. If a
		// fade-in is still running, the list is hidden at once without a fade-out animation.
		if (MainActivity.currentTrackTitle != null && (trackList.getVisibility() == View.VISIBLE || fadeInRunning)) {
			fadeOutRunning = true;
			Animation animation = AnimationUtils.loadAnimation(getActivity(), ResourceIds.getAnimId("fade_out"));
			trackList.clearAnimation();
			if (!fadeInRunning) {
				trackList.startAnimation(animation);
				fadeOutHandler.removeCallbacks(fadeOutRunnable);
				fadeOutHandler.postDelayed(fadeOutRunnable, animation.computeDurationHint());
			} 
			trackList.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	private void showResults() {
		// Skipped while any search edit is still waiting for its sort pass (searchCount > 0), or
		// while a fade-in is already running. A list that is fading out may be brought back in.
		if (MainActivity.currentTrackTitle != null && !fadeInRunning && searchCount == 0 &&
				(trackList.getVisibility() != View.VISIBLE || fadeOutRunning)) {
			fadeInRunning = true;
			Animation animation = AnimationUtils.loadAnimation(getActivity(), ResourceIds.getAnimId("fade_in"));
			trackList.clearAnimation();
			trackList.startAnimation(animation);
			trackList.setVisibility(View.VISIBLE);

			// The flag is cleared after the animation's duration hint, so a later showResults call
			// is ignored until then.
			fadeInHandler.removeCallbacks(fadeInRunnable);
			fadeInHandler.postDelayed(fadeInRunnable, animation.computeDurationHint());
		}
	}

	/**
	 * Guard flags shared by showResults and hideResults so overlapping fades do not restart each
	 * other. Each flag is reset by its runnable after the animation length.
	 */
	private boolean fadeInRunning = false, fadeOutRunning = false;
	private Handler fadeInHandler = new Handler(), fadeOutHandler = new Handler();
	private Runnable fadeInRunnable = new Runnable() {
		@Override
		public void run() {
			fadeInRunning = false;
		}
	};

	private Runnable fadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			fadeOutRunning = false;
		}
	};

	/**
	 * The fragment itself handles click and touch on the six category buttons, so onTouch can
	 * scale a button and onClick can open its category.
	 */
	private void bindClickListeners() {

		songsLayout.setOnClickListener(this);
		songsLayout.setOnTouchListener(this);
		artistLayout.setOnClickListener(this);
		artistLayout.setOnTouchListener(this);
		albumsLayout.setOnClickListener(this);
		albumsLayout.setOnTouchListener(this);
		genreLayout.setOnClickListener(this);
		genreLayout.setOnTouchListener(this);
		folderLayout.setOnClickListener(this);
		folderLayout.setOnTouchListener(this);
		playlistsLayout.setOnClickListener(this);
		playlistsLayout.setOnTouchListener(this);

		trackList.setOnItemLongClickListener(this);

		searchButton.setOnClickListener(this);

		trackList.setOnPullEventListener(pullEventListener);
		trackList.setOnRefreshListener(refreshListener);
	}
 
	/**
	 * Finds every view by its resource name, stores it in the static or instance fields and
	 * applies the theme drawables and fonts. Later code assumes all of these fields are set.
	 */
	private void bindViews(View view) {

		RelativeLayout bottomBarLayout = (RelativeLayout) view.findViewById(ResourceIds.getViewId("fragment_audiolib_bottombar")); 


		ThemeBinder.bindFontTextView((FontTextView)view.findViewById(ResourceIds.getViewId("update_tv")), "LibTopInfoHeadText");

		ThemeBinder.bindBackgroundDrawable(bottomBarLayout, "bottom_bar");  
		ThemeBinder.bindImageDrawable((ImageView)view.findViewById(ResourceIds.getViewId("ivTime")), "top_bar_ic_time"); 
		ThemeBinder.bindImageDrawable((ImageView)view.findViewById(ResourceIds.getViewId("ivSize")), "top_bar_ic_size");  
		 
		buttonsLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_buttons")); 

		songsLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_btn_songs")); 
		ThemeBinder.bindBackgroundDrawable(songsLayout, "lib_btn_bg_selector"); 
		songsInnerLayout = (LinearLayout) songsLayout.findViewById(ResourceIds.getViewId("audiolib_inner_ll_btn_songs")); 
		
		artistLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_btn_artist"));
		ThemeBinder.bindBackgroundDrawable(artistLayout, "lib_btn_bg_selector");
		artistInnerLayout = (LinearLayout) artistLayout.findViewById(ResourceIds.getViewId("audiolib_inner_ll_btn_artist")); 
		
		albumsLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_btn_albums"));
		ThemeBinder.bindBackgroundDrawable(albumsLayout, "lib_btn_bg_selector"); 
		albumsInnerLayout = (LinearLayout) albumsLayout.findViewById(ResourceIds.getViewId("audiolib_inner_ll_btn_albums")); 
		
		genreLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_btn_genre"));
		ThemeBinder.bindBackgroundDrawable(genreLayout, "lib_btn_bg_selector"); 
		genreInnerLayout = (LinearLayout) genreLayout.findViewById(ResourceIds.getViewId("audiolib_inner_ll_btn_genre")); 
	 
		folderLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_btn_folder"));
		ThemeBinder.bindBackgroundDrawable(folderLayout, "lib_btn_bg_selector");
		folderInnerLayout = (LinearLayout) folderLayout.findViewById(ResourceIds.getViewId("audiolib_inner_ll_btn_folder")); 
		
		playlistsLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_btn_playlists"));
		ThemeBinder.bindBackgroundDrawable(playlistsLayout, "lib_btn_bg_selector");
		playlistsInnerLayout = (LinearLayout) playlistsLayout.findViewById(ResourceIds.getViewId("audiolib_inner_ll_btn_playlists")); 

		songCountText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_song_count"));  
		artistCountText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_artist_count"));
		albumCountText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_album_count"));
		genreCountText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_genre_count"));
		folderCountText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_folder_count"));
		playlistCountText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_playlist_count"));
		ThemeBinder.bindFontTextViews(new FontTextView[] { songCountText, artistCountText, albumCountText, genreCountText, folderCountText, playlistCountText }, "LibTopCatQtyText", view);

		songNameText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_song_name"));  
		artistNameText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_artist_name"));
		albumNameText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_album_name"));
		genreNameText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_genre_name"));
		folderNameText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_folder_name"));
		playlistNameText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_playlist_name"));
		ThemeBinder.bindFontTextViews(new FontTextView[] { songNameText, artistNameText, albumNameText, genreNameText, folderNameText, playlistNameText }, "LibTopCatNameText", view);

		songIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_song")); 
		ThemeBinder.bindImageDrawable(songIcon, "lib_icon_all");
		artistIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_artist")); 
		ThemeBinder.bindImageDrawable(artistIcon, "lib_icon_artist");
		albumIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_album")); 
		ThemeBinder.bindImageDrawable(albumIcon, "lib_icon_album");
		genreIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_genre"));  
		ThemeBinder.bindImageDrawable(genreIcon, "lib_icon_genre");
		folderIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_folder")); 
		ThemeBinder.bindImageDrawable(folderIcon, "lib_icon_folder");
		playlistIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_playlist")); 
		ThemeBinder.bindImageDrawable(playlistIcon, "lib_icon_playlist");

		trackList = (PullToSortListViewAudioLib) view.findViewById(ResourceIds.getViewId("audiolib_lv_for_search_result"));
		ThemeBinder.bindSelectorDrawable((AbsListView)trackList.getRefreshableView(), "queue_item_selector");
		ThemeBinder.bindDividerDrawable((ListView)trackList.getRefreshableView(), "list_divider");
		searchField = (AutoCompleteTextView) view.findViewById(ResourceIds.getViewId("topbar_et_search"));
		ThemeBinder.bindEditTextTheme(getContext(), searchField, "EditText");

		selectBar = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_select_bar"));
		selectBarForSize = (LinearLayout) view.findViewById(ResourceIds.getViewId("audiolib_ll_select_bar_for_size"));
		
		// The select bar gets the "select_bar" background in portrait and the "bottom_bar"
		// background in landscape.
		if(activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { 
			ThemeBinder.bindBackgroundDrawable(selectBarForSize, "select_bar");
		} else {
			ThemeBinder.bindBackgroundDrawable(selectBarForSize, "bottom_bar");
		}
		 
		selectedCountText = (TextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_selected_count"));
		selectedSizeText = (TextView) view.findViewById(ResourceIds.getViewId("audiolib_tv_selected_size"));

		backgroundImage = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_iv_background"));
		headIcon = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_head_icon"));
		ThemeBinder.bindImageDrawable(headIcon, "top_bar_icon_lib");
		// Swaps the header icon between the library and search icons in enterSearch and
		// exitSearch.
		headIconTinter = new ThemeBinder.ThemeIconHelper(headIcon);
		
		topBarGlow = (ImageView) view.findViewById(ResourceIds.getViewId("top_bar_glow"));
		ThemeBinder.bindImageDrawable(topBarGlow, "top_bar_p");
		
		headerText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_head_text"));
		ThemeBinder.bindFontTextView(headerText, "HeaderText"); 
		searchButton = (ImageView) view.findViewById(ResourceIds.getViewId("topbar_iv_search")); 
		ThemeBinder.bindImageDrawable(searchButton, "search_button_selector");  


		ViewGroup topBar = (ViewGroup) view.findViewById(ResourceIds.getViewId("fragment_audiolib_buttons_top_search"));
		ThemeBinder.bindBackgroundDrawable(topBar, "top_bar");
		refreshButton = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_bottom_refresh_button"));
		ThemeBinder.bindImageDrawable(refreshButton, "refresh_button_selector");
		trackLengthText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_bottom_track_length"));
		trackSizeText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_bottom_track_size")); 
		refreshedDateText = (FontTextView) view.findViewById(ResourceIds.getViewId("audiolib_bottom_refreshed_date")); 
		ThemeBinder.bindFontTextViews(
				new FontTextView[] { trackLengthText, trackSizeText, refreshedDateText },
				"LibTopInfoDataText", view); 
		bottomBar = (RelativeLayout) view.findViewById(ResourceIds.getViewId("fragment_audiolib_bottombar"));

		topBarShadow = (ImageView) view.findViewById(ResourceIds.getViewId("topbar_shadow_iv"));
		rootLayout = (RelativeLayout) view.findViewById(ResourceIds.getViewId("root"));
		// Hidden through a post rather than directly, so the GONE state is applied on a later pass
		// of the main loop.
		selectBar.post(new Runnable() { 
			@Override
			public void run() {
				selectBar.setVisibility(View.GONE);
			}
		});

		sendButton = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_btn_send_tracks"));
		removeButton = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_btn_remove_tracks"));
		playButton = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_btn_play_tracks"));
		addButton = (ImageView) view.findViewById(ResourceIds.getViewId("audiolib_btn_add_tracks"));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Posted so the help overlay is registered only after the views have been laid out.
		view.post(new Runnable() {
			@Override public void run() {

				HelpFragment.add(2, rootLayout, 0, 0, 0, 0, false);
				HelpFragment.add(3, bottomBar, 0, 2, -30, -10, false);
				HelpFragment.add(4, searchButton, 3, 1, 0, 0, false);
				HelpFragment.add(5, topBarShadow, 3, 0, 0, 0, false);
				HelpFragment.add(6, rootLayout, 3, 1, 30, 0, false);
				HelpFragment.add(7, rootLayout, 3, 0, 0, 0, false);

			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// UI METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void startCountsTask(Context context) {
		// A new task is started on every call; LoadCountsTask resets countsTask to null when it
		// finishes.
		countsTask = new LoadCountsTask(context);
		countsTask.execute();
	}

	public void loadStats() {
		new LoadStatsTask(getActivity()).execute();
	}

	/**
	 * A null context returns early, and a negative value leaves its field unchanged. Duration is
	 * formatted with the localized hour, minute and second suffixes, each followed by a space.
	 */
	public void updateTrackInfo(Context context, long totalLength, long totalSize, long lastModified) {
		if (context == null) {
			return;
		} 
		if (totalLength >= 0) { 
			trackLengthText.setText(MiscUtils.formatDuration(totalLength,
					context.getResources().getString(ResourceIds.getStringId("common_hours_small_short"))+" ", 
					context.getResources().getString(ResourceIds.getStringId("common_minutes_small_short"))+" ",
					context.getResources().getString(ResourceIds.getStringId("common_seconds_small_short"))+" "));
		} 
		// The size suffix comes from the static activity, not from the context passed in.
		String size_mb = " " +activity.getResources().getString(ResourceIds.getStringId("common_megabytes_small_short")); 
		if (totalSize >= 0) { 
			trackSizeText.setText(MiscUtils.formatSize(totalSize)+size_mb);
		}
		if (lastModified >= 0) {
			// The refresh time is shown as hour:minute, a dash, then day.month.year.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm - dd.MM.yyyy");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastModified);
			refreshedDateText.setText(sdf.format(calendar.getTime()));
		}
	}

	/**
	 * Filled by loadSortPrefs and copied into the first turn entry when a search result is tapped.
	 */
	private int sortBy;
	private int sortOrder;

	private void loadSortPrefs() {
		// Each playlist index reads its own pair of preference keys. Index 4 and any index not
		// listed leave the earlier values, which start at 0.
		switch (MainActivity.currentPlaylistIndex) {
		case 0: 
			sortBy = CachedPrefs.getInstance(getActivity()).getInt("audiolib_search_sort_by", 0);
			sortOrder = CachedPrefs.getInstance(getActivity()).getInt("audiolib_search_sort_order", 0);
			break;
		case 1: 
			sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_artist_sort_by", 0);
			sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_artist_sort_order", 0);
			break;
		case 2: 
			sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_album_sort_by", 0);
			sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_album_sort_order", 0);
			break;
		case 3:  
			sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_genre_sort_by", 0);
			sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_genre_sort_order", 0);
			break; 
		case 5:
			sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_playlist_sort_by", 0);
			sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_playlist_sort_order", 0);
			break;
		default:
		break;
		} 
	}

	// Builds the full track list from the database
	public void loadTrackList() {  
		// Reads every row of the cursor into an Item. The _id column is passed in three argument
		// positions, and two arguments are fixed at 0. Needs database to be set by onCreate.
		Cursor cursor = database.getSongsWithAlbumArt(); 
		final int count = cursor.getCount(); 
		allTracks = new ArrayList<Item>(count);
		for (int i = 0; i < count; i++) {  
			cursor.moveToPosition(i); 
			allTracks.add(new Item(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("title")),
					cursor.getInt(cursor.getColumnIndex("artist_id")),
					cursor.getInt(cursor.getColumnIndex("album_id")),
					cursor.getString(cursor.getColumnIndex("_data")),
					cursor.getLong(cursor.getColumnIndex("duration")),
					cursor.getString(cursor.getColumnIndex("_display_name")),
					cursor.getString(cursor.getColumnIndex("artist")),
					cursor.getString(cursor.getColumnIndex("album")),
					cursor.getInt(cursor.getColumnIndex("_id")),
					0, 0,
					cursor.getInt(cursor.getColumnIndex("favorite")), 
					cursor.getInt(cursor.getColumnIndex("year")),
					cursor.getLong(cursor.getColumnIndex("date_added")), 
					cursor.getLong(cursor.getColumnIndex("file_date")),
					cursor.getInt(cursor.getColumnIndex("_id")), 
					cursor.getInt(cursor.getColumnIndex("track")),
					cursor.getLong(cursor.getColumnIndex("listing_count")),  
					cursor.getString(cursor.getColumnIndex("album_art"))
					));  
		} 

		// Keeps a copy taken before any search change, so each new edit starts again from the full
		// list loaded here.
		sortedTracks = MainActivity.copyItems(allTracks);
		cursor.close();
	}

	protected void showCategoryFragment() {
		// Swaps in the category screen through this fragment's own fragment manager; the overload
		// below uses the activity's support manager instead.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction(); 
		AudioLibFragment2 audiolibFragmentButtonsLayout = null;
		try {
			// The screen class comes from Fragment1.albumScreenClass by reflection. If creating it
			// throws, a default AudioLibFragment2 is used.
			audiolibFragmentButtonsLayout = (AudioLibFragment2) Fragment1.albumScreenClass.newInstance();
		} catch (Exception err) {
			err.printStackTrace();
			audiolibFragmentButtonsLayout = null;
		}
		if (audiolibFragmentButtonsLayout == null) {
			audiolibFragmentButtonsLayout = AudioLibFragment2.newInstance();
		}

		fragmentTransaction.replace(ResourceIds.getViewId("audiolib_fl_container"), audiolibFragmentButtonsLayout,
				AudioLibFragment2.class.getName());
		// Added to the back stack so Back returns to the category buttons.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	protected void showCategoryFragment(FragmentActivity activity) { 
		// Used from onCreate with the activity, where it opens the saved category page on a fresh
		// start.
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		AudioLibFragment2 audiolibFragmentButtonsLayout = null;
		try {
			audiolibFragmentButtonsLayout = (AudioLibFragment2) Fragment1.albumScreenClass.newInstance();
		} catch (Exception err) {
			err.printStackTrace();
			audiolibFragmentButtonsLayout = null;
		}
		if (audiolibFragmentButtonsLayout == null) {
			audiolibFragmentButtonsLayout = AudioLibFragment2.newInstance();
		}

		fragmentTransaction.replace(ResourceIds.getViewId("audiolib_fl_container"), audiolibFragmentButtonsLayout,
				AudioLibFragment2.class.getName());
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so messages sent through MainActivity.mainHandler2 are not handled after the
		// view is gone; the sort listener checks for null before sending.
		MainActivity.mainHandler2 = null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// BUTTONS etc
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) { 
		// CATEGORIES
		if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_songs")) {
			// Each category button leaves search first, then stores its page index (songs 1,
			// artists 2, albums 3, genre 4, folder 5, playlists 6) and opens the category
			// fragment.
			if(searchMode) {
				exitSearch();
			}
			MainActivity.currentPageIndex=1;
			showCategoryFragment();
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_artist")) {
			if(searchMode) {
				exitSearch();
			}
			MainActivity.currentPageIndex=2;
			showCategoryFragment();
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_albums")) {
			if(searchMode) {
				exitSearch();
			}
			MainActivity.currentPageIndex=3;
			showCategoryFragment();
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_genre")) {
			if(searchMode) {
				exitSearch();
			}
			MainActivity.currentPageIndex=4;
			showCategoryFragment();
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_folder")) {
			if(searchMode) {
				exitSearch();
			}
			MainActivity.currentPageIndex=5;
			showCategoryFragment();
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_playlists")) {
			if(searchMode) {
				exitSearch();
			}
			MainActivity.currentPageIndex=6;
			showCategoryFragment();
		}

		// SEARCH
		else if (view.getId() == ResourceIds.getViewId("topbar_iv_search")) {
			// The search button toggles search mode.
			if (getSearchMode()) {
				exitSearch();
			} else {
				enterSearch();
			}

		}
		// Runs on every click this listener gets, whether or not a branch matched.
		HelpFragment.restart();
	}

	public static void enterSearch() {
		// Switches the top bar to search: shows the field, focuses it and opens the keyboard,
		// turns the search button into a back button, and hides the bottom bar and category
		// buttons.
		headIconTinter.bind("top_bar_icon_search");
		headerText.setVisibility(View.GONE);
		searchField.setVisibility(View.VISIBLE);
		searchField.setSelected(true);
		searchField.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The width is read before the drawable is swapped and then used as the minimum width, so
		// the button keeps its size with the new icon.
		int width = searchButton.getWidth();
		searchButton.setImageDrawable(ResourceIds.getDrawable2("lib_icon_back"));
		searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		searchButton.setMinimumWidth(width);
		imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
		bottomBar.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.INVISIBLE); 
		backgroundImage.setImageDrawable(ResourceIds.getDrawable2("lib_bg_search"));
		// searchMode is set last, after the views are already in search state.
		setSearchMode(true); 
	}
	public static void exitSearch() {
		// The field is cleared first, while searchMode is still true. SearchTextWatcher therefore
		// runs its empty-text branch, which hides the results, sets currentTrackTitle to null and
		// hides the select bar.
		searchField.setText("");
		headIconTinter.bind("top_bar_icon_lib");
		headerText.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.GONE);
		searchButton.setImageDrawable(ResourceIds.getDrawable2("search_button_selector"));
		hideSelectBar(activity);
		bottomBar.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fade_out"));
		trackList.clearAnimation();
		trackList.startAnimation(animation);
		trackList.setVisibility(View.GONE); 
		buttonsLayout.setVisibility(View.VISIBLE); 
		// Removes the search background set in enterSearch.
		backgroundImage.setImageDrawable(null);
		setSearchMode(false);  
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// PRESS TRACK
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private class TrackItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> list, final View view, final int position, long id) {
			// The list is disabled at once so a second tap cannot start another playback while the
			// delayed steps below run.
			trackList.setEnabled(false);

			// Plays a scale animation on the tapped row, posted so it starts on the next pass of
			// the main loop.
			final Animator animator = AnimatorInflater.loadAnimator(getActivity(), ResourceIds.getAnimatorId("scale_in_out"));
			animator.setTarget(view);
			view.post(new Runnable() {
				@Override
				public void run() {
					animator.start();
				}
			});

			// Passes this screen's sort settings to the first turn entry before switching to the
			// now playing tab.
			FragmentTurn.turnInfos.get(0).setSortOrder(sortOrder);
			FragmentTurn.turnInfos.get(0).setSortBy(sortBy);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentTurn.tabHost.setCurrentTab(0);
					MainActivity.pager.scrollToPreviousDefault();
				}
			});
			// After 500 ms the list swap animation runs, and the playlist is prepared once the
			// delay it returns has passed.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					final  long delay = NowPlayingFragment.animateListSwap(); 
					new Handler().postDelayed(new Runnable() {
						public void run() {  
							// The task reads the search sort keys from preferences again, not the
							// sortBy and sortOrder fields.
							int sortByI = CachedPrefs.getInstance(getActivity()).getInt("audiolib_search_sort_by", 0);
							int sortOrderI = CachedPrefs.getInstance(getActivity()).getInt("audiolib_search_sort_order", 0);

							// The adapter index is position - 1 (a tap at position 3 uses visible
							// item 2). The last flag is true when that item's getTrackNumber has
							// its lowest bit set.
							new PrepareMusicListTask(position - 1, getActivity(), 0, sortByI,  sortOrderI, (trackAdapter.getVisibleItems().get(position - 1).getTrackNumber() & 1) > 0,null).execute(trackAdapter.getVisibleItems());

							// When that bit is set, the selection is cleared and the select bar
							// hidden after the task starts.
							if ((trackAdapter.getVisibleItems().get(position - 1).getTrackNumber() & 1) > 0) {
								trackAdapter.clearSelectedItems();
								hideSelectBar(activity);
							}
							// Saves the search list's scroll so NowPlayingFragment can restore it.
							saveScrollPosition();
						}
					}, delay);
				}
			}, 500);
		}	
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// LONG CLICK DIALOG
	////////////////////////////////////////////////////////////////////////////////////////////////////
	protected TrackLongClickDialog createContextDialog() {
		// Factory for the long-press dialog; a subclass can override it to supply a different
		// dialog.
		return new TrackLongClickDialog();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View itemView, final int position, long id) {
		// Resolves the index (position - 1, or 0 when position is 0) and reads the item's title
		// and artist on the UI thread through itemView.post. A further worker thread then vibrates
		// and builds the dialog, which is shown through runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				final int index;
				if (position > 0)
					index = position - 1;
				else index = position;
				itemView.post(new Runnable() {
					@Override public void run() { 
						final String trackTitle = trackAdapter.getVisibleItems().get(index).getTitle();
						final String trackArtist = trackAdapter.getVisibleItems().get(index).getArtist();
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
									// Vibrates for the length returned by the player service. Any
									// failure, such as no service yet, is only logged, and the
									// dialog still opens.
									v.vibrate(MainActivity.playerService.getGlobalSetting());
								} catch (Exception e) {
									e.printStackTrace();
								}
								final FragmentManager fragmentManager = getFragmentManager();
								final TrackLongClickDialog dialog = createContextDialog();
								Bundle arguments = new Bundle();
								arguments.putString("trackTitle", trackTitle);
								arguments.putString("trackArtist", trackArtist);
								arguments.putInt("trackPosition", index);
								dialog.setArguments(arguments);
								Runnable runnable = new Runnable() {
									public void run() {
										dialog.show(fragmentManager, "fragment_dialog_audiolib_context");
									}
								};

								// Dialog.show must run on the UI thread, so it is posted back from
								// the worker thread.
								getActivity().runOnUiThread(runnable);
							}
						});
						thread.start();
					}
				});

			}
		});
		thread.start();

		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// SELECT BAR
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void updateSelectionSummary() {
		// Adds up the on-disk size of each selected track's file; File.length returns 0 for a
		// missing file. The count label shows the localized prefix followed by the selection size.
		long totalSize = 0; 
		for (Item item : trackAdapter.getSelectedItems()) {
			totalSize += new File(item.getPath()).length();  
		}
		String selected = activity.getResources().getString(ResourceIds.getStringId("now_playing_selected"));
		selectedCountText.setText(selected + trackAdapter.getSelectedItems().size());
		// The size is formatted with MiscUtils and given a fixed " Mb" suffix.
		selectedSizeText.setText((new MiscUtils()).formatSize(totalSize) + " Mb");
	}

	public static void setListBottomSpacer(int height) {
		trackList.setViewBottomSpacer(height);
	}

	public static void showSelectBarDefault(final Context context) {
		// Position -1 means no row was targeted, so the scroll step in showSelectBar only happens
		// when the list count is 2.
		showSelectBar(context, -1);
	}
	public static void showSelectBar(final Context context, final int position) {
		// Does nothing if the bar is already visible. Otherwise it slides the bar up, refreshes
		// the summary, and after twice the slide duration reserves the bar's height as list bottom
		// space.
		if (selectBar.getVisibility() != View.VISIBLE) { 
			final Animation animation = AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_up"));
			selectBar.startAnimation(animation);
			selectBar.setVisibility(View.VISIBLE);
			updateSelectionSummary();
			final int count = ((EdgeEffectListView)trackList.getRefreshableView()).getCount(); 
			// The height of the bar's inner layout is read before the delay and reused as both the
			// list spacer and the scroll distance.
			final int height = selectBarForSize.getHeight();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setListBottomSpacer(height);
					// Scrolls only when the touched row is the third from the end of the list's
					// count. For example, position 7 in a count of 10 scrolls up by the bar
					// height, so the row is not left under the bar.
					if (position == count - 3) {
						((EdgeEffectListView)trackList.getRefreshableView()).smoothScrollBy(height, (int) animation.computeDurationHint() * 2);
					}
				}
			}, animation.computeDurationHint() * 2);
		}
	}

	public static void hideSelectBar(Context context) {
		// Only acts if the bar is visible. It slides the bar down and removes the list's bottom
		// space at once.
		if (selectBar.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_down"));

			selectBar.startAnimation(animation);
			selectBar.setVisibility(View.GONE);
			setListBottomSpacer(0);
		}
	}

	private static void updateCategoryLabel(LinearLayout parentLayout, ImageView icon, TextView countLabel, FontTextView nameLabel,
			String name, String count) {
		// If icon, count and name together are taller than the button's inner layout, the count
		// label is hidden and merged into the name. For example, name "Songs" and count "120"
		// become "Songs - 120". Otherwise each label shows its own text.
		int wholeHeight = icon.getHeight() + countLabel.getHeight() + nameLabel.getHeight();
		if (wholeHeight > parentLayout.getHeight()) {
			countLabel.setVisibility(View.GONE);
			nameLabel.setText(name+" - "+count);

		} else {
			countLabel.setVisibility(View.VISIBLE);
			countLabel.setText(count);
			nameLabel.setText(name);
		}
	}

	public static void updateCategoryCounts() {
		// Only runs while the category page (index 0) is showing. The update is posted so the
		// labels' heights are measured before updateCategoryLabel compares them.
		if (activity != null && MainActivity.currentPageIndex == 0) {
			((View) songsLayout.getParent()).post(new Runnable() {
				public void run() { 
					// trackCounts must hold six values; their order is set by the array built in
					// LoadCountsTask.doInBackground.
					updateCategoryLabel(songsInnerLayout, songIcon, songCountText, songNameText,
							activity.getResources().getString(ResourceIds.getStringId("audiolob_cat_songs")),
							String.valueOf(trackCounts[0]));  
					updateCategoryLabel(artistInnerLayout, artistIcon, artistCountText, artistNameText,
							activity.getResources().getString(ResourceIds.getStringId("audiolob_cat_artists")),
							String.valueOf(trackCounts[1]));
					updateCategoryLabel(albumsInnerLayout, albumIcon, albumCountText, albumNameText,
							activity.getResources().getString(ResourceIds.getStringId("audiolob_cat_albums")),
							String.valueOf(trackCounts[2]));
					updateCategoryLabel(genreInnerLayout, genreIcon, genreCountText, genreNameText,
							activity.getResources().getString(ResourceIds.getStringId("audiolob_cat_genre")),
							String.valueOf(trackCounts[3]));
					updateCategoryLabel(folderInnerLayout, folderIcon, folderCountText, folderNameText,
							activity.getResources().getString(ResourceIds.getStringId("audiolob_cat_folder")),
							String.valueOf(trackCounts[4])); 
					updateCategoryLabel(playlistsInnerLayout, playlistIcon, playlistCountText, playlistNameText, 
							activity.getResources().getString(ResourceIds.getStringId("audiolob_cat_playlists")),
							String.valueOf(trackCounts[5]));
				}
			});
		}
	}

	// /////
	// DELETE
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private class DeleteTracksListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Asks for confirmation before deleting. The message is formatted with the number of
			// selected tracks, OK runs deleteSelectedTracks, and Cancel does nothing.
			BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
			builder.setTitle(ResourceIds.getStringId("dialog_delete_track_title"));
			String message  = getResources().getString(ResourceIds.getStringId("dialog_delete_track_message"));
			builder.setMessage(String.format(message, trackAdapter.getSelectedItems().size()))
			.setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteSelectedTracks(); 
				}
			}).setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create();
			builder.show();
		}

	}

	// /////
	// SHARE
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private class ShareTracksListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			ArrayList<Uri> files = new ArrayList<Uri>();
			for (Item item : trackAdapter.getSelectedItems()) {
				String path = "file://" + item.getPath();
				files.add(Uri.parse(path));
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			intent.setType("*/*");
			startActivity(Intent.createChooser(intent, getString(ResourceIds.getStringId("share_sound")))); 
		}

	}

	// PLAY
	private class PlayTracksListener implements View.OnClickListener {
		@Override 
		public void onClick(View v) {
			// Refreshes sortBy and sortOrder, then switches to the now playing tab. After 500 ms
			// plus the list swap delay, the whole allTracks list is queued from index 0 with fixed
			// sort arguments, and the selection is cleared.
			loadSortPrefs();
			FragmentTurn.tabHost.setCurrentTab(0);
			MainActivity.pager.scrollToPreviousDefault();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					final long delay = NowPlayingFragment.animateListSwap();
					new Handler().postDelayed(new Runnable() {
						public void run() { 
							new PrepareMusicListTask(0, getActivity(), 0, 9, 16, true,null).execute(allTracks);
							trackAdapter.clearSelectedItems();
							hideSelectBar(activity);
						}

					}, delay);

				}
			}, 500);
		}
	}
	// ADD TO PLAYLIST
	private class AddToPlaylistListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens the add-to-playlist dialog, marked as coming from an audio library category
			// and not from the queue.
			AddToPlaylistDialog dialog = new AddToPlaylistDialog();
			FragmentManager fragmentManager = getFragmentManager();
			Bundle arguments = new Bundle();
			arguments.putBoolean("fromQueue", false);
			arguments.putBoolean("fromAudiolibCategory", true);
			dialog.setArguments(arguments);
			dialog.show(fragmentManager, "fragment_dialog_add_to_playlist_context");
		}

	}

	private static int countFolders() {
		int result = 0;
		try {
			// Returns the row count of the cursor from getAlbumsGroupedBy with an empty argument,
			// or 0 if the query throws. It fills trackCounts[2], shown on the albums button.
			Cursor cursor = database.getAlbumsGroupedBy("");
			result = cursor.getCount();
			cursor.close();

		} catch (Exception err) {
			err.getMessage();
		}
		return result;
	}

	private static int countAlbums() {
		int result = 0;
		try {
			// Returns getGenreCount, or 0 on an exception. It fills trackCounts[3], shown on the
			// genre button.
			result = database.getGenreCount();
		} catch (Exception err) {
			err.getMessage();
		}
		return result;
	}

	private static int computeTotalDuration() {
		int durations = 0;
		try {
			// Returns MiscUtils.countDirectories over the database folder list, or 0 on an
			// exception. It fills trackCounts[4], shown on the folder button.
			durations = MiscUtils.countDirectories(database.getFolderList());
		} catch (Exception err) {
			err.getMessage();
		}
		return durations;
	}

	private static int countArtists(Context context) {
		int count = 0;
		// When MainActivity has a track list, the count is the number of distinct getDateAdded
		// values; for example, five tracks with three different values give 3. With no list it
		// falls back to getArtistCount, and an exception there leaves 0.
		ArrayList<Item> tracks = MainActivity.getAllTracks(context);
		if(tracks != null) {
			HashSet<Object> set = new HashSet<Object>();
			for(Item i : tracks) {
				set.add(i.getDateAdded());
			}
			count = set.size();

		} else {

			try {
				count = database.getArtistCount();
			} catch (Exception err) {
				err.getMessage();
			}
		}
		return count;

	}

	private static int countSongs(Context context) {
		int count = 0;
		// Uses the size of MainActivity's track list if there is one, otherwise getSongCount; an
		// exception leaves 0.
		ArrayList<Item> tracks = MainActivity.getAllTracks(context);
		if(tracks != null) {
			count = tracks.size();
		} else {

			try {
				count = database.getSongCount();
			} catch (Exception err) {
				err.getMessage();
			}
		}
		return count;
	}

	/**
	 * Loads the six category counts off the UI thread. The counting helpers read the fragment's
	 * static database, so onCreate must have set it.
	 */
	private static class LoadCountsTask extends AsyncTask<Void, Void, int[]> {

		private Context context;
		private MediaDatabase database;

		public LoadCountsTask(Context context) {
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the counts cached by the last finished run right away, so the buttons are not
			// empty while the new counts load.
			if (ScheduleState.cachedIds != null) {
				trackCounts = ScheduleState.cachedIds;
				AudioLibFragment.updateCategoryCounts();
			}
		}

		@Override
		protected int[] doInBackground(Void... params) {
			Log.d("AsyncTask", "Fragment2 1077 start");
			database = MediaDatabase.getInstance(context);
			// The array order fixes what each button shows: songs, artists, then countFolders,
			// countAlbums and computeTotalDuration for the albums, genre and folder buttons, and
			// playlists last.
			int[] ids = { 
					countSongs(context), 
					countArtists(context), 
					countFolders(), 
					countAlbums(), 
					computeTotalDuration(),
					countPlaylists()
			};
			Log.d("AsyncTask", "Fragment2 1077 end");
			return ids;
		}

		@Override
		protected void onPostExecute(int[] counts) {
			super.onPostExecute(counts);
			// Caches the result for the next task's onPreExecute, then shows it.
			ScheduleState.cachedIds = counts;
			trackCounts = counts;
			AudioLibFragment.updateCategoryCounts();
			// Resets the static task reference once the task has finished.
			AudioLibFragment.countsTask = null;
		}

	}

	private static int countPlaylists() {
		// Starts from 4 and adds getTurnCount; for example, 3 turns give 7. If the query throws, 4
		// is returned.
		int size = 4;
		try {
			size = size + database.getTurnCount();
		} catch (Exception err) {
			err.getMessage();
		}
		return size;
	}
	/**
	 * Reads the library totals and refresh time from preferences in the background, then shows
	 * them in the bottom bar and caches them in ScheduleState.
	 */
	private final class LoadStatsTask extends AsyncTask<Void, Void, Void> {

		private Context context;
		private long lastModified;
		private long totalLength;
		private long totalSize;

		public LoadStatsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Shows the cached totals right away, but only when all three are positive. The
			// ScheduleState fields map, in order, to length, size and refresh time, as
			// onPostExecute stores them.
			if (ScheduleState.firstSeenTime > 0 && ScheduleState.lastSeenTime > 0 && ScheduleState.savedTime > 0) {
				updateTrackInfo(context, ScheduleState.lastSeenTime, ScheduleState.savedTime, ScheduleState.firstSeenTime);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("AsyncTask", "Fragment2 1034 start");
			try {
				// The stored refresh time is in seconds and is converted to milliseconds; for
				// example, 1500 becomes 1,500,000. If reading fails, all three fields stay 0.
				lastModified = CachedPrefs.getInstance(context).getLong("lm_date", 0L) * 1000L;
				totalLength = CachedPrefs.getInstance(context).getLong("all_songs_length", 0L);
				totalSize = CachedPrefs.getInstance(context).getLong("all_songs_size", 0L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("AsyncTask", "Fragment2 1034 end");
			return null;
		}

		@Override
		protected void onPostExecute(Void values) {
			updateTrackInfo(context, totalLength, totalSize, lastModified);
			// Caches the values just shown for the next instance's onPreExecute.
			ScheduleState.lastSeenTime = totalLength;
			ScheduleState.savedTime = totalSize;
			ScheduleState.firstSeenTime = lastModified;
		}
	}
	private static class RefreshClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Starts a library scan with a progress display on the static activity, in scan mode
			// 1.
			MediaScanner buttonScanner = new MediaScanner(activity);
			buttonScanner.startScanWithProgress((FragmentActivity) activity, 1);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	} 
	
	  /**
	   * message.obj must be an int array; element 0 selects the command and later elements carry
	   * its arguments. Returning false for an unknown code lets the Handler's own handleMessage
	   * run.
	   */
	  Handler.Callback messageCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) {
				final int[] what = (int[])message.obj;
				switch (what[0]) {
				// Code 1 reloads the bottom bar totals.
				case 1:
					loadStats();
					return true;
				// Code 2 rebuilds the adapter from allTracks, filters it again with the current
				// search text, and fades the results in once no search edits are pending.
				// SearchTextWatcher sends this code when a sort pass finishes.
				case 2:
					trackAdapter= new ItemListAdapter(activity, allTracks); 
					if(searchField != null && searchField.getText().length() > 0) {
						trackAdapter.getFilter().filter(searchField.getText());
					}
					if(trackList != null) {
						trackList.setAdapter(trackAdapter); 
					}	
					if(searchCount == 0) {
						showResults();
					} 
					return true;
				// Code 6 reloads both the totals and the category counts.
				case 6:
					loadStats();
					startCountsTask(getActivity()); 
					return true;
				// Code 9 sets the pull widget's sort labels. A value of 0 or less in element 1 or
				// 2 falls back to the saved search sort preference, and both values are mapped
				// through SortMapper before use.
				case 9:
					if(activity == null) {
						return true;
					}
					if(sortPrefs == null) {
						sortPrefs = CachedPrefs.getInstance(activity);
					}
					int pos = what[1];
					int sord = what[2];
					
					if(pos <= 0) {
						pos = sortPrefs.getInt("audiolib_search_sort_by", 0);
					}
					
					if(sord <= 0) {
						sord = sortPrefs.getInt("audiolib_search_sort_order", 0);
					}
					
					pos = SortMapper.toResourceId(pos);
					sord = SortMapper.toResourceId(sord);
					trackList.setOrder(pos,sord);
					return true;
				// Code 19 adds element 1, in pixels, to the list's layout height and to the pull
				// widget's real and initial heights. All three are adjusted together so they stay
				// in step.
				case 19:						
					if(trackList != null) {
						int spacer = what[1]; 

						ViewGroup.LayoutParams params = ((EdgeEffectListView)trackList.getRefreshableView()).getLayoutParams();
						params.height += spacer;
						((EdgeEffectListView)trackList.getRefreshableView()).setLayoutParams(params);

						// set pull widget
						trackList.setRefViewRealHeight(trackList.getRefViewRealHeight()+spacer);
						trackList.setRefViewInitialHeight(trackList.getRefViewInitialHeight()+spacer);
					}
					
					return true;
				// Any other code is passed on by returning false.
				default:
					return false;
				}
			}
		};

	private PullToSortBase.RefreshListener refreshListener = new PullToSortBase.RefreshListener() {
		@Override
		public void onRefresh(PullToSortBase base) {
			// Only works when hosted by MainActivity; in any other activity the pull does nothing.
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).showCurrentFragment();
				// The sort popup opens 300 ms after the page is brought forward, whatever the pull did.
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
	 * Ties pull-to-sort gestures to the pager and vibration.
	 */
	private PullToSortBase.PullEventListener pullEventListener = new PullToSortBase.PullEventListener() {
		@Override
		public void onPullEvent(PullToSortBase base, PullToSortBase.PullState state, PullToSortBase.PullMode mode) {
			// Vibrates once the pull passes the release point; a failure is only logged.
			if (state == PullToSortBase.PullState.RELEASE_TO_SORT) {
				try {
					Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(MainActivity.playerService.getGlobalSetting());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (state == PullToSortBase.PullState.PULL_TO_SORT) {
				// Locks the pager while the pull is in progress, so the vertical drag cannot also
				// swipe to another page.
				MainActivity.pager.lock();
			} else if (state == PullToSortBase.PullState.RESET && MainActivity.pager.isLocked()) {
				// Unlocks on reset, but only if the pager is locked.
				MainActivity.pager.unlock();
			}
		}
	};

		/**
		 * Gives the search button a glow while it is pressed in search mode. The glow fades in on
		 * press, fades out on release or cancel, and is made invisible after the fade-out's
		 * duration.
		 */
		private static class SearchButtonTouchListener implements View.OnTouchListener {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getSearchMode()) {

					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						Animation animation = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fast_fade_in"));
						topBarGlow.setVisibility(View.VISIBLE);
						topBarGlow.startAnimation(animation);
						break;
					}

					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						final Animation animation = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId("fast_fade_out"));
						topBarGlow.startAnimation(animation);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								topBarGlow.setVisibility(View.INVISIBLE);
							}
						}, animation.computeDurationHint());
					}
					}
				}
				// Returns false so the click listener still receives the touch and can toggle
				// search.
				return false;
			}
		}; 

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// DELETE DIALOG
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private void deleteSelectedTracks() {
		// Walks the adapter from the last item to the first, so removing an item does not shift
		// the indexes still to be visited. Each item whose getTrackNumber has its lowest bit set
		// is removed from the database and the adapter, and its file is deleted.
		if (trackAdapter != null) { 

			for (int i = trackAdapter.getCount() - 1; i >= 0; --i) {
				Item item = trackAdapter.getItemAt(i);
				if ((item.getTrackNumber() & 1) > 0) {
					database.deleteSong(item.getId());
					trackAdapter.remove(item);
					File file = new File(item.getPath());
					boolean deleted = false;
					// The file is deleted only if it exists; an exception is logged, and the
					// result of the delete is logged.
					if (file.exists()) {
						try {
							deleted = file.delete(); 
						} catch (Exception err) {

							Log.e("qqq", "deleted - " + err.toString());
						}
					}
					Log.i("qqq", "deleted - " + deleted);
				}
			}
			// Clears the selection, hides the bar and refreshes the list once, after the loop.
			trackAdapter.getSelectedItems().clear();
			hideSelectBar(getActivity());
			trackAdapter.notifyDataSetChanged(); 
		}
	}

	/**
	 * Scales the touched category button's inner layout to 90 percent while pressed and back to
	 * full size when released. It also leaves search mode if that is on.
	 */
	private void setCategoryPressed(boolean pressed, View view) { 
		if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_songs")) {
			if(searchMode) {
				exitSearch();
			} 
			songsInnerLayout.setScaleX(pressed ? 0.9f : 1f);
			songsInnerLayout.setScaleY(pressed ? 0.9f : 1f); 
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_albums")) {
			if(searchMode) {
				exitSearch();
			} 
			albumsInnerLayout.setScaleX(pressed ? 0.9f : 1f); 
			albumsInnerLayout.setScaleY(pressed ? 0.9f : 1f); 
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_artist")) {
			if(searchMode) {
				exitSearch();
			} 
			artistInnerLayout.setScaleX(pressed ? 0.9f : 1f); 
			artistInnerLayout.setScaleY(pressed ? 0.9f : 1f); 
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_genre")) {
			if(searchMode) {
				exitSearch();
			}
			genreInnerLayout.setScaleX(pressed ? 0.9f : 1f); 
			genreInnerLayout.setScaleY(pressed ? 0.9f : 1f); 
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_folder")) {
			if(searchMode) {
				exitSearch();
			}
			folderInnerLayout.setScaleX(pressed ? 0.9f : 1f); 
			folderInnerLayout.setScaleY(pressed ? 0.9f : 1f); 
		} else if (view.getId() == ResourceIds.getViewId("audiolib_ll_btn_playlists")) {
			if(searchMode) {
				exitSearch();
			}
			playlistsInnerLayout.setScaleX(pressed ? 0.9f : 1f); 
			playlistsInnerLayout.setScaleY(pressed ? 0.9f : 1f); 
		}  
	}

	@Override
	public boolean onTouch(final View view, MotionEvent event) { 
		// A press scales the button down. Release, cancel, or a touch point outside the view's
		// bounds restores it after 20 ms.
		if(event.getAction() ==  MotionEvent.ACTION_DOWN) { 
			setCategoryPressed(true, view); 
		} else if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL ||
				(event.getX()) < 0 ||
				(event.getY()) < 0 ||
				(event.getX()) > view.getWidth() ||
				(event.getY()) > view.getHeight()) { 
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() { 
				@Override
				public void run() {
					setCategoryPressed(false, view);  
				}
			}, 20);
		} 
		// Returning false lets the click still reach onClick, which opens the category.
		return false; 
	}

	/**
	 * Drives the search flow: each edit reloads the full list and hides the results, a sort pass
	 * runs, and the results come back through message code 2 once the pass finishes.
	 */
	private class SearchTextWatcher implements TextWatcher  { 
		@Override
		public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
			// The check compares object references with currentTrackTitle, not text content.
			if(searchMode && text != MainActivity.currentTrackTitle) {
				Log.d(TAG, "beforeTextChanged = " + text);
				buttonsLayout.setVisibility(View.INVISIBLE);
				// The first edit loads the list from the database. Later edits reset allTracks
				// from the sortedTracks copy, so each search starts from the full list.
				if (allTracks == null) {
					loadTrackList();
				} else { 
					// The adapter is created only once. A rebuilt allTracks reaches the list when
					// message code 2 makes a new adapter.
					allTracks = MainActivity.copyItems(sortedTracks);
				}
				if(trackAdapter == null) {
					trackAdapter= new ItemListAdapter(getActivity(), allTracks);
					trackList.setAdapter(trackAdapter);
				} 
				// The results are hidden while the sort pass is pending; code 2 shows them again.
				hideResults();  
				backgroundImage.setImageResource(ResourceIds.getDrawableId("lib_bg_search"));
				if (trackAdapter.getSelectedItems().size() != 0) { 
					showSelectBarDefault(getActivity());
				} 
				// The first pending edit starts a sort pass, and later edits only raise the count
				// until that pass finishes.
				searchCount++; 	

				if(searchCount == 1) {
					showSearchPopup();
				}
			}

		}
		/**
		 * Runs a library sort with sorting turned off and all arguments set to 0 or -1. The
		 * listener then decides whether one more pass is needed.
		 */
		void showSearchPopup() {
			
			SortHelper sortHelper = new SortHelper(activity.getApplicationContext());
			sortHelper.setListener(new SortHelper.SortListener() {
				@Override public void onSortChanged(int val) {
					// If no edit came in during the pass, the count goes back to 0 and code 2 is
					// sent. Otherwise the count is set to 1 and another pass starts. For example,
					// typing two letters quickly gives a count of 2, the first pass finishes and
					// starts a second, and that second pass finishes with 0 and sends code 2.
					if(searchCount == 1) {
						searchCount = 0;
						if(MainActivity.mainHandler2 != null) {
							Message message = new Message();
							message.obj = new int[]{2};
							MainActivity.mainHandler2.sendMessage(message);
						}
					} else {
						searchCount = 1;
						showSearchPopup();
					}
				}
			});
			sortHelper.setSortingEnabled(false);
			sortHelper.sortLibrary(0, 0, 0, 0, -1,-1);
		}
		@Override
		public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
			// Refreshes the select bar summary on every change while searching.
			if(searchMode) {
				Log.d(TAG, "onTextChanged = " + text); 
				updateSelectionSummary();
			}
		}
		@Override
		public void afterTextChanged(Editable editable) {
			if(searchMode) {  
				Log.d(TAG, "afterTextChanged = " + editable);
				// Emptying the field hides the results and the select bar and clears
				// currentTrackTitle, which onCreateView checks before restoring a search.
				if(editable.length() == 0) {
					Log.d(TAG, "afterTextChanged = true");
					hideResults(); 
					MainActivity.currentTrackTitle = null;
					hideSelectBar(getActivity());
				} else {
					// Stores the search text so onCreateView can restore the search after the view
					// is rebuilt.
					MainActivity.currentTrackTitle = editable.toString();
				}
			}
		}
	} 
}
