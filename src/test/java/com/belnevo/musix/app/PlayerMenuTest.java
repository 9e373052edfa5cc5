package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.dialogs.TrackLongClickDialog;
import com.belnevo.musix.dragndrop.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The player page's menu on the playing track: its search submenu copies "artist - title", and its file submenu
 * sets the track as the ringtone (first sending the user to grant writing settings), sends the file (asking first for the storage
 * tree, whose grant the app keeps) and deletes it; a library track's delete goes through the granted tree.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** The file submenu's row, then OK on the confirmation it shows. */
    private static void fileAction(String row) {
        AppHost.pick(AppHost.openMenu(1), "menu_player_file", 500);
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.pick(AppHost.shownMenu(), row, 500);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.settle(500);
    }

    private static Intent nextStarted(String action) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        return next;
    }

    /** The user's write-settings grant for the app (the app op behind Settings.System.canWrite). */
    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void theFileAndSearchSubmenusActOnThePlayingTrack() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        AppHost.playFromSongs(0);
        // paused (the sidebar's play button off the player page, at a user's pace) so the track stays current
        AppHost.settle(1000);
        Thread.sleep(1100);
        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_play")).performClick();
        assertTrue(AppHost.waitFor(() -> !AppHost.player.isPlaying(), 5000));
        Application app = RuntimeEnvironment.getApplication();
        Item playing = MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(MainActivity.currentPosition);
        assertEquals("Quiet Street", playing.getTitle());

        AppHost.pick(AppHost.openMenu(1), "menu_player_search_track", 500);
        AppHost.pick(AppHost.shownMenu(), "info_track_dialog_copy", 500);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sample Singer - Quiet Street", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // ringtone: without the write-settings grant the system's grant screen opens first
        writeSettings(AppOpsManager.MODE_ERRORED);
        fileAction("menu_player_on_ringtone");
        assertNotNull(nextStarted("android.settings.action.MANAGE_WRITE_SETTINGS"));
        // with the grant, the ringtone setting holds the media store's row of the track's file
        writeSettings(AppOpsManager.MODE_ALLOWED);
        fileAction("menu_player_on_ringtone");
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(playing.getPath(), row.getString(0));
        }

        // send: the app first asks for the storage tree; the granted tree is kept
        AppHost.pick(AppHost.openMenu(1), "menu_player_file", 500);
        AppHost.pick(AppHost.shownMenu(), "menu_player_send_file", 500);
        DialogFragment ask = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("dialog_ask_document");
        assertNotNull(ask);
        ask.getDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.settle(300);
        ShadowActivity.IntentForResult request = shadowOf(AppHost.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        shadowOf(AppHost.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        AppHost.settle(1000);
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // the send is retried after the grant and sends the track's document under the tree
        Uri sent = nextStarted(Intent.ACTION_CHOOSER).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("primary:Music/Second Album/03 Quiet Street.mp3", DocumentsContract.getDocumentId(sent));

        // a library track's delete (long press on the songs list) goes through the granted tree: the file goes from
        // the storage
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        ListView songs = AudioLibFragment2.listView.getRefreshableView();
        int row = songs.getHeaderViewsCount() + 2;
        File deleted = new File(((Item) songs.getItemAtPosition(row)).getPath());
        songs.getOnItemLongClickListener().onItemLongClick(songs, songs, row, songs.getItemIdAtPosition(row));
        AppHost.pickInDialog(TrackLongClickDialog.class, "audiolib_track_dialog_long_click_delete");
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        assertTrue(AppHost.waitFor(() -> {
            for (Item item : MainActivity.itemsByPage.get(MainActivity.currentPlaylistId)) if (item.getPath().equals(deleted.getPath())) return false;
            return true;
        }, 5000));
        assertFalse(deleted.exists());

        // delete: the file goes from the storage and from the queue, and from the songs list (open again)
        AppHost.openSongs();
        int queued = MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size();
        fileAction("menu_player_delete_file");
        assertFalse(new File(playing.getPath()).exists());
        // the user is told the file went
        assertEquals("File: " + new File(playing.getPath()).getName() + " successfully deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(queued - 1, MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size());
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        songs = AudioLibFragment2.listView.getRefreshableView();
        songs.draw(new Canvas(Bitmap.createBitmap(songs.getWidth(), songs.getHeight(), Bitmap.Config.ARGB_8888)));
        int tracks = songs.getCount() - songs.getHeaderViewsCount() - songs.getFooterViewsCount();
        assertEquals(MainActivity.getAllTracks(app).size(), tracks);
        for (int i = 0; i < tracks; i++)
            assertNotEquals(playing.getPath(), ((Item) songs.getItemAtPosition(songs.getHeaderViewsCount() + i)).getPath());
    }
}
