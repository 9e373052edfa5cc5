/*
 * Drives the folder picker activity against a fake media store listing three empty files, one in
 * the music folder itself and one in each of two subfolders, then checks the tree it builds and
 * the folder list that OK writes to the app's database. setUp fills the provider's static track
 * list, registers the provider under the media-store authority, grants storage and audio
 * permissions and clears the stored folders, so every test starts from the same three-row tree.
 * The first test unticks a leaf and polls the database until the chosen folders appear. The second
 * rebuilds the activity first, then folds and unfolds the root.
 */
package com.belnevo.musix.lite.folderstree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.folderstree.TreeViewList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lite app's folder chooser (TreeViewListDemo, opened by ActivityMain.openFolders and the
 * settings): the tree of music folders, the checkboxes and OK storing the chosen folders.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

    /**
     * Each test gets a fresh directory, removed afterwards, so the track paths differ from test to
     * test and setUp rebuilds the list every time.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** The device's media store as the picker queries it: the paths of the music files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because setUp fills it before Robolectric creates the provider instance; setUp
         * clears it, so paths from an earlier test's folder never reach a later one.
         */
        static final List<String> tracks = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            // Nothing to prepare: query reads the static list on every call.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The picker asks for the paths only; the scan started by OK finds nothing here.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a one-column query for the DATA column gets rows; any other projection gets a
            // cursor with those columns and no rows.
            if (projection.length == 1 && MediaStore.Audio.Media.DATA.equals(projection[0])) {
                for (String track : tracks) {
                    cursor.addRow(new Object[]{track});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The picker only reads, so the write side is inert: no type, no insert and zero rows
            // changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private File music;

    /**
     * Makes the folder under music (parents included) and an empty file in it, and returns the
     * file's path; only the path and the file's existence matter here, not its content.
     */
    private String track(String folder, String name) throws Exception {
        File dir = new File(music, folder);
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file.getPath();
    }

    @Before
    public void setUp() throws Exception {
        music = storage.newFolder("Music");
        MediaStoreProvider.tracks.clear();
        MediaStoreProvider.tracks.add(track("Rock", "a.mp3"));
        MediaStoreProvider.tracks.add(track("Jazz", "b.mp3"));
        // An empty folder name puts c.mp3 straight into Music, so the music folder itself holds a
        // track as well as its two subfolders.
        MediaStoreProvider.tracks.add(track("", "c.mp3"));
        // Registered under MediaStore.AUTHORITY, so the picker's media-store queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Must run before the ResourceHelper.getViewId lookups the tests make by view name.
        ResourceHelper.init(app);
        // The database outlives a test; each starts with no chosen folders.
        MediaDatabase.getInstance(app).resetFoldersTable();
    }

    private static List<String> folders() {
        return MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).getFolderList();
    }

    @Test
    public void unticksAFolderAndStoresTheRest() throws Exception {
        ActivityController<TreeViewListDemo> controller = Robolectric.buildActivity(TreeViewListDemo.class).setup();
        TreeViewListDemo picker = controller.get();
        TreeViewList tree = (TreeViewList) picker.findViewById(ResourceHelper.getViewId("mainTreeView"));
        // Fills the list with row views for its adapter's items, so getChildAt below returns rows
        // without a real layout pass.
        shadowOf(tree).populateItems();

        // The music folder is the root; its subfolders with music are listed under it, all ticked.
        assertEquals(3, tree.getCount());
        // Jazz is expected before Rock even though Rock's track was added first; the root comes
        // first at position 0.
        assertEquals(Arrays.asList(music.getPath(), music.getPath() + "/Jazz", music.getPath() + "/Rock"),
                Arrays.asList(tree.getItemAtPosition(0), tree.getItemAtPosition(1), tree.getItemAtPosition(2)));
        // Position 2 is the Rock row, by the order asserted just above.
        View rock = tree.getChildAt(2);
        CheckBox rockBox = (CheckBox) rock.findViewById(ResourceHelper.getViewId("demo_list_checkbox"));
        assertTrue(rockBox.isChecked());

        // A tap on a folder without subfolders toggles its box; the root loses its tick too.
        shadowOf(tree).performItemClick(2);
        // Runs what the click posted to the main looper before any checkbox is read.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox rootBox = (CheckBox) tree.getChildAt(0).findViewById(ResourceHelper.getViewId("demo_list_checkbox"));
        assertEquals(false, rootBox.isChecked());

        // OK does not store the folders at once, so the loop below polls the database for up to 5
        // s, idling the looper and sleeping 20 ms per round, and stops once any folder is stored;
        // if none arrives, the assertion below fails on an empty list.
        picker.findViewById(ResourceHelper.getViewId("dialog_btn_ok")).performClick();
        long end = System.currentTimeMillis() + 5000;
        while (folders().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Only Jazz is stored: Rock was unticked, and the root, which lost its tick, is not stored
        // as a folder of its own.
        assertEquals(Arrays.asList(music.getPath() + "/Jazz"), folders());
    }

    @Test
    public void afterARotationAFolderStillFoldsAndUnfolds() {
        ActivityController<TreeViewListDemo> controller = Robolectric.buildActivity(TreeViewListDemo.class).setup();
        // Destroys and rebuilds the activity as a configuration change does, so the tree looked up
        // below belongs to the new instance.
        controller.recreate();
        TreeViewList tree = (TreeViewList) controller.get().findViewById(ResourceHelper.getViewId("mainTreeView"));
        shadowOf(tree).populateItems();
        assertEquals(3, tree.getCount());

        // A tap on the music folder folds its subfolders away, a second tap shows them again.
        shadowOf(tree).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Folded, the tree shows the root row alone.
        assertEquals(1, tree.getCount());
        // Rows are created again for the shrunken list, so the click below goes to a row view of
        // the current items.
        shadowOf(tree).populateItems();
        shadowOf(tree).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tree.getCount());
    }
}
