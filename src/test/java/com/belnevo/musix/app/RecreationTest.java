/*
 * Moves the pager to page 2, recreates the main activity through AppHost.main and waits. It checks
 * that a new instance exists and that both the position field and the pager are back on page 2.
 */
package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen recreated (a rotation) comes back on the page it showed. */
@RunWith(RobolectricTestRunner.class)
public class RecreationTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void thePagerPageSurvivesRecreation() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        MainActivity.pager.setCurrentItem(2);
        AppHost.settle(500);

        // The old instance is kept so assertNotSame can show that recreate produced a different
        // activity.
        MainActivity before = AppHost.main.get();
        AppHost.main.recreate();
        AppHost.settle(2000);

        assertNotSame(before, AppHost.main.get());

        // viewPagerPosition is static and could keep its value across instances, so the recreated
        // pager's own current item is checked as well.
        assertEquals(2, MainActivity.viewPagerPosition);
        assertEquals(2, MainActivity.pager.getCurrentItem());
    }
}
