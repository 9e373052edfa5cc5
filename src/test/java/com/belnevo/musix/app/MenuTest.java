/*
 * Checks the try-full row of the lite app's sidebar menu, using AppHost on a new temporary music
 * folder. The test launches the app, opens the menu, then picks the try-full row. It then checks
 * two things: the menu popup has closed, and a fragment tagged go_full_dialog is registered.
 */
package com.belnevo.musix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sidebar's menu popup in the lite app: its "try full version" row closes the popup and offers the full app. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void tryFullFromTheMenuOffersTheFullVersion() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        ListView menu = AppHost.openMenu(1);
        // The popup is captured right after the menu opens and before the pick, so the later
        // isShowing check looks at the menu's own window and not a popup shown afterwards.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.pick(menu, "menu_try_full", 500);

        assertTrue(!popup.isShowing());
        assertNotNull(MainActivity.fragmentManager.findFragmentByTag("go_full_dialog"));
    }
}
