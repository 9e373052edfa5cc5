/*
 * Checks that the spectrum style saved by VisualizerSettingsFragment2 is the one VisualizerViewer
 * loads into the static fields of VisualizerConfig. setUp resets the process-wide state: the
 * database, the CachedPrefs cache, the player service, the current activity, the settings'
 * last-close time and FragmentPlayer.pendingFlag. saveManualPreset writes preset row 0 and selects
 * it, and each test then builds a viewer and reads VisualizerConfig. Clearing pendingFlag makes
 * the viewer draw row 1, "Default", except within a minute of the settings page closing, which is
 * timed by the wall clock.
 */
package com.belnevo.musix.visualizator;

import com.belnevo.musix.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Looper;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.lite.billing.StubComponent;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/**
 * The spectrum style chosen in the visualizer settings (a preset row of MediaDatabase and the
 * stored position) is what the player's visualizer view loads into VisualizerConfig and draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpectrumSettingsTest {

    /**
     * Set in setUp and used as the context for the database, the prefs and the viewers.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come before any id lookup through ResourceHelper in the tests.
        ResourceHelper.init(app);
        // The database and the cache over it are process-wide; each test starts on a new
        // database, made as on the app's first run.
        AppHost.newDatabase();
        CachedPrefs.clearInstance();
        MainActivity.playerService = null;
        // Code that reads MainActivity.currentActivity gets a plain started activity unless a test
        // sets its own.
        MainActivity.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MainActivity.resumed = false;
        // Zero means the settings page has not closed recently, so no trial window applies.
        VisualizerSettingsFragment2.lastDestroyedMillis = 0;
        // True is the pro case; withoutProTheDefaultPresetIsDrawn sets it to false.
        FragmentPlayer.pendingFlag = true;
    }

    /** What the spectrum settings save for the "Manual" preset (row 0), as saveCurrentPreset does. */
    private void saveManualPreset() {
        // The stored 41 is expected back as 40 columns, as Default's 31 comes back as 30, and
        // rectLine and alpha are expected as 8 and 200. The useColor checks expect true, false,
        // true, false, true, as the last five flags read.
        MediaDatabase.getInstance(app).updateVisualizatorPreset("Manual", 8, 1, 1, 0, 41,
                0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC, 0xFFDDEEFF, 0xFF010203, 200,
                1, 1, 0, 1, 0, 1);
        CachedPrefs prefs = CachedPrefs.getInstance(app);
        // Position 0 selects row 0, the "Manual" preset just written.
        prefs.putInt("vs_settings_position", 0);
        // Writes the cached value out before the viewer reads it.
        prefs.flush();
    }

    @Test
    public void whatTheSpectrumSettingsWriteIsWhatTheVisualizerDraws() {
        // As in the app: the player service bound, a pro user, the lite billing component.
        MainActivity.playerService = bindPlayer();
        MainActivity.backgroundLoader = new StubComponent();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainActivity.currentActivity = activity;
        VisualizerSettingsFragment2 page = VisualizerSettingsFragment2.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        CheckBox peaks = (CheckBox) page.getView().findViewById(ResourceHelper.getViewId("viz_checkBox_color6"));
        // The click below flips the box, so this is the state the visualizer should end up with.
        boolean showPeaks = !peaks.isChecked();

        peaks.performClick();
        // Removing the fragment closes the settings page, which is what hands the style over.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();

        // Closing the page hands the edited style to the visualizer at once ...
        assertEquals(showPeaks, VisualizerConfig.picture);
        // A viewer made right after the close must keep the handed-over value.
        new VisualizerViewer(activity, null);
        assertEquals(showPeaks, VisualizerConfig.picture);
        // ... and the edit is kept as the "Manual" preset, which the visualizer loads later on.
        VisualizerConfig.picture = !showPeaks;
        VisualizerSettingsFragment2.lastDestroyedMillis = 0;
        new VisualizerViewer(activity, null);
        assertEquals(showPeaks, VisualizerConfig.picture);
    }

    /** The lite player service started and bound, as in the app. */
    private UpdateService bindPlayer() {
        ServiceController<ServicePlayer> service = Robolectric.buildService(ServicePlayer.class,
                new Intent(app, ServicePlayer.class)).create().startCommand(0, 1);
        // For a binder from the same process, asInterface returns the service's own local object,
        // so calls need no IPC.
        return UpdateService.Stub.asInterface(service.get().onBind(service.getIntent()));
    }

    @Test
    public void theSaveDialogOutlivesARotationAndSavesThePreset() {
        MainActivity.playerService = bindPlayer();
        MainActivity.backgroundLoader = new StubComponent();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        MainActivity.currentActivity = screen.get();
        VisualizerSettingsFragment2 page = VisualizerSettingsFragment2.newInstance();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The save button opens the name dialog, and the idle lets it show before the rotation.
        page.getView().findViewById(ResourceHelper.getViewId("viz_save_settings")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating the activity destroys and rebuilds its fragments; the dialog must come back
        // from the fragment manager under its tag with its proposed name.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        PresetNameDialog dialog = (PresetNameDialog) screen.get().getSupportFragmentManager().findFragmentByTag("vis_edit_name");
        assertEquals("User 1", ((EditText) dialog.getDialog().findViewById(ResourceHelper.getViewId("dialog_input_field"))).getText().toString());
        // button2 confirms the name, and the rebuilt page, found by its container id, should show
        // it as the chosen preset.
        dialog.getDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = (VisualizerSettingsFragment2) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("User 1", ((TextView) page.getView().findViewById(ResourceHelper.getViewId("spinner_tv"))).getText().toString());
    }

    @Test
    public void theWaveformIsSetUpOnceThePlayerIsBound() {
        VisualizerViewer viewer = new VisualizerViewer(app, null);
        // Set up with no player bound; the first 600 ms pass on the main looper with nothing to
        // attach to.
        viewer.waveRenderer.setupVisualizer(app, false, null, viewer);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);

        // Once the player is bound, the test expects setup to finish within the next 600 ms of the
        // looper and create strokePaint.
        viewer.player = bindPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertNotNull(viewer.waveRenderer.strokePaint);
    }

    @Test
    public void theVisualizerLoadsTheChosenPresetRow() {
        saveManualPreset();

        new VisualizerViewer(app, null);

        // 40 is the stored 41 less one.
        assertEquals(40, VisualizerConfig.columns);
        assertEquals(8, VisualizerConfig.rectLine);
        assertTrue(VisualizerConfig.wideLines);
        assertTrue(VisualizerConfig.gradientStroke);
        assertFalse(VisualizerConfig.gradientShift);
        assertEquals(200, VisualizerConfig.alpha);
        assertTrue(VisualizerConfig.picture);
        assertArrayEquals(new int[]{0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC, 0xFFDDEEFF, 0xFF010203},
                VisualizerConfig.colors);
        assertTrue(VisualizerConfig.useColor1);
        assertFalse(VisualizerConfig.useColor2);
        assertTrue(VisualizerConfig.useColor3);
        assertFalse(VisualizerConfig.useColor4);
        assertTrue(VisualizerConfig.useColor5);
    }

    @Test
    public void withoutProTheDefaultPresetIsDrawn() {
        saveManualPreset();
        // Clearing the pro flag should make the viewer ignore the saved "Manual" row.
        FragmentPlayer.pendingFlag = false;

        new VisualizerViewer(app, null);

        // Row 1 is "Default": 31 columns, solid bars, colours 3 to 5.
        assertEquals(30, VisualizerConfig.columns);
        assertEquals(0, VisualizerConfig.rectLine);
        assertFalse(VisualizerConfig.wideLines);
        assertFalse(VisualizerConfig.picture);
        assertFalse(VisualizerConfig.useColor1);
        assertTrue(VisualizerConfig.useColor5);
    }

    @Test
    public void aTrialChoiceStaysForAMinuteAfterTheSettingsCloseThenFallsBack() throws Exception {
        saveManualPreset();
        // The first viewer, still in the pro case, loads "Manual"; pendingFlag is cleared only
        // after it.
        new VisualizerViewer(app, null);
        FragmentPlayer.pendingFlag = false;
        // The settings closed a minute ago but for half a second (the app reads the wall clock).
        VisualizerSettingsFragment2.lastDestroyedMillis = System.currentTimeMillis() - 60000 + 500;

        // This viewer is built 500 ms before the minute since the settings closed runs out.
        VisualizerViewer viewer = new VisualizerViewer(app, null);

        // Inside the minute the chosen preset stays in force.
        assertEquals(40, VisualizerConfig.columns);
        // The stored position is still 0, the "Manual" row.
        assertEquals(0, CachedPrefs.getInstance(app).getInt("vs_settings_position", -1));

        // The real sleep carries the wall clock past the minute, and the looper idle then runs
        // whatever the viewer has scheduled.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // Then the stored position goes back to the default row.
        assertEquals(1, CachedPrefs.getInstance(app).getInt("vs_settings_position", -1));
        // Reloading after the fall-back draws row 1: its 31 columns give 30.
        viewer.barRenderer.loadSettings(viewer);
        assertEquals(30, VisualizerConfig.columns);
    }
}
