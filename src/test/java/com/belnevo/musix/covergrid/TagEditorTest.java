package com.belnevo.musix.covergrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.g.MenuItem;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.media.ExternalStorageDocumentsProvider;

/**
 * Track info opened from the library (long press, Info): a tag row's menu copies its text; the tag editor's first
 * edit asks for access to the storage, granted through the system folder picker; the edited tags are written
 * into the file and the file is rescanned into the library, genre included.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    private static View view(String id) {
        return AppHost.activity.findViewById(ResourceHelper.getViewId(id));
    }

    private static String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static Dialog dialog(Class<?> type) throws Exception {
        final Fragment[] found = {null};
        AppHost.waitFor(() -> {
            for (Fragment f : MainActivity.fragmentManager.getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) found[0] = f;
            }
            return found[0] != null;
        }, 5000);
        assertNotNull(type.getSimpleName(), found[0]);
        return ((DialogFragment) found[0]).getDialog();
    }

    /** Taps the row of a dialog's menu (dialogs.MenuItem rows) whose label is the string named label. */
    private static void chooseRow(Dialog dialog, String label) {
        ListView rows = dialog.findViewById(ResourceHelper.getViewId("dialog_long_click_lv"));
        for (int i = 0; i < rows.getCount(); i++) {
            if (((com.belnevo.musix.dialogs.MenuItem) rows.getItemAtPosition(i)).getLabelId() == ResourceHelper.getStringId(label)) {
                shadowOf(rows).performItemClick(i);
                AppHost.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Opens the sidebar's menu and taps its row with the given label. */
    private static void menu(String label) {
        view("right_panel_iv_menu").performClick();
        AppHost.settle(500);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(ResourceHelper.getViewId("listView"));
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getId() == ResourceHelper.getStringId(label)) {
                shadowOf(menu).performItemClick(i);
                AppHost.settle(500);
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    @Test
    public void editedTagsAreWrittenIntoTheFileAndRescannedIntoTheLibrary() throws Exception {
        // the device's storage, served as documents too (the tree the folder picker grants)
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, ExternalStorageDocumentsProvider.AUTHORITY);
        AppHost.firstLaunch(new File(Environment.getExternalStorageDirectory(), "Music"));

        // Songs, long press on the first track, Info
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        view("audiolib_ll_btn_songs").performClick();
        AppHost.waitFor(() -> AudioLibFragment2.listView != null && AudioLibFragment2.listView.getRefreshableView().getCount() > 1, 10000);
        ListView songs = AudioLibFragment2.listView.getRefreshableView();
        AppHost.settle(500);
        int row = songs.getHeaderViewsCount();
        View child = songs.getChildAt(row - songs.getFirstVisiblePosition());
        songs.getOnItemLongClickListener().onItemLongClick(songs, child != null ? child : songs, row, songs.getItemIdAtPosition(row));
        chooseRow(dialog(com.belnevo.musix.dialogs.TrackLongClickDialog.class), "audiolib_track_dialog_long_click_info");
        AppHost.waitFor(() -> view("info_track_tv_title") != null && text("info_track_tv_title").length() > 0, 5000);
        assertEquals("Evening Rain", text("info_track_tv_title"));
        assertEquals("The Examples", text("info_track_tv_artist"));
        assertEquals("Rock", text("info_track_tv_genre"));
        File file = new File(text("info_track_tv_file"));
        long id = MediaDatabase.getInstance(AppHost.activity).getSongIdByPath(file.getPath());

        // a tag row's menu: its text copied
        view("info_artist_ll").performClick();
        chooseRow(dialog(com.belnevo.musix.dialogs.TrackInfoDialog.class), "info_track_dialog_copy");
        ClipboardManager clipboard = (ClipboardManager) AppHost.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("The Examples", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the tag editor: the app asks for the storage; the user agrees and picks it in the system's picker
        menu("menu_audiolib_tags");
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.settle(300);
        ShadowActivity.IntentForResult picker = shadowOf((Activity) AppHost.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://" + ExternalStorageDocumentsProvider.AUTHORITY + "/tree/primary%3A");
        shadowOf((Activity) AppHost.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        AppHost.settle(500);
        // as written, the first check after the grant only finds the file (canWriteFile says no): the user taps again
        menu("menu_audiolib_tags");
        EditText title = (EditText) view("info_track_et_title");
        assertEquals(View.VISIBLE, title.getVisibility());

        title.setText("Evening Rain (Live)");
        ((EditText) view("info_track_et_genre")).setText("Blues");
        menu("menu_audiolib_tags");
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.waitFor(() -> "Blues".equals(MediaDatabase.getInstance(AppHost.activity).getGenreNameForSong(id)), 10000);

        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Evening Rain (Live)", tag.getFirst(FieldKey.TITLE));
        assertEquals("Blues", tag.getFirst(FieldKey.GENRE));
        assertEquals("The Examples", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Blues", MediaDatabase.getInstance(AppHost.activity).getGenreNameForSong(id));
        AppHost.waitFor(() -> "Evening Rain (Live)".equals(text("info_track_tv_title")), 5000);
        assertEquals("Evening Rain (Live)", text("info_track_tv_title"));
        assertEquals("Blues", text("info_track_tv_genre"));
    }
}
