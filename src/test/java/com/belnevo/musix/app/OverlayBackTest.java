/*
 * Checks back handling in order. The test pages to page 1 and opens settings with the sidebar's
 * settings icon. It confirms the overlay and the mSettingsFragment fragment are present. A first
 * back press must remove both without finishing the activity, and a second back press must finish
 * it.
 */
package com.belnevo.musix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back over an overlay (settings opened from the sidebar) closes the overlay; back on the player page exits. */
@RunWith(RobolectricTestRunner.class)
public class OverlayBackTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void backClosesTheSettingsOverlayThenLeavesThePlayerPage() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        MainActivity.pager.setCurrentItem(1);
        AppHost.settle(500);

        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_settings")).performClick();
        AppHost.settle(1000);
        assertTrue(MainActivity.isOverlayVisible());
        // The settings fragment is looked up on the activity's framework fragment manager, which
        // is a different manager from MainActivity.fragmentManager used for dialogs in the other
        // tests.
        assertNotNull(AppHost.activity.getFragmentManager().findFragmentByTag("mSettingsFragment"));

        AppHost.activity.onBackPressed();
        AppHost.settle(1000);
        assertFalse(MainActivity.isOverlayVisible());
        assertNull(AppHost.activity.getFragmentManager().findFragmentByTag("mSettingsFragment"));
        // Checked between the two presses, so finishing is shown to come only from the second back
        // press and not from the one that closed the overlay.
        assertFalse(AppHost.activity.isFinishing());

        AppHost.activity.onBackPressed();
        assertTrue(AppHost.activity.isFinishing());
    }
}
