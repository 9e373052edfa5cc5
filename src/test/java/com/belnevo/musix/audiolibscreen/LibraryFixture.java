package com.belnevo.musix.audiolibscreen;

import com.belnevo.musix.AppHost;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.preference.CachedPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A library of three songs (two artists, two albums, one genre, one scanned folder) in the app's
 * database, and a page of the library hosted the way MainActivity hosts it.
 */
final class LibraryFixture {
    final MediaDatabase db;
    final File music;
    FragmentActivity activity;

    LibraryFixture(File music) throws Exception {
        this.music = music;
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        // a new database per test: the schema is made on the first open of a process
        AppHost.newDatabase();
        Field needsLoad = MainActivity.class.getDeclaredField("needsLoad");
        needsLoad.setAccessible(true);
        needsLoad.set(null, true);
        CachedPrefs.clearInstance();
        MainActivity.libraryItems = null;
        MainActivity.currentPlaylistIndex = 0;
        MainActivity.currentTrackTitle = null;
        db = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());

        new File(music, "a").mkdirs();
        new File(music, "b").mkdirs();
        db.insertSongs(new ArrayList<>(Arrays.asList(
                song(1, "Two", 10, 100, music + "/a/two.mp3", "Ann", "First"),
                song(2, "One", 10, 100, music + "/a/one.mp3", "Ann", "First"),
                song(3, "Three", 20, 200, music + "/b/three.mp3", "Bob", "Second"))));
        SQLiteDatabase sql = db.getDatabase();
        sql.insert("albums_tbl", null, row("_id", 100, "album", "First", "artist", "Ann", "numsongs", 2));
        sql.insert("albums_tbl", null, row("_id", 200, "album", "Second", "artist", "Bob", "numsongs", 1));
        sql.insert("artists_tbl", null, row("_id", 10, "artist", "Ann", "number_of_albums", 1, "number_of_tracks", 2));
        sql.insert("artists_tbl", null, row("_id", 20, "artist", "Bob", "number_of_albums", 1, "number_of_tracks", 1));
        db.insertGenre(5, 1, "Rock");
        db.insertGenre(5, 3, "Rock");
        db.insertFolders(new ArrayList<>(Arrays.asList(music.getPath())), new ArrayList<>(Arrays.asList(0L)));
    }

    private static ContentValues song(long id, String title, int artistId, int albumId, String path, String artist, String album) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("title", title);
        cv.put("artist_id", artistId);
        cv.put("album_id", albumId);
        cv.put("_data", path);
        cv.put("duration", 180000);
        cv.put("_display_name", new File(path).getName());
        cv.put("artist", artist);
        cv.put("album", album);
        // as the scan stores a new song: never played
        cv.put("listing_count", 0);
        return cv;
    }

    private static ContentValues row(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return cv;
    }

    /** Shows the library page (MainActivity.currentPageIndex) in an activity, as MainActivity's container does. */
    void show(int page, Fragment fragment) {
        MainActivity.currentPageIndex = page;
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // what MainActivity gives its pages: itself (help markers, resources)
        MainActivity.currentActivity = activity;
        FrameLayout container = new FrameLayout(activity);
        container.setId(ResourceHelper.getViewId("main_container"));
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
    }

    /** Runs the main looper (and waits for background tasks) until done says so, at most 5 s. */
    static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.call() && System.currentTimeMillis() < end);
    }

    /**
     * The count a category button of the library home shows: on its own line, or, when the
     * button is too low for three lines, after the name ("Songs - 3").
     */
    String homeCount(String category) {
        TextView count = activity.findViewById(ResourceHelper.getViewId("audiolib_tv_" + category + "_count"));
        TextView name = activity.findViewById(ResourceHelper.getViewId("audiolib_tv_" + category + "_name"));
        if (count.getVisibility() == View.VISIBLE) {
            return count.getText().toString();
        }
        String text = name.getText().toString();
        return text.substring(text.lastIndexOf(" - ") + 3);
    }
}
