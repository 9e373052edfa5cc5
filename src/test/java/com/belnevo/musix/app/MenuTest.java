package com.belnevo.musix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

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
        MainActivity.pager.setCurrentItem(1);
        AppHost.settle(500);

        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_menu")).performClick();
        AppHost.settle(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.pick(AppHost.shownMenu(), "menu_try_full", 500);

        assertTrue(!popup.isShowing());
        assertNotNull(MainActivity.fragmentManager.findFragmentByTag("go_full_dialog"));
    }
}
