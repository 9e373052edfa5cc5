package com.belnevo.musix.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.preference.CachedPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Folder watching (FolderWatchManager, as MainActivity and the folder picker start it): a music file
 * added, removed or moved under a scanned folder, or under a folder made there later, asks the
 * system for a media rescan (the mount broadcast), and a folder that is gone leaves the folder list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderWatchTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File music;
    private MediaDatabase db;
    private FolderWatchManager watch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        music = AppHost.makeMusic(temp.newFolder("Music"));
        ResourceHelper.init(app);
        AppHost.newDatabase();
        CachedPrefs.clearInstance();
        db = MediaDatabase.getInstance(app);
        db.insertFolders(new ArrayList<>(Arrays.asList(music.getPath() + "/First Album/", music.getPath() + "/Second Album")),
                new ArrayList<>(Arrays.asList(0L, 0L)));
        MainActivity.mediaScanner = new FolderWatchManager(app);
        watch = MainActivity.mediaScanner;
        watch.refreshWatchers();
    }

    /** How many rescans the watcher asked for so far. */
    private int mountRequests() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())) n++;
        }
        return n;
    }

    private static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.call() && System.currentTimeMillis() < end);
    }

    @Test
    public void musicFileChangesAskForARescan() throws Exception {
        File source = new File(music, "First Album/01 Morning Light.mp3");
        File added = new File(music, "Second Album/copy.mp3");
        Files.copy(source.toPath(), added.toPath());
        settle(() -> mountRequests() >= 1);
        assertEquals(1, mountRequests());

        // another kind of file asks for nothing
        new File(music, "First Album/notes.txt").createNewFile();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mountRequests());

        Files.move(added.toPath(), new File(music, "First Album/moved.mp3").toPath());
        settle(() -> mountRequests() >= 3);
        // moved out of one folder and into another
        assertEquals(3, mountRequests());

        new File(music, "First Album/moved.mp3").delete();
        settle(() -> mountRequests() >= 4);
        assertEquals(4, mountRequests());
    }

    @Test
    public void watchesNewFoldersAndForgetsVanishedOnes() throws Exception {
        File third = new File(music, "First Album/CD 2");
        third.mkdir();
        // the watcher starts watching the new folder when it hears of it
        Thread.sleep(1000);
        Files.copy(new File(music, "First Album/01 Morning Light.mp3").toPath(), new File(third, "a.mp3").toPath());
        settle(() -> mountRequests() >= 1);
        assertEquals(1, mountRequests());

        for (File f : new File(music, "Second Album").listFiles()) f.delete();
        new File(music, "Second Album").delete();
        settle(() -> db.getFolderList().size() == 1);
        assertEquals(Arrays.asList(music.getPath() + "/First Album/"), db.getFolderList());
    }
}
