/*
 * Checks that ScrobbleManager sends a play-state broadcast carrying the track data when the chosen
 * scrobbler app is installed, and sends nothing when the app is not installed. setUp clears both
 * singletons, so each test's getInstance builds fresh objects against the test Application.
 * scrobbles() keeps only the recorded broadcasts that carry the scrobbler's action.
 */
package com.belnevo.musix.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belnevo.musix.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrobbleManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ResourceHelper.init(app);
        // Nulling the static instances forces getInstance to build new objects, so the previous
        // test's choice is not reused.
        ScrobbleManager.instance = null;
        ScrobbleBroadcaster.instance = null;
    }

    private List<Intent> scrobbles() {
        List<Intent> sent = new ArrayList<>();
        // Robolectric records every sent broadcast in order, so the filter keeps only play-state
        // ones.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.adam.aslfms.notify.playstatechanged".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void trackChangeIsSentToTheChosenScrobbler() {
        PackageInfo scrobbler = new PackageInfo();
        scrobbler.packageName = "com.adam.aslfms";
        // Registering the package in the shadow package manager makes the scrobbler app count as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(scrobbler);
        ScrobbleManager manager = ScrobbleManager.getInstance(app);
        manager.setScrobblerType(1);

        // The first argument, 0, is the state that comes back in the "state" extra.
        manager.onTrackChanged(0, "Artist", "Album", "Title", 215000, 0);

        assertEquals(1, scrobbles().size());
        Intent sent = scrobbles().get(0);
        assertEquals(0, sent.getIntExtra("state", -1));
        assertEquals("Artist", sent.getStringExtra("artist"));
        assertEquals("Album", sent.getStringExtra("album"));
        assertEquals("Title", sent.getStringExtra("track"));
        // seconds, not milliseconds
        assertEquals(215, sent.getIntExtra("duration", -1));
        assertEquals(app.getPackageName(), sent.getStringExtra("app-package"));
        // the stored choice is read back when the scrobbler app is there
        assertEquals(1, manager.getScrobblerType());
    }

    @Test
    public void missingScrobblerAppMeansNoScrobbling() {
        ScrobbleManager manager = ScrobbleManager.getInstance(app);
        manager.setScrobblerType(2);
        // With no scrobbler app installed, the stored type 2 reads back as 0.
        assertEquals(0, manager.getScrobblerType());

        ScrobbleManager.instance = null;
        // A fresh instance reads the stored choice again, and it still sends nothing.
        ScrobbleManager.getInstance(app).onTrackChanged(1, "Artist", "Album", "Title", 1000, 0);
        assertTrue(scrobbles().isEmpty());
    }
}
