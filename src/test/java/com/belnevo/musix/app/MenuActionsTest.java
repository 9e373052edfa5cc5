package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.preference.CachedSettings;
import com.belnevo.musix.preference.StyleableCheckBoxPreference;
import com.belnevo.musix.turn.FragmentTurn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The sidebar menu on the library and queue pages, each row picked as a user would: the selection submenu (all,
 * invert, cancel) on the songs list; the queue's playlist submenu (new) and shuffle; back to the library's home and
 * its rescan; settings with reset; help and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static List<String> rows(ListView menu) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            names.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(((MenuItem) menu.getItemAtPosition(i)).getId()));
        }
        return names;
    }

    /** The menu key pressed over an open popup closes the menu and its submenu. */
    private static void closeMenus() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppHost.settle(300);
    }

    @Test
    public void theLibraryAndQueueMenusActOnTheirPage() throws Exception {
        File music = storage.newFolder("Music");
        AppHost.firstLaunch(music);
        Application app = RuntimeEnvironment.getApplication();

        // songs page: select all, invert, select all and cancel
        AppHost.playFromSongs(0);
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_selection", 500);
        AppHost.pick(AppHost.shownMenu(), "submenu_queue_selection_select_all", 500);
        assertEquals(3, AudioLibFragment2.trackAdapter.getSelectedItems().size());
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_selection", 500);
        AppHost.pick(AppHost.shownMenu(), "submenu_queue_selection_invert", 500);
        assertEquals(0, AudioLibFragment2.trackAdapter.getSelectedItems().size());
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_selection", 500);
        AppHost.pick(AppHost.shownMenu(), "submenu_queue_selection_select_all", 500);
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_selection", 500);
        AppHost.pick(AppHost.shownMenu(), "submenu_queue_selection_cancel", 500);
        assertEquals(0, AudioLibFragment2.trackAdapter.getSelectedItems().size());
        for (Item item : MainActivity.getAllTracks(app)) assertEquals(0, item.getFlags() & 1);

        // queue page: the playlist submenu's "new" opens the new-playlist dialog
        List<String> queue = queueTitles();
        AppHost.pick(AppHost.openMenu(2), "menu_queue_playlist", 500);
        AppHost.pick(AppHost.shownMenu(), "submenu_queue_playlist_new", 500);
        DialogFragment newPlaylist = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("fragment_add_playlist");
        assertNotNull(newPlaylist);
        newPlaylist.dismiss();
        AppHost.settle(300);

        // shuffle (in the queue's sort submenu) keeps the tracks and makes the order manual
        AppHost.pick(AppHost.openMenu(2), "menu_queue_sort", 500);
        assertFalse(rows(AppHost.shownMenu()).contains("submenu_sort_manual"));
        AppHost.pick(AppHost.shownMenu(), "menu_queue_shuffle", 500);
        AppHost.settle(1000);
        assertEquals(9, FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(0)).getSortBy());
        assertEquals(new HashSet<String>(queue), new HashSet<String>(queueTitles()));
        AppHost.pick(AppHost.openMenu(2), "menu_queue_sort", 500);
        assertTrue(rows(AppHost.shownMenu()).contains("submenu_sort_manual"));
        closeMenus();

        // with the menu closed the player page still shows, and so does its equalizer (the next button there) until back
        MainActivity.pager.setCurrentItem(1);
        AppHost.settle(500);
        assertShown(MainActivity.pager);
        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_next")).performClick();
        AppHost.settle(1000);
        assertShown(AppHost.activity.getFragmentManager().findFragmentByTag("fragmentEqualizer").getView());
        AppHost.activity.onBackPressed();
        AppHost.settle(1000);
        assertFalse(MainActivity.isOverlayVisible());
        assertShown(MainActivity.pager);

        // the sidebar's back on the songs list returns to the library's home, whose menu offers rescan
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_back")).performClick();
        AppHost.settle(1000);
        assertEquals(0, MainActivity.currentPageIndex);
        assertFalse(AppHost.activity.isFinishing());
        // library home: rescan tells the user and asks the system to rescan the storage; once the system's
        // scanner has finished, the library lists a file added since the first scan
        File added = new File(music, "Second Album/04 Added Song.mp3");
        Files.copy(new File(music, "Second Album/03 Quiet Street.mp3").toPath(), added.toPath());
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_refresh_lib", 500);
        assertEquals(app.getString(ResourceHelper.getStringId("rescan_audiolib_toast")), ShadowToast.getTextOfLatestToast());
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) sent.add(broadcast.getAction());
        assertTrue(sent.contains(Intent.ACTION_MEDIA_MOUNTED));
        assertTrue(AppHost.waitFor(() -> {
            for (Item item : MainActivity.getAllTracks(app)) if (item.getPath().equals(added.getPath())) return true;
            return false;
        }, 20000));

        // settings from the library menu; over them the menu offers reset, which ticks the check boxes again
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_settings", 500);
        PreferenceFragment settings = (PreferenceFragment) AppHost.activity.getFragmentManager().findFragmentByTag("mSettingsFragment");
        assertNotNull(settings);
        assertShown(settings.getView());
        CheckBoxPreference box = firstCheckBox(settings.getPreferenceScreen());
        box.setChecked(false);
        AppHost.pick(AppHost.openMenu(0), "menu_reset_settings", 500);
        assertTrue(box.isChecked());

        // help and exit, here from the menu over the settings
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_help", 500);
        assertNotNull(AppHost.activity.getFragmentManager().findFragmentByTag("mHelpFragment"));
        // (the queue has played to its end by now: play it again from the sidebar)
        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_play")).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.player.isPlaying(), 5000));
        Thread.sleep(500); // the service takes one player action per 500 ms
        AppHost.pick(AppHost.openMenu(0), "menu_audiolib_exit", 500);
        assertTrue(AppHost.activity.isFinishing());
        // exit also stops the player service, which marks itself exited
        assertFalse(AppHost.player.isPlaying());
        assertTrue(CachedSettings.getInstance(app).getBoolean("com.belnevo.musix.action.service_exited", false));
    }

    /** The view is on screen: it and its parents visible, and laid out with a size. */
    private static void assertShown(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    private static List<String> queueTitles() {
        List<String> titles = new ArrayList<String>();
        for (Item item : MainActivity.itemsByPage.get(0)) titles.add(item.getTitle());
        return titles;
    }

    private static CheckBoxPreference firstCheckBox(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof StyleableCheckBoxPreference && !"preference_key_play_on_start".equals(p.getKey())) return (CheckBoxPreference) p;
            if (p instanceof PreferenceGroup) {
                CheckBoxPreference inner = firstCheckBox((PreferenceGroup) p);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
