package com.belnevo.musix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notification text colours, opened as the settings' colour row opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationColorsTest {

    @Test
    public void theChosenColoursAreStoredAndSentToTheNotification() {
        DialogHost host = new DialogHost();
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
        host.view("NotificationColorTextsDialog", "button2").performClick();
        DialogHost.settle();

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt(AppConstants.notificationMainTextColorPrefKey, 0));
        assertEquals(2, prefs.getInt(AppConstants.notificationSecondTextColorPrefKey, 0));
        assertTrue(changed[0]);
        Intent sent = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.belnevo.musix.action.updata_notification_skin".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertEquals(1, sent.getIntExtra(AppConstants.notificationMainTextColorPrefKey, -1));
        assertEquals(2, sent.getIntExtra(AppConstants.notificationSecondTextColorPrefKey, -1));
    }
}
