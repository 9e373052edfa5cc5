package com.belnevo.musix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.lite.widgets.SmallWidget;
import com.belnevo.musix.lite.widgets.WidgetConfigSmall;
import com.belnevo.musix.player.UpdateService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The player's notification, its heads-up, the lite home-screen widget and its configuration
 * screen, driven by the lite player service that plays a queue.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String[] paths;

    private Application app;
    private ServiceController<DevicePlayerService> controller;
    private UpdateService service;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service looks for a cover (and then tells the notification) only for files that exist.
        File album = temp.newFolder("Album");
        paths = new String[]{new File(album, "one.mp3").getPath(), new File(album, "two.mp3").getPath()};
        for (String path : paths) {
            new FileOutputStream(path).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        controller = Robolectric.buildService(DevicePlayerService.class,
                new Intent(app, DevicePlayerService.class)).create().startCommand(0, 1);
        IBinder binder = controller.get().onBind(controller.getIntent());
        service = UpdateService.Stub.asInterface(binder);
    }

    private void playQueue() throws Exception {
        service.addPlaylistChunk(-1, null, null, null, null, null, null, null);
        service.playList(paths, new String[]{"Album", "Album"}, new String[]{"One", "Two"},
                new String[]{"Artist", "Artist"}, new String[]{"", ""}, new long[]{1, 2}, new int[]{180000, 180000});
        service.playFrom(0, 0);
        settleUntil(() -> service.isPlaying());
        settle();
    }

    /** Runs the main looper past the service's 500 ms wall-clock debounce of player actions. */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settleUntil(Callable<Boolean> state) throws Exception {
        for (int i = 0; i < 25 && !state.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** Hands the service the start commands that were sent to it (by a PendingIntent or a screen). */
    private Intent deliverCommands() throws Exception {
        Intent last = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.hasExtra("command")) {
                controller.withIntent(started).startCommand(0, 2);
                last = started;
            }
        }
        settle();
        return last;
    }

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(ResourceHelper.getViewId(id))).getText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsCommandThePlayer() throws Exception {
        playQueue();
        Notification notification = shadowOf(notifications()).getNotification(3);
        assertNotNull(notification);
        View big = notification.bigContentView.apply(app, null);
        assertEquals("Artist", text(big, "widget_artist_textView"));
        assertEquals("One", text(big, "widget_title_textView"));
        assertEquals("1/2", text(big, "widget_track_pos_in_list"));

        shadowOf(app).clearStartedServices();
        big.findViewById(ResourceHelper.getViewId("widget_play_pause")).performClick();
        assertEquals(3, deliverCommands().getIntExtra("command", 0));
        assertFalse(service.isPlaying());

        View small = shadowOf(notifications()).getNotification(3).contentView.apply(app, null);
        small.findViewById(ResourceHelper.getViewId("widget_next")).performClick();
        assertEquals(4, deliverCommands().getIntExtra("command", 0));
        assertEquals(1, service.getCurrentIndex());

        // The chosen text colours (white main texts, black secondary ones) go onto the track's
        // texts, which the progress ticks keep as well.
        app.sendBroadcast(new Intent("com.belnevo.musix.action.updata_notification_skin")
                .putExtra(AppConstants.notificationMainTextColorPrefKey, 2)
                .putExtra(AppConstants.notificationSecondTextColorPrefKey, 1));
        settle();
        big = shadowOf(notifications()).getNotification(3).bigContentView.apply(app, null);
        assertEquals("Two", text(big, "widget_title_textView"));
        assertEquals(0xffffffff, ((TextView) big.findViewById(ResourceHelper.getViewId("widget_artist_textView"))).getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) big.findViewById(ResourceHelper.getViewId("widget_title_textView"))).getCurrentTextColor());
    }

    @Test
    public void trackChangeShowsAHeadsUpForThreeSeconds() throws Exception {
        playQueue();
        assertNull(shadowOf(notifications()).getNotification(4));
        service.playNext();
        settleUntil(() -> shadowOf(notifications()).getNotification(4) != null);
        Notification hud = shadowOf(notifications()).getNotification(4);
        assertNotNull(hud);
        View view = hud.contentView.apply(app, null);
        assertEquals("Two", text(view, "widget_title_textView"));
        assertEquals("2/2", text(view, "widget_track_pos_in_list"));
        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(notifications()).getNotification(4));
    }

    @Test
    public void homeWidgetShowsThePlayerAndItsConfigurationSavesTheLook() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int layout = ResourceHelper.getLayoutId("widget_small_layout");
        int id = shadowOf(widgets).createWidget(SmallWidget.class, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, SmallWidget.class);
        info.initialLayout = layout;
        info.configure = new ComponentName(app, WidgetConfigSmall.class);
        info.minWidth = 250;
        info.minHeight = 40;
        shadowOf(widgets).putWidgetInfo(id, info);

        playQueue();
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Artist", text(widget, "widget_artist_textView"));
        assertEquals("One", text(widget, "widget_title_textView"));
        assertEquals("1/2", text(widget, "widget_track_pos_in_list"));

        shadowOf(app).clearStartedServices();
        widget.findViewById(ResourceHelper.getViewId("widget_play_pause")).performClick();
        assertEquals(3, deliverCommands().getIntExtra("command", 0));
        assertFalse(service.isPlaying());

        // The configuration screen, opened by the launcher for this widget, previews it and saves
        // a plain coloured background.
        ActivityController<WidgetConfigSmall> config = Robolectric.buildActivity(WidgetConfigSmall.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        settle();
        Activity screen = config.get();
        View preview = screen.findViewById(ResourceHelper.getViewId("preview"));
        assertNotNull(preview.findViewById(ResourceHelper.getViewId("widget_play_pause")));
        screen.findViewById(ResourceHelper.getViewId("widget_background_use_color")).performClick();
        screen.findViewById(ResourceHelper.getViewId("closeBtn")).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_background_type_" + id, -1));
        assertEquals(114, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
    }
}
