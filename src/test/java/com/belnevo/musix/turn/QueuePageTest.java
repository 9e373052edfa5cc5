package com.belnevo.musix.turn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.NewPlaylistDialog;
import com.belnevo.musix.dialogs.TrackLongClickDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.g.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The queue page of the started lite app: a library track added to a new playlist, the queue's
 * sort as the player follows it, a queue row's long-press menu (remove, add to a playlist), a tap
 * on a row's handle, the queue menu's select all with the select bar's share, the random-tracks
 * offer of an emptied queue, and the playlist menu's new and close.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuePageTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static ListView queue() {
        return NowPlayingFragment.queueList.getRefreshableView();
    }

    private static View queueView(String id) {
        return ((View) NowPlayingFragment.queueList.getParent()).findViewById(ResourceHelper.getViewId(id));
    }

    private static List<String> titles(int turnId) {
        List<String> t = new ArrayList<>();
        for (Item item : MainActivity.itemsByPage.get(turnId)) t.add(item.getTitle());
        return t;
    }

    /** A finger on the laid-out queue row at x, lifted after holdMillis (a long press from 600). */
    private static void touch(int index, int x, long holdMillis) {
        ListView list = queue();
        View row = list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.settle(holdMillis);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(300);
    }

    /** A long press on a queue row, as the list reports it. */
    private static void longPress(int index) {
        ListView list = queue();
        int pos = index + list.getHeaderViewsCount();
        View row = list.getAdapter().getView(pos, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
    }

    /** Presses OK in the new-playlist dialog once it shows; returns the new playlist's id once its tab is there. */
    private static int newPlaylist() throws Exception {
        DialogFragment[] shown = {null};
        assertTrue(AppHost.waitFor(() -> {
            for (Fragment f : AppHost.activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof NewPlaylistDialog) shown[0] = (DialogFragment) f;
            }
            return shown[0] != null;
        }, 5000));
        int tabs = FragmentTurn.tabHost.getTabWidget().getTabCount();
        shown[0].getDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        assertTrue(AppHost.waitFor(() -> FragmentTurn.tabHost.getTabWidget().getTabCount() == tabs + 1, 5000));
        int id = 0;
        for (FragmentTurn.PlInfo info : FragmentTurn.turnInfos) id = Math.max(id, info.getTurnId());
        return id;
    }

    /** Taps the playlist's tab. */
    private static void showTab(int turnId) {
        FragmentTurn.tabHost.getTabWidget().getChildTabViewAt(FragmentTurn.indexOfTurn(turnId)).performClick();
        AppHost.settle(1500);
    }

    /** The list of the dialog shown under the tag. */
    private static ListView dialogList(String tag) throws Exception {
        assertTrue(AppHost.waitFor(() -> AppHost.activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000));
        DialogFragment dialog = (DialogFragment) AppHost.activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) dialog.getDialog().findViewById(ResourceHelper.getViewId("dialog_long_click_lv"));
    }

    /** Opens the queue page's menu (the side panel's menu button) and walks through its rows. */
    private static void queueMenu(String... labels) {
        AppHost.openMenu(2);
        for (String label : labels) {
            AppHost.pick(AppHost.shownMenu(), label, 500);
        }
    }

    @Test
    public void theQueueMenusActOnTheirTracksAndAnEmptyQueueOffersRandomTracks() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        ListView songs = AppHost.playFromSongs(0);
        MainActivity.pager.setCurrentItem(2);
        AppHost.settle(1000);
        assertEquals(Arrays.asList("Quiet Street", "Morning Light", "Evening Rain"), titles(0));
        assertEquals(1 + 3, queue().getCount());
        // paused (at a user's pace: the player takes no pause in the first 500 ms of a track), so
        // that the first track (5 s) stays the playing one up to the sort below
        Thread.sleep(600);
        AppHost.player.pause();
        assertTrue(AppHost.waitFor(() -> !AppHost.player.isPlaying(), 5000));

        // a tap on a row's handle selects that row, a second tap unselects it
        touch(0, 10, 0);
        assertEquals(Arrays.asList(MainActivity.itemsByPage.get(0).get(0)), NowPlayingFragment.selectedItems);
        assertEquals(View.VISIBLE, NowPlayingFragment.selectBar.getVisibility());
        touch(0, 10, 0);
        assertTrue(NowPlayingFragment.selectedItems.isEmpty());

        // a finger held on a row opens the track's menu
        touch(1, queue().getWidth() / 2, 1000);
        ListView trackMenu = dialogList("fragment_dialog_queue_context");
        assertEquals("The Examples - Morning Light", ((com.belnevo.musix.dialogs.MenuItem) trackMenu.getItemAtPosition(0)).getText());
        ((DialogFragment) AppHost.activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_queue_context")).dismiss();

        // sorting by duration, longest first, hands the sorted queue to the player: its next follows it
        queueMenu("menu_queue_sort", "submenu_sort_duration", "submenu_sort_order_z_a");
        assertTrue(AppHost.waitFor(() -> titles(0).equals(Arrays.asList("Quiet Street", "Evening Rain", "Morning Light")), 5000));
        // the sort menus stay open for more picks; the menu key closes them
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(AppHost.waitFor(() -> "The Examples - Evening Rain".equals(AppHost.player.getNextTrackTitle()), 5000));
        // played on (the sidebar's play button)
        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_play")).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.player.isPlaying(), 5000));

        // a long press opens the track's menu; "remove" takes the track out of the queue
        longPress(2);
        ListView menu = dialogList("fragment_dialog_queue_context");
        assertEquals("The Examples - Morning Light", ((com.belnevo.musix.dialogs.MenuItem) menu.getItemAtPosition(0)).getText());
        AppHost.pick(menu, "queue_dialog_long_click_remove", 500);
        assertEquals(Arrays.asList("Quiet Street", "Evening Rain"), titles(0));
        assertEquals(1 + 2, queue().getCount());

        // "add to playlist" offers the playlists; the picked one gets the track
        longPress(0);
        AppHost.pick(dialogList("fragment_dialog_queue_context"), "queue_dialog_long_click_copy", 500);
        ListView playlists = dialogList("fragment_add_playlist");
        int favourites = -1;
        for (int i = 0; i < playlists.getCount(); i++) {
            if (((PlaylistItem) playlists.getItemAtPosition(i)).getType() == 1) favourites = i;
        }
        shadowOf(playlists).performItemClick(favourites);
        assertTrue(AppHost.waitFor(() -> titles(1).equals(Arrays.asList("Quiet Street")), 5000));

        // the queue menu selects all; the select bar's share sends the selected files
        queueMenu("menu_queue_selection", "submenu_queue_selection_select_all");
        assertEquals(View.VISIBLE, NowPlayingFragment.selectBar.getVisibility());
        queueView("nowplaying_btn_send_tracks").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<String> files = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) files.add(uri.getPath());
        assertEquals(Arrays.asList(MainActivity.itemsByPage.get(0).get(0).getPath(), MainActivity.itemsByPage.get(0).get(1).getPath()), files);

        // the queue menu's "clear" empties the queue, which then offers random tracks: "10" fills it
        // with (at most) ten library tracks, and the player plays the new queue from its first track
        queueMenu("menu_queue_playlist", "submenu_queue_playlist_clear");
        View empty = queueView("llEmptyList");
        assertTrue(AppHost.waitFor(() -> titles(0).isEmpty() && empty.getVisibility() == View.VISIBLE, 5000));
        queueView("tvEmptyList10").performClick();
        // the player refuses a play within 500 ms (by the wall clock) of the stop this tap makes;
        // the app plays 500 ms (by the main looper) after the queue is made, and here the looper
        // runs ahead of the wall clock
        Thread.sleep(500);
        assertTrue(AppHost.waitFor(() -> titles(0).size() == 3 && queue().getCount() == 1 + 3, 10000));
        List<String> random = new ArrayList<>(titles(0));
        Collections.sort(random);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light", "Quiet Street"), random);
        assertEquals(View.GONE, queueView("llEmptyList").getVisibility());
        assertTrue(AppHost.waitFor(() -> titles(0).get(0).equals(AppHost.player.getTrackName()), 5000));
        assertTrue(AppHost.waitFor(() -> AppHost.player.isPlaying(), 5000));

        // a library track's long press adds it to a new playlist, which gets its tab
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        int row = songs.getHeaderViewsCount();
        songs.getOnItemLongClickListener().onItemLongClick(songs, songs.getChildAt(row - songs.getFirstVisiblePosition()), row, songs.getItemIdAtPosition(row));
        AppHost.pickInDialog(TrackLongClickDialog.class, "audiolib_track_dialog_long_click_add_to_playlist");
        shadowOf(dialogList("fragment_add_playlist")).performItemClick(0);
        int playlist = newPlaylist();

        // a new, empty playlist opens on its tab
        queueMenu("menu_queue_playlist", "submenu_queue_playlist_new");
        int fresh = newPlaylist();
        showTab(fresh);
        assertEquals(fresh, MainActivity.queueTabPosition);
        assertEquals(0, NowPlayingFragment.queueAdapter.getCount());

        // the menu's "close" closes the playlist's tab and keeps the playlist
        showTab(playlist);
        String name = MediaDatabase.getInstance(AppHost.activity).getTurnName(playlist);
        queueMenu("menu_queue_playlist", "submenu_queue_playlist_close");
        assertTrue(AppHost.waitFor(() -> FragmentTurn.indexOfTurn(playlist) < 0 && FragmentTurn.tabHost.getTabWidget().getTabCount() == 3, 5000));
        assertTrue(MediaDatabase.getInstance(AppHost.activity).turnExists(name));
    }
}
