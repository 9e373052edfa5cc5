/*
 * Checks one colour choice end to end: the notification colour dialog stores the main and second
 * text colours in the shared preferences, calls its listener and broadcasts both values. A track
 * started afterwards then gets a notification whose expanded layout uses those colours. The queue
 * must be filled before playback starts, and the notification is read only after the wait and the
 * looper settle.
 */
package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The notification text colours, opened as the settings' colour row opens them, and the player's
 * notification showing them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationColorsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theChosenColoursAreStoredAndSentToTheNotification() throws Exception {
        DialogHost host = new DialogHost();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; it stays false unless the dialog calls back.
        final boolean[] changed = {false};
        NotificationSkinDialog dialog = new NotificationSkinDialog();
        dialog.setListener(new NotificationSkinDialog.SkinChangeListener() {
            @Override
            public void onSkinChanged() {
                changed[0] = true;
            }
        });
        dialog.show(MainActivity.fragmentManager, "NotificationColorTextsDialog");
        DialogHost.settle();

        host.view("NotificationColorTextsDialog", "rb_main_color_black").performClick();
        host.view("NotificationColorTextsDialog", "rb_second_color_white").performClick();
        // button2 confirms the choice; the preference, listener and broadcast checks below all
        // depend on this press.
        host.view("NotificationColorTextsDialog", "button2").performClick();
        DialogHost.settle();

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_PRIVATE);
        // The default of 0 differs from both expected values, so a missing write fails here.
        assertEquals(1, prefs.getInt(AppConstants.notificationMainTextColorPrefKey, 0));
        assertEquals(2, prefs.getInt(AppConstants.notificationSecondTextColorPrefKey, 0));
        assertTrue(changed[0]);
        Intent sent = null;
        // Keeps the last broadcast with this action, so a later send replaces an earlier one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.belnevo.musix.action.updata_notification_skin".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertEquals(1, sent.getIntExtra(AppConstants.notificationMainTextColorPrefKey, -1));
        assertEquals(2, sent.getIntExtra(AppConstants.notificationSecondTextColorPrefKey, -1));

        // A track starts: the notification, built anew for it, shows it in the chosen colours.
        String track = temp.newFile("one.mp3").getPath();
        // Robolectric's shadow player rejects a data source it has no media info for; this
        // registers a 180000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // One entry in each parallel array; its duration matches the registered media info.
        host.service.playList(new String[]{track}, new String[]{"Album"}, new String[]{"One"}, new String[]{"Artist"},
                new String[]{""}, new long[]{1}, new int[]{180000});
        host.service.playFrom(0, 0);
        Thread.sleep(600); // past the service's 500 ms wall-clock debounce of player actions
        DialogHost.settle();
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        // The expanded layout is a RemoteViews, so it is inflated into real views before its text
        // colours can be read.
        View big = shown.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
        // The artist line carries the main colour (opaque black) and the title carries the second
        // colour (opaque white).
        assertEquals(0xff000000, ((TextView) big.findViewById(ResourceHelper.getViewId("widget_artist_textView"))).getCurrentTextColor());
        assertEquals(0xffffffff, ((TextView) big.findViewById(ResourceHelper.getViewId("widget_title_textView"))).getCurrentTextColor());
    }
}
