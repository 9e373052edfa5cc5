/*
 * Runs the playlist dialogs against a DialogHost and the media database, checking both what each
 * dialog proposes and what it writes. The helpers show a dialog, or pick a row from a tab's
 * long-press menu, and then let the main looper settle so the dialog's views exist. ok() then
 * confirms and waits for the background reload. Each test builds its own host before calling any
 * helper that reads it.
 */
package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.turn.FragmentTurn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The playlist dialogs: new as the menu opens it, then rename, copy and delete from the menu a
 * long press on the playlist's tab opens (TabContextDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogsTest {

    /**
     * Set at the start of each test; name() and ok() read it.
     */
    private DialogHost host;

    private void show(DialogFragment dialog, String tag) {
        dialog.show(MainActivity.fragmentManager, tag);
        DialogHost.settle();
    }

    /** Long-presses the playlist's tab and taps the menu row with the given label. */
    private void tabMenu(int turnId, String turnName, String label) {
        TabContextDialog menu = new TabContextDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("turnId", turnId);
        bundle.putString("turnName", turnName);
        menu.setArguments(bundle);
        menu.show(MainActivity.fragmentManager, "tab_menu");
        DialogHost.settle();
        ListView rows = (ListView) menu.getDialog().findViewById(ResourceHelper.getViewId("dialog_long_click_lv"));
        // Builds the list's rows so that getCount and the item ids can be read.
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getCount(); i++) {
            // The menu's row ids are the resource ids of their label strings, so a row is found by
            // its label's resource name.
            if (rows.getItemIdAtPosition(i) == ResourceHelper.getStringId(label)) {
                shadowOf(rows).performItemClick(i);
                DialogHost.settle();
                return;
            }
        }
        // A missing or renamed menu entry fails here instead of leaving the wrong dialog open.
        throw new AssertionError("no row " + label);
    }

    private EditText name(String tag) {
        // Every input dialog uses the same field id, so the dialog's tag decides which field is
        // returned.
        return (EditText) host.view(tag, "dialog_input_field");
    }

    private void ok(String tag) throws Exception {
        host.view(tag, "button2").performClick();
        // The dialogs reload the playlists on a background task and finish on the main thread.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            DialogHost.settle();
        }
    }

    @Test
    public void createRenameCopyAndDeleteAPlaylist() throws Exception {
        host = new DialogHost();
        MediaDatabase db = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A fresh map for each test; every playlist whose tab menu is opened below first gets an
        // empty entry in it.
        MainActivity.itemsByPage = new HashMap<Integer, ArrayList<Item>>();

        // Stays -1 unless the dialog reports a created playlist.
        final int[] created = {-1};
        NewPlaylistDialog newDialog = new NewPlaylistDialog();
        newDialog.setListener(new NewPlaylistDialog.PlaylistListener() {
            @Override
            public void onPlaylistCreated(int id, String playlistName) {
                created[0] = id;
            }

            // Cancelling is not exercised here.
            @Override
            public void onCancelled() {
            }
        });
        show(newDialog, "fragment_add_playlist");
        // The first free "Playlist N" is proposed.
        assertEquals("Playlist 1", name("fragment_add_playlist").getText().toString());
        name("fragment_add_playlist").setText("Road trip");
        ok("fragment_add_playlist");
        int id = created[0];
        assertTrue(db.turnExists("Road trip"));
        assertEquals("Road trip", db.getTurnName(id));
        // A non-negative index means the new playlist got a tab.
        assertTrue(FragmentTurn.indexOfTurn(id) >= 0);
        MainActivity.itemsByPage.put(id, new ArrayList<Item>());

        // The tab name passed in must match the playlist's current name.
        tabMenu(id, "Road trip", "submenu_queue_playlist_rename");
        assertEquals("Road trip", name("fragment_rename_playlist").getText().toString());
        name("fragment_rename_playlist").setText("Night drive");
        ok("fragment_rename_playlist");
        assertEquals("Night drive", db.getTurnName(id));

        // Uses the name from the rename, since the menu is given the current tab name.
        tabMenu(id, "Night drive", "submenu_queue_playlist_copy");
        // The copy's proposed name is the current name with " 1" added.
        assertEquals("Night drive 1", name("fragment_dialog_copy").getText().toString());
        ok("fragment_dialog_copy");
        assertTrue(db.turnExists("Night drive 1"));

        // Deletes the original; the copy "Night drive 1" is left in the database.
        tabMenu(id, "Night drive", "submenu_queue_playlist_delete");
        ok("fragment_dialog_delete");
        assertFalse(db.turnExists("Night drive"));
        assertTrue(FragmentTurn.indexOfTurn(id) < 0);
    }

    @Test
    public void copyOfAPlaylistNamedByANumberIsProposed() throws Exception {
        host = new DialogHost();
        MediaDatabase db = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        MainActivity.itemsByPage = new HashMap<Integer, ArrayList<Item>>();
        // A playlist whose name is only a number.
        int id = db.insertTurn("2024", "t", "t", 0, 1);
        MainActivity.itemsByPage.put(id, new ArrayList<Item>());

        // the user copies the playlist "2024" from its tab's menu: the dialog proposes the next free name
        tabMenu(id, "2024", "submenu_queue_playlist_copy");
        // The number in the name is not incremented; " 1" is added just as for any other name.
        assertEquals("2024 1", name("fragment_dialog_copy").getText().toString());
    }
}
