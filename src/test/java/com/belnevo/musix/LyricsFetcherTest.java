/*
 * Tests LyricsFetcher against a local HTTP server. setUp binds the server to the loopback address
 * and writes its URL into the lyricsAddressPrefKey preference. The handler records every raw
 * request path and answers by the end of the path: lyrics JSON for "Known Song", blank lyrics for
 * "Empty", and a 404 with an error body for anything else. The tests check both the text returned
 * and the encoded path the fetcher built.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The lyrics service is a small server on this machine; the address setting points at it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LyricsFetcherTest {

    private HttpServer server;
    private final List<String> paths = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort() when
        // the preference is written.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // The raw path keeps its percent escapes, so the tests can check how the artist and
            // title were encoded.
            paths.add(path);
            int status = 200;
            String body;
            if (path.endsWith("/Known%20Song")) {
                body = "{\"lyrics\":\"First line\\nSecond line\\n\"}";
            } else if (path.endsWith("/Empty")) {
                body = "{\"lyrics\":\"  \"}";
            } else {
                status = 404;
                body = "{\"error\":\"No lyrics found\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, not its char count, so
            // non-ASCII text would still be framed right.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // Code that reaches preferences through ResourceHelper.appContext finds this application.
        ResourceHelper.appContext = context;
        context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putString(LyricsFetcher.lyricsAddressPrefKey,
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/v1")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void lyricsAreFetchedByArtistAndTitle() {
        String lyrics = new LyricsFetcher().fetchLyrics("The Band/Group", "Known Song");
        // The trailing newline in the served lyrics is gone from the result.
        assertEquals("First line\nSecond line", lyrics);
        // The slash inside the artist becomes %2F, so it stays one path segment, and spaces become
        // %20.
        assertEquals("/v1/The%20Band%2FGroup/Known%20Song", paths.get(0));
    }

    @Test
    public void missingOrBlankLyricsGiveNull() {
        assertNull(new LyricsFetcher().fetchLyrics("Artist", "Unknown"));
        assertNull(new LyricsFetcher().fetchLyrics("Artist", "Empty"));
        // A null artist gives null rather than a request path containing null.
        assertNull(new LyricsFetcher().fetchLyrics(null, "Known Song"));
    }
}
