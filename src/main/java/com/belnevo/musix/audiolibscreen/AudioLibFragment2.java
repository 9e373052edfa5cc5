/*
 * Shows one audio library category at a time, chosen by MainActivity.currentPageIndex: all tracks
 * (1), artists (2), an album grid (3), genres (4), a folder browser (5) or playlists (6).
 * onCreateView builds the page's view and starts a SortHelper pass, a folder load or a playlist
 * query, and keeps the view hidden until that work reports back. Taps open a detail fragment in
 * audiolib_fl_container, load another folder through FolderLoadTask, or scroll the pager back and
 * hand a track list to a prepare task. Selections are marked by the lowest track-number bit on
 * page 1 and by the Track favorite flag on page 5, and they drive a select bar that shares,
 * deletes, plays or adds the chosen files. Views, adapters and the current cursor sit in static
 * fields so the static helpers and other screens can reach them, and other code sends int[]
 * messages to MainActivity.playerHandler2, which messageHandler decodes.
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
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.PrepareCursorTask;
import com.belnevo.musix.PrepareMusicListAfterSearchTask;
import com.belnevo.musix.PrepareMusicListTask;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.SortHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.AlbumGridAdapter;
import com.belnevo.musix.database.AlbumProvider;
import com.belnevo.musix.database.ArtistCursorAdapter;
import com.belnevo.musix.database.ArtistListAdapter;
import com.belnevo.musix.database.FolderListAdapter;
import com.belnevo.musix.database.FolderContentsAdapter;
import com.belnevo.musix.database.ItemListAdapter;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dialogs.AddToPlaylistDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.ContextDialogAudiolib;
import com.belnevo.musix.dialogs.TrackLongClickDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.pulltosort.PullToSortBase;
import com.belnevo.musix.pulltosort.PullToSortGridView;
import com.belnevo.musix.pulltosort.PullToSortListViewAudioLib;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.turn.PlaylistItem;
import com.belnevo.musix.i.TopBarStyler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the album-grid loader callbacks, tap and long-press handling for the list or grid of
 * every page, and the top-bar click.
 */
public class AudioLibFragment2 extends Fragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private static final String logTag = AudioLibFragment2.class.getSimpleName();
    /**
     * Select bar labels; updateSelectionSummary writes the selected count into the first and the
     * summed size into the second.
     */
    private static FontTextView selectedCountText;
    private static FontTextView selectedSizeText;
    /**
     * Result buffer of collectItems. Each call replaces it with a new list, and collectItemsFrom
     * appends to whichever list is current.
     */
    private static ArrayList<Item> collectedItems;
    public static AlbumGridAdapter gridAdapter = null;
    /**
     * Cursor behind the artist, genre and playlist rows and, after a folder play, the merged
     * folder cursor. closeCursor closes it before preparePlaylistsView or messageHandler code 8
     * assign a new one.
     */
    public static Cursor currentCursor;
    /**
     * Static so static helpers such as setBottomSpacer, animateSelectBarIn and
     * preparePlaylistsView can reach the view; each onCreateView overwrites it with the newly
     * inflated one.
     */
    public static PullToSortListViewAudioLib listView;
    public static PullToSortGridView gridView;
    public static ItemListAdapter trackAdapter;
    public static ArtistCursorAdapter cursorAdapter;
    public static FolderContentsAdapter folderAdapter;
    public static FontTextView titleText;
    /**
     * selectBar is the part that slides in and out; selectBarForSize gets the
     * orientation-dependent background and supplies the height reserved under the list.
     */
    static LinearLayout selectBar;
    static LinearLayout selectBarForSize;
    private static FrameLayout listContainer;
    private static ProgressBar updateProgress;
    private static ArtistListAdapter playlistAdapter;
    private static ImageView topFolderButton;
    /**
     * Playlist page: the four fixed entries followed by one name per stored playlist. Folder page:
     * the top-level folder paths. onItemClick and onItemLongClick index it by row position.
     */
    public static List<String> displayNames = null;
    /**
     * One entry per stored playlist, in the same order as displayNames from index 4 on.
     */
    public static List<PlaylistItem> playlistInfos = null;
    /**
     * Host activity captured in onCreate; static methods such as updateSelectionSummary and
     * deleteFilesRecursively use it because they have no fragment reference.
     */
    public static Activity activity;
    /**
     * Rows of the open folder: entry 0 is the "../" row, then the sub folders, then the library
     * tracks. It is null while the top-level folder list is shown, which onItemClick and
     * handleFolderItemClick check for.
     */
    public static ArrayList<Track> folderItems = null;

    /**
     * prepareFolderCursor uses it to fetch one track row per file path.
     */
    private MediaScanner folderQuery;
    private MediaDatabase libraryDb;

    private ImageView topbarIcon;
    private FontTextView subtitleText;
    private FrameLayout includeContainer;

    private RelativeLayout topbarLayout;
    private ImageView topbarGlow;

    private ImageView backgroundImage;

    private FolderListAdapter folderNamesAdapter;
    /**
     * FolderLoadTask fills it with the playable file paths of the folder; prepareFolderCursor
     * later refills it with the paths it is about to play.
     */
    private List<String> folderPaths = null;

    /**
     * Folder the next FolderLoadTask reads; startFolderLoad sets it just before creating the task.
     */
    private String folderPath;

    // saved position in list
    static volatile int savedListPosition = 0;

    /**
     * Set back to true by the page-1 sort callback and the folder-load sort callback;
     * finishPendingPlayAnimation runs from those same points.
     */
    private boolean readyToRefresh = true;
    /**
     * Guards the folder-up button's slide-out so a burst of scroll events does not restart it.
     */
    private boolean topButtonHiding = false;

    /**
     * True when the last touch on a page 1 or page 5 row landed left of the drag handle's right
     * edge; onItemClick then toggles selection instead of opening the row.
     */
    private boolean draggingRight = false;

    /**
     * Name given to the detail fragment by openSelectedCategory.
     */
    private String pendingTitle = null;

    /**
     * Right edge of the drag handle in pixels, measured on the first touch; -1 means not measured
     * yet.
     */
    private int dragBoundary = -1;

    protected Thread folderThread;

    /**
     * Blocks folder-page taps while a folder load or play sequence is running; loadFolderContents,
     * FolderLoadTask and the file-play path clear it.
     */
    boolean isBusy = false;

    /**
     * Binders and listeners are kept as fields so the next onCreateView can unbind or unregister
     * them before it creates new ones.
     */
    ThemeBinder.ImageViewBinder topbarIconStyler;
    ThemeBinder.AbsListViewBinder fastScrollStyler;
    ResourceHelper.ChangeListener listRefreshCallback;
    View.OnAttachStateChangeListener listAttachListener;
    ResourceHelper.ChangeListener gridRefreshCallback;
    View.OnAttachStateChangeListener gridAttachListener;


    /**
     * A finished pull on the list shows the current page and, 300 ms later, the sort popup; the
     * Handler belongs to the thread that runs onRefresh.
     */
    private PullToSortBase.RefreshListener listRefreshListener =
            new PullToSortBase.RefreshListener() {

                @Override
                public void onRefresh(final PullToSortBase refreshView) {
                    if (getActivity() instanceof MainActivity){
                        ((MainActivity)getActivity()).showCurrentFragment();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).showSortPopup();
                            }
                        }, 300);
                    }
                }
            };

    /**
     * Same pull behaviour, attached to the album grid.
     */
    private PullToSortBase.RefreshListener gridRefreshListener =
            new PullToSortBase.RefreshListener() {

                @Override
                public void onRefresh(final PullToSortBase refreshView) {
                    if (getActivity() instanceof MainActivity){
                        ((MainActivity)getActivity()).showCurrentFragment();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).showSortPopup();
                            }
                        }, 300);
                    }
                }
            };

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads the
     * arguments.
     */
    public static AudioLibFragment2 newInstance(){
        final AudioLibFragment2 f = new AudioLibFragment2();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Restores the list position saved by onSaveInstanceState, captures the activity and the
     * database helpers, and on a fresh create reopens the detail screen recorded in
     * MainActivity.currentPlaylistIndex.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate: " + getClass().getSimpleName());
        if (savedInstanceState != null){
            // Stored in the static field so restoreListSelection can apply it once an adapter is
            // set.
            savedListPosition = savedInstanceState.getInt("listItem");
            Log.d(logTag, "saved: "+savedListPosition);
        }
        activity = getActivity();

        folderQuery = new MediaScanner(getActivity());
        libraryDb = MediaDatabase.getInstance(getActivity());

        // Skipped after a restore, when the fragment manager brings back its own back stack.
        if (savedInstanceState == null){
            // Values 1 to 5 are those onItemClick stores when a row opens a detail screen, and
            // each of them reopens the same detail fragment; any other value leaves this page
            // showing.
            switch (MainActivity.currentPlaylistIndex){
                case 1:
                    openCategoryFragment();
                    break;
                case 2:
                    openCategoryFragment();
                    break;
                case 3:
                    openCategoryFragment();
                    break;
                case 4:
                    openCategoryFragment();
                    break;
                case 5:
                    openCategoryFragment();
                    break;
            }
        }
    }

    /**
     * Builds the detail fragment from Fragment1.artistScreenClass by reflection and falls back to
     * ArtistAlbumLibraryFragment.newInstance when reflection throws. It replaces
     * audiolib_fl_container and goes on the back stack, so Back brings this page back.
     */
    private void openCategoryFragment(){
        FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        ArtistAlbumLibraryFragment frags = null;
        try{
            frags = (ArtistAlbumLibraryFragment)Fragment1.artistScreenClass.newInstance();
        } catch (Exception e){
            e.printStackTrace();
        }

        if (frags == null)
            frags = ArtistAlbumLibraryFragment.newInstance();
        fragTransaction.replace(ResourceHelper.getViewId("audiolib_fl_container"), frags);
        fragTransaction.addToBackStack(null);

        fragTransaction.commit();
    }

    /**
     * Inflates the grid layout for page 3 and the list layout otherwise, binds theme resources to
     * the top bar and the select bar, then sets up the page and starts its first data load. The
     * list or grid stays invisible until that load reports back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if (MainActivity.currentPageIndex == 3){ //GRID LAYOUT
            rootView = inflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_grid_layout"),container,false);
        } else {
            rootView = inflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_listview"), container, false);
        }

        // Cleared here for every page; only the page-1 sort callback and the folder-load sort
        // callback set it back to true.
        readyToRefresh = false;
        titleText = (FontTextView) rootView.findViewById(ResourceHelper.getViewId("topbar_tv_title"));
        subtitleText = (FontTextView) rootView.findViewById(ResourceHelper.getViewId("topbar_tv_subtitle"));
        topbarIcon = (ImageView) rootView.findViewById(ResourceHelper.getViewId("topbar_iv_icon"));
        topbarIconStyler = new ThemeBinder.ImageViewBinder(topbarIcon);
        includeContainer = (FrameLayout) rootView.findViewById(ResourceHelper.getViewId("include"));

        TopBarStyler.styleTopBar(includeContainer, null);

        selectBar = (LinearLayout) rootView.findViewById(ResourceHelper.getViewId("audiolib_ll_select_bar"));
        selectBarForSize = (LinearLayout) rootView.findViewById(ResourceHelper.getViewId("audiolib_ll_select_bar_for_size"));

        // Portrait uses the select_bar background and landscape the bottom_bar background.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            ThemeBinder.bindBackgroundDrawable(selectBarForSize, "select_bar");
        } else {
            ThemeBinder.bindBackgroundDrawable(selectBarForSize, "bottom_bar");
        }

        selectedCountText = (FontTextView) rootView.findViewById(ResourceHelper.getViewId("audiolib_tv_selected_count"));
        ThemeBinder.bindFontTextView(selectedCountText,"LibInnerSelectedQtyText");
        selectedSizeText = (FontTextView) rootView.findViewById(ResourceHelper.getViewId("audiolib_tv_selected_size"));
        ThemeBinder.bindFontTextView(selectedSizeText, "LibInnerSelectedSizeText");
        updateProgress = (ProgressBar) rootView.findViewById(ResourceHelper.getViewId("audiolib_pb_update_queue"));
        // Only themed when the inflated layout contains the progress bar.
        if (updateProgress != null){
            ThemeBinder.bindIndeterminateDrawable(updateProgress, "custom_spinner");
        }
        listContainer = (FrameLayout) rootView.findViewById(ResourceHelper.getViewId("list_container"));
        topbarGlow = (ImageView) rootView.findViewById(ResourceHelper.getViewId("topbar_pressed_glow"));
        topbarLayout = (RelativeLayout) rootView.findViewById(ResourceHelper.getViewId("topbar_layout"));

        ImageView share = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_btn_send_tracks"));
        ThemeBinder.bindImageDrawable(share, "select_bar_send_selector");
        ImageView delete = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_btn_remove_tracks"));
        ThemeBinder.bindImageDrawable(delete,"select_bar_delete_selector");
        ImageView play = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_btn_play_tracks"));
        ThemeBinder.bindImageDrawable(play,"select_bar_play_selector");
        ImageView add = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_btn_add_tracks"));
        ThemeBinder.bindImageDrawable(add,"select_bar_add_selector");

        // Select bar buttons; each one acts on the current selection of page 1 or page 5.
        add.setOnClickListener(new AddToPlaylistClickListener());
        share.setOnClickListener(new ShareClickListener());
        delete.setOnClickListener(new DeleteClickListener());
        play.setOnClickListener(new PlayAllClickListener());

        // Runs after the first layout pass; a bar still left INVISIBLE is switched to GONE so it
        // stops taking space.
        selectBar.post(new Runnable() {
            @Override
            public void run() {
                if (selectBar.getVisibility() == View.INVISIBLE)
                    selectBar.setVisibility(View.GONE);
            }
        });

        // The touch listener only animates the glow and returns false, so this click listener
        // still gets the tap and calls onClick.
        topbarLayout.setOnTouchListener(new TopBarTouchListener());
        topbarLayout.setOnClickListener(this);

        // fastScrollStyler still holds the binder from an earlier onCreateView at this point; it is
        // released, and a new one is built after the switch below.
        if (fastScrollStyler != null)
            fastScrollStyler.unbind();

        // Each case finds its view, wires tap and pull listeners, binds the page icon and
        // background, and starts the page's data load. The sort-based pages pass their page number
        // as the third argument to sortLibrary and to sendPlayerMessageFor.
        switch (MainActivity.currentPageIndex){
            case 1:
                //Songs:
                readyToRefresh = false;
                // Page 1: the inner list is hidden until the sort callback makes it visible again.
                listView = (PullToSortListViewAudioLib) rootView.findViewById(ResourceHelper.getViewId("audiolib_list"));
                ThemeBinder.bindSelectorDrawable((AbsListView)listView.getRefreshableView(), "queue_item_selector");
                ThemeBinder.bindDividerDrawable((ListView)listView.getRefreshableView(), "list_divider");
                ((EdgeEffectListView)listView.getRefreshableView()).setVisibility(View.INVISIBLE);
                listView.setOnRefreshListener(listRefreshListener);
                listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);

                // Only used for the count in the title; the track adapter itself is built when
                // messageHandler gets code 2.
                ArrayList<Item> items = MainActivity.getAllTracks(getActivity());
                trackAdapter = null;
                listView.setAdapter(null);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                listView.setOnPullEventListener(pullEventListener);
                listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);

                ((EdgeEffectListView)listView.getRefreshableView()).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Measures the drag handle once, from the second child of listView. Until
                        // such a row is laid out the touch is ignored and draggingRight keeps its
                        // last value.
                        if (dragBoundary < 0){
                            if (listView != null && listView.getChildAt(1) != null){
                                RelativeLayout dragFrame = (RelativeLayout)listView.getChildAt(1).findViewById(ResourceHelper.getViewId("rl_drager"));
                                if (dragFrame == null) return false;
                                dragBoundary = dragFrame.getRight();
                            } else {
                                return false;
                            }
                        }

                        // Example: with the handle's right edge at 96 px, a touch at x = 40 sets
                        // draggingRight and a touch at x = 200 clears it.
                        if (dragBoundary>event.getX()) {
                            draggingRight=true;
                        } else{
                            draggingRight=false;
                        }
                        // Returning false lets the list go on with the touch, so onItemClick still
                        // fires.
                        return false;
                    }
                });

                registerForContextMenu(listView);

                // Title is the all-tracks label plus the count, or 0 when the track list is null.
                titleText.setText(getString(ResourceHelper.getStringId("np_bottom_all_tracks"))
                        + " - "
                        + (items == null ? "0" : items.size()));

                topbarIconStyler.bind("lib_icon_all");

                backgroundImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
                backgroundImage.setImageDrawable(ResourceHelper.getDrawable2("lib_bg_all"));

                // The spinner shows from here until onSortChanged hides it.
                SortHelper helper = new SortHelper(getActivity().getApplicationContext());
                updateProgress.setVisibility(View.VISIBLE);
                helper.setListener(new SortHelper.SortListener() {
                    @Override
                    public void onSortChanged(int position) {
                        if (updateProgress != null)
                            updateProgress.setVisibility(View.GONE);
                        // Posted to run after the listener returns; it then drops the layout
                        // animation, shows the inner list, marks the page ready and lets a pending
                        // play animation finish.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ((EdgeEffectListView) listView.getRefreshableView())
                                        .setLayoutAnimation(null);
                                ((EdgeEffectListView) listView.getRefreshableView())
                                        .setVisibility(View.VISIBLE);
                                readyToRefresh = true;
                                finishPendingPlayAnimation();
                            }
                        });
                    }
                });
                // The same page number, 1, goes to the player through sendPlayerMessageFor.
                helper.sortLibrary(0, 0, 1, 0, -1, -1);

                MainActivity.sendPlayerMessageFor(0, 0, 1);
                break;
            case 2:
                // Page 2 reuses the list setup; its adapter is set later by messageHandler code 8
                // into cursorAdapter.
                listView = (PullToSortListViewAudioLib) rootView.findViewById(ResourceHelper.getViewId("audiolib_list"));
                ThemeBinder.bindSelectorDrawable((AbsListView)listView.getRefreshableView(), "queue_item_selector");
                ThemeBinder.bindDividerDrawable((ListView)listView.getRefreshableView(), "list_divider");
                listView.setVisibility(View.INVISIBLE);
                listView.setOnRefreshListener(listRefreshListener);
                listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);
                cursorAdapter = null;
                listView.setAdapter(null);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                listView.setOnPullEventListener(pullEventListener);
                listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);

                topbarIconStyler.bind("lib_icon_artist");

                backgroundImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
                backgroundImage.setImageDrawable(ResourceHelper.getDrawable2("lib_bg_artist"));

                // The artist list fades in from the sort callback after the spinner is hidden.
                helper = new SortHelper(getActivity().getApplicationContext());
                updateProgress.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                helper.setListener(new SortHelper.SortListener() {
                    @Override
                    public void onSortChanged(int position) {
                        if (updateProgress != null)
                            updateProgress.setVisibility(View.GONE);
                        showListAnimated();
                    }
                });
                helper.sortLibrary(0, 0, 2, 0, -1, -1);
                MainActivity.sendPlayerMessageFor(0, 0, 2);
                break;
            case 3:
                // Page 3 uses the grid instead of the list, so listView keeps whatever an earlier
                // page left in it.
                gridView = (PullToSortGridView) rootView.findViewById(ResourceHelper.getViewId("audiolib_gv_main"));
                ThemeBinder.bindSelectorDrawable(gridView.getRefreshableView(), "queue_item_selector");
                gridView.setVisibility(View.INVISIBLE);
                gridAdapter = null;
                gridView.setAdapter(null);
                gridView.setItemManager(MainActivity.smoothieManager);
                gridView.setOnItemClickListener(this);
                gridView.setOnItemLongClickListener(this);
                // Glide requests are paused while the grid scrolls and resumed once it comes to
                // rest.
                gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            Glide.with(activity).resumeRequests();
                        } else {
                            Glide.with(activity).pauseRequests();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
                gridView.setOnPullEventListener(pullEventListener);
                gridView.setOnRefreshListener(gridRefreshListener);
                gridView.setMode(PullToSortBase.PullMode.PULL_FROM_START);
                topbarIconStyler.bind("lib_icon_album");
                helper = new SortHelper(getActivity().getApplicationContext());
                gridView.setVisibility(View.INVISIBLE);
                // Alpha starts at 0 so showGridAnimated can fade the grid in.
                gridView.setAlpha(0.0f);
                helper.setListener(new SortHelper.SortListener() {
                    @Override
                    public void onSortChanged(int position) {
                        showGridAnimated();
                    }
                });
                helper.sortLibrary(0, 0, 3, 0, -1, -1);
                MainActivity.sendPlayerMessageFor(0, 0, 3);
                break;
            case 4:
                // Page 4 has the same setup as page 2 with the genre icon and background.
                listView = (PullToSortListViewAudioLib) rootView.findViewById(ResourceHelper.getViewId("audiolib_list"));
                ThemeBinder.bindSelectorDrawable((AbsListView)listView.getRefreshableView(), "queue_item_selector");
                ThemeBinder.bindDividerDrawable((ListView)listView.getRefreshableView(), "list_divider");
                listView.setVisibility(View.INVISIBLE);
                listView.setOnRefreshListener(listRefreshListener);
                listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);
                cursorAdapter = null;
                listView.setAdapter(null);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                listView.setOnPullEventListener(pullEventListener);
                listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);

                topbarIconStyler.bind("lib_icon_genre");

                backgroundImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
                backgroundImage.setImageDrawable(ResourceHelper.getDrawable2("lib_bg_genre"));

                helper = new SortHelper(getActivity().getApplicationContext());
                updateProgress.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                helper.setListener(new SortHelper.SortListener() {
                    @Override
                    public void onSortChanged(int position) {
                        if (updateProgress != null)
                            updateProgress.setVisibility(View.GONE);
                        showListAnimated();
                    }
                });
                helper.sortLibrary(0, 0, 4, 0, -1, -1);
                MainActivity.sendPlayerMessageFor(0, 0, 4);
                break;
            case 5:
                readyToRefresh = false;
                // Page 5 wires the same drag-handle touch test as page 1 plus the scroll listener
                // that drives the folder-up button.
                listView = (PullToSortListViewAudioLib) rootView.findViewById(ResourceHelper.getViewId("audiolib_list"));
                ThemeBinder.bindSelectorDrawable((AbsListView)listView.getRefreshableView(), "queue_item_selector");
                ThemeBinder.bindDividerDrawable((ListView)listView.getRefreshableView(), "list_divider");
                listView.setOnRefreshListener(listRefreshListener);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                listView.setOnPullEventListener(pullEventListener);
                listView.setOnScrollListener(topButtonScrollListener);

                ((EdgeEffectListView)listView.getRefreshableView()).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (dragBoundary < 0){
                            if (listView != null && listView.getChildAt(1) != null){
                                RelativeLayout dragFrame = (RelativeLayout)listView.getChildAt(1).findViewById(ResourceHelper.getViewId("rl_drager"));
                                if (dragFrame == null) return false;
                                dragBoundary = dragFrame.getRight();
                            } else {
                                return false;
                            }
                        }

                        if (dragBoundary>event.getX()) {
                            draggingRight=true;
                        } else{
                            draggingRight=false;
                        }
                        return false;
                    }
                });

                topFolderButton = (ImageView) rootView.findViewById(ResourceHelper.getViewId("button_top_folder"));
                ThemeBinder.bindBackgroundDrawable(topFolderButton, "button_folder_up_selector");
                // Handles row 0 as an unanimated folder tap. When a folder's contents are shown
                // that row is "../", so the list moves up one level; pull is then switched off.
                topFolderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleFolderItemClick(((EdgeEffectListView)listView.getRefreshableView())
                                .getChildAt(0),0,false);
                        listView.setMode(PullToSortBase.PullMode.DISABLED);
                    }
                });

                // Pulling stays off on the folder page until messageHandler code 4 turns it on.
                // FolderLoadTask sends that code when it finds the folder's first audio file, and
                // a file tap sends it as well.
                listView.setMode(PullToSortBase.PullMode.DISABLED);

                topbarIconStyler.bind("lib_icon_folder");

                backgroundImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
                backgroundImage.setImageDrawable(ResourceHelper.getDrawable2("lib_bg_folder"));

                MainActivity.sendPlayerMessageFor(0, 0, 5);
                listView.setVisibility(View.INVISIBLE);
                // Either shows the top-level folder list or reopens MainActivity.currentPath.
                loadFolderContents();
                break;
            case 6:
                listView = (PullToSortListViewAudioLib) rootView.findViewById(ResourceHelper.getViewId("audiolib_list"));
                ThemeBinder.bindSelectorDrawable((AbsListView)listView.getRefreshableView(), "queue_item_selector");
                ThemeBinder.bindDividerDrawable((ListView)listView.getRefreshableView(), "list_divider");
                listView.setVisibility(View.INVISIBLE);
                listView.setOnItemClickListener(this);
                // The playlist page has no pull-to-sort.
                listView.setMode(PullToSortBase.PullMode.DISABLED);
                topbarIconStyler.bind("lib_icon_playlist");

                backgroundImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId("audiolib_iv_background"));
                backgroundImage.setImageDrawable(ResourceHelper.getDrawable2("lib_bg_playlist"));
                // Fills the list right away and reveals it through the main looper.
                preparePlaylistsView(activity);
                break;
        }

        // Rebinds the fast-scroll thumb and re-registers the ResourceHelper change callback on the
        // view this page uses. The old attach listener and callback are removed first, so repeated
        // onCreateView calls do not stack them.
        if (MainActivity.currentPageIndex == 3){
            if (gridView != null){
                fastScrollStyler = new ThemeBinder.AbsListViewBinder(gridView.getRefreshableView(), "fastscroll_thumb_selector");

                if (gridAttachListener != null)
                    gridView.removeOnAttachStateChangeListener(gridAttachListener);

                if (gridRefreshCallback != null)
                    ResourceHelper.removeChangeListener(gridRefreshCallback);
                // On a ResourceHelper change the album adapter redraws its cells.
                gridRefreshCallback = new ResourceHelper.ChangeListener() {
                    @Override
                    public void getPositiveButton() {
                        Log.d("RefreshFrag3Adapter", "fire");

                        ((AlbumGridAdapter)gridView.getRefreshableView().getAdapter()).notifyDataSetChanged();
                    }
                };
                gridAttachListener =
                        ThemeBinder.bindWindowListener(gridView, gridRefreshCallback);
            }
        } else {
            if (listView != null){
                fastScrollStyler = new ThemeBinder.AbsListViewBinder(listView.getRefreshableView(), "fastscroll_thumb_selector");

                if (listAttachListener != null)
                    listView.removeOnAttachStateChangeListener(listAttachListener);

                if (listRefreshCallback != null)
                    ResourceHelper.removeChangeListener(listRefreshCallback);
                listRefreshCallback = new ResourceHelper.ChangeListener() {
                    @Override
                    public void getPositiveButton() {
                        Log.d("RefreshFrag3Adapter", "fire");
                        // Which adapters exist depends on the pages visited, so each one is
                        // null-checked before it is redrawn.
                        if (cursorAdapter != null)
                            cursorAdapter.notifyDataSetChanged();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                        if (folderNamesAdapter != null)
                            folderNamesAdapter.notifyDataSetChanged();
                        if (folderAdapter != null)
                            folderAdapter.notifyDataSetChanged();
                    }
                };
                listAttachListener =
                        ThemeBinder.bindWindowListener(listView, listRefreshCallback);
            }
        }


        // Other code reaches this fragment through MainActivity.playerHandler2; onDestroyView
        // clears the reference.
        MainActivity.playerHandler2 = new Handler(messageHandler);

        if (readyToRefresh)
            finishPendingPlayAnimation();

        return rootView;
    }

    /**
     * Hides the pull indicator, waits 100 ms, then fades the grid in over 100 ms. The indicator
     * returns on the final frame, when the animated value is exactly 1.0, and only while the
     * fragment still has an activity.
     */
    private void showGridAnimated(){
        gridView.setVisibility(View.VISIBLE);
        gridView.setAlpha(0.0f);
        gridView.setShowIndicator(false);
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (Float) animation.getAnimatedValue();
                        gridView.setAlpha(val);
                        if (val == 1.0f && getActivity() != null){
                            gridView.setShowIndicator(true);
                        }
                    }
                });
                anim.setDuration(100);
                anim.start();
            }
        }, 100);
    }

    /**
     * Makes the list visible at zero alpha and fades it to full over 100 ms; the sort callbacks
     * and loadFolderContents call it.
     */
    private void showListAnimated(){
        listView.setVisibility(View.VISIBLE);
        listView.setAlpha(0.0f);
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                listView.setAlpha(val);
            }
        });
        anim.setDuration(100);
        anim.start();
    }

    /**
     * Scrolls to the row saved before recreation; 0 counts as nothing saved, so the list stays at
     * the top.
     */
    private synchronized void restoreListSelection() {
        if((savedListPosition != 0) && (listView != null)) {
            listView.setSelection(savedListPosition);
        }
    }

    /**
     * Stores the first visible row of the inner list under "listItem", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null)
            outState.putInt("listItem",((EdgeEffectListView)listView.getRefreshableView()).getFirstVisiblePosition());
    }

    // Drops the list animations and briefly locks the pager after a track was started from here
    private void finishPendingPlayAnimation(){
        // Runs only when the playlist index is 0, NowPlayingFragment.flagPlaying is set and a list
        // exists. Clearing flagPlaying inside the delayed block keeps a later call from repeating
        // the sequence.
        if (MainActivity.currentPlaylistIndex == 0 && NowPlayingFragment.flagPlaying && listView != null)
        {
            ((EdgeEffectListView)listView.getRefreshableView()).clearAnimation();
            ((EdgeEffectListView)listView.getRefreshableView()).setLayoutAnimation(null);
            listView.clearAnimation();
            listView.setLayoutAnimation(null);
            listView.setShowIndicator(false);
            // Timing: 100 ms later the pager locks; 500 ms after that it unlocks and the pull
            // indicator returns.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.pager.lock();
                    NowPlayingFragment.flagPlaying = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.pager.unlock();
                            listView.setShowIndicator(true);
                        }
                    },500);
                }
            }, 100);
        }
    }


    /**
     * Builds the playlist page from the stored turns: four fixed entries, then one name per
     * database row, with a PlaylistItem per row in playlistInfos. It does nothing unless page 6 is
     * current and logs any exception instead of throwing.
     */
    public static void preparePlaylistsView(final Context c){
        try {
            if (MainActivity.currentPageIndex == 6){
                Log.i(logTag, "preparePlaylistsView");
                final MediaDatabase libraryDb = MediaDatabase.getInstance(c);
                // The old cursor is closed before the new one replaces it; the new one stays open
                // because onItemLongClick reads it later.
                closeCursor();
                currentCursor = libraryDb.getAllTurns();
                displayNames = new ArrayList<String>();
                playlistInfos = new ArrayList<PlaylistItem>();
                // Positions 0 to 3 are these fixed entries, which onItemClick opens as detail
                // screens; stored playlists start at position 4.
                displayNames.add(c.getResources().getString(ResourceHelper.getStringId("playlist_new_tracks")));
                displayNames.add(c.getResources().getString(ResourceHelper.getStringId("playlist_most_played")));
                displayNames.add(c.getResources().getString(ResourceHelper.getStringId("playlist_recently_played")));
                displayNames.add(c.getResources().getString(ResourceHelper.getStringId("playlist_never_played")));
                for (int i=0;i<currentCursor.getCount();i++){
                    currentCursor.moveToPosition(i);
                    // Column 1 is the shown name and column 0 goes into the PlaylistItem.
                    displayNames.add(currentCursor.getString(1));
                    PlaylistItem pi = new PlaylistItem(currentCursor.getInt(0),currentCursor.getString(1));
                    // The turn_is_open value goes into the item's position field; onItemClick
                    // reads it back with getPosition to see whether the playlist is already open.
                    pi.setPosition(currentCursor.getInt(currentCursor.getColumnIndex("turn_is_open")));
                    playlistInfos.add(pi);
                }
                playlistAdapter = new ArtistListAdapter(c,displayNames);

                listView.setAdapter(playlistAdapter);
                // Posted to the main looper so the title and visibility change on the UI thread
                // whichever thread calls this.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The count includes the four fixed entries; for example, three stored
                        // playlists show "- 7".
                        titleText.setText(activity.getResources().getString(ResourceHelper.getStringId("audiolob_cat_playlists")) + " - " + displayNames.size());
                        listView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks before deleting. The message carries the selection count from the track adapter on page
     * 1 or the folder adapter on page 5; OK calls deleteSelectedTracks and Cancel does nothing.
     */
    private void showDeleteDialog(){
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setIcon("menu_ic_delete");
        builder.setTitle(ResourceHelper.getStringId("dialog_delete_track_title"));
        if (MainActivity.currentPageIndex == 1){
            builder.setMessage(String.format(
                    getResources().getString(ResourceHelper.getStringId("dialog_delete_track_message")),
                    trackAdapter.getSelectedItems().size()));
        } else if (MainActivity.currentPageIndex == 5){
            builder.setMessage(String.format(
                    getResources().getString(ResourceHelper.getStringId("dialog_delete_track_folder_message")),
                    folderAdapter.getSelectedItems().size()));
        }
        builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteSelectedTracks();
            }
        }).setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Builds file URIs for the selection and opens a chooser for ACTION_SEND_MULTIPLE with a
     * wildcard MIME type.
     */
    private void shareSelectedTracks(){
        ArrayList<Uri> uris = new ArrayList<>();
        if (MainActivity.currentPageIndex == 1){
            for (Item item : trackAdapter.getSelectedItems()) {
                uris.add(Uri.fromFile(new File(item.getPath())));
            }
        } else if (MainActivity.currentPageIndex == 5){
            for (Track item : folderAdapter.getSelectedItems()) {
                // Hidden rows are folders and "../", so only files are shared from the folder
                // page.
                if (!item.isHidden())
                    uris.add(Uri.fromFile(new File(item.getPath())));
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("*/*");
        startActivity(Intent.createChooser(shareIntent, getString(ResourceHelper.getStringId("share_sound"))));
    }

    /**
     * Opens AddToPlaylistDialog for the selection. Page 1 names the source after the songs
     * category; page 5 names it after the folder of the first collected item.
     */
    private void showAddToPlaylistDialog(){
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        FragmentManager fm = getFragmentManager();
        Bundle args = new Bundle();
        args.putBoolean("fromQueue", false);
        args.putBoolean("fromAudiolibCategory", true);
        switch (MainActivity.currentPageIndex){
            case 1:
                args.putString("parentNameForList",
                        getResources().getString(ResourceHelper.getStringId("audiolob_cat_songs")));
                break;
            case 5:
                // Example: /sdcard/Music/Rock/a.mp3 is cut to /sdcard/Music/Rock and then to
                // "Rock".
                String path = collectItems(getActivity(), null).get(0).getPath()
                    .substring(0, collectItems(getActivity(), null).get(0).getPath().lastIndexOf("/"));
                args.putString("parentNameForList", path.substring(path.lastIndexOf("/")+1));
                break;
        }
        dialog.setArguments(args);
        dialog.show(fm, "fragment_dialog_add_to_playlist_context");
    }

    /**
     * With no current path, a background thread reads the library's folder list: a single folder,
     * when no root tag is set yet, is opened at once, and otherwise the paths become the top-level
     * list. With a current path, that folder is loaded directly.
     */
    private void loadFolderContents(){
        if (MainActivity.currentPath == null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    displayNames = new ArrayList<String>();
                    Cursor c = libraryDb.getFolders();
                    final int count = c.getCount();
                    // A library with one folder and no chosen root skips the folder list. The
                    // folder becomes both current path and tag, and handleFolderItemClick compares
                    // against the tag to decide when "../" returns to the top list.
                    if (count == 1 && MainActivity.currentTag == null){
                        c.moveToPosition(0);
                        MainActivity.currentPath = c.getString(1);
                        MainActivity.currentTag = MainActivity.currentPath;
                        if (getActivity() != null){
                            // startFolderLoad creates and runs an AsyncTask, so it is called on
                            // the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startFolderLoad(MainActivity.currentPath);
                                }
                            });
                        }
                        c.close();
                    } else {
                        for (int i = 0; i < count; i++){
                            c.moveToPosition(i);
                            displayNames.add(c.getString(1));
                        }
                        c.close();
                        // When primary external storage is emulated, each visited entry under its
                        // path is moved to index 0, ahead of the entries already passed.
                        if (Environment.isExternalStorageEmulated()){
                            String primaryStorage = Environment.getExternalStorageDirectory().getPath();
                            for (int i= (displayNames.size()-1);i>=0;i--){
                                if (displayNames.get(i).startsWith(primaryStorage)){
                                    String entry = displayNames.get(i);
                                    displayNames.remove(i);
                                    displayNames.add(0,entry);
                                }
                            }
                        }
                        Activity hostActivity = getActivity();
                        if (hostActivity != null) hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the fragment can be detached between
                                // posting and running.
                                if (getActivity() != null){
                                    folderNamesAdapter = new FolderListAdapter(getActivity(),
                                            displayNames);

                                    listView.setAdapter(folderNamesAdapter);
                                    ((EdgeEffectListView)listView.getRefreshableView())
                                            .setLayoutAnimation(null);
                                    subtitleText.setVisibility(View.GONE);
                                    // The title count is the number of folders the database
                                    // returned, before any reordering.
                                    titleText.setText(activity.getString(ResourceHelper.getStringId("audiolob_cat_folder")) + " - " + count);
                                    listView.setEnabled(true);
                                }
                            }
                        });
                    }
                    // Cleared on both branches so folder-page taps work again.
                    isBusy = false;
                    Activity listActivity = getActivity();
                    if (listActivity != null) listActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showListAnimated();
                        }
                    });
                }
            }).start();
        } else {
            startFolderLoad(MainActivity.currentPath);
        }
    }

    /**
     * Saves the current first visible row and its top offset.
     */
    private void saveScrollPosition(){
        saveScrollPosition(-1);
    }

    /**
     * Passes position, or the first visible row when position is negative, with the first child's
     * top offset (0 when there is no child) to NowPlayingFragment.setSavedScroll.
     */
    private void saveScrollPosition(int position){
        int firstVisiblePosition = ((EdgeEffectListView)listView.getRefreshableView())
                .getFirstVisiblePosition();
        View viewFirst = ((EdgeEffectListView)listView.getRefreshableView()).getChildAt(0);
        NowPlayingFragment.setSavedScroll(
                (position < 0 ? firstVisiblePosition : position),
                (viewFirst == null ? 0 : viewFirst.getTop()));
    }

    /**
     * Decides what a tap does on each page. A tap left of the drag handle toggles selection;
     * otherwise page 1 plays from the tapped track, pages 2 to 4 and the fixed playlist entries
     * open a detail screen, page 5 opens a folder or plays a file, and stored playlists open as a
     * queue tab.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
        // List positions above 0 are shifted down by one before they index the data; grid
        // positions are used as given. Example: list position 3 reads entry 2, and positions 0 and
        // 1 both read entry 0.
        if (position>0 && MainActivity.currentPageIndex!=3) {
            position=position-1;
        }
        // Selection branch. On page 5 index 0 is excluded, which is the "../" row when a folder's
        // contents are shown.
        if (draggingRight && (position > 0 || MainActivity.currentPageIndex != 5)){
            if (MainActivity.currentPageIndex == 1){
                ArrayList<Item> items = MainActivity.getAllTracks(getActivity());
                // The lowest bit of the track number is the selection mark: an even number gets it
                // set and an odd one has it cleared. Example: 6 becomes 7 and 7 becomes 6.
                if ((items.get(position).getTrackNumber() & 1) == 0){
                    items.get(position).setTrackNumber(items.get(position).getTrackNumber() | 1);
                } else {
                    items.get(position).setTrackNumber(items.get(position).getTrackNumber()& ~1);
                }
                trackAdapter.notifyDataSetChanged();
            } else if (MainActivity.currentPageIndex == 5){
                // Folder rows use the Track favorite flag as their selection mark; the bounds
                // check covers the top-level list, where folderItems is null.
                if (folderItems!= null && folderItems.size() > position && folderItems.get(position) !=null){
                    if (folderItems.get(position).isFavorite()){
                        folderItems.get(position).setFavorite(false);
                    } else {
                        folderItems.get(position).setFavorite(true);
                    }
                    folderAdapter.notifyDataSetChanged();
                }
            }

        } else {
            Log.i("Fragment3", "position  onClick= " + position);
            switch (MainActivity.currentPageIndex){
                case 1:
                    // Disabled to block further taps while the play sequence runs.
                    listView.setEnabled(false);
                    NowPlayingFragment.setEmptyState(0, false);

                    final Animator anim = AnimatorInflater.loadAnimator(getActivity(),
                            ResourceHelper.getAnimatorId("scale_in_out"));
                    anim.setTarget(view);

                    if (NowPlayingFragment.queueAdapter != null){
                        NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                    }

                    anim.start();
                    final int pos = position;
                    // Waits 350 ms for the scale animation, then switches to the first queue tab
                    // and starts the play sequence.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (FragmentTurn.tabHost != null){
                                FragmentTurn.tabHost.setCurrentTab(0);
                            }

                            MainActivity.deleteDialogOpen = true;

                            FragmentTurn.PlInfo pli = FragmentTurn.turnInfos.get(0);
                            int turnMode = pli.getMode();

                            final ArrayList<Item> items = MainActivity.getAllTracks(getActivity());
                            // Fast path: turn 0 has mode 1, holds as many items as the full track
                            // list, and the tapped track is not selected. If the turn also uses
                            // the library's sort, only the current index moves and playback starts
                            // at pos after 500 ms; otherwise the list swap animation runs and
                            // applyDefaultSort(pos) is called after it.
                            if (turnMode == 1
                                && MainActivity.itemsByPage.get(0).size() == items.size()
                                && (items.get(pos).getTrackNumber() & 1) == 0){

                                CachedPrefs preferences = CachedPrefs.getInstance(getActivity());
                                if (pli.getSortBy() == preferences.getInt("audiolib_sort_by", 0)
                                    && pli.getSortOrder() == preferences.getInt("audiolib_sort_order", 0)){
                                    MainActivity.currentIndex=pos;
                                    MainActivity.pager.scrollToPreviousDefault();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MainActivity.playlistHandler != null){
                                                Message msg = new Message();
                                                msg.obj = new int[]{2,0};
                                                MainActivity.playlistHandler.sendMessage(msg);
                                            }
                                            NowPlayingFragment.playTrackFromPlaylist(NowPlayingFragment.mainActivity,
                                                0, pos, true);
                                        }
                                    }, 500);

                                } else {
                                    MainActivity.pager.scrollToPreviousDefault();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            long animDelay = NowPlayingFragment.animateListSwap();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SortHelper helper = new SortHelper(getActivity());
                                                    helper.applyDefaultSort(pos);
                                                }
                                            }, animDelay);
                                        }
                                    }, 500);
                                }

                                saveScrollPosition();

                            } else {
                                MainActivity.pager.scrollToPreviousDefault();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        long animDelay = NowPlayingFragment.animateListSwap();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                int sortC = CachedPrefs.getInstance(getActivity())
                                                        .getInt("audiolib_sort_by", 0);
                                                int orderC = CachedPrefs.getInstance(getActivity())
                                                        .getInt("audiolib_sort_order", 0);
                                                // Slow path: a copy of the track list goes to
                                                // PrepareMusicListAfterSearchTask, whose last
                                                // argument is whether the tapped track carries the
                                                // selection bit.
                                                ArrayList<Item> copy = MainActivity.copyItems(items);

                                                // Clamps pos to the last index. Example: pos 12 with
                                                // 10 items starts at 9; an empty list gives -1 and
                                                // nothing is started.
                                                final int startPosition = (pos >= copy.size() ? (copy.size()-1) : pos);

                                                if (startPosition >= 0){
                                                    new PrepareMusicListAfterSearchTask(startPosition,
                                                            getActivity(), 0,
                                                            sortC, orderC,
                                                            (copy.get(startPosition).getTrackNumber() &1) > 0)
                                                            .execute(copy);

                                                    saveScrollPosition();
                                                    // When the tapped track was selected, every
                                                    // selection bit is cleared and the bar hidden.
                                                    if ((MainActivity.libraryItems.get(startPosition).getTrackNumber() &1) > 0){
                                                        trackAdapter.clearSelectedItems();
                                                        for (Item item : MainActivity.libraryItems) {
                                                            item.setTrackNumber(item.getTrackNumber() &~1);
                                                        }
                                                        trackAdapter.notifyDataSetChanged();
                                                        hideSelectBar(activity);
                                                    }
                                                }
                                            }
                                        }, animDelay);
                                    }
                                }, 500);

                            }
                        }
                    }, 350);

                    break;
                case 2:
                    listView.setEnabled(false);
                    view.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_play_pause"));

                    // Column 0 goes into MainActivity.counterV and column 1 becomes the detail
                    // screen's title.
                    currentCursor.moveToPosition(position);
                    MainActivity.counterV=currentCursor.getInt(0);
                    pendingTitle=currentCursor.getString(1);

                    openSelectedCategory();
                    // onCreate reopens the detail screen from this value after a fresh create.
                    MainActivity.currentPlaylistIndex = 1;
                    break;
                case 3:
                    if (listView != null)
                        listView.setEnabled(false);
                    gridView.setEnabled(false);
                    currentCursor.moveToPosition(position);
                    // The album row comes from the grid adapter's cursor; its album name and _id
                    // are stored in MainActivity for the detail screen.
                    Cursor c = (Cursor) gridAdapter.getItem(position);
                    MainActivity.selectedAlbum=c.getString(c.getColumnIndex("album"));
                    MainActivity.counterW=c.getInt(c.getColumnIndex("_id"));

                    pendingTitle=MainActivity.selectedAlbum;

                    openSelectedCategory();
                    MainActivity.currentPlaylistIndex = 2;
                    break;
                case 4:
                    listView.setEnabled(false);
                    view.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_play_pause"));

                    currentCursor.moveToPosition(position);
                    pendingTitle=currentCursor.getString(1);

                    MainActivity.counterY=currentCursor.getInt(0);
                    openSelectedCategory();
                    MainActivity.currentPlaylistIndex = 3;
                    break;
                case 5:
                    // isBusy stays set until a folder load or the file-play sequence clears it, so
                    // taps made in between are ignored.
                    if (!isBusy){
                        isBusy = true;
                        NowPlayingFragment.setEmptyState(0, false);
                        listView.setMode(PullToSortBase.PullMode.DISABLED);
                        handleFolderItemClick(view, position, true);
                        // Counts only file rows up to the first visible one, matching the play
                        // list prepareFolderCursor builds from non-hidden tracks. Example: first
                        // visible row 3 with rows "../", SubA, a.mp3, b.mp3 gives 3 - 2 = 1.
                        int prevVis = listView.getFirstVisiblePosition();
                        if (folderItems != null){
                            for(int i = 0; i <= listView.getFirstVisiblePosition(); ++i){
                                if(folderItems.get(i).getPath() == null
                                        || folderItems.get(i).getPath().length() == 0){
                                    --prevVis;
                                    continue;
                                }
                                File temp = new File(folderItems.get(i).getPath());
                                if(temp.isDirectory()){
                                    --prevVis;
                                }
                            }
                        }
                        saveScrollPosition(prevVis);
                    }

                    break;
                case 6:
                    listView.setEnabled(false);
                    // Rows above 3 are stored playlists, and infoIndex maps them back to
                    // playlistInfos. Example: position 5 uses playlistInfos[1].
                    if (position > 3){
                        String playlistName=displayNames.get(position);
                        int infoIndex = position-4;
                        final int turnId=playlistInfos.get(infoIndex).getType();
                        int open=playlistInfos.get(infoIndex).getPosition();
                        // A closed playlist is marked open and ordered after the last turn, the
                        // turns are reloaded in the background, and the tabs are rebuilt on the UI
                        // thread. Example: a last turn with order 7 gives the new one order 8.
                        if (open!=1){
                            playlistInfos.get(infoIndex).setPosition(1);
                            new AsyncTask<Void,Void,Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Log.d("AsyncTask", "Fragment3 1277 start");
                                    libraryDb.setTurnOpen(turnId, 1);
                                    int lastTurnOrderInArray = FragmentTurn.turnInfos.get(FragmentTurn.turnInfos.size() - 1).getTurnId();
                                    int lastTurnOrder = libraryDb.getTurnOrder(lastTurnOrderInArray);
                                    libraryDb.setTurnOrder(turnId, lastTurnOrder + 1);
                                    FragmentTurn.loadTurns(FragmentTurn.activity);
                                    MainActivity.queueTabPosition = turnId;
                                    Log.d("AsyncTask", "Fragment3 1277 end");
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), FragmentTurn.activity);
                                    FragmentTurn.scrollToTab(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition));
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.pager.scrollToPreviousDefault();
                                            listView.setEnabled(true);
                                        }
                                    });
                                }
                            }.execute();
                        } else {
                            // Already open: switch to its tab by id and scroll the pager back.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentTurn.tabHost.setCurrentTabByTag(String.valueOf(turnId));
                                    FragmentTurn.scrollToTab(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition));
                                    MainActivity.pager.scrollToPreviousDefault();
                                    listView.setEnabled(true);
                                }
                            });
                        }
                    }else{
                        // Fixed entries 0 to 3 store their position in MainActivity.backStackDepth
                        // and open a detail screen under playlist index 5.
                        MainActivity.backStackDepth=position;
                        MainActivity.currentPlaylistIndex = 5;
                        openSelectedCategory();
                        listView.setEnabled(true);
                    }
                    break;
            }
        }
    }

    /**
     * Handles a folder-page row. A directory opens, or "../" of the chosen root returns to the
     * top-level list; a file starts playback of the folder, or only its selected files when the
     * tapped one is selected; with no folder contents the row opens that top-level folder. animate
     * controls the highlight, the scale animation and the 350 ms wait before acting.
     */
    private void handleFolderItemClick(final View view, final int position, final boolean animate) {
        Log.d(logTag, "FolderItemClick Pos="+position+" Animated="+animate);
        listView.setEnabled(false);
        // Unanimated calls, from the folder-up button and message code 10, hide the list until the
        // next load shows it.
        if (!animate)
            listView.setVisibility(View.INVISIBLE);
        // Selected rows keep their look; other tapped rows get the play highlight.
        if (animate
                && (folderItems == null || folderItems.size() <= position || !folderItems.get(position).isFavorite()))
            view.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_play_pause"));

        final Animator anim;
        // Only files get the scale animation; folders and "../" open without it.
        if (folderItems != null && folderItems.size() > position && !new File(folderItems.get(position).getPath()).isDirectory()){
            anim = AnimatorInflater.loadAnimator(getActivity(),
                    ResourceHelper.getAnimatorId("scale_in_out"));
        } else {
            anim = null;
        }

        if (anim != null) anim.setTarget(view);

        view.post(new Runnable() {
            @Override
            public void run() {
                if (animate && anim != null){
                    anim.start();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "FolderItemClick Handler");
                        if (folderItems != null && folderItems.size() > position){
                            File file = new File(folderItems.get(position).getPath());
                            if(file.isDirectory()){
                                readyToRefresh = false;
                                MainActivity.deleteDialogOpen=false;
                                // Check whether ".." or a sub folder was clicked
                                String tempDir=folderItems.get(position).getPath();
                                String tempParent;
                                // tempParent is the parent of the chosen root folder, and a tapped
                                // path equal to it is the root's "../". Example: with root
                                // /storage/emulated/0/Music its "../" points at
                                // /storage/emulated/0 and leads back to the folder list, while
                                // "../" deeper inside opens the parent folder. With the tag unset
                                // or gone from disk, tempParent equals tempDir and the tap returns
                                // to the list.
                                if (MainActivity.currentTag != null
                                        && new File(MainActivity.currentTag).exists()){
                                    tempParent = new File(MainActivity.currentTag).getParent();
                                } else {
                                    tempParent = tempDir;
                                }
                                Log.d(logTag, "FolderItemClick dirPath="+tempDir+"dirParent="+tempParent);
                                if(tempDir.equals(tempParent)){
                                    MainActivity.currentPath=null;
                                    folderItems = null;
                                    loadFolderContents();

                                } else {
                                    // An unreadable folder shows a dialog instead of loading.
                                    if(file.canRead()){
                                        MainActivity.currentPath = folderItems.get(position).getPath();
                                        Log.d(logTag, "FolderItemClick file.canRead() -> " + MainActivity.currentPath);
                                        startFolderLoad(folderItems.get(position).getPath());
                                    } else{
                                        Log.d(logTag, "FolderItemClick file.can'tRead()");
                                        new BaseDialog.Builder(getActivity())
                                                .setIcon("lib_icon_folder")
                                                .setTitle("[" + file.getName() + "] folder can't be read!")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    }
                                }
                            } else {
                                Log.d(logTag, "FolderItemClick it's a file");
                                // Play path: switch to the first queue tab and scroll the pager
                                // back, wait 500 ms, run the list swap animation, then build the
                                // play list once its delay has passed.
                                if (folderThread == null){
                                    MainActivity.deleteDialogOpen=true;
                                    getActivity().runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            if (FragmentTurn.tabHost != null){
                                                FragmentTurn.tabHost.setCurrentTab(0);
                                            }
                                            MainActivity.pager.scrollToPreviousDefault();
                                        }
                                    });


                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            long animDelay = NowPlayingFragment.animateListSwap();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // prepareFolderCursor reads this copy on its
                                                    // background thread.
                                                    final ArrayList<Track> copy = new ArrayList<>();
                                                    for(Track i : folderItems){
                                                        Track toCopy = new Track();
                                                        toCopy = i.copy();
                                                        copy.add(toCopy);
                                                    }
                                                    // The tapped row's favorite flag decides whether
                                                    // only selected files are played.
                                                    prepareFolderCursor(copy, position, folderItems.get(position).isFavorite());

                                                    saveScrollPosition();

                                                    // After playing a selection, every folder row is
                                                    // unselected and the bar hidden.
                                                    if (folderItems.get(position).isFavorite()){
                                                        folderAdapter.clearSelection();
                                                        for (Track item : folderItems) {
                                                            item.setFavorite(false);
                                                        }
                                                        folderAdapter.notifyDataSetChanged();
                                                        hideSelectBar(activity);
                                                    }
                                                    isBusy = false;
                                                }
                                            }, animDelay);
                                        }
                                    }, 500);

                                    if (!folderItems.get(position).isFavorite())
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setBackgroundResource(android.R.color.transparent);
                                            }
                                        });

                                    folderThread = null;

                                } else {
                                    if (!folderItems.get(position).isFavorite())
                                        view.setBackgroundResource(android.R.color.transparent);
                                    listView.setEnabled(true);
                                }
                                MainActivity.deleteDialogOpen=true;
                                if (!folderItems.get(position).isFavorite())
                                    view.setBackgroundResource(android.R.color.transparent);

                                // Code 4 switches the list back to pull from start.
                                if (MainActivity.playerHandler2 != null){
                                    Message msg = new Message();
                                    msg.obj = new int[]{4};
                                    MainActivity.playerHandler2.sendMessage(msg);
                                }
                            }
                        } else {
                            // Top-level list: the tapped path becomes both the root tag that "../"
                            // is compared with and the current path.
                            MainActivity.currentTag = displayNames.get(position);
                            MainActivity.currentPath = displayNames.get(position);
                            startFolderLoad(displayNames.get(position));
                        }
                    }
                }, (animate && anim != null ? 350 : 0));
            }
        });

    }

    /**
     * Factory for the long-press track dialog; a subclass can override it to supply another
     * dialog.
     */
    protected TrackLongClickDialog createTrackDialog() {
        return new TrackLongClickDialog();
    }

    /**
     * Shows a context dialog for the pressed row after a short vibration, with arguments that
     * depend on the page. The work runs on a new thread and each dialog is shown through
     * runOnUiThread; returning true keeps the press from also counting as a tap.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        int tempPos = position;
        // Same position shift as onItemClick: list positions above 0 drop by one, grid positions
        // are used as given.
        if (position>0 && MainActivity.currentPageIndex!=3) {
            tempPos=position-1;
        }

        final int pos = tempPos;
        view.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The vibration length comes from the player service setting; any
                            // failure is only logged.
                            Vibrator vi = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            vi.vibrate(MainActivity.playerService.getGlobalSetting());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final FragmentManager fm = getFragmentManager();
                        switch (MainActivity.currentPageIndex){
                            case 1:
                                final TrackLongClickDialog trackDialog = createTrackDialog();
                                Bundle args = new Bundle();
                                ArrayList<Item> items = MainActivity.getAllTracks(getActivity());
                                args.putString("trackTitle", items.get(pos).getTitle());
                                args.putString("trackArtist", items.get(pos).getArtist());
                                args.putString("parentNameForList",
                                        getResources().getString(ResourceHelper.getStringId("audiolob_cat_songs")));
                                args.putInt("trackPosition", pos);
                                trackDialog.setArguments(args);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackDialog.show(fm, "fragment_dialog_audiolib_context");
                                    }
                                });
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                final ContextDialogAudiolib contextAudio = new ContextDialogAudiolib();
                                args = new Bundle();
                                // Playlist rows above 3 map to cursor row pos - 4, matching
                                // preparePlaylistsView; example: pos 6 reads row 2. Other pages
                                // read row pos.
                                currentCursor.moveToPosition(MainActivity.currentPageIndex == 6 && pos > 3 ? pos - 4 : pos);
                                args.putInt("audiolibCategoryId", currentCursor.getInt(0));
                                args.putString("audiolibCategoryName", currentCursor.getString(1));
                                contextAudio.setArguments(args);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        contextAudio.show(fm, "fragment_dialog_audiolib_context");
                                    }
                                });
                                break;
                            case 5:
                                if (folderItems != null){
                                    // Files get the track dialog, labelled with their parent
                                    // folder name.
                                    if (!folderItems.get(pos).isHidden()){
                                        final TrackLongClickDialog trackDialog2 = createTrackDialog();
                                        args = new Bundle();
                                        args.putString("audiolibFolderPath",
                                                folderItems.get(pos).getPath());
                                        args.putString("trackTitle",
                                                folderItems.get(pos).getTitle());
                                        args.putString("trackArtist",
                                                folderItems.get(pos).getArtist());
                                        // Example: /x/Rock/a.mp3 gives "Rock".
                                        String path = folderItems.get(pos).getPath()
                                                .substring(0, folderItems.get(pos).getPath().lastIndexOf("/"));
                                        args.putString("parentNameForList", path.substring(path.lastIndexOf("/")+1));
                                        trackDialog2.setArguments(args);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackDialog2.show(fm, "fragment_dialog_audiolib_context");
                                            }
                                        });
                                    } else {
                                        // Folders and "../" get the folder dialog, labelled with
                                        // the last segment of their path.
                                        final ContextDialogAudiolib folderDialog = new ContextDialogAudiolib();
                                        args = new Bundle();
                                        args.putString("audiolibFolderPath",
                                                folderItems.get(pos).getPath());
                                        args.putString("parentNameForList",
                                                folderItems.get(pos).getPath()
                                                        .substring(folderItems.get(pos).getPath().lastIndexOf("/")+1));
                                        folderDialog.setArguments(args);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                folderDialog.show(fm, "fragment_dialog_audiolib_context");
                                            }
                                        });
                                    }

                                } else if (displayNames != null){
                                    // Top-level list rows pass the path with a trailing slash and
                                    // set audiolibFolderPathUpper.
                                    final ContextDialogAudiolib folderDialog = new ContextDialogAudiolib();
                                    args = new Bundle();
                                    args.putString("audiolibFolderPath",
                                            displayNames.get(pos) + "/");
                                    args.putBoolean("audiolibFolderPathUpper", true);
                                    folderDialog.setArguments(args);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            folderDialog.show(fm, "fragment_dialog_audiolib_context");
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }).start();
            }
        });

        return true;
    }

    /**
     * animateSelectBarIn sets the spacer to the select bar's height and hideSelectBar resets it to
     * 0.
     */
    public static void setBottomSpacer(int height){
        listView.setViewBottomSpacer(height);
    }

    public static void showSelectBar(Context context){
        animateSelectBarIn(context, -1);
    }

    /**
     * Slides the bar up only when it is not visible yet and the list and size view exist. After
     * twice the animation's duration the list gets a bottom spacer of the bar's height, and when
     * pos is the third row from the end the list also scrolls up by that height.
     */
    public static void animateSelectBarIn(Context context, final int pos){
        if (selectBar.getVisibility() != View.VISIBLE && listView != null && selectBarForSize != null){
            final Animation anim = AnimationUtils.loadAnimation(context, ResourceHelper.getAnimId("slide_up"));
            selectBar.startAnimation(anim);
            selectBar.setVisibility(View.VISIBLE);

            updateSelectionSummary();

            final int count = ((EdgeEffectListView)listView.getRefreshableView()).getCount();
            final int height = selectBarForSize.getHeight();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBottomSpacer(height);
                    // Example: with 20 rows, pos 17 triggers the scroll.
                    if (pos == count-3)
                        ((EdgeEffectListView)listView.getRefreshableView())
                                .smoothScrollBy(height, (int)anim.computeDurationHint() * 2);
                }
            }, anim.computeDurationHint() * 2);
        }
    }

    /**
     * Only acts on a visible bar; the spacer is removed at once rather than after the slide.
     */
    public static void hideSelectBar(Context context){
        if (selectBar.getVisibility() == View.VISIBLE){
            Animation anim = AnimationUtils.loadAnimation(context, ResourceHelper.getAnimId("slide_down"));
            selectBar.startAnimation(anim);
            selectBar.setVisibility(View.GONE);
            setBottomSpacer(0);
        }
    }

    /**
     * Appends the selection count to the localized label and shows the summed size through
     * MiscUtils.formatSize with " Mb".
     */
    public static void updateSelectionSummary(){
        String res = activity.getResources().getString(ResourceHelper.getStringId("now_playing_selected"));

        long length = 0;
        // Page 1 reads each file's length from disk; page 5 uses the sizes stored on the Track
        // rows.
        if (MainActivity.currentPageIndex == 1){
            for (Item item : trackAdapter.getSelectedItems()) {
                length+=new File(item.getPath()).length();
            }

            res += trackAdapter.getSelectedItems().size();
        } else if (MainActivity.currentPageIndex == 5){
            for (Track item : folderAdapter.getSelectedItems()) {
                length+=item.getSize();
            }

            res += folderAdapter.getSelectedItems().size();
        }
        selectedCountText.setText(res);
        selectedSizeText.setText(new MiscUtils().formatSize(length) + " Mb");
    }

    /**
     * Page 1 deletes every library item carrying the selection bit. Page 5 collects the selected
     * rows, expands folders to their contents, deletes them, clears the selection and reloads the
     * current folder.
     */
    private void deleteSelectedTracks(){
        if (MainActivity.currentPageIndex == 1){
            ArrayList<String> paths = new ArrayList<>();
            for (Item item : MainActivity.libraryItems) {
                if ((item.getTrackNumber() & 1) > 0){
                    paths.add(item.getPath());
                }
            }
            new MediaScanner(activity).deleteTracks(paths);
        } else if (MainActivity.currentPageIndex == 5){
            int count = folderAdapter.getCount();
            Log.i("qqq", "PATH - " + MainActivity.currentPath);
            ArrayList<String> paths = new ArrayList<>();
            while (count > 0){
                count--;
                // Walks the adapter from the last row down to row 0.
                Track item = (Track) folderAdapter.getItem(count);
                if (item.isFavorite()){
                    paths.add(item.getPath());
                }
            }
            deleteFilesRecursively(paths);
            folderAdapter.getSelectedItems().clear();
            hideSelectBar(getActivity());
            startFolderLoad(MainActivity.currentPath);
        }
    }

    /**
     * Expands each existing path to its contents and then the path itself, and passes the whole
     * list to MediaScanner.deleteTracks; paths that no longer exist are skipped.
     */
    public static void deleteFilesRecursively(ArrayList<String> paths){
        ArrayList<String> allPaths = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()){
                for (String child : listFilesRecursively(file)) {
                    allPaths.add(child);
                }
                allPaths.add(file.getPath());
            }
        }
        new MediaScanner(activity).deleteTracks(allPaths);
    }

    /**
     * Single-path version: contents first, then the file or folder itself.
     */
    public static void deleteFileRecursively(File file){
        ArrayList<String> paths = listFilesRecursively(file);
        paths.add(file.getPath());
        new MediaScanner(activity).deleteTracks(paths);
    }

    // Children come before their folder so the folder is empty when it gets deleted
    public static ArrayList<String> listFilesRecursively(File file){
        // Example: folder A holding B/x.mp3 and y.mp3 gives A/B/x.mp3 and A/B before A/y.mp3 when
        // B is listed first; a plain file gives an empty list.
        ArrayList<String> paths = new ArrayList<>();
        if (file.isDirectory()){
            for (File child : file.listFiles()) {
                if (child.exists()){
                    if (child.isDirectory()){
                        for (String path : listFilesRecursively(child)) {
                            paths.add(path);
                        }
                    }
                    paths.add(child.getPath());
                }
            }
        }
        return paths;
    }

    /**
     * Same fragment creation as openCategoryFragment, but passes pendingTitle as the parent name
     * and, once the commit is issued, re-enables the grid or list that the tap disabled.
     */
    private void openSelectedCategory(){
        final FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        ArtistAlbumLibraryFragment frags = null;
        try{
            frags = (ArtistAlbumLibraryFragment)Fragment1.artistScreenClass.newInstance();
        } catch (Exception e){
            e.printStackTrace();
        }

        if (frags == null)
            frags = ArtistAlbumLibraryFragment.newInstance();
        frags.setParentName(pendingTitle);
        fragTransaction.replace(ResourceHelper.getViewId("audiolib_fl_container"), frags);
        fragTransaction.addToBackStack(null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragTransaction.commit();
                if (MainActivity.currentPageIndex == 3){
                    gridView.setEnabled(true);
                } else {
                    listView.setEnabled(true);
                }
            }
        });
    }

    /**
     * folderPath must be set before the task is created, because FolderLoadTask reads it in a
     * field initializer. The thread pool executor lets the load run beside tasks on the default
     * serial executor.
     */
    private void startFolderLoad(String path){
        folderPath = path;
        new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a merged cursor over the folder's playable tracks on a background thread, then hands
     * it with the start index and the folder sort settings to PrepareCursorTask. Example: rows
     * "../", Sub, a.mp3, b.mp3 (selected) with b tapped give [b.mp3] and index 0 when
     * selectedOnly, or [a.mp3, b.mp3] and index 1 otherwise.
     */
    private void prepareFolderCursor(ArrayList<Track> tracks, int position, final boolean selectedOnly){
        new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                int startIndex = 0;
                Log.d("AsyncTask", "Fragment3 2254 start");
                folderPaths.size();
                int clickedPosition = (Integer) params[0];
                ArrayList<Track> list = (ArrayList<Track>) params[1];
                // Refilled with the play list only: non-hidden rows, and when selectedOnly just
                // the selected ones.
                folderPaths.clear();
                for (Track track : list) {
                    if (!track.isHidden() && (track.isFavorite() || !selectedOnly)){
                        folderPaths.add(track.getPath());
                    }
                }
                int size = folderPaths.size();
                Cursor[] cursors = new Cursor[size];
                int i = 0;
                while (i < size){
                    try {
                        // startIndex is the play-list index of the tapped track's path; if that
                        // path is not in the list, 0 is used.
                        if (list.get(clickedPosition).getPath().equals(folderPaths.get(i))){
                            startIndex = i;
                        }
                        cursors[i] = folderQuery.queryTrackByPath(folderPaths.get(i));
                        i++;
                        continue;
                    } catch (Exception e){
                        Log.e("ERROR:prSoCu::", e.getMessage());
                    }
                    break;
                }
                Log.i("test", "pos = " + startIndex);
                // With no playable tracks currentCursor becomes null and onPostExecute starts
                // nothing.
                currentCursor = cursors.length > 0 ? new MergeCursor(cursors) : null;
                Log.d("AsyncTask", "Fragment3 2254 end");
                return startIndex;
            }

            @Override
            protected void onPostExecute(Integer startIndex) {
                int sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_folder_sort_by", 0);
                int sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_folder_sort_order", 0);
                if (currentCursor != null){
                    new PrepareCursorTask(startIndex, getActivity(), 0, sortBy, sortOrder, -1)
                            .execute(new Cursor[]{currentCursor});
                }
            }
        }.execute(position, tracks);
    }

    /**
     * Closes and clears currentCursor; an already closed cursor is left in place.
     */
    public static void closeCursor(){
        if (currentCursor != null && !currentCursor.isClosed()){
            currentCursor.close();
            currentCursor = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Reset so a later instance starts at the top instead of a stale row.
        savedListPosition = 0;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Keeps the folder selection in MainActivity.mediaEntries; FolderLoadTask marks matching
        // rows and onResume re-adds them once the view is rebuilt.
        if (folderAdapter != null){
            Log.d(logTag, "onDestroyView ");
            MainActivity.mediaEntries.clear();
            MainActivity.mediaEntries = new ArrayList<>(folderAdapter.getSelectedItems());
        }

        // Stops messages from reaching a handler whose views are gone.
        MainActivity.playerHandler2 = null;
    }

    private class DeleteClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    }

    private class ShareClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            shareSelectedTracks();
        }
    }

    private class AddToPlaylistClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            showAddToPlaylistDialog();
        }
    }

    // plays the selected tracks
    private class PlayAllClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Scrolls the pager back, waits 500 ms, runs the list swap animation and then queues
            // the selection: page 1 hands the library list to PrepareMusicListAfterSearchTask, and
            // page 5 hands the collected items to PrepareMusicListTask.
            MainActivity.pager.scrollToPreviousDefault();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.currentPageIndex == 1){
                        long animDelay = NowPlayingFragment.animateListSwap();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Stored sort values are mapped to resource ids by SortMapper
                                // before they are passed on.
                                int sortC = SortMapper.toResourceId(
                                        CachedPrefs.getInstance(getActivity())
                                                .getInt("audiolib_sort_by", 0));
                                int orderC = SortMapper.toResourceId(
                                        CachedPrefs.getInstance(getActivity())
                                                .getInt("audiolib_sort_order", 0));
                                new PrepareMusicListAfterSearchTask(
                                        0,
                                        getActivity(),
                                        0,
                                        sortC,
                                        orderC,
                                        true)
                                        .execute(MainActivity.libraryItems);

                                trackAdapter.clearSelectedItems();
                                hideSelectBar(activity);
                            }
                        }, animDelay);

                    } else if (MainActivity.currentPageIndex == 5){
                        long animDelay = NowPlayingFragment.animateListSwap();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null){
                                    int sortC = SortMapper.toResourceId(
                                            CachedPrefs.getInstance(getActivity())
                                                    .getInt("inside_folder_sort_by", 0));
                                    int orderC = SortMapper.toResourceId(
                                            CachedPrefs.getInstance(getActivity())
                                                    .getInt("inside_folder_sort_order", 0));
                                    // Every collected item gets track number 1, which sets the
                                    // selection bit used on page 1.
                                    ArrayList<Item> copy = collectItems(getActivity(), null);
                                    for (Item item : copy) {
                                        item.setTrackNumber(1);
                                    }
                                    new PrepareMusicListTask(
                                            0,
                                            getActivity(),
                                            0,
                                            sortC,
                                            orderC,
                                            true,
                                            null)
                                            .execute(copy);
                                    folderAdapter.clearSelection();
                                    if (folderItems != null){
                                        for (Track item : folderItems) {
                                            item.setFavorite(false);
                                        }
                                    }
                                    folderAdapter.notifyDataSetChanged();
                                    hideSelectBar(activity);
                                }
                            }
                        }, animDelay);
                    }
                }
            }, 500);
        }
    }

    /**
     * Turns the folder selection (path null) or a given path into library items: folders are
     * expanded to the library tracks under them and files are looked up one by one. Results go
     * into the static collectedItems, which the next call replaces.
     */
    public static ArrayList<Item> collectItems(final Context context, String path){
        collectedItems = new ArrayList<>();

        if (path == null){
            for (Track track : folderAdapter.getSelectedItems()){
                // Hidden rows other than "../" are folders; "../" and files go through
                // findItemByPath.
                if (track.isHidden() && !track.getTitle().equals("../")){
                    File[] files = new File(track.getPath()).listFiles();
                    if (files != null) for (File file : files) {
                        collectItemsFrom(file, context);
                    }
                } else {
                    Item item = findItemByPath(track.getPath(), context);
                    if (item != null)
                        collectedItems.add(item);
                }
            }
        } else {
            File root = new File(path);
            if (root.isDirectory()){
                File[] files = root.listFiles();
                if (files != null) for (File file : files) {
                    collectItemsFrom(file, context);
                }
            } else {
                Item item = findItemByPath(root.getPath(), context);
                if (item != null)
                    collectedItems.add(item);
            }
        }

        return collectedItems;
    }

    /**
     * Reads the first song row for the path into an Item and closes the cursor; it returns null
     * when there is no row. If the path also appears in MainActivity.itemsByPage.get(1), the
     * item's disc number is set to 1.
     */
    public static Item findItemByPath(String path, final Context context){
        Item item = null;
        MediaDatabase mdb = MediaDatabase.getInstance(context);
        Cursor songCursor = mdb.getSongByPath(path);
        if (songCursor != null){
            Log.i("getItemFromCursorByPath", "songCursor.getCount()" +songCursor.getCount());
            if (songCursor.getCount() > 0){
                songCursor.moveToFirst();
                String albumName = MainActivity.getTrackName(mdb, songCursor.getInt(songCursor.getColumnIndex("album_id")));
                item = new Item(songCursor.getInt(songCursor.getColumnIndex("_id")),
                        songCursor.getString(songCursor.getColumnIndex("title")),
                        songCursor.getInt(songCursor.getColumnIndex("artist_id")),
                        songCursor.getInt(songCursor.getColumnIndex("album_id")),
                        songCursor.getString(songCursor.getColumnIndex("_data")),
                        songCursor.getLong(songCursor.getColumnIndex("duration")),
                        songCursor.getString(songCursor.getColumnIndex("_display_name")),
                        songCursor.getString(songCursor.getColumnIndex("artist")),
                        songCursor.getString(songCursor.getColumnIndex("album")),
                        songCursor.getInt(songCursor.getColumnIndex("_id")),
                        0,
                        0,
                        songCursor.getInt(songCursor.getColumnIndex("favorite")),
                        songCursor.getInt(songCursor.getColumnIndex("year")),
                        songCursor.getLong(songCursor.getColumnIndex("date_added")),
                        songCursor.getLong(songCursor.getColumnIndex("file_date")),
                        songCursor.getInt(songCursor.getColumnIndex("_id")),
                        songCursor.getInt(songCursor.getColumnIndex("track")),
                        songCursor.getLong(songCursor.getColumnIndex("listing_count")),
                        albumName);
            }

            songCursor.close();
        }

        for (Item item1 : MainActivity.itemsByPage.get(1)) {
            if (item1 != null && item1.getPath() != null
                    && item != null && item.getPath() != null){
                if (item1.getPath().equals(item.getPath())){
                    item.setDiscNumber(1);
                }
            }
        }

        return item;
    }

    /**
     * Folders match library items whose path starts with the folder path plus a separator; files
     * are looked up in the database.
     */
    private static void collectItemsFrom(File root, Context context){
        if (root.isDirectory()){
            for (Item item : MainActivity.libraryItems) {
                // The separator keeps /Music/Rock from taking in files under /Music/Rock2.
                if (item.getPath().startsWith(root.getPath() + File.separator)){
                    collectedItems.add(item);
                }
            }
        } else {
            Item item = findItemByPath(root.getPath(), context);
            if (item != null)
                collectedItems.add(item);
        }
    }

    /**
     * Fades the glow in on press and out on release or cancel, hiding it once the fade-out's
     * duration has passed.
     */
    private class TopBarTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final Animation anim;
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    anim = AnimationUtils.loadAnimation(activity, ResourceHelper.getAnimId("fast_fade_in"));
                    topbarGlow.setVisibility(View.VISIBLE);
                    topbarGlow.startAnimation(anim);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    anim = AnimationUtils.loadAnimation(activity, ResourceHelper.getAnimId("fast_fade_out"));
                    topbarGlow.startAnimation(anim);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topbarGlow.setVisibility(View.INVISIBLE);
                        }
                    }, anim.computeDurationHint());
                    break;
            }
            return false;
        }
    }

    /**
     * Decodes int[] messages: element 0 is the code and some codes read further elements. Unknown
     * codes return false.
     */
    Handler.Callback messageHandler = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            final int code = ((int[])msg.obj)[0];
            switch (code){
                // Code 2: redraw the album grid, or on page 1 build the track adapter from the
                // full track list, show the bar if anything is selected and restore the saved row.
                case 2:
                    if (MainActivity.currentPageIndex == 3){
                        gridAdapter.notifyDataSetChanged();
                    } else if (MainActivity.currentPageIndex == 1){
                        ArrayList<Item> items = MainActivity.getAllTracks(getActivity());
                        trackAdapter = new ItemListAdapter(activity, items);
                        if (listView != null)
                            listView.setAdapter(trackAdapter);
                        if (trackAdapter.getSelectedItems().size() != 0){
                            showSelectBar(activity);
                        }
                        restoreListSelection();
                    }
                    break;
                // Codes 3 and 4 switch pull-to-sort off, or back on from the start.
                case 3:
                    listView.setMode(PullToSortBase.PullMode.DISABLED);
                    listView.refreshMode();
                    break;
                case 4:
                    listView.setMode(PullToSortBase.PullMode.PULL_FROM_START);
                    listView.refreshMode();
                    break;
                // Code 8: reload the page's data from the database and sort it again, closing the
                // old cursor first; page 5 reloads the folder view instead.
                case 8:
                    if (MainActivity.currentPageIndex == 2){
                        closeCursor();
                        currentCursor = libraryDb.getArtistsOrderedBy(null);
                        cursorAdapter = new ArtistCursorAdapter(getActivity(), currentCursor, false);
                        listView.setAdapter(cursorAdapter);
                        new SortHelper(getActivity().getApplicationContext()).sortLibrary(0, 0, 2, 0, -1, -1);

                    } else if (MainActivity.currentPageIndex == 3){
                        closeCursor();
                        currentCursor = libraryDb.getAlbumsGroupedBy("");
                        gridAdapter = new AlbumGridAdapter(getActivity());
                        gridView.setAdapter(gridAdapter);
                        new SortHelper(getActivity().getApplicationContext()).sortLibrary(0, 0, 3, 0, -1, -1);

                    } else if (MainActivity.currentPageIndex == 4){
                        closeCursor();
                        currentCursor = libraryDb.getGenresWithCounts("");
                        cursorAdapter = new ArtistCursorAdapter(getActivity(), currentCursor, true);
                        listView.setAdapter(cursorAdapter);
                        new SortHelper(getActivity().getApplicationContext()).sortLibrary(0, 0, 4, 0, -1, -1);

                    } else if (MainActivity.currentPageIndex == 5){
                        loadFolderContents();
                        new SortHelper(getActivity().getApplicationContext()).sortLibrary(0, 0, 5, 0, -1, -1);

                    } else if (MainActivity.currentPageIndex == 1){
                        new SortHelper(getActivity().getApplicationContext()).sortLibrary(0, 0, 1, 0, -1, -1);
                    }

                    break;
                // Code 9: elements 1 and 2 carry sort-by and order, and a value of 0 or less falls
                // back to the page's stored preference. Example: [9, 0, 0] on page 2 reads
                // audiolib_artists_sort_by and artists_sort_order.
                case 9:
                    if (activity == null)
                        return true;
                    int sortBy = ((int[])msg.obj)[1];
                    int sortOrder = ((int[])msg.obj)[2];
                    String sortCKey = "";
                    String orderCKey = "";
                    switch (MainActivity.currentPageIndex){
                        case 1:
                            sortCKey = "audiolib_sort_by";
                            orderCKey = "audiolib_sort_order";
                            break;
                        case 3:
                            sortCKey = "audiolib_albums_sort_by";
                            orderCKey = "albums_sort_order";
                            break;
                        case 2:
                            sortCKey = "audiolib_artists_sort_by";
                            orderCKey = "artists_sort_order";
                            break;
                        case 4:
                            sortCKey = "audiolib_genres_sort_by";
                            orderCKey = "genres_sort_order";
                            break;
                        case 5:
                            sortCKey = "inside_folder_sort_by";
                            orderCKey = "inside_folder_sort_order";
                            break;
                    }
                    CachedPrefs preferences = CachedPrefs.getInstance(activity);
                    sortBy = (sortBy > 0 ? sortBy : preferences.getInt(sortCKey, 0));
                    sortOrder = (sortOrder > 0 ? sortOrder : preferences.getInt(orderCKey, 0));

                    int sortC = SortMapper.toResourceId(sortBy);
                    int orderC = SortMapper.toResourceId(sortOrder);

                    // The order is applied to the grid or list only when both values map above 0.
                    if (sortC > 0
                            && orderC > 0){
                        if (MainActivity.currentPageIndex == 3){
                            if (gridView != null)
                                gridView.setOrder(sortC, orderC);
                        } else {
                            if (listView != null)
                                listView.setOrder(sortC, orderC);
                        }
                    }
                    break;
                // Code 10: an unanimated tap on row 0, the same as the folder-up button, then pull
                // is switched off.
                case 10:
                    handleFolderItemClick(((EdgeEffectListView)listView.getRefreshableView())
                            .getChildAt(0), 0, false);
                    listView.setMode(PullToSortBase.PullMode.DISABLED);
                    return false;
                // Code 19, pages 1 and 5: element 1 is a pixel shift added to the inner list's
                // height and to the pull view's real and initial heights. Example: a shift of 48
                // grows a 600 px list to 648.
                case 19:
                    if ((MainActivity.currentPageIndex == 5
                            || MainActivity.currentPageIndex == 1)
                            && listView != null){
                        int heightShift = ((int[])msg.obj)[1];
                        ViewGroup.LayoutParams refreshLayoutParams = ((EdgeEffectListView)listView.getRefreshableView()).getLayoutParams();
                        refreshLayoutParams.height += heightShift;
                        ((EdgeEffectListView)listView.getRefreshableView()).setLayoutParams(refreshLayoutParams);

                        listView.setRefViewRealHeight( listView.getRefViewRealHeight()+heightShift);
                        listView.setRefViewInitialHeight(heightShift + listView.getRefViewInitialHeight());
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Every pull event notifies the player state. Release-to-sort vibrates, pulling locks the
     * pager, and a reset unlocks it if it is locked.
     */
    private PullToSortBase.PullEventListener pullEventListener = new PullToSortBase.PullEventListener() {
        @Override
        public void onPullEvent(PullToSortBase refreshView, PullToSortBase.PullState state, PullToSortBase.PullMode direction) {
            MainActivity.notifyPlayerState();
            if(state == PullToSortBase.PullState.RELEASE_TO_SORT) {
                try {
                    Vibrator vi = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    vi.vibrate(MainActivity.playerService.getGlobalSetting());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(state == PullToSortBase.PullState.PULL_TO_SORT) {
                MainActivity.pager.lock();
            } else if(state == PullToSortBase.PullState.RESET && MainActivity.pager.isLocked()) {
                MainActivity.pager.unlock();
            }
        }
    };

    // Shows the "folder up" button once the list is scrolled past the first rows
    AbsListView.OnScrollListener topButtonScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (view.getChildCount() > 0) {
                // A first visible row above 1 slides the button in; 1 or less slides it out and
                // hides it once the animation's duration has passed.
                if (firstVisibleItem > 1) {
                    if (topFolderButton.getVisibility() != View.VISIBLE){
                        Animation anim = AnimationUtils.loadAnimation(activity,
                                ResourceHelper.getAnimId("slide_in_from_top_slow"));
                        topFolderButton.setAnimation(anim);
                        topFolderButton.setVisibility(View.VISIBLE);
                    }
                }
                if (firstVisibleItem <= 1) {
                    // topButtonHiding keeps repeated scroll events from restarting the slide-out.
                    if (topFolderButton.getVisibility() == View.VISIBLE && !topButtonHiding){
                        topButtonHiding = true;
                        Animation anim = AnimationUtils.loadAnimation(activity,
                                ResourceHelper.getAnimId("slide_out_to_top_slow"));
                        topFolderButton.setAnimation(anim);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                topButtonHiding = false;
                                topFolderButton.setVisibility(View.GONE);
                            }
                        }, anim.computeDurationHint());
                    }
                }

            }
        }
    };

    /**
     * Casts the loader result to a cursor and passes it to onCursorLoaded.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Shows the select bar again if a selection survived. On page 5 the selection saved in
     * onDestroyView is rebuilt from rows that FolderLoadTask marked as favorite, and the saved
     * list is then cleared.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (MainActivity.currentPageIndex == 1){
            if (trackAdapter != null && trackAdapter.getSelectedItems().size() != 0){

                showSelectBar(getActivity());

            }
        } else if (MainActivity.currentPageIndex == 5
                && MainActivity.mediaEntries.size()>0){
            Log.d(logTag, "item contains ");
            if (folderAdapter != null && folderItems != null){
                for (Track i : folderItems){
                    if (i.isFavorite()){
                        folderAdapter.addSelected(i);
                    }
                }
            }
            MainActivity.mediaEntries.clear();
            if (folderAdapter.getSelectedItems().size() != 0){
                showSelectBar(getActivity());
            }
        }
    }

    /**
     * A tap on the top bar acts as the Back key.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getViewId("topbar_layout")){
            getActivity().onBackPressed();
        }
    }

    /**
     * Lists folderPath: a "../" row, the readable non-hidden sub folders, then the library tracks
     * found among its audio files. Rows listed in MainActivity.mediaEntries are marked selected,
     * and the result is the sub-folder count, which the adapter receives with the rows.
     */
    private class FolderLoadTask extends AsyncTask<Void,Void,Integer>{
        boolean hasAudioFile = false;
        int folderCount = 0;
        /**
         * Read when the task is created, so startFolderLoad sets folderPath first.
         */
        final File folderDir = new File(folderPath);

        @Override
        protected void onPreExecute(){
            // Fresh lists for this load, replaced before the background scan fills them.
            folderItems = new ArrayList<>();
            folderPaths = new ArrayList<>();

            if (folderAdapter != null
                    && folderAdapter.getSelectedItems().size() > 0){
                hideSelectBar(getActivity());
            }

            // The title is the folder's name and the subtitle its parent path.
            titleText.setText(folderDir.getName());
            subtitleText.setVisibility(View.VISIBLE);
            String text = folderDir.getPath();
            String temp;
            // A leading /mnt or /storage segment is stripped from the subtitle. Example:
            // /storage/emulated/0/Music shows "/emulated/0/"; a one-segment path such as /Music
            // shows "/".
            if (text.indexOf("/", 1) >= 0){
                if (text.startsWith("/mnt") || text.startsWith("/storage"))
                    text = text.substring(text.indexOf("/", 1));
                temp = text.substring(0, text.lastIndexOf("/")+1);
            } else {
                temp = "/";
            }
            subtitleText.setText(temp);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.d("AsyncTask", "Fragment3 2038 start");
            // Get all entries
            File[] entries = folderDir.listFiles();

            // listFiles() returns null when the folder can't be listed
            if (entries == null){
                entries = new File[] {};
            }

            // The "../" row is added first and points at the parent; being hidden marks it, like
            // folders, as a non-track row.
            Track goBack = new Track();

            goBack.setTitle("../");
            goBack.setPath(folderDir.getParent());
            goBack.setHidden(true);

            folderItems.add(goBack);

            // Sort the entries by name
            Comparator<File> comparator = new Comparator<File>()
            {
                @Override
                public int compare(File file1, File file2)
                {
                    // Case-sensitive name order from String.compareTo: "Zed" sorts before "alpha".
                    return file1.getName().compareTo(file2.getName());
                }
            };
            Log.d("AsyncTask", "Fragment3 2038 mid1");
            // Full library list, used below to keep only files the library knows.
            ArrayList<Item> items = MainActivity.getAllTracks(getActivity());
            // Sort the entries
            Arrays.sort(entries, comparator);

            int entriesLength = entries.length;

            for (int i = 0; i < entriesLength; i++){
                boolean canAdd=true;
                File entry = entries[i];
                Track folder = new Track();

                // Hidden and unreadable entries are skipped.
                if (entry.isHidden() || !entry.canRead()){
                    canAdd=false;
                }

                if (canAdd)
                {
                    if (entry.isDirectory()){
                        folder.setTitle(entry.getName());
                        folder.setPath(entry.getPath());
                        // The child count is stored in the row's bitrate field; a folder that
                        // cannot be listed counts 0.
                        folder.setBitrate(entry.listFiles() == null ? 0 : entry.listFiles().length);
                        folder.setHidden(true);

                        for (Track selected : MainActivity.mediaEntries){
                            if (selected.getPath().equals(folder.getPath())){
                                folder.setFavorite(true);
                            }
                        }

                        if(folderItems == null){
                            return 0;
                        } else {
                            folderItems.add(folder);
                        }
                        folderCount++;

                    } else{

                        String filename=entry.getName();

                        // A file is a candidate when its name ends with one of
                        // MainActivity.audioExtensions; the first candidate sends code 4 to switch
                        // pull back on.
                        for (String ext : MainActivity.audioExtensions) {
                            if (filename.endsWith(ext)){
                                folderPaths.add(entry.getPath());

                                if (hasAudioFile == false){
                                    if (MainActivity.playerHandler2 != null){
                                        Message msg = new Message();
                                        msg.obj = new int[]{4};
                                        MainActivity.playerHandler2.sendMessage(msg);
                                    }
                                }
                                hasAudioFile=true;
                            }
                        }
                    }
                }
            }
            Log.d("AsyncTask", "Fragment3 2038 mid2");
            // Second pass: each candidate path is matched to a library item ignoring case, and
            // unmatched files get no row. Tracks are therefore listed after all folders.
            for (int k = 0; k < folderPaths.size(); k++) {
                String path = folderPaths.get(k);
                Item folder = null;
                for (Item item : items) {
                    if (item.getPath().equalsIgnoreCase(path)) {
                        folder = item;
                        break;
                    }
                }
                if (folder != null){
                    try{
                        File entry = new File(folderPaths.get(k));
                        Track folder2 = new Track();
                        folder2.setPath(entry.getPath());
                        folder2.setSize(entry.length());
                        folder2.setHidden(false);
                        folder2.setFavorite(false);

                        folder2.setArtist(folder.getArtist());
                        folder2.setSize(folder.getSize());
                        folder2.setDuration(folder.getArtistId());
                        folder2.setTitle(folder.getTitle());
                        folder2.setPlayCount(folder.getAlbumId());
                        folder2.setTrackNumber(folder.getSortOrder());
                        folder2.setAddedAt(folder.getId());

                        for (Track selected : MainActivity.mediaEntries){
                            if (selected.getPath().equals(folder2.getPath())){
                                folder2.setFavorite(true);
                            }
                        }
                        folderItems.add(folder2);
                    } catch(Exception e){
                        Log.e(logTag, "ERROR:::"+e.toString());
                    }
                }
            }
            // The count excludes "../" and the tracks.
            int c = folderCount;
            Log.d("AsyncTask", "Fragment3 2038 end");
            return c;
        }

        /**
         * Creates the adapter once and afterwards only updates it, then sorts the folder; the sort
         * callback redraws, marks the page ready and fades the list in. The saved row is restored
         * once and reset, and taps are enabled again.
         */
        @Override
        protected void onPostExecute(Integer result) {
            int count = result;
            Log.d("AsyncTask", "Fragment3 2038 post1");
            if (folderAdapter == null) {
                // Set our custom array adapter as the ListView's adapter.
                folderAdapter = new FolderContentsAdapter(getActivity(), folderItems, count);
            } else {
                folderAdapter.updateEntries(folderItems, count);
            }

            listView.setAdapter(folderAdapter);
            ((EdgeEffectListView)listView.getRefreshableView()).setLayoutAnimation(null);
            listView.setOnItemLongClickListener(AudioLibFragment2.this);

            Log.d("AsyncTask", "Fragment3 2038 post2");
            try {
                SortHelper helper = new SortHelper(getActivity().getApplicationContext());
                helper.setListener(new SortHelper.SortListener() {
                    @Override
                    public void onSortChanged(int approved) {
                        folderAdapter.notifyDataSetChanged();
                        readyToRefresh = true;
                        finishPendingPlayAnimation();
                        showListAnimated();
                    }
                });
                // The third argument is the folder page number, 5.
                helper.sortLibrary(0, 0, 5, -1, -1, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            restoreListSelection();

            savedListPosition = 0;

            listView.setEnabled(true);
            isBusy = false;

            Log.d("AsyncTask", "Fragment3 2038 post3");
        }
    }

    /**
     * Hands the loaded album cursor to the grid adapter.
     */
    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor c) {
        gridAdapter.swapCursor(c);
    }

    /**
     * Builds the album cursor loader for id 0; other ids get null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader=null;
        final CachedPrefs preferences = CachedPrefs.getInstance(getActivity());
        int sortOrder = preferences.getInt("albums_sort_order", 0);
        String sortOrderStr = null;
        // Sort-by values 1, 8, 10 and 15 pick the artist, maxyear, numsongs or album column,
        // descending when the stored order is 17 and ascending otherwise; other values leave the
        // order to the provider. Example: sort-by 10 with order 17 gives "numsongs DESC".
        switch (preferences.getInt("audiolib_albums_sort_by", 0)){
            case 1:
                sortOrderStr = (sortOrder == 17 ? "artist DESC" : "artist ASC");
                break;
            case 8:
                sortOrderStr = (sortOrder == 17 ? "maxyear DESC" : "maxyear ASC");
                break;
            case 10:
                sortOrderStr = (sortOrder == 17 ? "numsongs DESC" : "numsongs ASC");
                break;
            case 15: // album title
                sortOrderStr = (sortOrder == 17 ? "album DESC" : "album ASC");
                break;
        }
        switch (id) {
            case 0:
                loader = new CursorLoader(getActivity(),
                        AlbumProvider.CONTENT_URI,
                        new String[] {
                                "_id",
                                "album",
                                "artist",
                                "album_art",
                                "maxyear",
                                "numsongs"
                        },
                        null, null,
                        sortOrderStr);
                break;
        }
        return loader;
    }

    /**
     * Removes the cursor from the grid adapter when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        gridAdapter.swapCursor(null);
    }
}
