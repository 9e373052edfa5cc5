/*
 * Tests drive BootScheduler through simulated app starts. Each startRun drops the singleton and
 * starts a new scheduler, and requestSchedule hands it a prompt whose Runnable appends a name to
 * shown. resumeMainScreen then advances the main looper first with MainActivity.resumed false and
 * then with it true. Counts in shown tell whether a prompt ran. Only what the scheduler saved
 * between starts links one run to the next, and setUp resets that saved state. tearDown clears the
 * singleton and the static resumed flag so the next test starts from nothing.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.belnevo.musix.preference.CachedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One deferred prompt a start, shown once the main screen is resumed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BootSchedulerTest {

    private Application app;
    /**
     * Names of prompts whose Runnable ran, in the order they ran; assertions count and read this
     * list.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ResourceHelper.init(app);
        // the saved state lives in this test's fresh database
        AppHost.newDatabase();
        CachedPrefs.clearInstance();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // resumed is static and shared by all tests, so it starts false and prompts stay waiting
        // until resumeMainScreen sets it.
        MainActivity.resumed = false;
    }

    @After
    public void tearDown() {
        BootScheduler.getInstance(app).clearInstance();
        MainActivity.resumed = false;
    }

    private Runnable prompt(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                shown.add(name);
            }
        };
    }

    /**
     * Clearing the singleton before getInstance forces a new scheduler, so requests held in memory
     * by the previous run are gone and only what was saved carries over, as on a real restart.
     */
    private BootScheduler startRun() {
        BootScheduler.getInstance(app).clearInstance();
        BootScheduler scheduler = BootScheduler.getInstance(app);
        scheduler.start();
        return scheduler;
    }

    private void resumeMainScreen() {
        // Two check intervals pass while the screen is not resumed, then two more while it is;
        // resetting the flag afterwards keeps the next start from seeing a resumed screen too
        // early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BootScheduler.checkIntervalMs * 2L));
        MainActivity.resumed = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BootScheduler.checkIntervalMs * 2L));
        MainActivity.resumed = false;
    }

    @Test
    public void runCountPromptWaitsForTheResumedScreen() {
        // run 1: not yet more than 2 runs
        startRun().requestSchedule(5, 4, 2, prompt("rate"));
        // The first start with these arguments shows nothing even after the screen is resumed.
        resumeMainScreen();
        assertEquals(0, shown.size());

        startRun().requestSchedule(5, 4, 2, prompt("rate"));
        // Three intervals with resumed still false: a prompt shown here would mean the scheduler
        // ignored the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BootScheduler.checkIntervalMs * 3L));
        assertEquals("nothing shows before the main screen is resumed", 0, shown.size());
        resumeMainScreen();
        assertEquals(1, shown.size());

        // after showing, it waits for more than 2 further runs
        startRun().requestSchedule(5, 4, 2, prompt("rate"));
        resumeMainScreen();
        assertEquals(1, shown.size());
        startRun().requestSchedule(5, 4, 2, prompt("rate"));
        resumeMainScreen();
        assertEquals(2, shown.size());
    }

    @Test
    public void timedPromptNeedsABaselineAndALowerTypeWins() {
        startRun().requestSchedule(7, 2, 1000, prompt("remind"));
        resumeMainScreen();
        assertEquals("the first run only stores when the wait began", 0, shown.size());

        CachedPrefs prefs = CachedPrefs.getInstance(app);
        // Backdating the saved start for id 7 by 5000 ms lets the next run treat the timed wait of
        // 1000 as already over.
        prefs.putLong("show_date_id_7", System.currentTimeMillis() - 5000);
        // Flushing makes the value visible to the scheduler that startRun builds next.
        prefs.flush();
        // a lower type takes the place of a pending higher one, not the other way round
        BootScheduler scheduler = startRun();
        scheduler.requestSchedule(8, 4, -1, prompt("count"));
        // Type 2 arrives after the pending type 4 and replaces it; the later type 4 request does
        // not replace type 2, so only "remind" runs.
        scheduler.requestSchedule(7, 2, 1000, prompt("remind"));
        scheduler.requestSchedule(9, 4, -1, prompt("other count"));
        resumeMainScreen();
        assertEquals(1, shown.size());
        assertEquals("remind", shown.get(0));
    }

    @Test
    public void blockedSchedulerShowsNothing() {
        BootScheduler scheduler = startRun();
        scheduler.requestSchedule(8, 4, -1, prompt("count"));
        // Blocking comes after one request and before another; neither of them runs.
        scheduler.block();
        scheduler.requestSchedule(9, 4, -1, prompt("other count"));
        resumeMainScreen();
        assertEquals(0, shown.size());
    }
}
