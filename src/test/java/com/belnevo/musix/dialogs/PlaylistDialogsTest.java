package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.belnevo.musix.MainActivity;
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
 * The playlist dialogs as the menu and the tab menu open them: new, rename, copy, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogsTest {

    private DialogHost host;

    private void show(DialogFragment dialog, String tag, int turnId) {
        if (turnId >= 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("turn_id", turnId);
            dialog.setArguments(bundle);
        }
        dialog.show(MainActivity.fragmentManager, tag);
        DialogHost.settle();
    }

    private EditText name(String tag) {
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
        MainActivity.itemsByPage = new HashMap<Integer, ArrayList<Item>>();

        final int[] created = {-1};
        NewPlaylistDialog newDialog = new NewPlaylistDialog();
        newDialog.setListener(new NewPlaylistDialog.PlaylistListener() {
            @Override
            public void onPlaylistCreated(int id, String playlistName) {
                created[0] = id;
            }

            @Override
            public void onCancelled() {
            }
        });
        show(newDialog, "fragment_add_playlist", -1);
        // The first free "Playlist N" is proposed.
        assertEquals("Playlist 1", name("fragment_add_playlist").getText().toString());
        name("fragment_add_playlist").setText("Road trip");
        ok("fragment_add_playlist");
        int id = created[0];
        assertTrue(db.turnExists("Road trip"));
        assertEquals("Road trip", db.getTurnName(id));
        assertTrue(FragmentTurn.indexOfTurn(id) >= 0);
        MainActivity.itemsByPage.put(id, new ArrayList<Item>());

        show(new RenamePlaylistDialog(), "fragment_rename_playlist", id);
        assertEquals("Road trip", name("fragment_rename_playlist").getText().toString());
        name("fragment_rename_playlist").setText("Night drive");
        ok("fragment_rename_playlist");
        assertEquals("Night drive", db.getTurnName(id));

        show(new CopyPlaylistDialog(), "fragment_dialog_copy", id);
        assertEquals("Night drive 1", name("fragment_dialog_copy").getText().toString());
        ok("fragment_dialog_copy");
        assertTrue(db.turnExists("Night drive 1"));

        show(new DeletePlaylistDialog(), "fragment_dialog_delete", id);
        ok("fragment_dialog_delete");
        assertFalse(db.turnExists("Night drive"));
        assertTrue(FragmentTurn.indexOfTurn(id) < 0);
    }
}
