package com.belnevo.musix.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The help overlay, opened from the player page's menu: a marker for each explained control of the
 * page, a marker tap explains it, and the close button takes the overlay away.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpOverlayTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void theMenusHelpRowMarksThePagesControlsUntilClosed() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        ListView menu = AppHost.openMenu(1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.pick(menu, "menu_player_help", 1000);

        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, MainActivity.helpLayout.getVisibility());
        ViewGroup markers = (ViewGroup) MainActivity.helpLayout.findViewById(ResourceHelper.getViewId("help_markers_container"));
        // Only the player page's markers (side 1: the sidebar's two buttons and the player's controls),
        // none of the library's (2-7) or the queue's (17-22).
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < markers.getChildCount(); i++) ids.append(markers.getChildAt(i).getId()).append(' ');
        assertEquals("0 1 11 12 14 15 16 23", ids.toString().trim());

        // A marker tap explains its control.
        View marker = markers.getChildAt(0);
        marker.performClick();
        AppHost.settle(300);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId("help_title_" + marker.getId())),
                ((TextView) help.findViewById(ResourceHelper.getViewId("header_tv"))).getText().toString());
        help.findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.settle(300);

        // Closing takes the overlay away.
        MainActivity.helpLayout.findViewById(ResourceHelper.getViewId("close_iv")).performClick();
        assertTrue(AppHost.waitFor(() -> MainActivity.helpLayout.getVisibility() == View.GONE, 5000));
        assertFalse(MainActivity.flag);
        assertNull(AppHost.activity.getFragmentManager().findFragmentByTag("mHelpFragment"));
    }
}
