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
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.folderstree.TreeViewListDemo;
import com.belnevo.musix.preference.CachedPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
        Dialog welcome = shownWelcome();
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

    /**
     * The first launch on a phone of 360 x 740 dp, walked by a finger from the first screen: the folder picker and
     * the scan's result, the welcome and its help, the skin offer, the library's songs, the player page, the side
     * panel's menu and the queue's tabs. Each control on the way is shown, more than 0 px, on the screen, and
     * takes the tap: what it opens follows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp")
    public void firstLaunchWalkedByTouchOnAPhone() throws Exception {
        AppHost.installDevice(AppHost.makeMusic(storage.newFolder("Music")));
        AppHost.launch(3000);
        ActivityController<TreeViewListDemo> picker = AppHost.startedFolderPicker();
        View ok = picker.get().findViewById(ResourceHelper.getViewId("dialog_btn_ok"));
        assertTrue(AppHost.waitFor(ok::isEnabled, 20000));
        tap(ok);
        View[] scanOk = {null};
        assertTrue(AppHost.waitFor(() -> {
            scanOk[0] = AppHost.scanResultOk(picker.get());
            return scanOk[0] != null && scanOk[0].isEnabled();
        }, 20000));
        tap(scanOk[0]);
        assertTrue(AppHost.waitFor(picker.get()::isFinishing, 5000));
        picker.pause().stop().destroy();
        AppHost.settle(1000);

        Dialog welcome = shownWelcome();
        assertNotNull(welcome);
        tap(welcome.findViewById(ResourceHelper.getViewId("button2")));
        assertNotNull(AppHost.activity.getFragmentManager().findFragmentByTag("mHelpFragment"));
        tap(AppHost.activity.findViewById(ResourceHelper.getViewId("close_iv")));
        assertNull(AppHost.activity.getFragmentManager().findFragmentByTag("mHelpFragment"));
        DialogFragment skins = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("tag_skin_select_dialog");
        if (skins != null) {
            tap(skins.getDialog().findViewById(ResourceHelper.getViewId("button1")));
            assertFalse(skins.getDialog() != null && skins.getDialog().isShowing());
        }

        View pager = AppHost.activity.findViewById(ResourceHelper.getViewId("main_vp_container"));
        swipe(pager, AppHost.activity.findViewById(ResourceHelper.getViewId("audiolib_ll_btn_songs")), 1);
        assertEquals(0, MainActivity.viewPagerPosition);
        tap(AppHost.activity.findViewById(ResourceHelper.getViewId("audiolib_ll_btn_songs")));
        assertTrue(AppHost.waitFor(() -> AudioLibFragment2.listView != null && AudioLibFragment2.listView.getRefreshableView().getCount() > 1, 10000));
        AppHost.settle(500);
        ListView songs = AudioLibFragment2.listView.getRefreshableView();
        // a tapped song plays, and the queue's page comes in
        tap(songs.getChildAt(songs.getHeaderViewsCount()));
        assertTrue(AppHost.waitFor(() -> AppHost.player.isPlaying(), 10000));
        assertEquals(2, MainActivity.viewPagerPosition);

        swipe(pager, AppHost.activity.findViewById(ResourceHelper.getViewId("nowplaying_list")), 1);
        assertEquals(1, MainActivity.viewPagerPosition);
        tap(AppHost.activity.findViewById(ResourceHelper.getViewId("fragment_player_btn_play")));
        assertTrue(AppHost.waitFor(() -> !AppHost.player.isPlaying(), 5000));
        tap(AppHost.activity.findViewById(ResourceHelper.getViewId("right_panel_iv_menu")));
        ListView menu = AppHost.shownMenu();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((com.belnevo.musix.g.MenuItem) menu.getItemAtPosition(i)).getId() == ResourceHelper.getStringId("menu_player_timer")) tap(menu.getChildAt(i));
        }
        DialogFragment timer = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("tag_timer_dialog");
        assertTrue(timer.getDialog().isShowing());
        tap(timer.getDialog().findViewById(ResourceHelper.getViewId("button1")));
        assertFalse(timer.getDialog() != null && timer.getDialog().isShowing());

        swipe(pager, AppHost.activity.findViewById(ResourceHelper.getViewId("visualizator_RLayout")), -1);
        assertEquals(2, MainActivity.viewPagerPosition);
        TabHost tabs = (TabHost) AppHost.activity.findViewById(ResourceHelper.getViewId("tabhost_id"));
        tap(tabs.getTabWidget().getChildTabViewAt(1));
        assertEquals(1, tabs.getCurrentTab());
    }

    /** The first launch's help dialog, when it shows. */
    private static Dialog shownWelcome() {
        String title = RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId("first_launch_title"));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView header = (TextView) shown.findViewById(ResourceHelper.getViewId("header_tv"));
            if (shown.isShowing() && header != null && title.equals(header.getText().toString())) return shown;
        }
        return null;
    }

    /**
     * A finger's tap at the middle of the view, given to its window as the device gives it; fails when the view
     * is not shown, is 0 px or lies off its window, or its window off the screen.
     */
    private static void tap(View view) {
        assertTrue(view + " shown", view.isShown());
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        assertTrue(view + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(view + " off the screen", x >= 0 && y >= 0 && x < window.getWidth() && y < window.getHeight()
                && window.getWidth() <= view.getResources().getDisplayMetrics().widthPixels
                && window.getHeight() <= view.getResources().getDisplayMetrics().heightPixels);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.drawFrames(window, 1000);
    }

    /**
     * A finger's swipe across the view, at the height of the middle of the control it starts on, to the next page
     * (-1) or the previous one (1).
     */
    private static void swipe(View view, View startOn, int direction) {
        View window = view.getRootView();
        int[] at = new int[2];
        startOn.getLocationInWindow(at);
        float y = at[1] + startOn.getHeight() / 2f;
        view.getLocationInWindow(at);
        float from = at[0] + view.getWidth() * (direction > 0 ? 0.2f : 0.8f);
        float step = direction * view.getWidth() * 0.06f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, from + 10 * step, y, 0));
        AppHost.drawFrames(window, 1500);
    }
}
