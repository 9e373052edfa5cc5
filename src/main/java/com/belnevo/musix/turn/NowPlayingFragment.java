/*
 * Shows the play queue tab as a drag-and-drop, pull-to-sort list. Above it sits a strip with the
 * track count, total duration and size; below it sits either a bar naming where the queue came
 * from or a selection bar that acts on marked tracks. Almost all state is static and shared with
 * MainActivity and FragmentTurn: MainActivity.itemsByPage holds each tab's Item list, and
 * MainActivity.playlistHandler feeds int[] messages of the form {id, tab, ...} into
 * handlerCallback. onCreateView themes the views and wires the listeners, then scheduleInitialPlay
 * waits for media and either sorts the queue or posts message 2, which builds queueAdapter off the
 * main thread and attaches it. Playback goes through remote calls on MainActivity.playerService,
 * and a RemoteException leads to MainActivity.reconnectService.
 */
package com.belnevo.musix.turn;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.PrepareMusicListAfterSearchTask;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.SortHelper;
import com.belnevo.musix.TrackMover;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.audiolibscreen.Fragment1;
import com.belnevo.musix.dialogs.AddToPlaylistDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.TrackContextDialog;
import com.belnevo.musix.dragndrop.DragDropAdapter;
import com.belnevo.musix.dragndrop.DragSortListView;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.pulltosort.PullToSortBase;
import com.belnevo.musix.pulltosort.PullToSortListViewQueue;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the list's click and long-click listener. Most fields are static, so helper
 * methods can reach the views from other classes without a fragment instance, but those views
 * exist only after onCreateView has run.
 */
public class NowPlayingFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = NowPlayingFragment.class.getSimpleName();
	/**
	 * Tracks whose track-number bit 1 is set. toggleSelection keeps this list in step one row at a
	 * time, and rebuildSelection rebuilds it from the queue tab's items.
	 */
	public static ArrayList<Item> selectedItems = new ArrayList<Item>();
	/**
	 * Tab id the fragment was built for. Click, drop, info and source lookups index itemsByPage
	 * with it.
	 */
	private static int currentTurnId;
	/**
	 * Null until message 2 builds it from itemsByPage.get(tab), so every caller checks for null
	 * first.
	 */
	public static DragDropAdapter<Item> queueAdapter;
	/**
	 * Set in onCreate. The static helpers call runOnUiThread and read resources through it, so
	 * they need onCreate to have run first.
	 */
	public static FragmentActivity mainActivity;
	/**
	 * Source kind read by SourceInfoTask from getTurnFrom. onCreateView resets it to -1. A value
	 * above 0 makes the bottom path bar come back when the selection bar hides.
	 */
	public static int sourceType;
	public static int sourceId;
	/**
	 * While true, message 2 fades out the progress view and fades in the list. animateListSwapWith
	 * sets it back to true, and message 2's onPostExecute clears it.
	 */
	public static boolean firstLoad = true;
	public static boolean flagPlaying = false;
	/**
	 * onItemClick ignores taps while this thread is alive. playTrackFromPlaylist sets it to null
	 * when it finishes.
	 */
	protected static Thread workerThread;
	/**
	 * Set to true when a tap on the track already playing stops it, and to false when a tap
	 * switches to another track.
	 */
	static boolean reusePlayback = false;
	/**
	 * Non-null only while scheduleInitialPlay is polling for media readiness, which stops a second
	 * poll from starting.
	 */
	Handler loadHandler;
	/**
	 * Position and offset that message 2 passes to playerService.playFrom once the adapter is
	 * attached. -1 means nothing is pending, and the pair is reset to -1 after use.
	 */
	private static int pendingPosition = -1;
	private static int pendingOffset = -1;

    public static void setPendingPlay(int pos, int offset) {
        pendingPosition = pos;
        pendingOffset = offset;
    }

	/**
	 * Touch-down point in list coordinates, written by the list's touch listener. It stays -1
	 * until the first touch.
	 */
	public static int dragLimitX = -1;
	public static int dragLimitY = -1;

    /**
     * Scroll position that message 2 applies once after attaching the adapter and then resets to
     * (-1, 0). A negative top means none is pending.
     */
    private static int savedTop = -1;
    private static int savedOffset = 0;

    public static void setSavedScroll(int top, int offset) {
        savedTop = top;
        savedOffset = offset;
    }

    /**
     * False until the view's second posted runnable runs after layout. onDestroyView sets it back
     * to false.
     */
    private static boolean viewReady = false;
    private static java.util.ArrayList<Runnable> pendingRunnables;

    /**
     * One worker thread, so the deferred runnables run one at a time in the order they were
     * queued.
     */
    private static java.util.concurrent.ExecutorService executor;

    /**
     * True from the moment media is ready until message 2's onPostExecute finishes. While true,
     * scheduleInitialPlay does nothing.
     */
    private static boolean loadingSources = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before the view exists, so runWhenReady queues work instead of running it against
        // views that are not there yet.
        viewReady = false;
        // Created once per process and reused by every later fragment instance.
        if (executor == null) executor = java.util.concurrent.Executors.newFixedThreadPool(1);
        // A fresh list drops any runnables left over from an earlier instance.
        pendingRunnables = new java.util.ArrayList<Runnable>();

        super.onCreate(savedInstanceState);
        Log.d(TAG, "FragmentNowPlaying onCreate()");
        mainActivity = getActivity();
    }

    /**
     * After the view is ready, r runs at once on the caller's thread. Before that, it is appended
     * and later run on the executor thread, not on the main thread.
     */
    public static void runWhenReady(Runnable r) {
        if (r == null) return;
        if (viewReady) {
            r.run();
        } else {
            if (pendingRunnables == null)
                pendingRunnables = new java.util.ArrayList<Runnable>();
            pendingRunnables.add(r);
        }
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout, view and drawable ids are looked up by name through ResourceIds and bound by
		// name through ThemeBinder.
		final View fragmentViewPart = inflater.inflate(com.belnevo.musix.ResourceIds.getLayoutId("fragment_nowplaying_layout"), container, false);
		Log.d(TAG, "FragmentNowPlaying onCreateView()");
		// A negative current tab falls back to the queue tab position. Otherwise the id of the
		// turn at that tab is used.
		currentTurnId = FragmentTurn.getCurrentTab() < 0 ? MainActivity.queueTabPosition : FragmentTurn.getTurnIdAt(FragmentTurn.getCurrentTab());
		LinearLayout llheader = (LinearLayout) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_header"));
		if (llheader != null) com.belnevo.musix.ThemeBinder.bindBackgroundDrawable(llheader, "top_bar_small");
		com.belnevo.musix.ThemeBinder.bindBackgroundDrawable((View) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("bot_panel_source")), "bottom_bar_label");
		com.belnevo.musix.ThemeBinder.bindBackgroundDrawable((View) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("topbar_iv_back")), "lib_icon_back");
		ImageView iv = (ImageView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("imageView"));
		if (iv != null) com.belnevo.musix.ThemeBinder.bindImageDrawable(iv, "top_bar_ic_tracks");
		ImageView iv2 = (ImageView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("imageView2"));
		if (iv2 != null) com.belnevo.musix.ThemeBinder.bindImageDrawable(iv2, "top_bar_ic_time");
		ImageView iv3 = (ImageView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("imageView3"));
		if (iv3 != null) com.belnevo.musix.ThemeBinder.bindImageDrawable(iv3, "top_bar_ic_size");
		com.belnevo.musix.ThemeBinder.bindImageDrawable((ImageView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("queue_botpanel_source_ok")), "bottom_bar_label_dot");
		queueList = (com.belnevo.musix.pulltosort.PullToSortListViewQueue)fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_list"));
		com.belnevo.musix.ThemeBinder.bindSelectorDrawable((AbsListView) queueList.getRefreshableView(), "queue_item_selector");
		com.belnevo.musix.ThemeBinder.bindDividerDrawable((ListView) queueList.getRefreshableView(), "list_divider");
		com.belnevo.musix.ThemeBinder.bindFastScrollerThumb(queueList.getRefreshableView(), "fastscroll_thumb_selector");
		// When the theme window callback fires, the rows are redrawn with the new drawables.
		com.belnevo.musix.ThemeBinder.bindWindowListener(queueList, new com.belnevo.musix.ResourceIds.ChangeListener() {
			@Override
			public void getPositiveButton() {
				if (queueAdapter != null) queueAdapter.notifyDataSetChanged();
			}
		});
        selectBar = (LinearLayout) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_ll_select_bar"));
        botPathBar = (RelativeLayout) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_fl_bot_path_background"));
        selectBarForSize = (LinearLayout) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_ll_select_bar_for_size"));
        // The selection bar's size holder uses a different background in landscape than in
        // portrait.
        if (mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            com.belnevo.musix.ThemeBinder.bindBackgroundDrawable(selectBarForSize, "select_bar");
        else
            com.belnevo.musix.ThemeBinder.bindBackgroundDrawable(selectBarForSize, "bottom_bar");
        botPathBarForSize = (LinearLayout) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_ll_bot_path_background_for_size"));
        com.belnevo.musix.ThemeBinder.bindBackgroundDrawable(botPathBarForSize, "bottom_bar");
        sourceFirstLine = (FontTextView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_tv_bot_path_first_line"));
        sourceTextHelper = new ThemeBinder.FontTextViewBinder(sourceFirstLine);
        sourceSecondLine = (FontTextView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_tv_bot_path_second_line"));
        com.belnevo.musix.ThemeBinder.bindFontTextView(sourceSecondLine, "QueueSourceSubText");
		com.belnevo.musix.ThemeBinder.bindFontTextView((FontTextView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("tvSourceName")), "QueueSourceNameText");
        sourceIcon = (ImageView) fragmentViewPart.findViewById(com.belnevo.musix.ResourceIds.getViewId("nowplaying_iv_bot_path_icon"));
        sourceIconHelper = new ThemeBinder.ImageViewBinder(sourceIcon);
        ImageView sendButton = (ImageView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_btn_send_tracks"));
        com.belnevo.musix.ThemeBinder.bindImageDrawable(sendButton, "select_bar_send_selector");
        ImageView removeButton = (ImageView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_btn_remove_tracks"));
        com.belnevo.musix.ThemeBinder.bindImageDrawable(removeButton, "select_bar_delete_selector");
        ImageView clearButton = (ImageView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_btn_clear_tracks"));
        com.belnevo.musix.ThemeBinder.bindImageDrawable(clearButton, "select_bar_remove_selector");
        ImageView addButton = (ImageView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_btn_add_tracks"));
        com.belnevo.musix.ThemeBinder.bindImageDrawable(addButton, "select_bar_add_selector");
        countText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_info_tv_count"));
        timeText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_info_tv_time"));
        sizeText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_info_tv_size"));
		com.belnevo.musix.ThemeBinder.bindFontTextViews(new FontTextView[]{ countText, timeText, sizeText }, "QueueTopInfoText", fragmentViewPart);
        selectedCountText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_tv_selected_count"));
		com.belnevo.musix.ThemeBinder.bindFontTextView(selectedCountText, "QueueSelectedQtyText");
        selectedSizeText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("nowplaying_tv_selected_size"));
		com.belnevo.musix.ThemeBinder.bindFontTextView(selectedSizeText, "QueueSelectedSizeText");
        emptyListLayout = (LinearLayout) fragmentViewPart.findViewById(ResourceIds.getViewId("llEmptyList"));
		emptyListText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("tvEmptyList"));
		emptyListBottomText = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("tvEmptyListBottom"));
		emptyList10Text = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("tvEmptyList10"));
		emptyList50Text = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("tvEmptyList50"));
		emptyList100Text = (FontTextView) fragmentViewPart.findViewById(ResourceIds.getViewId("tvEmptyList100"));
		com.belnevo.musix.ThemeBinder.bindFontTextViews(new FontTextView[]{ emptyListText, emptyListBottomText }, "QueueEmptyListText", emptyListLayout);
		com.belnevo.musix.ThemeBinder.bindFontTextViews(new FontTextView[]{ emptyList10Text, emptyList50Text, emptyList100Text }, "QueueEmptyListNum", emptyListLayout);
		// Fills an empty queue with random tracks. The tapped view picks the limit: 10, 50 or 100,
		// and 0 for any other view. For example, a library of 200 tracks and the "50" view leads
		// to 150 random removals, while a library of 30 tracks loses nothing.
		View.OnClickListener emptyListListener = new View.OnClickListener() {
			@Override
			public void onClick(View emptyListTextView) {
				int limit = 0;
				if (emptyListTextView == emptyList10Text) {
					limit = 10;
				}
				if (emptyListTextView == emptyList50Text) {
					limit = 50;
				}
				if (emptyListTextView == emptyList100Text) {
					limit = 100;
				}
				// A copy is trimmed, so the shared all-tracks list is left as it was.
				ArrayList<Item> emptyListItems = MainActivity.copyItems(MainActivity.getAllTracks(getActivity()));
				while (emptyListItems.size() > limit) {
					emptyListItems.remove((int) (Math.random() * emptyListItems.size()));
				}
				try {
					// Playback is paused before it is stopped.
					if (MainActivity.playerService.isPlaying()) {
						MainActivity.playerService.pause();
					}
					MainActivity.playerService.stop();
					// The player takes the queue's id at once: until the new queue plays, its
					// broadcasts would set a cleared queue's id (-1) as the current playlist.
					MainActivity.playerService.setPlaylistId(MainActivity.queueTabPosition);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				MainActivity.currentPlaylistId = MainActivity.queueTabPosition;
				// The new list goes into the queue tab with sort values 9 and 16.
				PrepareMusicListAfterSearchTask prepareMusicListAfterSearchTask = new PrepareMusicListAfterSearchTask(-1, getActivity(), MainActivity.queueTabPosition, 9, 16, false);
				prepareMusicListAfterSearchTask.setListener(new PrepareMusicListAfterSearchTask.PrepareListener() {
					@Override
					public void onPrepared() {
						FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), getActivity());
						MainActivity.currentIndex = 0;
						// Playback starts 500 ms later on the main looper. currentPlaylistId is
						// set again just before playTrackAt(0), so a change made during the delay
						// does not carry into the play call.
						new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								MainActivity.currentPlaylistId = MainActivity.queueTabPosition;
								MainActivity.playTrackAt(0);
							}
						}, 500);
					}
				});
				prepareMusicListAfterSearchTask.execute(emptyListItems);
			}
		};
		emptyList10Text.setOnClickListener(emptyListListener);
		emptyList50Text.setOnClickListener(emptyListListener);
		emptyList100Text.setOnClickListener(emptyListListener);
		pressedGlow = (ImageView) fragmentViewPart.findViewById(ResourceIds.getViewId("from_pressed_glow"));
		com.belnevo.musix.ThemeBinder.bindImageDrawable(pressedGlow, "top_bar_p");
		// Stays hidden until SourceInfoTask decides whether a source bar should appear.
		botPathBar.setVisibility(View.INVISIBLE);
		com.belnevo.musix.ThemeBinder.bindBackgroundColor(queueList, "queue_bg");
		queueList.setOnItemClickListener(this);
		queueList.setOnItemLongClickListener(this);
		// The touch-down point: a tap left of a row's artist text (on its handle) selects the row,
		// and a touched row's long press opens its menu.
		queueList.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					dragLimitX = (int) event.getX();
					dragLimitY = (int) event.getY();
				}
				// Returning false lets the list go on handling the same touch as a click, long
				// press or drag.
				return false;
			}
		});
		queueList.setDropListener(dropListener);
		queueList.setOnScrollListener(scrollListener);
		queueList.setOnPullEventListener(pullEventListener);
		queueList.setOnRefreshListener(refreshListener);
		queueList.setDrawingCacheEnabled(false);
		queueList.setAnimationCacheEnabled(false);
		((DragSortListView) queueList.getRefreshableView()).setDrawingCacheEnabled(false);
		((DragSortListView) queueList.getRefreshableView()).setAnimationCacheEnabled(false);
		// The height is known only after layout. It is recorded as both the real and the initial
		// height, and message 19 later adds to both.
		queueList.post(new Runnable() {
            @Override
            public void run() {
                queueList.setRefViewRealHeight(queueList.getHeight());
                queueList.setRefViewInitialHeight(queueList.getHeight());
                Log.d(TAG, "SINBP:initial height = " + queueList.getHeight());
            }
		});
		// Hidden until some track is selected. refreshState and the bottom-bar helpers show it.
		selectBar.setVisibility(View.INVISIBLE);
		addButton.setOnClickListener(add2PlClickListener);
		sendButton.setOnClickListener(sendClickListener);
		removeButton.setOnClickListener(removeClickListener);
		clearButton.setOnClickListener(clearClickListener);
		botPathBar.setOnTouchListener(botPlaylistPathListener);
        // With -1, the bar helpers treat the queue as having no source until SourceInfoTask sets a
        // real type.
        sourceType = -1;
		// The handler lives only with this view. onDestroyView sets it to null, and senders check
		// for null before posting.
		MainActivity.playlistHandler = new Handler(handlerCallback);
        // Startup order: start the media wait and load, set the empty-view state, rebuild the
        // selection from item flags, then show either the selection bar or the source bar.
        scheduleInitialPlay();
		refreshEmptyState(currentTurnId);
        rebuildSelection();
        refreshState();
		MainActivity.loadedBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		// Makes the adapter set up its progress display again for the new view.
		if (queueAdapter != null) {
			queueAdapter.setProgressInitialized(false);
		}

		refreshInfoTexts();

		// Help hints are registered after layout, when the target views have positions. The
		// count-text hint is added only outside landscape.
		fragmentViewPart.post(new Runnable() {
			@Override
			public void run() {
				if (mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					HelpFragment.add(17, NowPlayingFragment.countText, 2, 1, 0, 0, false);
				}
				HelpFragment.add(18, NowPlayingFragment.botPathBarForSize, 2, 0, 0, 0, false);
				HelpFragment.add(19, NowPlayingFragment.queueList, 2, 4, 0, 10, false);
				HelpFragment.add(20, NowPlayingFragment.queueList, 2, 0, 0, 0, false);
				HelpFragment.add(21, NowPlayingFragment.queueList, 2, 1, 30, 0, false);
			}
		});

		// Posted after the help runnable, so it runs after it. It marks the view ready and hands
		// every queued runnable to the executor, then clears the list so none run twice.
		fragmentViewPart.post(new Runnable() {
			@Override
			public void run() {
				viewReady = true;
				for (final Runnable r : pendingRunnables) {
					executor.execute(r);
				}
				pendingRunnables.clear();
			}
		});

		return fragmentViewPart;
	}

	/**
	 * Polls on the main looper every 50 ms until MainActivity.isMediaReady. A non-empty queue tab
	 * is sorted through SortHelper. An empty or missing one posts message 2 through runWhenReady,
	 * and MainActivity.isLoaded is set at once in that case.
	 */
	private void scheduleInitialPlay() {
		if (loadHandler == null && !loadingSources) {
			loadHandler = new Handler(Looper.getMainLooper());
			loadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (MainActivity.isMediaReady) {
						loadingSources = true;
						// The size check keeps get(queueTabPosition) from running past the end of
						// itemsByPage.
						if (MainActivity.itemsByPage != null
								&& MainActivity.itemsByPage.size() > MainActivity.queueTabPosition
								&& MainActivity.itemsByPage.get(MainActivity.queueTabPosition) != null
								&& MainActivity.itemsByPage.get(MainActivity.queueTabPosition).size() > 0) {
							SortHelper sortHelper = new SortHelper(mainActivity);
							sortHelper.sortNotify = false;
							sortHelper.setListener(new SortHelper.SortListener() {
								@Override
								public void onSortChanged(int result) {
									MainActivity.isLoaded = true;
								}
							});
							// A non-empty queue tab goes through SortHelper. An empty or missing
							// one asks for message 2 once the view is ready.
							sortHelper.startSort(-1, -1, MainActivity.queueTabPosition);
						} else {
							runWhenReady(new Runnable() {
								@Override
								public void run() {
									if (MainActivity.playlistHandler != null) {
										Message msg = new Message();
										msg.obj = new int[]{2, MainActivity.queueTabPosition};
										MainActivity.playlistHandler.sendMessage(msg);
									}
								}
							});
							MainActivity.isLoaded = true;
						}
						// Clearing the handler lets a later call poll again, but loadingSources
						// stays true until message 2's onPostExecute finishes.
						loadHandler = null;
					} else {
						// Re-posts this same runnable, so the check repeats until media is ready.
						loadHandler.postDelayed(this, 50);
					}
				}
			});
		}
	}

	/**
	 * Reads message.obj as int[]. data[0] selects the action and data[1] is usually a tab id; for
	 * message 19 it is a pixel change. Handled cases return true. Case 9 breaks out of the switch
	 * and falls through to return false.
	 */
	Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			int data[] = (int[]) message.obj;
			int messageId = data[0];
			final int tabPos = data[1];
			switch (messageId) {
				// Grows the list by data[1] pixels and moves both pull-to-sort reference heights
				// by the same amount. For example, {19, 48} turns a height of 800 into 848.
				case 19: {
					DragSortListView listView = (DragSortListView) NowPlayingFragment.queueList.getRefreshableView();
					ViewGroup.LayoutParams queueListParams = listView.getLayoutParams();
					queueListParams.height += data[1];
					listView.setLayoutParams(queueListParams);
					NowPlayingFragment.queueList.setRefViewRealHeight(NowPlayingFragment.queueList.getRefViewRealHeight() + data[1]);
					NowPlayingFragment.queueList.setRefViewInitialHeight(NowPlayingFragment.queueList.getRefViewInitialHeight() + data[1]);
					return true;
				}
				case 5:
					if (NowPlayingFragment.queueAdapter != null) {
						NowPlayingFragment.queueAdapter.notifyDataSetChanged();
					}
					return true;
				// The source bar updates now and the bottom bar 100 ms later.
				case 1:
					updateSourceBar();
					new android.os.Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshBottomBar();
							}
					}, 100);
					return true;
				// data[2] and data[3] carry sort-by and sort-order values. A value of 0 or less
				// falls back to the queue turn's saved value. The order is applied only when both
				// map to positive resource ids.
				case 9:
					if (mainActivity == null) return true;
					int[] msgData = (int[]) message.obj;
					int sortBy = msgData[2];
					int sortOrder = msgData[3];
                    int turnIndex = FragmentTurn.indexOfTurn(MainActivity.queueTabPosition);
                    // Without a queue turn entry there are no saved values to fall back on, so
                    // nothing changes.
                    if (turnIndex < 0) return true;
                    if (sortBy <= 0) sortBy = FragmentTurn.turnInfos.get(turnIndex).getSortBy();
                    if (sortOrder <= 0) sortOrder = FragmentTurn.turnInfos.get(turnIndex).getSortOrder();
                    int sortByRes = SortMapper.toResourceId(sortBy);
                    int sortOrderRes = SortMapper.toResourceId(sortOrder);
                    if (sortByRes <= 0 || sortOrderRes <= 0) return true;
                    queueList.setOrder(sortByRes, sortOrderRes);
                    break;
				// Builds and attaches the adapter for tab data[1]. On first load it waits until
				// the progress view's fade-out has played, and when that fade ends it sends 17 to
				// playerHandler3. Otherwise the delay is 0.
				case 2:
					Handler handler = new Handler(Looper.getMainLooper());
					final Animation fadeOut = AnimationUtils.loadAnimation(mainActivity, ResourceIds.getAnimId("fade_out"));
					if (firstLoad) {
						fadeOut.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								if (MainActivity.playerHandler3 != null) {
									Message message = new Message();
									message.obj = 17;
									MainActivity.playerHandler3.sendMessage(message);
								}
							}
						});
						FragmentTurn.updateProgress.setAnimation(fadeOut);
						FragmentTurn.updateProgress.startAnimation(fadeOut);
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							queueList.setEnabled(true);
							// A message for any tab other than the queue tab only re-enables the
							// list.
							if (mainActivity != null && tabPos == MainActivity.queueTabPosition) {
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										Log.d("AsyncTask", "FragmentNowPlaying 437 start");
										try {
											// The adapter is built off the main thread. A null
											// item table leaves queueAdapter unchanged; a new
											// playlist has no list yet: it gets an empty one.
											if (MainActivity.itemsByPage.get(tabPos) == null)
												MainActivity.itemsByPage.put(tabPos, new ArrayList<Item>());
											queueAdapter = new DragDropAdapter<Item>(mainActivity, ResourceIds.getLayoutId("fragment_nowplaying_listview_item_layout"), MainActivity.itemsByPage.get(tabPos));
										} catch (NullPointerException e) {
											e.printStackTrace();
										}
										Log.d("AsyncTask", "FragmentNowPlaying 437 end");
										return null;
									}

									@Override
									protected void onPostExecute(Void voidParam) {
										if (queueAdapter != null) {
											// The adapter is set only when it changed, which keeps
											// the current scroll position when the same adapter is
											// re-posted.
											if (queueList.getRefreshableView().getAdapter() != queueAdapter)
												queueList.setAdapter(queueAdapter);
											MainActivity.sendPlayerMessageFor(2, 0, 0);
											// If the queue turn is missing, the entry of the turn
											// at tab 0 is used.
											int index = FragmentTurn.indexOfTurn(MainActivity.queueTabPosition);
											if (index < 0) index = FragmentTurn.indexOfTurn(0);
											if (FragmentTurn.turnInfos.size() > 0) {
												FragmentTurn.PlInfo plInfo = FragmentTurn.turnInfos.get(index);
												// Flags and mode hold the first visible position and
												// its top offset, as saved by scrollListener when
												// scrolling stops.
												queueList.getRefreshableView().setSelectionFromTop(plInfo.getFlags(), plInfo.getMode());
                                                // A pending saved scroll overrides the stored one
                                                // and is written back into the turn entry, so the
                                                // next restore uses it.
                                                if (savedTop >= 0) {
                                                    queueList.setSelectionFromTop(savedTop, savedOffset);
                                                    plInfo.setFlags(savedTop);
                                                    plInfo.setMode(savedOffset);
                                                    setSavedScroll(-1, 0);
                                                }
                                            }
											if (firstLoad) {
												Animation fadeIn = AnimationUtils.loadAnimation(mainActivity, ResourceIds.getAnimId("fade_in"));
												queueList.getRefreshableView().setAnimation(fadeIn);
												queueList.getRefreshableView().startAnimation(fadeIn);
												queueList.getRefreshableView().setVisibility(View.VISIBLE);
											} else {
												queueList.getRefreshableView().setVisibility(View.VISIBLE);
											}
											// A deferred start from setPendingPlay is played once
											// and then cleared. A missing service leaves nothing
											// to play, but the pending pair is still cleared.
											if (pendingPosition >= 0) {
												if (MainActivity.playerService != null) {
													try {
														MainActivity.playerService.playFrom(pendingPosition, pendingOffset);
													} catch (RemoteException e) {
														e.printStackTrace();
														MainActivity.reconnectService();
													}
												}
												setPendingPlay(-1, -1);
											}
											refreshInfoTexts();
											updateSourceBar();
                                            refreshBottomBar();
											refreshEmptyState(MainActivity.queueTabPosition);
											firstLoad = false;
                                            if (queueAdapter.getCount() > 0) {
                                                // Runs after the rows are laid out. Child 1 is taken
                                                // as a track row because the click handlers treat
                                                // list position 0 as a non-track row. Its
                                                // drag-handle bounds limit where a drag may start.
                                                queueList.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        View v = queueList.getChildAt(1);
                                                        if (v != null) {
                                                            RelativeLayout rlDrager = (RelativeLayout) v.findViewById(ResourceIds.getViewId("rl_drager"));
                                                            if (rlDrager != null) {
                                                                queueList.setRestrictX(rlDrager.getLeft(), rlDrager.getRight());
                                                                queueList.setRestrictY(rlDrager.getTop(), rlDrager.getBottom());
                                                            }
                                                        }
                                                    }
                                                });
                                            }
											// The service is prepared only when the tab shown here
											// is also the playing one.
											if (MainActivity.currentPlaylistId == currentTurnId) {
                                                if (MainActivity.playerService != null) {
                                                    try {
                                                        MainActivity.playerService.prepare();
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                        MainActivity.reconnectService();
                                                    }
                                                }
											}
										}
										if (!MainActivity.playerBarReady) {
											MainActivity.showPlayerBar();
										}
										// Allows scheduleInitialPlay to start a new load from here
										// on.
										loadingSources = false;
									}
								}.execute();
							}
						}
					}, firstLoad ? fadeOut.computeDurationHint() : 0);
					return true;
			}
			return false;
		}
	};

	/**
	 * With a selection, the selection bar is shown without animation. Otherwise the source bar is
	 * refreshed.
	 */
	private void refreshState() {
        if (selectedItems.size() > 0) {
            NowPlayingFragment.showBottomBarAnimated(NowPlayingFragment.mainActivity, false, false);
        } else {
            updateSourceBar();
        }
    }

    /**
     * A new list object, built from items whose track-number bit 1 is set. A missing queue list
     * leaves it empty.
     */
    private void rebuildSelection() {
        selectedItems = new ArrayList<Item>();
        if (MainActivity.itemsByPage != null && MainActivity.itemsByPage.get(MainActivity.queueTabPosition) != null) {
            for (Item item : MainActivity.itemsByPage.get(MainActivity.queueTabPosition)) {
                if ((item.getTrackNumber() & 1) > 0)
                    selectedItems.add(item);
            }
        }
    }

	public static void refreshEmptyState(int tabPos) {
		updateEmptyView(tabPos, -1);
	}

	public static void setEmptyState(int tabPosition, boolean show) {
		updateEmptyView(tabPosition, show ? 1 : 2);
	}

	/**
	 * Visibility -1 decides from the data: the layout is hidden when the page's list has items, or
	 * when the page is 1, and shown otherwise. 1 shows it, 2 hides it, and any other value changes
	 * nothing. The work runs on the UI thread.
	 */
	public static void updateEmptyView(final int page, final int visibility) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visibility < 0) {
                    // The && operators bind tighter than ||, so page 1 hides the layout whatever
                    // its list holds.
                    if (MainActivity.itemsByPage != null && MainActivity.itemsByPage.get(page) != null && !MainActivity.itemsByPage.get(page).isEmpty() || page == 1) {
                        emptyListLayout.setVisibility(View.GONE);
                    } else {
                        emptyListLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (visibility == 1)
                        emptyListLayout.setVisibility(View.VISIBLE);
                    if (visibility == 2)
                        emptyListLayout.setVisibility(View.GONE);
                }
            }
        });
	}

    public static long animateListSwap() {
        return animateListSwapWith(null);
    }

    /**
     * Fades out and hides the list and sets firstLoad. After the fade-out duration, if that fade
     * is still the list's animation and firstLoad has not been cleared by message 2, it fades the
     * progress view in and sends 22 to playerHandler3. afterFadeOut runs either way.
     */
    public static long animateListSwapWith(final Runnable afterFadeOut) {
        final Animation fadeOut = AnimationUtils.loadAnimation(mainActivity, ResourceIds.getAnimId("fade_out"));
        final Animation fadeIn = AnimationUtils.loadAnimation(mainActivity, ResourceIds.getAnimId("fade_in"));
        queueList.getRefreshableView().setAnimation(fadeOut);
        queueList.getRefreshableView().startAnimation(fadeOut);
        firstLoad = true;
        queueList.getRefreshableView().setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queueList.getRefreshableView().getAnimation() == fadeOut && firstLoad) {
                    FragmentTurn.updateProgress.setAnimation(fadeIn);
                    FragmentTurn.updateProgress.startAnimation(fadeIn);
                    if (MainActivity.playerHandler3 != null) {
                        Message msg = new Message();
                        msg.obj = 22;
                        MainActivity.playerHandler3.sendMessage(msg);
                    }
                }
                if (afterFadeOut != null) {
                    afterFadeOut.run();
                }
            }
        }, fadeOut.computeDurationHint());
        // Returns the total length of both fades. For example, two 300 ms fades give 600.
        return fadeOut.computeDurationHint() + fadeIn.computeDurationHint();
    }

    public static void updateSourceBar() {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Only turn id 0 gets a source bar. Every other turn hides it.
                	if (currentTurnId == 0) {
	                    SourceInfoTask sourceTask = new SourceInfoTask(mainActivity);
	                    sourceTask.execute();
                	} else {
                		botPathBar.setVisibility(View.GONE);
                	}
                }
            });
        }
    }

    /**
     * page is the source type and turnFromId the source id. Each case stores the id in the
     * MainActivity field for that page and picks a playlist index; the library fragment is then
     * shown with reshuffle set. Page values outside 1 to 6 skip the switch and show it with only
     * currentPageIndex changed.
     */
    private static void onBotPathClick(int page, int turnFromId) {
        Log.d(TAG, "clickBotPlaylistPath page = " + page + " turnFromId = " + turnFromId);
        MainActivity.currentPageIndex = page;
        switch (page) {
            case 1:
                MainActivity.currentPlaylistIndex = 0;
                break;
            case 2:
                MainActivity.counterV = turnFromId;
                MainActivity.currentPlaylistIndex = 1;
                break;
            case 3:
                MainActivity.counterW = turnFromId;
                MainActivity.currentPlaylistIndex = 2;
                break;
            case 4:
                MainActivity.counterY = turnFromId;
                MainActivity.currentPlaylistIndex = 3;
                break;
            // Folder source: the stored path becomes currentPath. If any known folder starts with
            // it, it counts as a hierarchy top and currentTag is null. Otherwise currentTag is its
            // parent: "/music/rock/live" gives "/music/rock".
            case 5:
			{
				Object[] sourceInfo = MediaDatabase.getInstance(mainActivity).getTurnFrom(currentTurnId);
				sourceType = (Integer) sourceInfo[0];
				String sourceIdStr = (String) sourceInfo[1];
				boolean isDirHierTop = false;
				for (String dir : MediaDatabase.getInstance(mainActivity).getFolderList()) {
					if (dir.startsWith(sourceIdStr)) {
						isDirHierTop = true;
						break;
					}
				}
				MainActivity.currentPath = sourceIdStr;
				if (isDirHierTop) {
					MainActivity.currentTag = null;
				} else {
					MainActivity.currentTag = sourceIdStr.substring(0, sourceIdStr.lastIndexOf("/"));
				}
				MainActivity.currentPlaylistIndex = 0;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						Log.d("AsyncTask", "FragmentNowPlaying 993 start");
						// Column 1 of every turn is compared with currentPath plus "/". A match
						// makes currentTag the path itself.
						Cursor c2 = MediaDatabase.getInstance(mainActivity).getAllTurns();
						for (int i = 0; i < c2.getCount(); i++) {
							c2.moveToPosition(i);
							if (c2.getString(1).compareTo(MainActivity.currentPath + "/") == 0) {
								MainActivity.currentTag = MainActivity.currentPath;
							}
						}
						c2.close();
						Log.d("AsyncTask", "FragmentNowPlaying 993 end");
						return null;
					}

					@Override
					protected void onPostExecute(Void voidParam) {
						MainActivity.reshuffle = true;
						Fragment1.showIn(mainActivity);
						flagPlaying = true;
					}
				}.execute();
				// Returns early because the task's onPostExecute does the showing, after the scan
				// has finished.
				return;
			}
            case 6:
                MainActivity.backStackDepth = turnFromId;
                MainActivity.currentPlaylistIndex = 5;
                break;
        }
        MainActivity.reshuffle = true;
        Fragment1.showIn(mainActivity);
        flagPlaying = true;
    }

    /**
     * Removes the tracks through TrackMover for this turn. The queue's sort is then set to 9 and
     * 16 and applied.
     */
    private void clearSelectedFromQueue() {
        FragmentTurn.updateProgress.setVisibility(View.VISIBLE);
        TrackMover queueHelper = new TrackMover(mainActivity);
        queueHelper.removeTracks(currentTurnId, false);
        refreshInfoTexts();
        FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).setSortBy(9);
        FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).setSortOrder(16);
        FragmentTurn.applySortOrder(MainActivity.queueTabPosition);
        FragmentTurn.updateProgress.setVisibility(View.INVISIBLE);
    }

    private void showDeleteDialog() {
        BaseDialog.Builder alertDialog = new BaseDialog.Builder(getActivity());
        alertDialog.setIcon("menu_ic_delete");
        alertDialog.setTitle(ResourceIds.getStringId("dialog_delete_track_title"));
        // The message count comes from selectedItems, while the paths deleted are those with bit 1
        // set at the moment OK is pressed.
        alertDialog.setMessage(String.format(getResources().getString(ResourceIds.getStringId("dialog_delete_track_message")), selectedItems.size())).setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> selectedTrackPaths = new ArrayList<String>();
                for (Item item : MainActivity.itemsByPage.get(MainActivity.queueTabPosition)) {
                    if ((item.getTrackNumber() & 1) > 0) {
                        selectedTrackPaths.add(item.getPath());
                    }
                }
                new MediaScanner(mainActivity).deleteTracks(selectedTrackPaths);
            }
        }).setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    private void shareSelected() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Item item : selectedItems) {
            uris.add(Uri.fromFile(new File(item.getPath())));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("*/*");
        try {
            startActivity(Intent.createChooser(shareIntent, getString(ResourceIds.getStringId("share_sound"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAddToPlaylistDialog() {
        AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog();
        FragmentManager fm = getFragmentManager();
        Bundle args = new Bundle();
        // The dialog is told, through its arguments, that it was opened from the queue.
        args.putBoolean("fromQueue", true);
        addToPlaylistDialog.setArguments(args);
        addToPlaylistDialog.show(fm, "fragment_dialog_add_to_playlist_context");
    }

	/**
	 * Info strings filled by computeInfoTexts on a background thread and read in onPostExecute.
	 * selectedSizeLabel is the formatted size of the current selection.
	 */
	static String durationText, trackCountText, totalSizeText, selectedSizeLabel;
	static LinearLayout selectBar;
	static RelativeLayout botPathBar;
	static LinearLayout selectBarForSize;
	static LinearLayout botPathBarForSize;
	private static LinearLayout emptyListLayout;
	private static ImageView pressedGlow;

	public static com.belnevo.musix.pulltosort.PullToSortListViewQueue queueList;

	public static FontTextView countText;

	private static FontTextView emptyListText;
	private static FontTextView emptyListBottomText;
	private static FontTextView emptyList10Text;
	private static FontTextView emptyList50Text;
	private static FontTextView emptyList100Text;

	private static FontTextView sourceFirstLine, sourceSecondLine;
	private static com.belnevo.musix.ThemeBinder.FontTextViewBinder sourceTextHelper;
    private static ImageView sourceIcon;
    private static ThemeBinder.ImageViewBinder sourceIconHelper;

	private static FontTextView selectedCountText, selectedSizeText;
	public static FontTextView timeText, sizeText;
	private static long selectedBytes;

	/**
	 * Computes the texts in the background, then passes them to FragmentTurn on the main thread.
	 * Strings left null by a failed computation are passed on as null.
	 */
	public static void refreshInfoTexts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d("AsyncTask", "FragmentNowPlaying 1147 start");
                computeInfoTexts();
                Log.d("AsyncTask", "FragmentNowPlaying 1147 end");
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                FragmentTurn.setInfoTexts(trackCountText, totalSizeText, durationText);
            }
        }.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "FragmentNowPlaying onResume()");
		// Pulling is switched off here and back on in the next main-loop pass, after the view has
		// resumed.
		queueList.setMode(PullToSortBase.PullMode.DISABLED);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				queueList.setMode(PullToSortBase.PullMode.PULL_FROM_START);
				if (queueAdapter != null)
					queueAdapter.notifyDataSetChanged();
				updateSelectedInfo();
				refreshInfoTexts();
				refreshBottomBar();
				refreshEmptyState(currentTurnId);
				if (queueAdapter != null) {
					queueAdapter.setProgressInitialized(false);
				}
			}
		});
		if (queueAdapter != null) {
			queueAdapter.notifyDataSetChanged();
		}
	}

	public static void playTrack(Activity activity, int turnId, int position) {
		playTrackFromPlaylist(activity, turnId, position, false);
	}

	/**
	 * The two log calls also act as checks: when the service is missing or the position is out of
	 * range they throw, and the method returns before touching playback. The position is reset to
	 * 0 unless both the row value and the position match the current ones.
	 */
	public static void startPlayingTrack(final Activity activity, final int turnId, final int position, int rowId) {
        try {
            try {
                Log.i(TAG, "startPlaying not play iService.getRowId() = " + MainActivity.playerService.getCurrentRowId());
                Log.i(TAG, "startPlaying not play get(position).getROWID() = " + MainActivity.itemsByPage.get(turnId).get(position).getDuration());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (rowId != MainActivity.itemsByPage.get(turnId).get(position).getDuration() || position != MainActivity.currentPosition) {
                MainActivity.playerService.setPositionFromUi(0);
            }
            MainActivity.playerService.setPlaylistId(turnId);
            // A position past the service's playlist size restarts from index 0. For example,
            // position 12 with a size of 10 plays index 0.
            if (position < MainActivity.playerService.getPlaylistSize()) {
                MainActivity.playerService.setCurrentIndex(position);
                MainActivity.playerService.playFrom(position, 0);
            } else {
                MainActivity.playerService.setCurrentIndex(0);
                MainActivity.playerService.playFrom(0, 0);
            }
            Log.i(TAG, "startPlaying getROWID() = " + MainActivity.itemsByPage.get(turnId).get(position).getDuration());
        } catch (RemoteException e) {
            e.printStackTrace();
            MainActivity.reconnectService();
        }
		if (FragmentPlayer.timer == null) {
			FragmentPlayer.startTimer();
		}
		MainActivity.currentIndex = position;
		MainActivity.currentPosition = position;
		// The sidebar play buttons switch to the pause image only when the pager is not on page 1
		// or the overlay is visible.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.leftPlaySkin != null && (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()))
					MainActivity.leftPlaySkin.bind("sidebar_btn_pause");
				if (MainActivity.leftPlayTheme != null && (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()))
					MainActivity.leftPlayTheme.bind("sidebar_btn_pause");
			}
		});
	}

	/**
	 * Three paths. If the playing playlist differs, it switches the id and plays the position on
	 * the UI thread. If the same playlist is playing and doubleClick is false, a different track
	 * restarts from the given position, while the same track stops and the play icon comes back.
	 * In any other case startPlayingTrack runs.
	 */
	public static void playTrackFromPlaylist(final Activity activity, final int turnId, final int position, boolean doubleClick) {
		int currentRowId = 0;
		try {
			// Progress polling with 500 starts only when the tapped row is the current one of the
			// current playlist. Any other tap stops it.
			if (MainActivity.currentPlaylistId == turnId && MainActivity.currentPosition == position && !doubleClick) {
				Item item = MainActivity.itemsByPage.get(turnId).get(position);
                if (queueAdapter != null) queueAdapter.startProgressPolling(500);
			} else {
                if (queueAdapter != null) queueAdapter.stopProgressPolling();
			}
		} catch (Exception e) {
			Log.e(TAG, "playTrackFromPlaylist ERROR:::" + e.getMessage());
		}

        try {
            if (MainActivity.playerService != null) {
                currentRowId = MainActivity.playerService.getCurrentRowId();
                Log.d(TAG, "playTrackFromPlaylist currentRowId = " + currentRowId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            MainActivity.reconnectService();
        }
        try {
            if (MainActivity.currentPlaylistId != turnId) {
                MainActivity.playerService.setPlaylistId(turnId);
                MainActivity.currentPlaylistId = turnId;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.playTrackAt(position);
                        FragmentTurn.updateTabStyles(FragmentTurn.indexOfTurn(turnId));
                    }
                });
            } else if (MainActivity.playerService.isPlaying() && !doubleClick) {
                Log.i(TAG, "playTrackFromPlaylist play iService.getRowId() = " + MainActivity.playerService.getCurrentRowId());
                Log.i(TAG, "playTrackFromPlaylist play get(position).getROWID() = " + MainActivity.itemsByPage.get(turnId).get(position).getDuration());
                // The service's current row id is compared with item.getDuration() to tell whether
                // the tapped row is the track already loaded.
                if (currentRowId != MainActivity.itemsByPage.get(turnId).get(position).getDuration()) {
                    reusePlayback = false;
                    MainActivity.playerService.setPositionFromUi(0);
                    if (position < MainActivity.playerService.getPlaylistSize()) {
                        MainActivity.playerService.setCurrentIndex(position);
                        MainActivity.playerService.playFrom(position, 0);
                    } else {
                        MainActivity.playerService.setCurrentIndex(0);
                        MainActivity.playerService.playFrom(0, 0);
                    }
                    MainActivity.playerService.setPlaylistId(turnId);
                    MainActivity.currentPlaylistId = turnId;
                } else {
                    reusePlayback = true;
                    MainActivity.playerService.stop();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Item item = MainActivity.itemsByPage.get(turnId).get(position);
                            if (MainActivity.leftPlaySkin != null && (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()))
                                MainActivity.leftPlaySkin.bind("sidebar_btn_play");
                            if (MainActivity.leftPlayTheme != null && (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible()))
                                MainActivity.leftPlayTheme.bind("sidebar_btn_play");
                        }
                    });
                }
                MainActivity.currentPosition = position;
            } else {
                startPlayingTrack(activity, turnId, position, currentRowId);
            }
            workerThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the queue tab is the playing one, message 5 redraws its rows.
        if (queueAdapter != null && MainActivity.currentPlaylistId == MainActivity.queueTabPosition) {
            if (MainActivity.playlistHandler != null) {
                Message msg = new Message();
                msg.obj = new int[] { 5, turnId };
                MainActivity.playlistHandler.sendMessage(msg);
            }
        }
	}

	/**
	 * The list's positions count one extra row ahead of the tracks, so the first visible position
	 * is shifted down by one. With first 3 and last 12, indexes 2 to 10 count as visible.
	 */
	public static boolean isCurrentVisible() {
		if (queueList == null || MainActivity.playerService == null) return false;
		try {
			int currentPosition = MainActivity.playerService.getCurrentIndex();
			int firstVisiblePosition = queueList.getFirstVisiblePosition() - 1;
			int lastVisiblePosition = queueList.getRefreshableView().getLastVisiblePosition();
			return (firstVisiblePosition <= currentPosition && currentPosition < lastVisiblePosition - 1);
		} catch (RemoteException e) {
			e.printStackTrace();
			MainActivity.reconnectService();
			return false;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
		// A tap is ignored while workerThread runs. A position above 0 is shifted down by one to
		// turn the list row into a track index.
		if (workerThread == null || !workerThread.isAlive()) {
			if (position > 0) position--;
            // Only after a touch has been recorded: a tap left of the artist text toggles
            // selection. Any other tap limits dragging to the strip left of that text.
            if (dragLimitX > 0 && dragLimitY > 0) {
                TextView tvArtist = (TextView) view.findViewById(ResourceIds.getViewId("item_tv_artist"));
                // After a touch, a tap left of the row's artist text (on its handle) toggles
                // selection instead of playing.
                if (tvArtist.getLeft() > dragLimitX) {
                    toggleSelection(position);
                    return;
                } else {
                    queueList.setRestrictX(0, tvArtist.getLeft());
                }
            }
			final int pos = position;
			AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), ResourceIds.getAnimatorId("scale_in_out"));
			set.setTarget(view);
			set.start();
			// Playback waits for the scale animation to finish. Rows with track-number bit 4 set,
			// or positions past the end of the list, are not played, but the views are still
			// redrawn.
			new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.playerService != null) {
                        try {
                            MainActivity.playerService.setNotificationFlag(true);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                    }
                    if (MainActivity.itemsByPage.get(currentTurnId).size() > pos) {
                        if ((MainActivity.itemsByPage.get(currentTurnId).get(pos).getTrackNumber() & 4) == 0) {
                            playTrack(getActivity(), currentTurnId, pos);
                        }
                    }
                    view.invalidate();
                    parent.invalidate();
                }
            }, set.getDuration());
		}
	}

	/**
	 * Fills MainActivity's parallel player arrays, one slot per item of turn_id, and stores the
	 * service's current row id in lastEventTime. Items with bit 4 set get an empty label.
	 */
	public static int createPlayerArrays(Context context, int position, int turn_id) {
		Log.i(TAG, "createTracksArraysForPlayer position " + position);
		int targetItem = -1;
		try {
			MainActivity.lastEventTime = MainActivity.playerService.getCurrentRowId();
			Log.i(TAG, "createTracksArraysForPlayer ActivityMain.KEY_ROWID  " + MainActivity.lastEventTime);
		} catch (RemoteException e) {
			e.printStackTrace();
			MainActivity.reconnectService();
		}
		List<String> labels = new ArrayList<String>();
		List<String> artists = new ArrayList<String>();
		List<String> albums = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		List<String> mediaIds = new ArrayList<String>();
		List<Integer> trackIds = new ArrayList<Integer>();
		List<Long> durations = new ArrayList<Long>();
		for (Item item : MainActivity.itemsByPage.get(turn_id)) {
			if ((item.getTrackNumber() & 4) == 0) {
				labels.add(item.getPath());
			} else {
				labels.add("");
			}
			artists.add(item.getAlbum());
			albums.add(item.getTitle());
			paths.add(item.getArtist());
			mediaIds.add(item.getMimeType());
			trackIds.add((int) item.getSize());
			durations.add(item.getDuration());
			Log.d(TAG, "createTracksArraysForPlayer item.getROWID() = " + item.getDuration());
		}
		int size = labels.size();
		MainActivity.labels = labels.toArray(new String[size]);
		MainActivity.artists = artists.toArray(new String[size]);
		MainActivity.albums = albums.toArray(new String[size]);
		MainActivity.paths = paths.toArray(new String[size]);
		MainActivity.mediaIds = mediaIds.toArray(new String[size]);
		MainActivity.trackIds = ArrayUtils.toPrimitive(trackIds.toArray(new Integer[size]));
		MainActivity.durations = ArrayUtils.toPrimitive(durations.toArray(new Long[size]));
		Log.i(TAG, "createTracksArraysForPlayer position " + position);
		Log.i(TAG, "createTracksArraysForPlayer turn_id " + turn_id);
		if (labels.size() > 0) {
			// Returns the index in durations whose value equals that of the item at position, or
			// of item 0 when position is out of range. indexOf gives the first match, and the
			// result is -1 for an empty list. For example, position 5 in a 3-item list looks up
			// item 0's value.
			targetItem = position < MainActivity.itemsByPage.get(turn_id).size()
						? durations.indexOf(MainActivity.itemsByPage.get(turn_id).get(position).getDuration())
						: durations.indexOf(MainActivity.itemsByPage.get(turn_id).get(0).getDuration());
		}
        return targetItem;
	}

	protected TrackContextDialog createFragment() {
		return new TrackContextDialog();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The list stays disabled until TrackMenuTask's onPostExecute enables it again. Returning
		// true consumes the long press, so no click follows it.
		queueList.setEnabled(false);
		if (position > 0) position--;
        if (dragLimitX >= 0 || dragLimitY >= 0
                || ((TextView) view.findViewById(ResourceIds.getViewId("item_tv_artist"))).getLeft() <= -dragLimitX) {
            new TrackMenuTask(view).execute(position);
        }
		return true;
	}

	/**
	 * Writes each item's list index into its bitrate field after a drop. Items at 0..n-1 get
	 * 0..n-1.
	 */
	private void renumberItems() {
		int itemsCount = MainActivity.itemsByPage.get(currentTurnId).size();
		for (int i = 0; i < itemsCount; i++) {
			MainActivity.itemsByPage.get(currentTurnId).get(i).setBitrate(i);
		}
	}

	/**
	 * Removes the element at index1, then inserts it at index2 of the shortened array; ArrayUtils
	 * returns new arrays. For example, [a,b,c,d] moved from 0 to 2 gives [b,c,a,d].
	 */
	public String[] moveElement(String[] items, int index1, int index2) {
		String temp = null;
		temp = items[index1];
		items = ArrayUtils.remove(items, index1);
		items = ArrayUtils.insert(index2, items, temp);
		return items;
	}

	public int[] moveElement(int[] items, int index1, int index2) {
		int temp = items[index1];
		items = ArrayUtils.remove(items, index1);
		items = ArrayUtils.insert(index2, items, temp);
		return items;
	}

	public long[] moveElement(long[] items, int index1, int index2) {
		long temp = items[index1];
		items = ArrayUtils.remove(items, index1);
		items = ArrayUtils.insert(index2, items, temp);
		return items;
	}

	public boolean refreshBottomBar() {
		return updateBottomBar(false);
	}

	/**
	 * Returns whether the selection bar was asked to show. The argument goes to
	 * showBottomBarAnimated's scrollDown, while that call's animate flag is always true.
	 */
	public boolean updateBottomBar(boolean animate) {
		if (countSelected(MainActivity.queueTabPosition) == 0) {
			hideBottomBar(getActivity());
			return false;
		} else {
			showBottomBarAnimated(getActivity(), animate, true);
			return true;
		}
	}

	/**
	 * Flips bit 1 on the stored item. The adapter's item at the same position is the one added to
	 * or removed from selectedItems.
	 */
	private void toggleSelection(int position) {
		if (MainActivity.itemsByPage.get(currentTurnId).size() > 0) {
			String selectedText = getResources().getString(ResourceIds.getStringId("now_playing_selected"));
			Item selectedTrack = queueAdapter.getItem(position);
			if ((selectedTrack.getTrackNumber() & 1) == 0) {
				MainActivity.itemsByPage.get(currentTurnId).get(position).setTrackNumber(MainActivity.itemsByPage.get(currentTurnId).get(position).getTrackNumber() | 1);
				queueAdapter.notifyDataSetChanged();
				if (!selectedItems.contains(selectedTrack))
					selectedItems.add(selectedTrack);
				// The bar scrolls the list down when the toggled row is the one at the list's
				// count minus 3.
				updateBottomBar(position == queueList.getRefreshableView().getCount() - 3);
				selectedCountText.setText(selectedText + selectedItems.size());
				MiscUtils timeFormatter = new MiscUtils();
				// The size text uses selectedBytes as last summed by updateSelectedInfo. It is not
				// summed again here.
				selectedSizeLabel = MiscUtils.formatSize(selectedBytes);
				selectedSizeText.setText(selectedSizeLabel + " Mb");
			} else {
				MainActivity.itemsByPage.get(currentTurnId).get(position).setTrackNumber(MainActivity.itemsByPage.get(currentTurnId).get(position).getTrackNumber() & ~1);
				selectedItems.remove(selectedTrack);
				queueAdapter.notifyDataSetChanged();
                refreshBottomBar();
				selectedCountText.setText(selectedText + selectedItems.size());
				MiscUtils timeFormatter = new MiscUtils();
				selectedSizeLabel = MiscUtils.formatSize(selectedBytes);
				selectedSizeText.setText(selectedSizeLabel + " Mb");
			}
			// Set after every toggle, as the drop listener also does.
			MainActivity.pendingRestore = true;
		}
	}

	/**
	 * Counts items with bit 1 set. A missing table or tab gives 0.
	 */
	public static int countSelected(int turnId) {
		int counter = 0;
		if (MainActivity.itemsByPage != null && MainActivity.itemsByPage.get(turnId) != null) {

			ArrayList<Item> items = MainActivity.itemsByPage.get(turnId);
			for (int i = 0; i < items.size(); i++) {
				if ((items.get(i).getTrackNumber() & 1) > 0) {
					counter++;
				}
			}
		}
		return counter;
	}

	public static void setBottomSpacer(int margin) {
		queueList.setViewBottomSpacer(margin);
	}

	/**
	 * The selection bar wins over the path bar. With neither visible, the spacer is 0.
	 */
	public static void updateBottomSpacer() {
		if (selectBar.getVisibility() == View.VISIBLE) setBottomSpacer(selectBarForSize.getHeight());
		else if (botPathBar.getVisibility() == View.VISIBLE) setBottomSpacer(botPathBarForSize.getHeight());
		else setBottomSpacer(0);
	}

	/**
	 * Scrolls only when the last visible position is the list's count minus 2.
	 */
	public static void smoothScrollDown(final int dy, final long duration) {
		if (queueList.getRefreshableView().getLastVisiblePosition() == queueList.getRefreshableView().getCount() - 2) {
			queueList.getRefreshableView().smoothScrollBy(dy, (int) duration);
		}
	}

	public static void showBottomBar(Context context) {
		showBottomBarAnimated(context, false, true);
	}

    /**
     * Runs on the UI thread and does nothing to the bars if the selection bar is already visible.
     * The selection info is refreshed either way.
     */
    public static void showBottomBarAnimated(final Context context, final boolean scrollDown, final boolean animate) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (selectBar.getVisibility() != View.VISIBLE) {
                if (animate) {
                    final Animation animUp = AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_up"));
                    final Animation animDown = AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_down"));
                    // A source bar is present: the spacer is trimmed by the footer offset, the
                    // path bar slides down, and only then does the selection bar slide up. The
                    // spacer is reset after that slide.
                    if (sourceType > 0) {
                        int offset = computeFooterOffset(botPathBarForSize.getHeight());
                        if (offset > 0)
                            setBottomSpacer(botPathBarForSize.getHeight() - offset);
                        else if (offset == 0)
                            setBottomSpacer(0);
                        botPathBar.startAnimation(animDown);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                botPathBar.setVisibility(View.GONE);
                                selectBar.startAnimation(animUp);
                                selectBar.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateBottomSpacer();
                                    }
                                }, animUp.computeDurationHint());
                            }
                        }, animDown.computeDurationHint());
                    } else {
                        // No source bar: the selection bar slides up at once. After twice the
                        // slide duration the spacer is set and, if asked, the list scrolls by the
                        // bar's height.
                        selectBar.startAnimation(animUp);
                        selectBar.setVisibility(View.VISIBLE);
                        botPathBar.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateBottomSpacer();
                                if (scrollDown)
                                    smoothScrollDown(selectBar.getHeight(), 2 * animUp.computeDurationHint());
                            }
                        }, animUp.computeDurationHint() * 2);
                    }
                } else {
                    selectBar.setVisibility(View.VISIBLE);
                    updateBottomSpacer();
                }
            }
            updateSelectedInfo();
            }
        });
    }

    /**
     * Runs 500 ms after a post on the list. The selection bar slides down, and once that slide
     * ends it is hidden; the path bar slides back only when sourceType is above 0. Exceptions are
     * logged.
     */
    public static void hideBottomBar(final Context context) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        queueList.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (selectBar.getVisibility() == View.VISIBLE) {
                        Animation animDown = AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_down"));
                        final Animation animUp = AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_up"));
                        selectBar.startAnimation(animDown);
                        int offset = computeFooterOffset(selectBarForSize.getHeight());
                        Log.d(TAG, "SINBP:footer offset = " + offset);
                        // The spacer keeps the part of the footer height that a partly hidden last
                        // row does not already use. When the offset is -1 and there is no source,
                        // the spacer is set to 0.
                        if (offset > 0) {
                            setBottomSpacer(selectBarForSize.getHeight() - offset);
                        } else if (offset == 0 || sourceType <= 0) {
                            setBottomSpacer(0);
                        }
                        queueList.getRefreshableView().invalidate();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                selectBar.setVisibility(View.GONE);
                                if (sourceType > 0) {
                                    botPathBar.startAnimation(animUp);
                                    botPathBar.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateBottomSpacer();
                                        }
                                    }, animUp.computeDurationHint());
                                }
                                queueList.getRefreshableView().invalidate();
                            }
                        }, animDown.computeDurationHint());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        }
        });
    }

	/**
	 * Returns how many pixels the last row hangs below the list's bottom, when the list is at its
	 * last item and the overhang is less than footerHeight. For example, a list bottom of 1000, a
	 * row bottom of 1040 and a footer of 120 give 40. It returns -1 when the last row ends at or
	 * above the bottom, and 0 in every other case.
	 */
	private static int computeFooterOffset(int footerHeight) {
		if (queueList == null) return 0;
		DragSortListView listView = (DragSortListView) queueList.getRefreshableView();
		if (listView == null || listView.getChildCount() == 0)
			return 0;
		if (listView.getLastVisiblePosition() == listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount()) {
			int lastChildBottom = listView.getChildAt(listView.getChildCount() - 1).getBottom();
			int listViewBottom = listView.getBottom();
			if (lastChildBottom > listViewBottom && lastChildBottom < listViewBottom + footerHeight) {
				return lastChildBottom - listViewBottom;
			}
			if (lastChildBottom <= listViewBottom) return -1;
		}
		return 0;
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "FragmentNowPlaying onDestroyView()");
		// From here on, runWhenReady queues work instead of running it.
		viewReady = false;
		super.onDestroyView();
		MainActivity.playlistHandler = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the first visible position under "saveQueueListPosition".
		if (queueList != null) outState.putInt("saveQueueListPosition", queueList.getFirstVisiblePosition());
	}

    /**
     * Fills the three info strings. The count uses a plural resource. The sum of item.getSize()
     * values is formatted as hours, minutes and seconds. The on-disk file lengths are summed as
     * the size, and a missing file adds 0.
     */
    public static void computeInfoTexts() {
        try {
            // The strings are cleared first, so a caught failure leaves them null rather than
            // holding old values.
            durationText = null;
            trackCountText = null;
            totalSizeText = null;
            long size = 0, filesize = 0;
			trackCountText = MainActivity.itemsByPage == null
					? ""
					: mainActivity.getResources().getQuantityString(
                    ResourceIds.getPluralsId("queue_infotrack_quantity"), MainActivity.itemsByPage.get(currentTurnId).size(),
							MainActivity.itemsByPage.get(currentTurnId).size());
            if (MainActivity.itemsByPage != null) {
	            for (Item item : MainActivity.itemsByPage.get(currentTurnId)) {
					filesize += item.getSize();
					File file = new File(item.getPath());
					size += file.length();
	            }
            }
	        durationText = MiscUtils.formatDuration(filesize,
			        mainActivity.getResources().getString(ResourceIds.getStringId("common_hours_small_short")) + " ",
			        mainActivity.getResources().getString(ResourceIds.getStringId("common_minutes_small_short")) + " ",
			        mainActivity.getResources().getString(ResourceIds.getStringId("common_seconds_small_short")));
            totalSizeText = MiscUtils.formatSize(size);
        } catch (Exception e) {
            Log.e(TAG,"ERROR:::" + e.getMessage());
        }
    }


    /**
     * Sums the lengths of selected files that exist and writes the count and size texts. It sets
     * view text, so it is called on the UI thread.
     */
    public static void updateSelectedInfo() {
		selectedBytes = 0;
		for (Item item : selectedItems) {
			File file = new File(item.getPath());
			if (file.exists()) selectedBytes += file.length();
		}
		selectedSizeLabel = MiscUtils.formatSize(selectedBytes);
		selectedCountText.setText(mainActivity.getString(ResourceIds.getStringId("now_playing_selected")) + selectedItems.size());
        selectedSizeText.setText(selectedSizeLabel + " " + mainActivity.getString(ResourceIds.getStringId("common_megabytes_small_short")));
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
	}

	/**
	 * Builds the queue context dialog off the main thread and shows it in onPostExecute. It also
	 * vibrates for the service's global setting, and failures there are only logged.
	 */
	private class TrackMenuTask extends AsyncTask<Integer, Void, Void> {

		private FragmentManager fm;
		private TrackContextDialog contextMenuFragmentDialog;
		private View v;

		public TrackMenuTask(View v) {
			this.v = v;
		}

		@Override
		protected Void doInBackground(Integer... arg0) {
			Log.d("AsyncTask", "FragmentNowPlaying 1523 start");
			int position = arg0[0];
			try {
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(MainActivity.playerService.getGlobalSetting());
			} catch (Exception e) {
				e.printStackTrace();
			}
			fm = getActivity().getSupportFragmentManager();
			contextMenuFragmentDialog = createFragment();
			Bundle arg = new Bundle();
			Item item = null;
			try {
				item = MainActivity.itemsByPage.get(currentTurnId).get(position);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				contextMenuFragmentDialog = null;
				return null;
			}
			arg.putString("trackData", item.getPath());
			arg.putLong("trackId", item.getId());
			arg.putString("trackTitle", item.getTitle());
			arg.putString("trackArtist", item.getArtist());
			arg.putInt("trackPosition", position);
			contextMenuFragmentDialog.setArguments(arg);
			Log.d("AsyncTask", "FragmentNowPlaying 1523 end");
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			// The dialog is shown only while FragmentTurn's tab host exists.
			if (FragmentTurn.tabHost != null && contextMenuFragmentDialog != null) {
				contextMenuFragmentDialog.show(fm, "fragment_dialog_queue_context");
			}
			queueList.setEnabled(true);
		}
	}

	/**
	 * A glow fades in on press and fades out on release or cancel, then hides after that fade.
	 * Returning false lets the bar's click listener still fire.
	 */
	View.OnTouchListener botPlaylistPathListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Animation animation = AnimationUtils.loadAnimation(mainActivity, ResourceIds.getAnimId("fast_fade_in"));
				pressedGlow.setVisibility(View.VISIBLE);
				pressedGlow.startAnimation(animation);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				final Animation animationOut = AnimationUtils.loadAnimation(mainActivity, ResourceIds.getAnimId("fast_fade_out"));
				pressedGlow.startAnimation(animationOut);
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pressedGlow.setVisibility(View.INVISIBLE);
					}
				}, animationOut.computeDurationHint());
				break;
			}
			return false;
		}
	};

	protected boolean scrolling;

	/**
	 * Vibrates when the pull reaches the release point. The pager is locked while pulling and
	 * unlocked on reset, so a sideways move does not change pages during a pull.
	 */
	private PullToSortBase.PullEventListener pullEventListener = new PullToSortBase.PullEventListener() {
		@Override
		public void onPullEvent(PullToSortBase refreshView, PullToSortBase.PullState state, PullToSortBase.PullMode direction) {
			if (state == PullToSortBase.PullState.RELEASE_TO_SORT) {
				try {
					Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(MainActivity.playerService.getGlobalSetting());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (state == PullToSortBase.PullState.PULL_TO_SORT) {
				MainActivity.pager.lock();
			} else if (state == PullToSortBase.PullState.RESET){
				if (MainActivity.pager.isLocked())
					MainActivity.pager.unlock();
			}
		}
	};

	/**
	 * A finished pull brings the current fragment forward and opens the sort popup 300 ms later.
	 */
	private com.belnevo.musix.pulltosort.PullToSortBase.RefreshListener refreshListener = new com.belnevo.musix.pulltosort.PullToSortBase.RefreshListener() {
		@Override
		public void onRefresh(com.belnevo.musix.pulltosort.PullToSortBase refreshView) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).showCurrentFragment();
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						((MainActivity) getActivity()).showSortPopup();
					}
				}, 300);
			}
		}
	};

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Passes every scroll state to the adapter through setDropPosition.
			if (queueAdapter != null) queueAdapter.setDropPosition(scrollState);
			// State 0 is idle. The first visible position and its top offset go into the queue
			// turn's flags and mode, which message 2 reads back to restore the scroll.
			if (scrollState == 0) {
				scrolling = false;
				if (queueList.getRefreshableView().getChildCount() > 0) {
					FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).setFlags(queueList.getRefreshableView().getFirstVisiblePosition());
					FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).setMode(queueList.getRefreshableView().getChildAt(0).getTop());
				}
			} else
				scrolling = true;
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		}
	};

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// A real move resets the queue's sort to 9 and 16, moves the item in the adapter and
			// renumbers the bitrate fields.
			if (from != to) {
				Log.i(TAG, "onDrop :D");
				FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).setSortBy(9);
                FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition)).setSortOrder(16);
				MainActivity.sendPlayerMessageFor(2, 0, 0);
				Item query = queueAdapter.getItem(from);
				queueAdapter.remove(query);
				queueAdapter.insert(query, to);
				renumberItems();
				try {
					// When the shown tab is playing, the player arrays are built if absent or else
					// moved the same way, so they keep the list's order. The service is then told
					// of the move and given the playlist name.
					if (currentTurnId == MainActivity.currentPlaylistId) {
						if (MainActivity.labels == null)
							createPlayerArrays(getActivity(), to, currentTurnId);
						else {
							MainActivity.labels = moveElement(MainActivity.labels, from, to);
							MainActivity.artists = moveElement(MainActivity.artists, from, to);
							MainActivity.albums = moveElement(MainActivity.albums, from, to);
							MainActivity.paths = moveElement(MainActivity.paths, from, to);
							MainActivity.mediaIds = moveElement(MainActivity.mediaIds, from, to);
							MainActivity.durations = moveElement(MainActivity.durations, from, to);
							MainActivity.trackIds = moveElement(MainActivity.trackIds, from, to);
						}
						if (MainActivity.playerService != null) {
							MainActivity.playerService.moveTrack(from, to);
							MainActivity.playerService.setPlaylistName(MediaDatabase.getInstance(mainActivity).getTurnName(MainActivity.currentPlaylistId));
						}
					}
					if (MainActivity.playerService != null) {
						FragmentPlayer.nextSoundView.setText(MainActivity.playerService.getNextTrackTitle());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					MainActivity.reconnectService();
				}
			}
			// Set even when from equals to.
			MainActivity.pendingRestore = true;
		}
	};

	View.OnClickListener allTracksClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reloads every track into this turn, sorted by the saved library sort values, which
			// default to 0.
			int sortBy = CachedPrefs.getInstance(getActivity()).getInt("audiolib_sort_by", 0);
			int sortOrder = CachedPrefs.getInstance(getActivity()).getInt("audiolib_sort_order", 0);
			ArrayList<Item> allTracks = MainActivity.getAllTracks(getActivity());
			new PrepareMusicListAfterSearchTask(-1, getActivity(), currentTurnId, sortBy, sortOrder, false).execute(allTracks);
		}
	};

	View.OnClickListener add2PlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAddToPlaylistDialog();
		}
	};

	View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareSelected();
		}
	};

	View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDeleteDialog();
		}
	};

	View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearSelectedFromQueue();
		}
	};

    /**
     * Reads the turn's source in the background, fills the title, subtitle and icon for its type,
     * then shows either the path bar or the selection bar. The bar is disabled while the task
     * runs.
     */
    public static class SourceInfoTask extends AsyncTask<Void, Void, Void> {
        private String title, subtitle, iconName;
        private boolean showHeader = true;
        private boolean showBar = true;
        private String albumArtPath = null;
        private Context c;

        public SourceInfoTask(Context context) {
            c = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            botPathBar.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("AsyncTask", "FragmentNowPlaying 681 start");
            MediaDatabase db = MediaDatabase.getInstance(c);

            Object[] fromInfo = db.getTurnFrom(currentTurnId);
            sourceType = (Integer) fromInfo[0];
            String sourceTypeIdStr = (String) fromInfo[1];
            // Every type except the folder type 5 carries a numeric id. A null id is read as 0,
            // and a parse failure turns the type into 0, which hides the bar.
            if (sourceType != 5) {
                try {
                    sourceId = Integer.parseInt(sourceTypeIdStr == null ? "0" : sourceTypeIdStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    sourceType = 0;
                }
            }
            title = null;
            subtitle = null;
            switch (sourceType) {
                case 0:
                    showBar = false;
                    break;
                case 2:
                    title = c.getResources().getString(ResourceIds.getStringId("np_bottom_artist"));
                    subtitle = db.getArtistName(sourceId);
                    iconName = "lib_icon_artist";
                    break;
                case 3:
                    Cursor cr = db.getAlbumById(sourceId);
                    if (cr != null) {
                        try {
                            if (cr.moveToFirst()) {
                                title = cr.getString(cr.getColumnIndex("artist"));
                                subtitle = cr.getString(cr.getColumnIndex("album"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (cr != null) cr.close();
                    // The album art path is taken from the first queue item's getMimeType value.
                    // An empty queue leaves it null, and the cover icon is used instead.
                    if (MainActivity.itemsByPage.get(MainActivity.queueTabPosition).size() > 0) {
                        albumArtPath = MainActivity.itemsByPage.get(MainActivity.queueTabPosition).get(0).getMimeType();
                    }
                    if (albumArtPath != null) {
                        iconName = null;
                    } else {
                        iconName = "lib_album_cover";
                    }
                    break;
                case 5:
                    if (MainActivity.itemsByPage.get(currentTurnId).size() > 0) {
                        File folderFile;
                        if (sourceTypeIdStr != null) {
                            folderFile = new File(sourceTypeIdStr);
                            if (!(folderFile.exists() && folderFile.isDirectory()))
                                folderFile = new File(new File(MainActivity.itemsByPage.get(currentTurnId).get(0).getPath()).getParent());
                        } else
                            folderFile = new File(new File(MainActivity.itemsByPage.get(currentTurnId).get(0).getPath()).getParent());
                        // The folder path is split into its last name and the path before it,
                        // minus the first element. For example, "/storage/music/rock" gives the
                        // title "music/" and the subtitle "rock".
                        String finalFolder = folderFile.getPath();
                        String mainPath = finalFolder.substring(finalFolder.lastIndexOf("/") + 1, finalFolder.length());
                        finalFolder = finalFolder.substring(1, finalFolder.lastIndexOf("/") + 1);
                        finalFolder = finalFolder.substring(finalFolder.indexOf("/") + 1, finalFolder.length());
                        title = finalFolder;
                        subtitle = mainPath;
                        iconName = "lib_icon_folder";
                    } else {
                        showBar = false;
                    }
                    break;
                case 4:
                    title = c.getResources().getString(ResourceIds.getStringId("np_bottom_genre"));
                    subtitle = db.getGenreName(sourceId);
                    iconName = "lib_icon_genre";
                    break;
                case 6:
                    // Ids 0 to 3 each pick a subtitle. Any other id leaves the subtitle null, so
                    // the second line keeps its old text.
                    switch (sourceId) {
                        case 0:
                            subtitle = c.getResources().getString(ResourceIds.getStringId("playlist_new_tracks"));
                            break;
                        case 1:
                            subtitle = c.getResources().getString(ResourceIds.getStringId("playlist_most_played"));
                            break;
                        case 2:
                            subtitle = c.getResources().getString(ResourceIds.getStringId("playlist_recently_played"));
                            break;
                        case 3:
                            subtitle = c.getResources().getString(ResourceIds.getStringId("playlist_never_played"));
                            break;
                    }
                    title = c.getResources().getString(ResourceIds.getStringId("np_bottom_playlist"));
                    iconName = "lib_icon_playlist";
                    break;
                case 1:
                    subtitle = c.getResources().getString(ResourceIds.getStringId("np_bottom_all_tracks"));
                    title = "";
                    showHeader = false;
                    iconName = "lib_icon_all";
                    break;
            }
            Log.d("AsyncTask", "FragmentNowPlaying 681 end");
            return null;
        }

        @Override
        protected void onPostExecute(Void voidParam) {
            super.onPostExecute(voidParam);
			if (sourceType == 5)
				sourceTextHelper.bind("QueueSourceFolderHeadText");
			else
				sourceTextHelper.bind("QueueSourceHeadText");
            // Only non-null strings replace the current text.
            if (title != null) sourceFirstLine.setText(title);
            if (showHeader) sourceFirstLine.setVisibility(View.VISIBLE);
            else sourceFirstLine.setVisibility(View.GONE);
            if (subtitle != null) sourceSecondLine.setText(subtitle);
            if (sourceIcon != null) {
                // The icon comes from the icon name when one is set, else from the album art
                // loaded through Glide, with lib_icon_album when loading fails or gives an empty
                // bitmap, else lib_icon_all.
                if (iconName != null && iconName.length() > 0) {
                    sourceIconHelper.bind(iconName);
                } else if (albumArtPath != null) {
                    String uri = Uri.fromFile(new File(albumArtPath)).toString();
                    try {
                        Glide.with(mainActivity).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                            private void showAlbumFallback() {
                                sourceIconHelper.bind("lib_icon_album");
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                showAlbumFallback();
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (resource != null && resource.getHeight() > 0 && resource.getWidth() > 0) {
                                    sourceIcon.setImageDrawable(null);
                                    sourceIcon.setImageBitmap(resource);
                                } else {
                                    showAlbumFallback();
                                }
                            }
                        });
                    } catch (Exception e) {}
                } else sourceIconHelper.bind("lib_icon_all");
            }
            // The path bar shows only when the type allows it and nothing is selected. Otherwise
            // it hides, and the selection bar shows if any track is selected.
            if (showBar && (selectBar.getVisibility() != View.VISIBLE) && (countSelected(MainActivity.queueTabPosition) == 0)) {
                botPathBar.setVisibility(View.VISIBLE);
                selectBar.setVisibility(View.GONE);
                botPathBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBotPathClick(sourceType, sourceId);
                    }
                });
            } else {
                botPathBar.setVisibility(View.GONE);
                if (countSelected(MainActivity.queueTabPosition) != 0) {
                    selectBar.setVisibility(View.VISIBLE);
                }
            }
            updateBottomSpacer();
            botPathBar.setEnabled(true);
        }
    }


}
