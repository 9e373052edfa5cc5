/*
 * Runs ImageSearchHelper against a local HTTP server. setUp starts a server on a free loopback
 * port whose /images handler records each raw query and returns a page of three results. It also
 * clears the helper's singleton and stores the server's address in the cover search setting, and
 * the test then searches and checks which results the helper keeps. searchAndWait links the
 * listener to the fields found and answered, which the tests read after the wait.
 */
package com.belnevo.musix.covergrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belnevo.musix.AppConstants;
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

/** The cover search reads its results page from a small server on this machine (the address setting). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageSearchHelperTest {

    /**
     * Put before each result's JSON object in the served page.
     */
    private static final String TOKEN = "<!--n--><!--m-->";

    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private ArrayList<ImageSearchHelper.ImageInfo> found;
    private boolean answered;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the address setting below reads the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/images", exchange -> {
            // Kept raw, so the check sees the query as the helper encoded it.
            queries.add(exchange.getRequestURI().getRawQuery());
            String page = "<html><body>"
                    // kept: a thumbnail and a size above 200 px
                    + TOKEN + "{\"ou\":\"http://img.test/big.jpg\",\"tu\":\"http://img.test/big_t.jpg\",\"ity\":\"jpg\",\"oh\":600,\"os\":\"80KB\",\"ow\":800,}"
                    // dropped: 150 px wide
                    + TOKEN + "{\"ou\":\"http://img.test/small.jpg\",\"tu\":\"http://img.test/small_t.jpg\",\"ity\":\"png\",\"oh\":600,\"os\":\"5KB\",\"ow\":150,}"
                    // dropped: no thumbnail
                    + TOKEN + "{\"ou\":\"http://img.test/nothumb.jpg\",\"ity\":\"jpg\",\"oh\":700,\"os\":\"90KB\",\"ow\":700,}"
                    + "</body></html>";
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client reads the whole page.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The helper is a singleton that keeps the first context it was given: a fresh one reads
        // this test's settings.
        java.lang.reflect.Field instance = ImageSearchHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // The %s in the stored address is where the helper's query goes; commit writes it at once,
        // before any search reads it.
        context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putString(ImageSearchHelper.coverSearchAddressPrefKey,
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/images?q=%s")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void searchAndWait(ImageSearchHelper helper, String query) throws InterruptedException {
        answered = false;
        helper.setListener(images -> {
            found = images;
            answered = true;
        });
        helper.search(query);
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper so the listener can
        // run; if nothing answers, answered stays false.
        for (int i = 0; i < 500 && !answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchKeepsLargeImagesWithThumbnails() throws Exception {
        ImageSearchHelper helper = ImageSearchHelper.getInstance(RuntimeEnvironment.getApplication());

        // An empty query asks nothing and answers null.
        searchAndWait(helper, "");
        assertEquals(true, answered);
        assertNull(found);
        assertEquals(0, queries.size());

        searchAndWait(helper, "Some Artist  Album&Title");

        // The double space became one plus and the & was dropped: Some Artist  Album&Title arrives
        // as q=Some+Artist+AlbumTitle.
        assertEquals("q=Some+Artist+AlbumTitle", queries.get(0));
        assertNotNull(found);
        // Of the three served results only the first is kept; the narrow one and the one without a
        // thumbnail are left out.
        assertEquals(1, found.size());
        ImageSearchHelper.ImageInfo image = found.get(0);
        assertEquals("http://img.test/big.jpg", image.url);
        assertEquals("http://img.test/big_t.jpg", image.thumbUrl);
        assertEquals("jpg", image.mimeType);
        assertEquals(800, image.width);
        assertEquals(600, image.height);
        assertEquals("80KB", image.size);
        // loadTask is null again once the search has answered.
        assertNull(helper.loadTask);
    }
}
