/*
 * Plays a two-track queue in the lite player service and checks what the service sends out: the
 * player notification and its heads-up, the small and medium home-screen widgets, and their
 * configuration screens. Each test starts the service over its binder interface, then waits with
 * settle or settleUntil, because the service reacts both through main-looper tasks and through a
 * wall-clock debounce. Button clicks on inflated RemoteViews fire their PendingIntents, which
 * Robolectric records as service starts; deliverCommands passes these back to the service as start
 * commands. Widget views come from the AppWidgetManager shadow, and HomeScreen applies partial
 * updates onto those views.
 */
package com.belnevo.musix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.lite.widgets.MediumWidget;
import com.belnevo.musix.lite.widgets.SmallWidget;
import com.belnevo.musix.lite.widgets.WidgetConfigMedium;
import com.belnevo.musix.lite.widgets.WidgetConfigSmall;
import com.belnevo.musix.player.AlbumArtLoader;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The player's notification, its heads-up, the lite home-screen widgets (small and medium) and
 * their configuration screens, driven by the lite player service that plays a queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HomeScreen.class)
public class WidgetsTest {
    /**
     * The launcher's side of partial widget updates (cover, progress ticks), which Robolectric's
     * AppWidgetManager drops: applied onto the widget's current view, as a host does (and, like a
     * host, dropped before the first full update).
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                if (getViewFor(id) != null) {
                    // reapply changes the widget's existing view in place, so later calls to
                    // getViewFor for this id see the new cover or progress.
                    views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
                }
            }
        }
    }

    /**
     * Each test gets a fresh folder, and the rule deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String[] paths;

    private Application app;
    /**
     * Kept so that commands captured later can be started on the same service instance.
     */
    private ServiceController<DevicePlayerService> controller;
    private UpdateService service;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service looks for a cover (and then tells the notification) only for files that exist.
        File album = temp.newFolder("Album");
        paths = new String[]{new File(album, "one.mp3").getPath(), new File(album, "two.mp3").getPath()};
        for (String path : paths) {
            // An empty file is enough here, because only the file's existence matters to the
            // service.
            new FileOutputStream(path).close();
            // Each path is registered as 180000 ms long (3 minutes) so the shadow player can
            // prepare it. Later tests expect exactly this length as "03:00" and as a progress
            // maximum of 180000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // The first start uses startId 1. Commands delivered later all use startId 2.
        controller = Robolectric.buildService(DevicePlayerService.class,
                new Intent(app, DevicePlayerService.class)).create().startCommand(0, 1);
        IBinder binder = controller.get().onBind(controller.getIntent());
        // Calls go through the same interface that a bound screen would use, not through the
        // service's own methods.
        service = UpdateService.Stub.asInterface(binder);
    }

    private void playQueue() throws Exception {
        service.addPlaylistChunk(-1, null, null, null, null, null, null, null);
        // Each array has one entry per path, in queue order: album "Album", titles "One" and
        // "Two", ids 1 and 2, and 180000 ms lengths.
        service.playList(paths, new String[]{"Album", "Album"}, new String[]{"One", "Two"},
                new String[]{"Artist", "Artist"}, new String[]{"", ""}, new long[]{1, 2}, new int[]{180000, 180000});
        // Playback starts at index 0, so every view first shows "One" and position "1/2".
        service.playFrom(0, 0);
        settleUntil(() -> service.isPlaying());
        settle();
    }

    /** Runs the main looper past the service's 500 ms wall-clock debounce of player actions. */
    private static void settle() throws InterruptedException {
        // The debounce runs on wall-clock time, so advancing the looper is not enough. The real
        // sleep lets the debounce time pass, and idle() then runs whatever it posted.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settleUntil(Callable<Boolean> state) throws Exception {
        // Polls at most 25 times. Each round advances the looper by 200 ms and sleeps 100 ms of
        // real time, so the wait is at most about 2.5 s. It returns quietly when the time runs
        // out, and the assertions that follow catch a state that was never reached.
        for (int i = 0; i < 25 && !state.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** Hands the service the start commands that were sent to it (by a PendingIntent or a screen). */
    private Intent deliverCommands() throws Exception {
        Intent last = null;
        Intent started;
        // Each call takes one recorded start off the queue, so the loop drains every start
        // recorded since the last clear.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Starts without a "command" extra are skipped. Only the last start that carries one
            // is returned, and it is null if no such start was recorded.
            if (started.hasExtra("command")) {
                controller.withIntent(started).startCommand(0, 2);
                last = started;
            }
        }
        // Lets the debounced player action run before the caller checks the service state.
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
        // Id 3 is the player's ongoing notification; id 4 is the heads-up tested further down.
        Notification notification = shadowOf(notifications()).getNotification(3);
        assertNotNull(notification);
        // apply inflates a detached copy of the RemoteViews. Clicks on it fire the PendingIntents
        // it carries, but later notifications do not update it.
        View big = notification.bigContentView.apply(app, null);
        assertEquals("Artist", text(big, "widget_artist_textView"));
        assertEquals("One", text(big, "widget_title_textView"));
        // Index 0 of two tracks is shown 1-based, as "1/2".
        assertEquals("1/2", text(big, "widget_track_pos_in_list"));

        // Clears earlier starts so that deliverCommands returns only the start made by this click.
        shadowOf(app).clearStartedServices();
        big.findViewById(ResourceHelper.getViewId("widget_play_pause")).performClick();
        // Command 3 toggles play and pause, so the playing queue ends up paused.
        assertEquals(3, deliverCommands().getIntExtra("command", 0));
        assertFalse(service.isPlaying());

        // The notification is fetched again because the earlier view is a stale copy.
        View small = shadowOf(notifications()).getNotification(3).contentView.apply(app, null);
        small.findViewById(ResourceHelper.getViewId("widget_next")).performClick();
        // Command 4 moves to the next track, so the index goes from 0 to 1.
        assertEquals(4, deliverCommands().getIntExtra("command", 0));
        assertEquals(1, service.getCurrentIndex());

        // The chosen text colours (white main texts, black secondary ones) go onto the track's
        // texts, which the progress ticks keep as well.
        app.sendBroadcast(new Intent("com.belnevo.musix.action.updata_notification_skin")
                .putExtra(AppConstants.notificationMainTextColorPrefKey, 2)
                .putExtra(AppConstants.notificationSecondTextColorPrefKey, 1));
        settle();
        big = shadowOf(notifications()).getNotification(3).bigContentView.apply(app, null);
        // The title is "Two" because the earlier next command is still in effect.
        assertEquals("Two", text(big, "widget_title_textView"));
        // Artist and title take different colours, so each one shows which preference it follows.
        assertEquals(0xffffffff, ((TextView) big.findViewById(ResourceHelper.getViewId("widget_artist_textView"))).getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) big.findViewById(ResourceHelper.getViewId("widget_title_textView"))).getCurrentTextColor());
    }

    @Test
    public void trackChangeShowsAHeadsUpForThreeSeconds() throws Exception {
        playQueue();
        // Starting the queue posts no heads-up; only a track change does.
        assertNull(shadowOf(notifications()).getNotification(4));
        service.playNext();
        settleUntil(() -> shadowOf(notifications()).getNotification(4) != null);
        Notification hud = shadowOf(notifications()).getNotification(4);
        assertNotNull(hud);
        View view = hud.contentView.apply(app, null);
        assertEquals("Two", text(view, "widget_title_textView"));
        assertEquals("2/2", text(view, "widget_track_pos_in_list"));
        // Only looper time moves on here, with no real sleep, so the heads-up is removed by a
        // main-looper task due about 3000 ms after it was posted.
        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(notifications()).getNotification(4));
    }

    /** Places a widget on the home screen as the launcher does, with its provider info. */
    private int placeWidget(Class<? extends BaseWidget> provider, String layoutName,
                            Class<? extends Activity> configure, int minHeight) {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int layout = ResourceHelper.getLayoutId(layoutName);
        // The shadow creates the widget from this layout, and getViewFor(id) later returns that
        // widget's view.
        int id = shadowOf(widgets).createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = layout;
        // The configure component is the screen that the tests below open for this widget id.
        info.configure = new ComponentName(app, configure);
        info.minWidth = 250;
        // Height is the only value that differs between widget kinds: 40 for small and 110 for
        // medium.
        info.minHeight = minHeight;
        shadowOf(widgets).putWidgetInfo(id, info);
        return id;
    }

    @Test
    public void homeWidgetShowsThePlayerAndItsConfigurationSavesTheLook() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = placeWidget(SmallWidget.class, "widget_small_layout", WidgetConfigSmall.class, 40);

        playQueue();
        // This view keeps being updated after this point: full updates come from the shadow, and
        // partial ones come from HomeScreen.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Artist", text(widget, "widget_artist_textView"));
        assertEquals("One", text(widget, "widget_title_textView"));
        assertEquals("1/2", text(widget, "widget_track_pos_in_list"));

        shadowOf(app).clearStartedServices();
        // The widget's button sends the same command 3 as the notification's button.
        widget.findViewById(ResourceHelper.getViewId("widget_play_pause")).performClick();
        assertEquals(3, deliverCommands().getIntExtra("command", 0));
        assertFalse(service.isPlaying());

        // The configuration screen, opened by the launcher for this widget, previews it and saves
        // a plain coloured background.
        ActivityController<WidgetConfigSmall> config = Robolectric.buildActivity(WidgetConfigSmall.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        // Lets the configuration screen finish any work it posted before its preview is inspected.
        settle();
        Activity screen = config.get();
        View preview = screen.findViewById(ResourceHelper.getViewId("preview"));
        // The preview's buttons command the lite player service; a tap on its cover opens the lite main screen.
        shadowOf(app).clearStartedServices();
        preview.findViewById(ResourceHelper.getViewId("widget_play_pause")).performClick();
        // Preview clicks are only recorded, not delivered, so the player's state stays as it was.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(3, play.getIntExtra("command", 0));
        assertEquals(ServicePlayer.class.getName(), play.getComponent().getClassName());
        preview.findViewById(ResourceHelper.getViewId("widget_cover")).performClick();
        // getNextStartedActivity takes the start off the queue, so the next check sees only the
        // tap on the body.
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // so does a tap on its body
        preview.findViewById(ResourceHelper.getViewId("widget_layout")).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(ResourceHelper.getViewId("widget_background_use_color")).performClick();
        // the transparency bar set to the half stays at 50 %
        SeekBar transparency = screen.findViewById(ResourceHelper.getViewId("widget_background_transparence"));
        // The raw value 128 is what is later read back from the preferences. The label shows it as
        // a percentage.
        transparency.setProgress(128);
        assertEquals("50%", text(screen.getWindow().getDecorView(), "viz_settings_seekbar_thumb_indicator"));
        screen.findViewById(ResourceHelper.getViewId("closeBtn")).performClick();
        assertTrue(screen.isFinishing());
        // Closing the screen finishes it with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The keys end with the widget id, so each placed widget keeps its own background. Type 2
        // follows the click on the plain-colour option.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_background_type_" + id, -1));
        assertEquals(128, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_background_transparence_" + id, -1));
        Intent save = shadowOf(app).getNextStartedService();
        // Closing also sends the player service command 114, directly and not through a
        // PendingIntent.
        assertEquals(114, save.getIntExtra("command", 0));
        assertEquals(ServicePlayer.class.getName(), save.getComponent().getClassName());
    }

    @Test
    public void mediumWidgetGetsItsOwnBroadcastsAndDrawsArtistAndTitleLarger() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = placeWidget(MediumWidget.class, "widget_medium_layout", WidgetConfigMedium.class, 110);
        // An image in the album's folder is the tracks' cover.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(temp.getRoot(), "Album/cover.png"));
        playQueue();
        // After the queue starts, this moves the player from track 1 to track 2.
        service.playNext();
        // Waits until the widget shows "Two", and the checks that follow read that same update.
        settleUntil(() -> "Two".equals(text(shadowOf(widgets).getViewFor(id), "widget_title_textView")));
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("2/2", text(widget, "widget_track_pos_in_list"));
        // 180000 ms is 180 s, which is shown as "03:00".
        assertEquals("03:00", text(widget, "widget_duration_textView"));
        assertEquals(180000, ((ProgressBar) widget.findViewById(ResourceHelper.getViewId("widget_track_progress"))).getMax());
        TextView title = widget.findViewById(ResourceHelper.getViewId("widget_title_textView"));
        TextView playlist = widget.findViewById(ResourceHelper.getViewId("widget_playlist_name"));
        // The title is exactly 2 sp larger than the playlist name, converted to pixels, within
        // 0.01 px.
        assertEquals(playlist.getTextSize() + MiscUtils.spToPx(2, app), title.getTextSize(), 0.01f);
        // The service sends the loaded cover by the medium class's name too.
        settleUntil(() -> cover(widget) != null && cover(widget) == AlbumArtLoader.getInstance(app).artwork);
        assertNotNull(cover(widget));
        // assertSame checks that the widget shows the loader's own Bitmap object, not an equal
        // copy.
        assertSame(AlbumArtLoader.getInstance(app).artwork, cover(widget));

        // Lets the debounce from the earlier next command run out before the click.
        settle();
        shadowOf(app).clearStartedServices();
        widget.findViewById(ResourceHelper.getViewId("widget_previous")).performClick();
        // Command 5 goes back one track, so the index moves from 1 to 0.
        assertEquals(5, deliverCommands().getIntExtra("command", 0));
        settleUntil(() -> "One".equals(text(widget, "widget_title_textView")));
        assertEquals(0, service.getCurrentIndex());
        assertEquals("One", text(widget, "widget_title_textView"));
    }

    private static Bitmap cover(View widget) {
        Drawable shown = ((ImageView) widget.findViewById(ResourceHelper.getViewId("widget_cover"))).getDrawable();
        // Gives null both when there is no drawable and when the drawable is not a BitmapDrawable.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    @Test
    public void mediumConfigurationPreviewsLargerTitlesAndATallerDefaultGap() throws Exception {
        // These qualifiers apply to resources loaded after this point, including those of the
        // screen built below.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp"); // a 7-inch screen
        int id = placeWidget(MediumWidget.class, "widget_medium_layout", WidgetConfigMedium.class, 110);
        Activity screen = Robolectric.buildActivity(WidgetConfigMedium.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        settle();
        View preview = screen.findViewById(ResourceHelper.getViewId("preview"));
        TextView title = preview.findViewById(ResourceHelper.getViewId("widget_title_textView"));
        TextView playlist = preview.findViewById(ResourceHelper.getViewId("widget_playlist_name"));
        assertEquals(playlist.getTextSize() + MiscUtils.spToPx(2, app), title.getTextSize(), 0.01f);
        // On this screen size, the default gap indicator reads "-40dp".
        assertEquals("-40dp", text(screen.getWindow().getDecorView(), "widget_height_limit_indicator"));
    }

    @Test
    public void aBundleButtonShowsTheBundledImage() {
        Bitmap image = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        Bundle bundle = new Bundle();
        bundle.putParcelable("drawable", image);
        BundleDrawableImageButton button = new BundleDrawableImageButton(app);
        button.setDrawableFromBundle(bundle);
        // getCurrent() unwraps a container drawable; on a plain BitmapDrawable it returns the
        // drawable itself. Either way, the button must hold the same Bitmap that was put in the
        // bundle.
        assertSame(image, ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap());
    }
}
