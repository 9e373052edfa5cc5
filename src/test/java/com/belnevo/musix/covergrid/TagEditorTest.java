package com.belnevo.musix.covergrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.TagHelper;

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

    /** Opens the library page's menu and taps its row with the given label. */
    private static void menu(String label) {
        AppHost.pick(AppHost.openMenu(0), label, 500);
    }

    @Test
    public void editedTagsAreWrittenIntoTheFileAndRescannedIntoTheLibrary() throws Exception {
        // the device's storage, served as documents too (the tree the folder picker grants)
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, ExternalStorageDocumentsProvider.AUTHORITY);
        AppHost.firstLaunch(new File(Environment.getExternalStorageDirectory(), "Music"));

        // Songs (by artist), long press on the third track, Info
        ListView songs = AppHost.openSongs();
        int row = songs.getHeaderViewsCount() + 2;
        View child = songs.getChildAt(row - songs.getFirstVisiblePosition());
        songs.getOnItemLongClickListener().onItemLongClick(songs, child != null ? child : songs, row, songs.getItemIdAtPosition(row));
        AppHost.pickInDialog(com.belnevo.musix.dialogs.TrackLongClickDialog.class, "audiolib_track_dialog_long_click_info");
        AppHost.waitFor(() -> view("info_track_tv_title") != null && text("info_track_tv_title").length() > 0, 5000);
        assertEquals("Evening Rain", text("info_track_tv_title"));
        assertEquals("The Examples", text("info_track_tv_artist"));
        assertEquals("Rock", text("info_track_tv_genre"));
        File file = new File(text("info_track_tv_file"));
        long id = MediaDatabase.getInstance(AppHost.activity).getSongIdByPath(file.getPath());

        // a tag row's menu: its text copied
        view("info_artist_ll").performClick();
        AppHost.pickInDialog(com.belnevo.musix.dialogs.TrackInfoDialog.class, "info_track_dialog_copy");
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

    @Test
    public void anEditThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        File file = new File(AppHost.makeMusic(RuntimeEnvironment.getApplication().getCacheDir()), "First Album/01 Morning Light.mp3");
        TagHelper tags = TagHelper.getInstance();
        tags.load(file);
        tags.writeTextField(file, "Morning Light (Live)", FieldKey.TITLE);
        // the file is gone by the time the edit is saved
        assertTrue(file.delete());
        assertFalse(tags.save());
    }
}
