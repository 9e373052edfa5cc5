package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.dialogs.skins.SkinSelectorDialog;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.CachedSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the lite app raises by itself on its first launch: the trial check (checkReminder) records
 * the reminder's start and, the lite billing component being enabled, shows no trial end; the
 * launch rule offers the skin chooser, whose pick MainActivity saves and hands to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchPromptsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void theFirstLaunchOffersTheSkinsAndNoTrialEnd() throws Exception {
        // A skin app installed on the device.
        ResolveInfo skin = new ResolveInfo();
        skin.activityInfo = new ActivityInfo();
        skin.activityInfo.packageName = "com.example.skin";
        skin.activityInfo.name = "com.example.skin.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory("com.belnevo.musix.intent.category.SKIN"), skin);
        long start = System.currentTimeMillis();
        AppHost.firstLaunch(storage.newFolder("Music"));
        AppHost.settle(1000);

        assertTrue(CachedPrefs.getInstance(AppHost.activity).getLong("remind_date", 0L) >= start);
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog"));
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog"));

        DialogFragment chooser = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("tag_skin_select_dialog");
        ListView list = (ListView) chooser.getDialog().findViewById(ResourceHelper.getViewId("lvSkinList"));
        shadowOf(list).performItemClick(1);
        AppHost.settle(1500);
        SharedPreferences prefs = AppHost.activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
        assertEquals("com.example.skin", prefs.getString(AppConstants.skinPkgPrefKey, null));
        assertEquals("com.example.skin", CachedSettings.getInstance(AppHost.activity).getString(AppConstants.skinPkgPrefKey, null));

        // The first pick opened the help: Cancel hides it, then closes the chooser, which is not
        // offered again.
        chooser.getDialog().findViewById(ResourceHelper.getViewId("button1")).performClick();
        AppHost.settle(1000);
        chooser.getDialog().findViewById(ResourceHelper.getViewId("button1")).performClick();
        AppHost.settle(1000);
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_skin_select_dialog"));
        assertEquals(-1, prefs.getInt("skin_show_count", 0));

        // Opened again (as the settings do) with its help shown: back closes the dialog, and the
        // chooser goes with it.
        new SkinSelectorDialog().show(MainActivity.fragmentManager, "tag_skin_select_dialog");
        AppHost.settle(1000);
        chooser = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("tag_skin_select_dialog");
        Dialog dialog = chooser.getDialog();
        dialog.findViewById(ResourceHelper.getViewId("ivHelpButton")).performClick();
        AppHost.settle(500);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle(1000);
        assertFalse(dialog.isShowing());
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_skin_select_dialog"));
    }
}
