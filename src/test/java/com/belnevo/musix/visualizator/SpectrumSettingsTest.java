package com.belnevo.musix.visualizator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The spectrum style chosen in the visualizer settings (a preset row of MediaDatabase and the
 * stored position) is what the player's visualizer view loads into VisualizerConfig and draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpectrumSettingsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ResourceHelper.init(app);
        // Both stores are process-wide singletons; each test starts them on its own database.
        Field db = MediaDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        CachedPrefs.clearInstance();
        MainActivity.playerService = null;
        MainActivity.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MainActivity.resumed = false;
        VisualizerSettingsFragment2.lastDestroyedMillis = 0;
        FragmentPlayer.pendingFlag = true;
    }

    /** What the spectrum settings save for the "Manual" preset (row 0), as saveCurrentPreset does. */
    private void saveManualPreset() {
        MediaDatabase.getInstance(app).updateVisualizatorPreset("Manual", 8, 1, 1, 0, 41,
                0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC, 0xFFDDEEFF, 0xFF010203, 200,
                1, 1, 0, 1, 0, 1);
        CachedPrefs prefs = CachedPrefs.getInstance(app);
        prefs.putInt("vs_settings_position", 0);
        prefs.flush();
    }

    @Test
    public void theVisualizerDrawsThePresetChosenInTheSettings() {
        saveManualPreset();

        new VisualizerViewer(app, null);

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
    public void aTrialChoiceStaysForAMinuteAfterTheSettingsCloseThenFallsBack() {
        saveManualPreset();
        new VisualizerViewer(app, null);
        FragmentPlayer.pendingFlag = false;
        VisualizerSettingsFragment2.lastDestroyedMillis = System.currentTimeMillis();

        VisualizerViewer viewer = new VisualizerViewer(app, null);

        // Inside the minute the chosen preset stays in force.
        assertEquals(40, VisualizerConfig.columns);
        assertEquals(0, CachedPrefs.getInstance(app).getInt("vs_settings_position", -1));

        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);

        // Then the stored position goes back to the default row.
        assertEquals(1, CachedPrefs.getInstance(app).getInt("vs_settings_position", -1));
        viewer.barRenderer.loadSettings(viewer);
        assertEquals(30, VisualizerConfig.columns);
    }
}
