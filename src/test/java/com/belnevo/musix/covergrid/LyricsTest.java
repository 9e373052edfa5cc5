/*
 * These tests build a one-song library in a fresh database and start an in-process HTTP server on
 * the loopback interface at a free port. The lyrics and cover-search address preferences point at
 * that server, and only requests under /v1/ are answered and counted. showInfo hosts
 * InfoTrackFragment in a bare Activity, drains the main looper and returns the lyrics view. One
 * test writes a lyrics tag into a real MP3 before showing it. The other taps the view, polls until
 * the served text appears, then checks the stored lyrics and that a second showing made no new
 * request.
 */
package com.belnevo.musix.covergrid;

import com.belnevo.musix.AppHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.LyricsFetcher;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Track info's lyrics: lyrics in the file's tags or kept in the database are shown; a tap on
 * "tap to add" fetches them (from a small server on this machine, through the lyrics address
 * setting) and keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LyricsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and port.
     */
    private HttpServer server;
    /**
     * Incremented on the server's handler thread for each /v1/ request and read by the test
     * thread; the cover-search path has no context, so it is never counted.
     */
    private int requests;
    private MediaDatabase db;
    /**
     * Empty temp file whose path is both the song's _data and the fragment's file argument; in the
     * fetch test it stays empty, so no tag can supply lyrics.
     */
    private File track;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ResourceHelper.init(app);
        AppHost.newDatabase();
        db = MediaDatabase.getInstance(app);
        track = temp.newFile("song.mp3");
        android.content.ContentValues song = new android.content.ContentValues();
        // Id 7 must match the trackId passed in showInfo and the key read back with getLyrics(7).
        song.put("_id", 7);
        song.put("title", "Known Song");
        song.put("artist", "Some Artist");
        song.put("_data", track.getPath());
        db.insertSongs(new java.util.ArrayList<>(java.util.Arrays.asList(song)));

        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() for the preferences; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", exchange -> {
            requests++;
            // The JSON value holds an escaped newline, so the test expects the lyrics back as the
            // two lines "First line\nSecond line".
            byte[] bytes = "{\"lyrics\":\"First line\\nSecond line\"}".getBytes(StandardCharsets.UTF_8);
            // Headers with the exact body length must be sent before writing the body; closing the
            // stream in the try block ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // commit() writes synchronously, so both addresses are in place before any fragment is
        // created.
        app.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putString(LyricsFetcher.lyricsAddressPrefKey, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1")
                // a cover search, should the screen start one, stays on this machine too
                .putString(ImageSearchHelper.coverSearchAddressPrefKey, "http://127.0.0.1:" + server.getAddress().getPort() + "/none?q=%s")
                .commit();
        // Clears ImageSearchHelper's static instance by reflection so no helper from an earlier
        // test in the same JVM carries over.
        Field searchHelper = ImageSearchHelper.class.getDeclaredField("instance");
        searchHelper.setAccessible(true);
        searchHelper.set(null, null);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private TextView showInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A static field, set so code reading MainActivity.currentActivity finds this plain host
        // activity.
        MainActivity.currentActivity = activity;
        FrameLayout container = new FrameLayout(activity);
        // The container gets the "main_container" id, and the fragment is added into that id.
        container.setId(ResourceHelper.getViewId("main_container"));
        activity.setContentView(container);
        Bundle args = new Bundle();
        args.putString("artist", "Some Artist");
        args.putString("title", "Known Song");
        args.putString("album", "Album");
        args.putString("file", track.getPath());
        args.putLong("trackId", 7);
        InfoTrackFragment fragment = new InfoTrackFragment();
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment, "mInfoTrackFragment").commit();
        // executePendingTransactions runs the add synchronously; the idle that follows runs tasks
        // posted to the main looper so the view shows its first text.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(ResourceHelper.getViewId("info_track_tv_lyrics"));
    }

    @Test
    public void lyricsEmbeddedInTheFileAreShownAsWritten() throws Exception {
        // A generated MP3 is copied over the empty track so jaudiotagger has a real file to tag;
        // commit() writes the tag before the fragment reads the file.
        File made = new File(AppHost.makeMusic(temp.newFolder("music")), "First Album/01 Morning Light.mp3");
        Files.copy(made.toPath(), track.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AudioFile audio = AudioFileIO.read(track);
        audio.getTag().setField(FieldKey.LYRICS, "Embedded line\nNext line");
        audio.commit();

        assertEquals("Embedded line\nNext line", showInfo().getText().toString());
    }

    @Test
    public void lyricsAreFetchedOnTapAndKept() throws Exception {
        TextView lyrics = showInfo();
        assertEquals(RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId("info_track_lyrics_tap_to_add")),
                lyrics.getText().toString());

        // The reply arrives off the main thread, so the loop sleeps and idles the looper until the
        // text matches or 5 s pass; the asserts run either way.
        lyrics.performClick();
        long end = System.currentTimeMillis() + 5000;
        while (!"First line\nSecond line".equals(lyrics.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("First line\nSecond line", lyrics.getText().toString());
        assertEquals("First line\nSecond line", db.getLyrics(7));

        // Shown again from the database, without asking the service.
        TextView again = showInfo();
        assertEquals("First line\nSecond line", again.getText().toString());
        // One request in total: the first showing fetched, and the second took the lyrics from the
        // database.
        assertEquals(1, requests);
    }
}
