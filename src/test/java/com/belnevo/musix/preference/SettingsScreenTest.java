/*
 * Robolectric tests of the settings screens hosted in a screen from AppHost. They reach the
 * fragments through the static fields that MainActivity uses. Setup installs a DialogManager as
 * the player controller and sets an encoded trial expiry one day ahead. Each test opens a settings
 * fragment and clicks a preference through its listener. It then checks the dialog or fragment
 * that opens and the saved or static state that changes.
 */
package com.belnevo.musix.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.dialogs.DialogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * The settings screen as MainActivity shows it (tag mSettingsFragment, the lite one in the lite
 * app), with the lite player service bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsScreenTest {

    /**
     * Host screen, rebuilt for each test in setUp.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppHost.hostScreen();
        // Fragments find the player controller and the trial expiry through MainActivity's static
        // fields, so these must be set before any fragment opens.
        MainActivity.playerController = new DialogManager(activity);
        // 86400000 ms is one day, so by default the trial has not ended. The visualizer test
        // overwrites this with a time already past.
        MainActivity.encodedExpiry = expiry(System.currentTimeMillis() + 86400000L);
        settle();
    }

    private static String expiry(long millis) {
        // The expiry is the decimal millisecond value, written as text and Base64-encoded.
        // MainActivity.encodedExpiry holds it in this form.
        return Base64.encodeToString(String.valueOf(millis).getBytes(), Base64.DEFAULT);
    }

    private static void settle() {
        // Only advances the main looper. Unlike the player harness, it does no real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
    }

    private <T extends SettingsFragment> T open(T fragment) {
        // The fragment is added under tag mSettingsFragment. executePendingTransactions attaches
        // it at once, so its preferences exist when open returns.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "mSettingsFragment").commit();
        activity.getFragmentManager().executePendingTransactions();
        settle();
        return fragment;
    }

    private Preference preference(SettingsFragment fragment, String key) {
        // Keys are resource names: ResourceHelper maps a name to a string id, and that string is
        // the preference key.
        return fragment.findPreference(activity.getString(ResourceHelper.getStringId(key)));
    }

    private void click(SettingsFragment fragment, Preference preference) {
        // Calls the preference's click listener directly, with no view click. A preference without
        // a listener would throw here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        settle();
    }

    @Test
    public void choosingASidebarSideLeavesAutoModeAndMovesTheSidebar() {
        SettingsFragment fragment = open(SettingsFragment.newInstance());
        // Starts in sensor (auto) mode on the right side, so both flags must flip.
        MainActivity.isSensorMode = true;
        MainActivity.isLeftHanded = false;

        click(fragment, preference(fragment, "preference_key_sidebar"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        // Row 1 is picked with position 1 and id 1. The assertions show that it stands for the
        // left side, stored as 1 under the sidebar position key.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();

        assertTrue(MainActivity.isLeftHanded);
        assertFalse(MainActivity.isSensorMode);
        assertEquals(1, activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .getInt(AppConstants.sidebarPosPrefKey, 0));
    }

    private static ListView findList(android.view.View view) {
        // Depth-first search that returns the first ListView in child order, or null if the tree
        // has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theScrobblerPickerListsTheInstalledScrobblersAndKeepsTheOneTapped() throws Exception {
        PackageInfo scrobbler = new PackageInfo();
        scrobbler.packageName = "com.adam.aslfms";
        scrobbler.applicationInfo = new ApplicationInfo();
        scrobbler.applicationInfo.packageName = scrobbler.packageName;
        // Installing a fake package is what makes the picker list this scrobbler as its row 1.
        shadowOf(activity.getPackageManager()).installPackage(scrobbler);
        SettingsFragment fragment = open(SettingsFragment.newInstance());

        click(fragment, preference(fragment, "preference_key_scrobbling"));
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        CheckedTextView row = list.getChildAt(1).findViewById(android.R.id.text1);
        assertEquals("Simple Last.fm Scrobbler", row.getText().toString());
        list.getChildAt(1).performClick();
        settle();

        // Tapping row 1 sets scrobble mode 1 on the bound service, and the row's label becomes the
        // preference summary.
        assertEquals(1, MainActivity.playerService.getScrobbleMode());
        assertEquals("Simple Last.fm Scrobbler", preference(fragment, "preference_key_scrobbling").getSummary().toString());
    }

    @Test
    public void theVisualizerSettingsOpenOnlyBeforeTheTrialEnds() {
        // An expiry one second in the past marks the trial as ended.
        MainActivity.encodedExpiry = expiry(System.currentTimeMillis() - 1000);
        SettingsFragment fragment = open(SettingsFragment.newInstance());

        click(fragment, preference(fragment, "preference_key_visualizer_settings"));

        // After the trial ends, the visualizer preference shows the end dialog and never opens the
        // visualizer settings fragment.
        assertNotNull(MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog"));
        assertNull(activity.getFragmentManager().findFragmentByTag("mVisualizerSettingsActivity"));
    }

    @Test
    public void theLiteSettingsKeepTheLockScreenOffAndOfferTheFullVersion() {
        com.belnevo.musix.lite.preference.SettingsFragment fragment =
                open(com.belnevo.musix.lite.preference.SettingsFragment.disableBtOptionsForLastfm());
        CheckBoxPreference lockscreen = (CheckBoxPreference) preference(fragment, "preference_key_lockscreen");
        assertFalse(lockscreen.isChecked());

        // The box is checked by hand before the click so the assertion can see the listener undo
        // it and show the full-version dialog.
        lockscreen.setChecked(true);
        click(fragment, lockscreen);

        assertFalse(lockscreen.isChecked());
        assertNotNull(MainActivity.fragmentManager.findFragmentByTag("go_full_dialog"));
    }
}
