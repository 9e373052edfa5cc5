package com.belnevo.musix;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.database.Track;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.PlaylistDialog;
import com.belnevo.musix.dialogs.ProgressScanDialog;
import com.belnevo.musix.dialogs.TrackInfoDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.TopButtonsPreference;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;
import java.util.ArrayList;
import java.util.HashMap;

// Part of the main activity: the menu click handling, the sort and selection
// actions for the library, queue and now-playing lists, and a volume observer.
// Members used here but declared in other parts:
//   private static VerticalSeekBarForVolume leftVolumeSlider
//   private static VerticalSeekBarForVolume rightVolumeSlider
//   private AudioManager audioManager
//   protected void resetMenuState()
//   protected DialogManager createNavigationBar(Activity activity)
//   private void setAsRingtone()
//   private void deleteCurrentItem()
//   private void showArrangePlaylistDialog()
//   private void closeActivity()
//   private void showHelpFragment()
//   protected void showSettingsFragment()
//   private void showAddPlaylistDialog()
//   public static void clearPlaylist(int playlistId)
//   private void showCopyDialog(int playlistId)
//   private void showDeleteDialog(int playlistId)
//   private void showRenameDialog(int playlistId)
//   private void removePlaylist(int playlistId)
//   private void applyBulkAction()
//   public void shufflePlaylist()
//   public static ArrayList<Item> getAllTracks(Context context)
//   showPopup(...)
//   indexOfItemById(...)
public class MainActivity extends FragmentActivity {

    public static Activity currentActivity;
    public static FrameLayout mainContainer;
    public static String[] paths, artists, albums, labels;
    public static ArrayList<MenuItem> mediaItems = null;
    public static FragmentManager fragmentManager;
    public static int lastTab = 0;
    public static HashMap<Integer, ArrayList<Item>> itemsByPage;
    public static boolean inTagMode = false;
    public static boolean visualizerSettingsShown = false;
    public static RelativeLayout leftPanel;
    public static int viewPagerPosition = 1;
    public static DialogManager playerController;
    private static MediaDatabase genreResolver;
    private static Context appContext;
    public static int currentPlaylistId = 0;
    protected PopupWindow menuPopup;
    public PopupWindow contextPopup;
    public static int currentPosition = 0;
    public static int queueTabPosition = 0;
    public static boolean inResetMode = false;
    public static boolean equalizerShown = false;
    public static int backStackDepth = 0;
    public static int currentPageIndex = 0;
    public static boolean deleteDialogOpen = false;
    public static Handler updateHandler, mainHandler2, playerHandler2, mainHandler3, playlistHandler, playerHandler3, listHandler, playerHandler, mainHandler, eventHandler, helpHandler, deleteHandler, tagsHandler;
    public static boolean reshuffle = false;
    public static boolean flag = false;
    public static long lastEventTime = 0;
    public static boolean pendingRestore = false;
    private boolean dimOnDismiss = false;

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Implemented by the settings, equalizer and visualizer fragments so resetSettings can tell
     * them the reset is done.
     */
    public interface Callback {
        void onFinished();
    }

    /**
     * Keeps both volume sliders in step with the music stream volume, including changes made by
     * hardware keys or other apps. Each slider is checked separately because either one may not
     * exist yet.
     */
    public class VolumeObserver extends ContentObserver {
        Context context;
        boolean pending;
        int changeCount = 0;

        public VolumeObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
            pending = false;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (leftVolumeSlider != null) {
                leftVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            if (rightVolumeSlider != null) {
                rightVolumeSlider.setProgressAndThumb(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /**
     * Entry point for every menu and submenu row. The row id arrives as a long and is cast to int,
     * then compared against string resource ids. These are looked up at run time through
     * ResourceHelper, so they are not compile-time constants and a switch cannot be used. An id
     * that matches no branch is ignored.
     */
    private void handleMenuClick(AdapterView<?> parent, View view, int position, long id) {
        int panelWidth = leftPanel.getWidth();
        int menuItemId = (int) id;
        int currentPlaylistIndex = currentPlaylistId;
        // Playlist submenu actions work on the open queue tab, whose tag is its playlist id. If
        // the tag is not a number, or the tab host is not there yet, the exception is logged and
        // currentPlaylistId is used instead.
        try {
            currentPlaylistIndex = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (menuItemId == ResourceHelper.getStringId("menu_buy_pro")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            TopButtonsPreference.onBuyClicked();
        } else if (menuItemId == ResourceHelper.getStringId("menu_try_full")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            resetMenuState();
        } else if (menuItemId == ResourceHelper.getStringId("menu_reset_settings")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            resetSettings();
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_info")) {
            // Rows for actions that do not apply stay in the menu disabled but still report
            // clicks, so each such action checks isEnabled first.
            if (view.isEnabled()) {
                showTrackInfo();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_timer")) {
            // The controller is created on first use from the current activity and reused
            // afterwards.
            if (playerController == null) {
                playerController = createNavigationBar(currentActivity);
            }
            playerController.showTimerDialog();
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_on_ringtone")) {
            if (view.isEnabled()) {
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
                // Asks for confirmation first. Cancel does nothing beyond closing the dialog.
                new BaseDialog.Builder(currentActivity)
                        .setIcon("menu_ic_ringtone")
                        .setTitle(ResourceHelper.getStringId("dialog_ringtone_title"))
                        .setMessage(getResources().getString(ResourceHelper.getStringId("dialog_set_ringtone")))
                        .setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setAsRingtone();
                            }
                        })
                        .setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_send_file")) {
            if (view.isEnabled()) {
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
                MediaScanner scanner = new MediaScanner(MainActivity.this);
                // Sends the file of the current track: the entry at currentPosition in the list
                // stored under currentPlaylistId, not the open tab.
                Item item = itemsByPage.get(currentPlaylistId).get(currentPosition);
                scanner.shareTrack(item.getPath());
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_delete_file")) {
            if (view.isEnabled()) {
                if (menuPopup != null) {
                    menuPopup.dismiss();
                }
                // Deleting a file cannot be undone, so it also waits for OK.
                new BaseDialog.Builder(currentActivity)
                        .setIcon("menu_ic_delete")
                        .setTitle(ResourceHelper.getStringId("dialog_delete_track_title"))
                        .setMessage(getResources().getString(ResourceHelper.getStringId("dialog_delete_track_message_one_file")))
                        .setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCurrentItem();
                            }
                        })
                        .setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_settings")) {
            showSettingsFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_search_track")) {
            if (view.isEnabled()) {
                contextPopup = new PopupWindow(MainActivity.this);
                showPopup(MainActivity.this, contextPopup, 7, panelWidth * 2, 0);
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_file")) {
            if (view.isEnabled()) {
                contextPopup = new PopupWindow(MainActivity.this);
                showPopup(MainActivity.this, contextPopup, 8, panelWidth * 2, 0);
            }
        } else if (menuItemId == ResourceHelper.getStringId("menu_add_to_playlist")) {
            // Adds the current queue track to another playlist. fromQueue marks the source, and
            // the open queue is left out of the targets.
            FragmentManager fm = fragmentManager;
            PlaylistDialog dialog = new PlaylistDialog();
            Bundle args = new Bundle();
            args.putInt("trackPosition", currentPosition);
            args.putBoolean("fromQueue", true);
            dialog.setExcludeCurrentTurn(true);
            dialog.setArguments(args);
            dialog.show(fm, "fragment_add_playlist");
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
        } else if (menuItemId == ResourceHelper.getStringId("info_track_dialog_youtube")) {
            // The query is "artist - title", e.g. "Artist - Song", taken from the track shown in
            // the player.
            TrackInfoDialog.openYoutubeSearch(currentActivity, FragmentPlayer.trackInfo.artist + " - " + FragmentPlayer.trackInfo.title);
        } else if (menuItemId == ResourceHelper.getStringId("info_track_dialog_google")) {
            TrackInfoDialog.openGoogleSearch(currentActivity, FragmentPlayer.trackInfo.artist + " - " + FragmentPlayer.trackInfo.title);
        } else if (menuItemId == ResourceHelper.getStringId("info_track_dialog_copy")) {
            TrackInfoDialog.copyToClipboard(currentActivity, FragmentPlayer.trackInfo.artist + " - " + FragmentPlayer.trackInfo.title);
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_help")) {
            showHelpFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_player_exit")) {
            closeActivity();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_refresh_lib")) {
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            // The toast appears first because the rescan result only shows up later.
            CustomToast.makeCustomToast(MainActivity.this, ResourceHelper.getStringId("rescan_audiolib_toast"), 0).show();
            new MediaScanner(currentActivity).requestMediaRescan((FragmentActivity) currentActivity);
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_sort")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 6, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_selection")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 4, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_settings")) {
            showSettingsFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_help")) {
            showHelpFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_tags")) {
            if (tagsHandler != null) {
                Message msg = new Message();
                msg.obj = new int[]{30, 255};
                tagsHandler.sendMessage(msg);
            }
            menuPopup.dismiss();
        } else if (menuItemId == ResourceHelper.getStringId("menu_audiolib_exit")) {
            closeActivity();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_search")) {
            startLibraryScan();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_sort")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 5, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_playlist")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 3, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_selection")) {
            contextPopup = new PopupWindow(MainActivity.this);
            showPopup(MainActivity.this, contextPopup, 4, panelWidth * 2, 0);
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_settings")) {
            showSettingsFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_shuffle")) {
            // Shuffling makes the list order manual, so the "manual" sort entry is put back into
            // the menu if it is missing. It goes five places before the end, e.g. with 12 entries
            // it lands at index 7. mediaItems must already hold at least five entries, or add()
            // throws.
            int manualIdx = indexOfItemById(ResourceHelper.getStringId("submenu_sort_manual"), mediaItems);
            if (manualIdx < 0) {
                mediaItems.add(mediaItems.size() - 5, new MenuItem(ResourceHelper.getStringId("submenu_sort_manual"), false, true));
            }
            if (menuPopup != null) {
                menuPopup.dismiss();
            }
            if (contextPopup != null) {
                contextPopup.dismiss();
            }
            shufflePlaylist();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_help")) {
            showHelpFragment();
        } else if (menuItemId == ResourceHelper.getStringId("menu_queue_exit")) {
            closeActivity();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_new")) {
            showAddPlaylistDialog();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_clear")) {
            MainActivity.clearPlaylist(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_copy")) {
            showCopyDialog(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_delete")) {
            showDeleteDialog(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_rename")) {
            showRenameDialog(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_arrange_tabs")) {
            showArrangePlaylistDialog();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_playlist_close")) {
            removePlaylist(currentPlaylistIndex);
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_selection_select_all")) {
            selectAll();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_selection_invert")) {
            invertSelection();
        } else if (menuItemId == ResourceHelper.getStringId("submenu_queue_selection_cancel")) {
            applyBulkAction();
        } else if ((menuItemId == ResourceHelper.getStringId("submenu_sort_artist"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_track_name"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_track_number"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_file_name"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_date_added"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_file_date"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_duration"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_year"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_track_count"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_genres"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_folders_file_size"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_album"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_name"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_manual"))) {
            // Any sort other than manual drops the manual entry from the menu
            if (menuItemId != ResourceHelper.getStringId("submenu_sort_manual")) {
                // indexOfItemById gives a negative index when the entry is absent, so nothing is
                // removed then.
                int idx = indexOfItemById(ResourceHelper.getStringId("submenu_sort_manual"), mediaItems);
                if (idx >= 0) {
                    mediaItems.remove(idx);
                }
            }
            // A sort field goes in the first argument, with -1 in the order slot. The order
            // choices below pass the two values the other way round.
            new SortHelper(appContext).sortCurrent(SortMapper.toSortCode(menuItemId), -1);
        } else if ((menuItemId == ResourceHelper.getStringId("submenu_sort_order_a_z"))
                || (menuItemId == ResourceHelper.getStringId("submenu_sort_order_z_a"))) {
            new SortHelper(appContext).sortCurrent(-1, SortMapper.toSortCode(menuItemId));
        }
    }

    /**
     * Opens the sort popup for the library (position 0) or the queue (position 2). It is placed
     * one panel width across, while the menu branches place it two widths across. On other pages
     * the popup is created but not shown. dimOnDismiss is still set.
     */
    public void showSortPopup() {
        contextPopup = new PopupWindow(MainActivity.this);
        switch (viewPagerPosition) {
            case 0:
                showPopup(MainActivity.this, contextPopup, 6, leftPanel.getWidth(), 0);
                break;
            case 2:
                showPopup(MainActivity.this, contextPopup, 5, leftPanel.getWidth(), 0);
                break;
        }
        dimOnDismiss = true;
    }

    /**
     * Shows the scan progress dialog, then backs up the database.
     */
    private void startLibraryScan() {
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        FragmentManager fm = getSupportFragmentManager();
        new ProgressScanDialog().show(fm, "mProgressDialogScan");
        MiscUtils.backupDatabase();
    }

    /**
     * Tells the settings screen that is open that a reset has finished. The checks run in a fixed
     * order: the settings fragment is used only when reset mode is on and visualizer settings are
     * not shown, then the equalizer, then visualizer settings. The fragment found must implement
     * Callback, or the cast throws; if no flag is set, nothing happens.
     */
    private void resetSettings() {
        if (inResetMode == true && visualizerSettingsShown == false) {
            ((Callback) getFragmentManager().findFragmentByTag("mSettingsFragment")).onFinished();
            return;
        } else if (equalizerShown == true) {
            ((Callback) getFragmentManager().findFragmentByTag("fragmentEqualizer")).onFinished();
            return;
        } else if (visualizerSettingsShown == true) {
            ((Callback) getFragmentManager().findFragmentByTag("mVisualizerSettingsActivity")).onFinished();
            return;
        }
    }

    private void showTrackInfo() {
        // Set before the fragment is shown so other code can tell the info screen is open.
        inTagMode = true;
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
        mainContainer.setVisibility(View.VISIBLE);
        Bundle args = new Bundle();
        // Any failure while reading the item is logged, and the fragment is still shown. It then
        // gets only the arguments put before the failure, or none if the item lookup itself
        // failed.
        try {
            Item item = itemsByPage.get(currentPlaylistId).get(currentPosition);
            String albumCover = item.getMimeType();
            Log.i("info", "menuInfoTrack:::albumCover = " + albumCover);
            args.putString("albumCover", albumCover);
            args.putString("artist", item.getArtist());
            args.putString("title", item.getTitle());
            args.putString("album", item.getAlbum());
            args.putInt("number", item.getSortOrder());
            args.putInt("year", item.getPlayCount());
            args.putLong("duration", item.getSize());
            args.putString("genre", genreResolver.getAlbumArt(item.getId()));
            args.putString("file", item.getPath());
            args.putLong("dateFile", item.getAlbumId());
            args.putLong("dateAdd", item.getArtistId());
            args.putLong("listingCount", item.getDateTaken());
            args.putLong("trackId", item.getId());
            args.putString("other", FragmentPlayer.buildFileInfo(item.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        InfoTrackFragment fragment = createInfoFragment();
        fragment.setArguments(args);
        // Uses the platform fragment manager, the same one resetSettings searches. The dialogs
        // shown elsewhere use the support manager.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(ResourceHelper.getAnimatorId("pop_enter_prefs"), ResourceHelper.getAnimatorId("pop_exit_prefs"),
                ResourceHelper.getAnimatorId("pop_enter_prefs"), ResourceHelper.getAnimatorId("pop_exit_prefs"));
        ft.replace(ResourceHelper.getViewId("main_container"), fragment, "mInfoTrackFragment");
        // Added to the back stack so Back closes the info screen. The same animation pair is used
        // for pop, so leaving looks like entering.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Factory so a subclass can supply a different info fragment.
     */
    protected InfoTrackFragment createInfoFragment() {
        return new InfoTrackFragment();
    }

    /**
     * Marks every entry on the visible list as selected. Track items carry the mark in bit 0 of
     * their track number; the other bits are kept (4 | 1 = 5). Folder entries use the favorite
     * flag instead. Page 0 writes 1 outright, so any other bits are lost there. The select bar is
     * shown only when nothing was selected before.
     */
    private void selectAll() {
        switch (viewPagerPosition) {
            case 0:
                if (currentPageIndex == 1) {
                    if (AudioLibFragment2.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    // Same bit-0 marking as on the queue page; only the lowest bit changes.
                    for (Item item : getAllTracks(getApplicationContext())) {
                        item.setTrackNumber(item.getTrackNumber() | 1);
                    }
                    AudioLibFragment2.trackAdapter.clearSelection();
                    AudioLibFragment2.trackAdapter.addSelection(getAllTracks(getApplicationContext()));
                    AudioLibFragment2.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else if (currentPageIndex == 0) {
                    if (AudioLibFragment.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment.showSelectBarDefault(MainActivity.this);
                    }
                    for (Item item : AudioLibFragment.allTracks) {
                        item.setTrackNumber(1);
                    }
                    AudioLibFragment.trackAdapter.clearSelection();
                    AudioLibFragment.trackAdapter.addSelection(AudioLibFragment.allTracks);
                    AudioLibFragment.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment.updateSelectionSummary();
                } else if (currentPageIndex == 5) {
                    if (AudioLibFragment2.folderAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Track track : AudioLibFragment2.folderItems) {
                        // The "../" row is the link to the parent folder and is never marked,
                        // either here or when inverting.
                        if (!track.getArtist().equals("../")) {
                            track.setFavorite(true);
                        }
                    }
                    AudioLibFragment2.folderAdapter.clearSelection();
                    AudioLibFragment2.folderAdapter.addSelection(AudioLibFragment2.folderItems);
                    AudioLibFragment2.folderAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else {
                    if (ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().size() == 0) {
                        ArtistAlbumLibraryFragment.showSelectBar(MainActivity.this);
                    }
                    for (Item item : ArtistAlbumLibraryFragment.trackItems) {
                        item.setTrackNumber(item.getTrackNumber() | 1);
                    }
                    ArtistAlbumLibraryFragment.trackAdapter.clearSelection();
                    ArtistAlbumLibraryFragment.trackAdapter.addSelection(ArtistAlbumLibraryFragment.trackItems);
                    ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
                    ArtistAlbumLibraryFragment.updateSelectionInfo();
                }
                break;
            case 2:
                // The queue tab tag must parse as an integer key into itemsByPage; a bad tag
                // throws here, with no fallback as in handleMenuClick.
                int currentIdx = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
                if (NowPlayingFragment.selectedItems.size() == 0) {
                    NowPlayingFragment.showBottomBar(MainActivity.this);
                }
                for (Item item : itemsByPage.get(currentIdx)) {
                    item.setTrackNumber(item.getTrackNumber() | 1);
                }
                // Add only the items not already in the selection
                for (Item item : itemsByPage.get(currentIdx)) {
                    // found stays true only when no selected entry matches by isSameAs, so items
                    // already in the selection are not added twice. The scan does not stop at the
                    // first match.
                    boolean found = true;
                    for (Item selected : NowPlayingFragment.selectedItems) {
                        if (item.isSameAs(selected)) {
                            found = false;
                        }
                    }
                    if (found) {
                        NowPlayingFragment.selectedItems.add(item);
                    }
                }
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                NowPlayingFragment.updateSelectedInfo();
                // Set after any queue selection change, both here and in invertSelection.
                pendingRestore = true;
                break;
        }
    }

    /**
     * Flips the selection mark of every entry on the visible list and keeps the adapter's selected
     * set in step. For bit-0 lists, 5 & ~1 = 4 and 4 | 1 = 5. On page 0 any non-zero track number
     * counts as selected and is reset to 0.
     */
    private void invertSelection() {
        switch (viewPagerPosition) {
            case 0:
                if (currentPageIndex == 1) {
                    if (AudioLibFragment2.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Item item : getAllTracks(getApplicationContext())) {
                        if ((item.getTrackNumber() & 1) > 0) {
                            item.setTrackNumber(item.getTrackNumber() & ~1);
                            AudioLibFragment2.trackAdapter.getSelectedItems().remove(item);
                        } else {
                            item.setTrackNumber(item.getTrackNumber() | 1);
                            AudioLibFragment2.trackAdapter.getSelectedItems().add(item);
                        }
                    }
                    AudioLibFragment2.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else if (currentPageIndex == 5) {
                    if (AudioLibFragment2.folderAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment2.showSelectBar(MainActivity.this);
                    }
                    for (Track track : AudioLibFragment2.folderItems) {
                        if (!track.getArtist().equals("../")) {
                            if (track.isFavorite()) {
                                track.setFavorite(false);
                                AudioLibFragment2.folderAdapter.getSelectedItems().remove(track);
                            } else {
                                track.setFavorite(true);
                                AudioLibFragment2.folderAdapter.getSelectedItems().add(track);
                            }
                        }
                    }
                    AudioLibFragment2.folderAdapter.notifyDataSetChanged();
                    AudioLibFragment2.updateSelectionSummary();
                } else if (currentPageIndex == 0) {
                    if (AudioLibFragment.trackAdapter.getSelectedItems().size() == 0) {
                        AudioLibFragment.showSelectBarDefault(MainActivity.this);
                    }
                    for (Item item : AudioLibFragment.allTracks) {
                        // On this page only 0 means unselected, so a value such as 3 is treated as
                        // selected and cleared to 0.
                        if (item.getTrackNumber() == 0) {
                            item.setTrackNumber(1);
                            AudioLibFragment.trackAdapter.getSelectedItems().add(item);
                        } else {
                            item.setTrackNumber(0);
                            AudioLibFragment.trackAdapter.getSelectedItems().remove(item);
                        }
                    }
                    AudioLibFragment.trackAdapter.notifyDataSetChanged();
                    AudioLibFragment.updateSelectionSummary();
                } else {
                    if (ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().size() == 0) {
                        ArtistAlbumLibraryFragment.showSelectBar(MainActivity.this);
                    }
                    for (Item item : ArtistAlbumLibraryFragment.trackItems) {
                        if ((item.getTrackNumber() & 1) > 0) {
                            item.setTrackNumber(item.getTrackNumber() & ~1);
                            ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().remove(item);
                        } else {
                            item.setTrackNumber(item.getTrackNumber() | 1);
                            ArtistAlbumLibraryFragment.trackAdapter.getSelectedItems().add(item);
                        }
                    }
                    ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
                    ArtistAlbumLibraryFragment.updateSelectionInfo();
                }
                break;
            case 2:
                int currentIdx = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
                for (Item item : itemsByPage.get(currentIdx)) {
                    if ((item.getTrackNumber() & 1) > 0) {
                        item.setTrackNumber(item.getTrackNumber() & ~1);
                        NowPlayingFragment.selectedItems.remove(item);
                    } else {
                        item.setTrackNumber(item.getTrackNumber() | 1);
                        NowPlayingFragment.selectedItems.add(item);
                    }
                }
                // The bottom bar is hidden once inverting leaves nothing selected. Unlike the
                // library pages, it is not shown here when the selection was empty before.
                if (NowPlayingFragment.selectedItems.size() == 0) {
                    NowPlayingFragment.hideBottomBar(MainActivity.this);
                }
                NowPlayingFragment.queueAdapter.notifyDataSetChanged();
                NowPlayingFragment.updateSelectedInfo();
                pendingRestore = true;
                break;
        }
    }
}
