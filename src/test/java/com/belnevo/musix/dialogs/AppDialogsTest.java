/*
 * Opens the app's dialogs the way their callers do and checks what each one stores, broadcasts or
 * starts. setUp takes a host screen from AppHost and puts a DialogManager into
 * MainActivity.playerController. Each test finds its dialog by tag through
 * MainActivity.fragmentManager, and finds views by resource name through ResourceHelper. After
 * every action, settle advances the main looper's clock so that posted and delayed work runs.
 * openSettings adds the lite SettingsFragment over the activity's content. tearDown clears the
 * static expiry, because static fields outlive a single test.
 */
package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.lite.preference.SettingsFragment;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.CachedSettings;

import org.jaudiotagger.RandomAccessDocumentFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Dialogs as the app opens them, on a plain host activity with the lite player service bound:
 * from the lite settings screen's rows (support mail on the top buttons, skin chooser, vibration
 * length, the licence text on the About page), and the prompts the app raises by itself (trial end
 * and daily reminder as MainActivity.checkReminder opens them through DialogManager, the overlay
 * permission question of askOverlayPermission's scheduled task, the lite promo, and the SD-card
 * access prompt when a tag edit finds no writable document).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDialogsTest {

    /**
     * Used only by the SD-card test, which needs a real file path on disk.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private FragmentActivity activity;
    private DialogManager controller;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        activity = AppHost.hostScreen();
        controller = new DialogManager(activity);
        // The manager is also put into MainActivity's static field, so code that reads it from
        // there gets this instance.
        MainActivity.playerController = controller;
        // Runs any work posted while the host screen was being set up, so each test starts with an
        // idle looper.
        settle();
    }

    @After
    public void tearDown() {
        // The trial and reminder tests set this static value; resetting it keeps their expiry out
        // of the tests that run later in the same process.
        MainActivity.encodedExpiry = "";
    }

    private void openSettings() {
        settings = SettingsFragment.disableBtOptionsForLastfm();
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, settings, "mSettingsFragment").commit();
        // Runs the commit at once, so the fragment is attached and findPreference works straight
        // after this method returns.
        activity.getFragmentManager().executePendingTransactions();
        settle();
    }

    private static void settle() {
        // idleFor moves the paused looper's clock forward by 1.2 s and runs everything due in that
        // time. Without it, dialogs that are shown through delayed posts would not exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
    }

    private Preference row(String keyName) {
        // Preference keys are string resources. When the lookup gives 0, the name itself is used
        // as the key.
        int id = ResourceHelper.getStringId(keyName);
        return settings.findPreference(id != 0 ? activity.getString(id) : keyName);
    }

    private void click(Preference p) {
        // Calls the listener directly instead of clicking a view, so the row does not need to be
        // on screen. A row with no listener would throw here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        settle();
    }

    private android.view.View view(String tag, String id) {
        // A tag with no fragment gives null, and the test then fails on getDialog rather than on
        // an assertion.
        DialogFragment f = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag(tag);
        return f.getDialog().findViewById(ResourceHelper.getViewId(id));
    }

    private SharedPreferences prefs() {
        // The preferences file the app's settings are written to, opened under AppConstants' name.
        return activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
    }

    @Test
    public void supportMailIsAddressedToSupportWithTheThemeInTheSubject() {
        openSettings();
        // The top-buttons row is a custom preference; its view is built here with a throwaway
        // parent so that its support button can be clicked.
        android.view.View buttons = row("preference_key_top_buttons").getView(null, new FrameLayout(activity));
        buttons.findViewById(ResourceHelper.getViewId("support_btn")).performClick();
        settle();

        // Send stays off until the text is longer than 10 characters.
        android.view.View send = view("tag_rate_dialog", "button2");
        ((TextView) view("tag_rate_dialog", "et_mail_body")).setText("short text");
        // "short text" has exactly 10 characters, the edge at which Send must still be off.
        assertFalse(send.isEnabled());
        ((TextView) view("tag_rate_dialog", "et_mail_body")).setText("Tracks skip after a call");
        assertTrue(send.isEnabled());
        send.performClick();
        settle();

        // A successful send dismisses the dialog, so its tag no longer finds a fragment.
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is sent wrapped in a chooser; the real SEND intent travels as the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("MusiX LITE 1.0 Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with what the user typed; device details follow it, including the
        // package name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tracks skip after a call"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package: com.belnevo.musix.lite"));
    }

    @Test
    public void pickingASkinSavesItAndTellsThePlayer() {
        openSettings();
        // A skin app installed on the device.
        ResolveInfo skin = new ResolveInfo();
        skin.activityInfo = new ActivityInfo();
        skin.activityInfo.packageName = "com.example.skin";
        skin.activityInfo.name = "com.example.skin.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory("com.belnevo.musix.intent.category.SKIN"), skin);

        click(row("preference_key_select_skin"));
        ListView list = (ListView) view("tag_skin_select_dialog", "lvSkinList");
        // Footer views are subtracted, leaving the built-in skin plus the one installed app.
        assertEquals(2, list.getCount() - list.getFooterViewsCount());

        // The first pick stores the skin, tells the player and opens the help.
        shadowOf(list).performItemClick(1);
        settle();
        // The pick is written both to the shared preferences file and to CachedSettings, and the
        // two must agree.
        assertEquals("com.example.skin", prefs().getString(AppConstants.skinPkgPrefKey, null));
        assertEquals("com.example.skin",
                CachedSettings.getInstance(activity).getString(AppConstants.skinPkgPrefKey, null));
        assertEquals(android.view.View.VISIBLE, view("tag_skin_select_dialog", "tvHelpBody").getVisibility());

        // Cancel hides the help; back to the built-in skin: the stored skin is removed, and this
        // pick closes the dialog.
        view("tag_skin_select_dialog", "button1").performClick();
        settle();
        assertEquals(android.view.View.GONE, view("tag_skin_select_dialog", "tvHelpBody").getVisibility());
        shadowOf(list).performItemClick(0);
        settle();
        // Going back to the built-in skin removes the key from the file, while CachedSettings
        // holds the app's own package name instead.
        assertNull(prefs().getString(AppConstants.skinPkgPrefKey, null));
        assertEquals(activity.getPackageName(),
                CachedSettings.getInstance(activity).getString(AppConstants.skinPkgPrefKey, null));
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_skin_select_dialog"));
        // The counter is read with a default of 0, so this -1 can only come from the last pick
        // writing it.
        assertEquals(-1, prefs().getInt("skin_show_count", 0));
    }

    @Test
    public void theVibrationLengthIsStoredInStepsOfTenAndShownInTheRow() {
        openSettings();
        Preference vibration = row("preference_key_vibration");
        click(vibration);

        ((SeekBar) view("vibrationTimeDialog", "sbVibrationTime")).setProgress(157);
        assertEquals("150 ms", ((TextView) view("vibrationTimeDialog", "current_value")).getText().toString());
        view("vibrationTimeDialog", "button2").performClick();
        settle();

        // The value after rounding is what is stored, shown as the row's summary and broadcast.
        assertEquals(150, prefs().getInt(AppConstants.vibrationTimerPrefKey, -1));
        assertEquals("150 ms", vibration.getSummary().toString());
        Intent sent = null;
        // Goes through every broadcast and keeps the last one with the settings action, so an
        // earlier broadcast cannot satisfy the check.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.belnevo.musix.broadcastUpodataGlobalSetting".equals(intent.getAction())) sent = intent;
        }
        assertEquals(150, sent.getIntExtra(AppConstants.vibrationTimerPrefKey, -1));
    }

    @Test
    public void theAboutPageShowsTheLicenceText() throws Exception {
        openSettings();
        click(row("preference_key_about_program"));
        // The About page arrives through a fragment transaction; running it now makes its views
        // exist before findViewById.
        activity.getFragmentManager().executePendingTransactions();
        settle();
        activity.findViewById(ResourceHelper.getViewId("about_license_text")).performClick();
        settle();

        // The expected text comes from the licence asset itself. Its first line must be the
        // dialog's title, and the body must start with its second line followed by a newline.
        BufferedReader licence = new BufferedReader(new InputStreamReader(activity.getAssets().open("license.txt")));
        String title = licence.readLine();
        String secondLine = licence.readLine();
        assertEquals(title, ((TextView) view("tag_thanks_buy_dialog", "alertTitle")).getText().toString());
        String body = ((TextView) view("tag_thanks_buy_dialog", "dialog_big_text_tv_data")).getText().toString();
        assertTrue(body.startsWith(secondLine + "\n"));

        view("tag_thanks_buy_dialog", "button2").performClick();
        settle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_thanks_buy_dialog"));
    }

    private static String expiry(long millis) {
        // Gives the milliseconds as decimal text in Base64, the form MainActivity.encodedExpiry
        // holds.
        return Base64.encodeToString(String.valueOf(millis).getBytes(), Base64.DEFAULT);
    }

    @Test
    public void theTrialEndHoldsBackTheOtherPromptsAndOffersTheShop() {
        // An expiry one second in the past, so the trial counts as ended.
        MainActivity.encodedExpiry = expiry(System.currentTimeMillis() - 1000);
        controller.showEndDialog(-1, -1);
        settle();
        assertEquals("Trial ended", ((TextView) view("tag_end_dialog", "alertTitle")).getText().toString());
        assertEquals("The trial period has ended.",
                ((TextView) view("tag_end_dialog", "dialog_yes_no_tv_data")).getText().toString());

        // While it is up, the rating and the reminder are dropped.
        controller.showRateDialog(true, true);
        controller.showRemindDialog();
        settle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_rate_dialog"));
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog"));

        // Its buy button opens the shop over it; "Later" closes it.
        view("tag_end_dialog", "button2").performClick();
        settle();
        // The shop opens on top of the end dialog, which stays until its other button is pressed.
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("tag_item_list_dialog") instanceof ItemListDialog);
        assertNotNull(MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog"));
        view("tag_end_dialog", "button1").performClick();
        settle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_end_dialog"));
    }

    @Test
    public void theReminderWaitsForTheExpiryAndRecordsWhenItWasAnswered() {
        // The expiry is not known yet: the reminder waits for it.
        controller.showRemindDialog();
        settle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog"));

        // Three days plus one minute ahead; the extra minute keeps the day count at 3 despite the
        // time spent running the test, so the text contains " 3 ".
        MainActivity.encodedExpiry = expiry(System.currentTimeMillis() + 3 * 86400000L + 60000);
        // No new call is made here. The reminder that was held back appears during this settle,
        // once the expiry is known.
        settle();
        RemindDialog remind = (RemindDialog) MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog");
        // It cannot be dismissed with back or by touching outside, so only its buttons close it.
        assertFalse(remind.isCancelable());
        // It tells the days left.
        assertTrue(((TextView) view("tag_remind_dialog", "dialog_yes_no_tv_data")).getText().toString().contains(" 3 "));

        // Taken before the click, so the stored remind_date must be this time or later.
        long before = System.currentTimeMillis();
        view("tag_remind_dialog", "button2").performClick();
        settle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("tag_remind_dialog"));
        assertTrue(CachedPrefs.getInstance(activity).getLong("remind_date", 0L) >= before);
    }

    @Test
    public void turningTheOverlayOnOpensTheSystemPermissionScreen() {
        // Cleared first, so the check at the end proves that the button set it.
        MainActivity.overlayPermissionRequested = false;
        new OverlayPermissionDialog().show(MainActivity.fragmentManager, "tag_overlay_ask_dialog");
        settle();

        view("tag_overlay_ask_dialog", "button2").performClick();
        settle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.getAction());
        assertEquals(Uri.parse("package:com.belnevo.musix.lite"), request.intent.getData());
        // A request started from a support fragment carries the fragment's index in the upper 16
        // bits, so only the lower 16 bits are compared with 3213.
        assertEquals(3213, request.requestCode & 0xffff);
        assertTrue(MainActivity.overlayPermissionRequested);
    }

    @Test
    public void thePromoFallsBackToTheStoreWebPageWithoutAStoreApp() {
        // A device with a browser and no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        new TouchPromoDialogFragment().show(MainActivity.fragmentManager, "toucher_promo_dialog");
        settle();
        view("toucher_promo_dialog", "button2").performClick();
        settle();

        // The activity that was started must carry the store web page's address, not the store
        // app's link.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(MainActivity.fragmentManager.findFragmentByTag("toucher_promo_dialog"));
    }

    @Test
    public void withoutAnSdCardGrantTheUserIsAskedToPickTheCardsFolder() throws Exception {
        // A real empty file, so that the path exists while the document lookup runs.
        String path = storage.newFile("song.mp3").getPath();

        // As a tag edit does when it finds no writable document for the file.
        RandomAccessDocumentFile.getInstance(path, "rw").setAskForPermission(true);
        RandomAccessDocumentFile.getInstance(path, "rw").resolveUri(path, null);
        RandomAccessDocumentFile.getInstance(path, "rw").setAskForPermission(false);
        settle();

        view("dialog_ask_document", "button2").performClick();
        settle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // Unlike the overlay request, this code is compared whole, because the request is not
        // started through a support fragment's encoding.
        assertEquals(6518, request.requestCode);
        assertNull(MainActivity.fragmentManager.findFragmentByTag("dialog_ask_document"));
    }
}
