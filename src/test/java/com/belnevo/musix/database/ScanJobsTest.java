package com.belnevo.musix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.folderstree.TreeViewList;
import com.belnevo.musix.lite.MusixLiteApplication;
import com.belnevo.musix.lite.folderstree.TreeViewListDemo;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.preference.CachedPrefs;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import stubs.media.MediaStoreProvider;

/**
 * The media scan jobs: the library's refresh button, the silent rescan the app starts when the
 * system scanner is done, the full rebuild of the settings, the rescan of one file after a tag edit
 * and a file opened from outside, each against a music folder served by the media-store stand-in;
 * the app's database (MediaDatabase) is read afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File music;
    private MediaDatabase db;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        music = AppHost.makeMusic(temp.newFolder("Music"));
        MediaStoreProvider.setMusicFolder(music);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ResourceHelper.init(app);
        // a new database per test: the schema is made on the first open of a process
        AppHost.newDatabase();
        CachedPrefs.clearInstance();
        MainActivity.libraryItems = new ArrayList<>();
        db = MediaDatabase.getInstance(app);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainActivity.currentActivity = activity;
    }

    private void scanFolders(String... folders) {
        db.resetFoldersTable();
        List<Long> dates = new ArrayList<>();
        for (String f : folders) dates.add(0L);
        db.insertFolders(new ArrayList<>(Arrays.asList(folders)), new ArrayList<>(dates));
    }

    /** Runs the main looper (background tasks run on their own) until done says so, at most 10 s. */
    private static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.call() && System.currentTimeMillis() < end);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title → path of the songs table. */
    private TreeMap<String, String> songs() {
        TreeMap<String, String> songs = new TreeMap<>();
        Cursor c = db.getDatabase().rawQuery("SELECT title, _data FROM songs_tbl", null);
        while (c.moveToNext()) songs.put(c.getString(0), c.getString(1));
        c.close();
        return songs;
    }

    private String rows(String sql) {
        Cursor c = db.getDatabase().rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            if (out.length() > 0) out.append("; ");
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? "," : "").append(c.getString(i));
        }
        c.close();
        return out.toString();
    }

    /** The genres page's view: name and number of songs. */
    private String genres() {
        Cursor c = db.getGenresWithCounts(" ORDER BY name");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) out.append(out.length() > 0 ? "; " : "").append(c.getString(1)).append(",").append(c.getInt(2));
        c.close();
        return out.toString();
    }

    private boolean scanned(int songs) {
        return db.getSongCount() == songs && !genres().isEmpty();
    }

    private File track(String album, String name) {
        return new File(new File(music, album), name);
    }

    /** A copy of a tagged track under another title, as a newly copied file. */
    private File copyTrack(File from, File to, String title) throws Exception {
        to.getParentFile().mkdirs();
        File tmp = new File(temp.getRoot(), to.getName());
        Files.copy(from.toPath(), tmp.toPath());
        AudioFile audio = AudioFileIO.read(tmp);
        audio.getTag().setField(FieldKey.TITLE, title);
        audio.commit();
        Files.move(tmp.toPath(), to.toPath());
        return to;
    }

    /** What the scan's progress dialog says about added tracks. */
    private static String dialogAdded() {
        if (ShadowDialog.getLatestDialog() == null) return "";
        TextView added = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getViewId("dialog_scan_tv_added"));
        return added == null ? "" : added.getText().toString();
    }

    @Test
    public void refreshButtonScansTheFolderWithProgress() throws Exception {
        scanFolders(music.getPath());
        MainActivity.currentPageIndex = 0;
        FrameLayout container = new FrameLayout(activity);
        container.setId(ResourceHelper.getViewId("main_container"));
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), new AudioLibFragment()).commitNow();

        activity.findViewById(ResourceHelper.getViewId("audiolib_bottom_refresh_button")).performClick();
        settle(() -> scanned(3) && dialogAdded().endsWith("3"));

        assertEquals("{Evening Rain=" + track("First Album", "02 Evening Rain.mp3")
                + ", Morning Light=" + track("First Album", "01 Morning Light.mp3")
                + ", Quiet Street=" + track("Second Album", "03 Quiet Street.mp3") + "}", songs().toString());
        assertEquals("Sample Singer,1; The Examples,2", rows("SELECT artist, number_of_tracks FROM artists_tbl ORDER BY artist"));
        assertEquals("First Album,2; Second Album,1", rows("SELECT album, numsongs FROM albums_tbl ORDER BY album"));
        assertEquals("Jazz,1; Rock,2", genres());
        // the progress dialog tells how many tracks were added
        assertEquals(app.getString(ResourceHelper.getStringId("added_tracks")) + "3", dialogAdded());
    }

    /** The last report a silent scan sent to the app's command receiver: added and removed counts. */
    private String lastReport() {
        Intent report = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AppConstants.getUiUpdateAction().equals(i.getAction())) report = i;
        }
        return report.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksAddedCount", -1) + " added, "
                + report.getIntExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksRemovedCount", -1) + " removed";
    }

    /** The library's total size and length as the library home shows them. */
    private String totals() {
        CachedPrefs prefs = CachedPrefs.getInstance(app);
        return prefs.getLong("all_songs_size", 0) + " bytes, " + prefs.getLong("all_songs_length", 0) + " ms";
    }

    private String fileTotals() {
        long bytes = 0;
        for (String path : songs().values()) bytes += new File(path).length();
        return bytes + " bytes, " + rows("SELECT SUM(duration) FROM songs_tbl") + " ms";
    }

    private int reports() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AppConstants.getUiUpdateAction().equals(i.getAction())) n++;
        }
        return n;
    }

    /** What MainActivity's receiver starts when the system scanner has finished; waits for its report. */
    private void silentScan() throws Exception {
        final int before = reports();
        new MediaScanner(app).startBackgroundScan(5);
        settle(() -> reports() > before && !genres().isEmpty());
    }

    @Test
    public void silentRescanAddsNewTracksAndDropsVanishedOnes() throws Exception {
        scanFolders(music.getPath());
        silentScan();
        assertEquals("3 added, 0 removed", lastReport());
        db.getDatabase().execSQL("UPDATE songs_tbl SET listing_count = 7 WHERE title = 'Morning Light'");

        copyTrack(track("Second Album", "03 Quiet Street.mp3"), track("Second Album", "04 Late Bus.mp3"), "Late Bus");
        silentScan();

        assertEquals("[Evening Rain, Late Bus, Morning Light, Quiet Street]", songs().keySet().toString());
        // a track already stored keeps its row
        assertEquals("7", rows("SELECT listing_count FROM songs_tbl WHERE title = 'Morning Light'"));
        assertEquals("Sample Singer,2; The Examples,2", rows("SELECT artist, number_of_tracks FROM artists_tbl ORDER BY artist"));
        assertEquals("First Album,2; Second Album,2", rows("SELECT album, numsongs FROM albums_tbl ORDER BY album"));
        assertEquals("1 added, 0 removed", lastReport());
        // the library's totals follow the files
        assertEquals(fileTotals(), totals());

        assertTrue(track("First Album", "02 Evening Rain.mp3").delete());
        silentScan();

        assertEquals("[Late Bus, Morning Light, Quiet Street]", songs().keySet().toString());
        assertEquals("Sample Singer,2; The Examples,1", rows("SELECT artist, number_of_tracks FROM artists_tbl ORDER BY artist"));
        assertEquals("First Album,1; Second Album,2", rows("SELECT album, numsongs FROM albums_tbl ORDER BY album"));
        assertEquals("Jazz,2; Rock,1", genres());
        assertEquals("0 added, 1 removed", lastReport());
        assertEquals(fileTotals(), totals());

        // a renamed file: the old row goes, the new one comes, its album stays
        Files.move(track("First Album", "01 Morning Light.mp3").toPath(), track("First Album", "01 Morning Light (live).mp3").toPath());
        silentScan();

        assertEquals("1 added, 1 removed", lastReport());
        assertEquals(track("First Album", "01 Morning Light (live).mp3").getPath(), songs().get("Morning Light"));
        assertEquals("First Album,1; Second Album,2", rows("SELECT album, numsongs FROM albums_tbl ORDER BY album"));
        assertEquals("Sample Singer,2; The Examples,1", rows("SELECT artist, number_of_tracks FROM artists_tbl ORDER BY artist"));
        assertEquals(fileTotals(), totals());
    }

    @Test
    public void tagEditRescansTheTrack() throws Exception {
        scanFolders(music.getPath());
        silentScan();

        // what InfoTrackFragment's save does: the tags written through TagHelper, then the file rescanned
        File file = track("Second Album", "03 Quiet Street.mp3");
        TagHelper tags = TagHelper.getInstance();
        tags.load(file);
        tags.writeTextField(file, "Loud Street", FieldKey.TITLE);
        tags.writeTextField(file, "The Examples", FieldKey.ARTIST);
        tags.save();
        // the track as the queue holds it (columns of songs_tbl in the order MainActivity reads them)
        Cursor row = db.getSongByPath(file.getPath());
        row.moveToFirst();
        Item queued = new Item(row.getLong(0), row.getString(1), row.getInt(2), row.getInt(3), row.getString(4),
                0, "", "Sample Singer", "Second Album", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
        row.close();
        MainActivity.itemsByPage = new HashMap<>();
        MainActivity.itemsByPage.put(0, new ArrayList<>(Arrays.asList(queued)));
        final boolean[] done = {false};
        new MediaScanClient(activity, file, () -> done[0] = true);
        settle(() -> done[0]);

        assertEquals("Loud Street,The Examples,Second Album",
                rows("SELECT title, artist, album FROM songs_tbl WHERE _data = '" + file.getPath() + "'"));
        assertEquals("Loud Street - The Examples", queued.getTitle() + " - " + queued.getArtist());
        // the artist the track had is left without tracks and goes
        assertEquals("The Examples,3", rows("SELECT artist, number_of_tracks FROM artists_tbl"));
    }

    @Test
    public void fileOpenedFromOutsideIsAddedAndQueued() throws Exception {
        AppHost.installDevice(music);
        app.startService(new Intent(app, ServicePlayer.class));
        AppHost.deliverStartedServices();
        MainActivity.playerService = AppHost.player;
        scanFolders(music.getPath());
        File file = track("Second Album", "03 Quiet Street.mp3");

        // MainActivity.onResume with a VIEW intent of a file
        new MediaScanner(activity).openTrackByPath(file.getPath());
        settle(() -> db.getTurnSongs(0).getCount() == 1);

        assertEquals("[Quiet Street]", songs().keySet().toString());
        assertEquals("Quiet Street", rows("SELECT s.title FROM turn_support_tbl q JOIN songs_tbl s ON q.song_id = s._id WHERE q.turn_id = 0"));

        // the library scanned, then a new file, not yet in it, opened from outside: the other album stays
        silentScan();
        File added = copyTrack(file, track("Second Album", "04 Late Bus.mp3"), "Late Bus");
        new MediaScanner(activity).openTrackByPath(added.getPath());
        settle(() -> db.getSongCount() == 4);
        assertEquals("First Album,2; Second Album,2", rows("SELECT album, numsongs FROM albums_tbl ORDER BY album"));
    }

    @Test
    public void menuRefreshScansWhenTheSystemScannerIsDone() throws Exception {
        scanFolders(music.getPath());
        // the device: a mount request makes the system scanner run and tell when it is done
        IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mounted.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
            }
        }, mounted);

        // MainActivity's menu entry "refresh library"
        new MediaScanner(activity).sendRequestToMount(activity);
        settle(() -> scanned(3) && dialogAdded().endsWith("3"));

        assertEquals("[Evening Rain, Morning Light, Quiet Street]", songs().keySet().toString());
        assertEquals(app.getString(ResourceHelper.getStringId("added_tracks")) + "3", dialogAdded());
    }

    /** The app as the user runs it: files opened from another app, then a rescan from its menu. */
    @Test
    @Config(application = MusixLiteApplication.class)
    public void appTakesFilesFromOtherAppsAndRescansOnce() throws Exception {
        AppHost.installDevice(music);
        // the library as an earlier run of the app left it, its folders unchanged since
        for (File folder : new File[]{music, track("First Album", ""), track("Second Album", "")}) {
            folder.setLastModified(System.currentTimeMillis() - 3600000);
        }
        scanFolders(music.getPath());
        silentScan();

        // a file opened from another app starts the app; a second one comes to the running screen
        AppHost.launch(viewIntent(track("Second Album", "03 Quiet Street.mp3")), 0);
        assertTrue(AppHost.waitFor(() -> "Quiet Street".equals(AppHost.player.getTrackName()), 10000));
        // and plays: a second of it goes by
        assertTrue(AppHost.waitFor(() -> AppHost.player.isPlaying() && AppHost.player.getPosition() > 1000, 5000));
        AppHost.main.pause().newIntent(viewIntent(track("First Album", "02 Evening Rain.mp3"))).resume();
        assertTrue(AppHost.waitFor(() -> "Evening Rain".equals(AppHost.player.getTrackName()), 10000));

        // a new file, then the menu's rescan
        copyTrack(track("Second Album", "03 Quiet Street.mp3"), track("Second Album", "04 Late Bus.mp3"), "Late Bus");
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_refresh_lib", 300);
        AppHost.waitFor(() -> db.getSongCount() >= 4, 10000);
        AppHost.settle(500);
        assertEquals("1", rows("SELECT COUNT(*) FROM songs_tbl WHERE title = 'Late Bus'"));
        // its report shows once: one result dialog, which reads the one file added
        List<String> results = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            TextView added = dialog.findViewById(ResourceHelper.getViewId("dialog_scan_tv_added"));
            if (added != null) results.add(added.getText().toString());
        }
        assertEquals(Arrays.asList(app.getString(ResourceHelper.getStringId("added_tracks")) + "1"), results);
        // one receiver of the app answers the scanner, so one scan runs: two at once can store a track twice
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)) receivers++;
        }
        assertEquals(1, receivers);
    }

    /** A VIEW intent for the audio file, sent to the activity that the device resolves it to. */
    private Intent viewIntent(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
        return view.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name));
    }

    @Test
    public void folderPickerScansTheChosenFolders() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // the lite app's folder picker: the two album folders, both ticked
        TreeViewListDemo picker = Robolectric.buildActivity(TreeViewListDemo.class).setup().get();
        TreeViewList tree = (TreeViewList) picker.findViewById(ResourceHelper.getViewId("mainTreeView"));
        shadowOf(tree).populateItems();
        assertEquals(2, tree.getCount());
        int second = track("Second Album", "").getPath().equals(tree.getItemAtPosition(0)) ? 0 : 1;
        assertEquals(track("Second Album", "").getPath(), tree.getItemAtPosition(second));
        shadowOf(tree).performItemClick(second);
        shadowOf(Looper.getMainLooper()).idle();

        picker.findViewById(ResourceHelper.getViewId("dialog_btn_ok")).performClick();
        settle(() -> scanned(2));

        assertEquals(Arrays.asList(track("First Album", "").getPath()), db.getFolderList());
        assertEquals("[Evening Rain, Morning Light]", songs().keySet().toString());
        assertEquals("The Examples,2", rows("SELECT artist, number_of_tracks FROM artists_tbl"));
        assertEquals("First Album,2", rows("SELECT album, numsongs FROM albums_tbl"));
        assertEquals("Rock,2", genres());
    }

    @Test
    public void rebuildKeepsOnlyTheChosenFolders() throws Exception {
        scanFolders(music.getPath());
        silentScan();

        scanFolders(track("First Album", "").getPath());
        // the settings' full rescan
        new MediaScanner(activity).startScanWithProgress(activity, 2);
        settle(() -> scanned(2) && genres().equals("Rock,2"));

        assertEquals("[Evening Rain, Morning Light]", songs().keySet().toString());
        assertEquals("The Examples,2", rows("SELECT artist, number_of_tracks FROM artists_tbl"));
        assertEquals("First Album,2", rows("SELECT album, numsongs FROM albums_tbl"));
        assertEquals("Rock,2", genres());
    }
}
