package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.preference.CachedPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main screen around its lifecycle: the first launch's help dialog, the queue state saved on pause/stop/destroy
 * and read back by the next start, the SD-card tree grant kept, and the storage permission asked and answered.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndLifecycleTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void firstLaunchSavedQueueTreeGrantAndStoragePermission() throws Exception {
        AppHost.firstLaunch(storage.newFolder("Music"));
        Application app = RuntimeEnvironment.getApplication();

        // the first launch shows its help dialog once; its button opens the help screen
        Dialog welcome = null;
        String title = app.getString(ResourceHelper.getStringId("first_launch_title"));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView header = (TextView) shown.findViewById(ResourceHelper.getViewId("header_tv"));
            if (shown.isShowing() && header != null && title.equals(header.getText().toString())) welcome = shown;
        }
        assertNotNull(welcome);
        assertFalse(CachedPrefs.getInstance(app).getBoolean("musix_first_launch", true));
        welcome.findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.settle(1000);
        assertNotNull(AppHost.activity.getFragmentManager().findFragmentByTag("mHelpFragment"));
        AppHost.activity.onBackPressed();
        AppHost.settle(1000);

        // the queue state is saved when the screen goes away and read back by the next start
        AppHost.playFromSongs(1);
        MainActivity.pager.setCurrentItem(2);
        AppHost.settle(500);
        int position = MainActivity.currentPosition;
        assertEquals(1, position);
        MainActivity before = AppHost.activity;
        AppHost.main.pause().stop().destroy();
        AppHost.settle(500);
        assertEquals(2, CachedPrefs.getInstance(app).getInt("savedViewPagerPosition", -1));
        assertEquals(position, CachedPrefs.getInstance(app).getInt("savedPlayerPosition", -1));
        MainActivity.viewPagerPosition = 1;
        AppHost.launch(3000);
        assertNotSame(before, AppHost.activity);
        assertEquals(2, MainActivity.viewPagerPosition);
        assertTrue(AppHost.waitFor(() -> MainActivity.pager.getCurrentItem() == 2, 5000));

        // the SD-card tree the user grants is kept, and the action that asked for it runs again
        AtomicInteger retried = new AtomicInteger();
        AppHost.activity.addActivityResultCallback(6518, retried::incrementAndGet);
        AppHost.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 6518);
        ShadowActivity.IntentForResult request = shadowOf(AppHost.activity).getNextStartedActivityForResult();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        shadowOf(AppHost.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        AppHost.settle(1000);
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(1, retried.get());

        // after a pause and resume the settings button, back and the dialogs held until resumed work again
        AppHost.main.pause().resume();
        AppHost.settle(500);
        AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_settings")).performClick();
        AppHost.settle(1000);
        assertNotNull(AppHost.activity.getFragmentManager().findFragmentByTag("mSettingsFragment"));
        AppHost.activity.onBackPressed();
        AppHost.settle(1000);
        assertNull(AppHost.activity.getFragmentManager().findFragmentByTag("mSettingsFragment"));
        AppHost.pick(AppHost.openMenu(1), "menu_player_timer", 1000);
        DialogFragment timer = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("tag_timer_dialog");
        assertNotNull(timer);
        timer.dismiss();
        AppHost.settle(300);

        // without storage access the screen asks for it on resume; a grant restarts the app, a refusal closes it
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.main.pause().resume();
        AppHost.settle(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(AppHost.activity).getLastRequestedPermission();
        assertEquals(112, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        AppHost.activity.onRequestPermissionsResult(112, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowAlarmManager.ScheduledAlarm relaunch =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(ActivityMain.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(AppHost.activity.isFinishing());

        AppHost.activity.onRequestPermissionsResult(112, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(AppHost.activity.isFinishing());
    }
}
