/*
 * Exercises the volume controls and the hand switch in one run. Before launch, it stores sidebar
 * position 2 in the app preferences and registers a shadow accelerometer, so the app finds both
 * when it starts. It then drives the right slider, the volume keys and the popup slider, checking
 * the music stream volume and the other sliders after each step. Finally it sends three
 * accelerometer events and checks that the left sidebar replaces the right one and that the choice
 * is saved.
 */
package com.belnevo.musix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The sidebar's volume: its slider sets the music volume, the volume keys step it and move the sliders, and the
 * volume block opens a popup slider that takes the keys too. With the sidebar in sensor mode, three hard shakes
 * move the sidebar to the other hand.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeAndHandsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static View view(String name) {
        return AppHost.activity.findViewById(ResourceHelper.getViewId(name));
    }

    /** A finger pressed on the vertical slider and lifted at the height of the given step (top = max). */
    private static void drag(SeekBar bar, int progress) {
        // With a zero height, y would be 0 and the touch would land at the top, which means
        // maximum volume, so an unlaid-out slider fails here instead of giving a wrong volume.
        assertTrue("laid out", bar.getHeight() > 0);
        // Aims at the middle of the band for the given step, counted down from the top. For
        // example, with height 300, max 15 and progress 3: 300 * (15 - 3 + 0.5) / 15 = 250.
        float y = bar.getHeight() * (bar.getMax() - progress + 0.5f) / bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, y, 0));
    }

    @Test
    public void slidersKeysAndPopupSetTheVolumeAndShakesSwitchHands() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the sidebar set to follow the hand by shaking (position 2), on a device with an accelerometer
        app.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_PRIVATE).edit()
                .putInt(AppConstants.sidebarPosPrefKey, 2).commit();
        // The sensor must be added before firstLaunch, because the single listener counted later
        // is the one the app registers while starting.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AppHost.firstLaunch(storage.newFolder("Music"));
        AudioManager audio = (AudioManager) AppHost.activity.getSystemService(Context.AUDIO_SERVICE);
        // The slider's max is compared against the stream's own maximum, so the slider steps map
        // one to one onto volume steps.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // right-handed: the right panel's slider is the one in use
        SeekBar right = (SeekBar) view("seekbar_volume");
        SeekBar left = (SeekBar) view("seekbar_volume_left");
        assertEquals(max, right.getMax());

        // Moving the right slider must set the stream volume and also move the left slider, which
        // keeps both panels in step.
        drag(right, 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, left.getProgress());

        // One down/up pair raises the volume by a single step, from 3 to 4.
        AppHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, right.getProgress());
        // Only ACTION_DOWN is sent here, and the volume still drops from 4 to 3, so the step
        // happens on key down.
        AppHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, left.getProgress());

        view("volume_block").performClick();
        AppHost.settle(300);
        // The latest popup after the volume block's click is the volume popup, and its slider
        // opens at the current volume of 3.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SeekBar popupBar = (SeekBar) popup.getContentView().findViewById(ResourceHelper.getViewId("seekbar_volume"));
        assertEquals(3, popupBar.getProgress());
        // Keys sent to the popup's content view step the stream too (3 to 4) and move the sidebar
        // slider as well.
        popup.getContentView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, right.getProgress());
        // Dragging the popup slider to 1 sets the stream and the sidebar slider to 1.
        drag(popupBar, 1);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, right.getProgress());
        popup.dismiss();

        assertEquals(View.VISIBLE, view("sidebar").getVisibility());
        assertEquals(View.GONE, view("sidebar_left").getVisibility());
        // Exactly one accelerometer listener shows that sensor mode took effect at launch.
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // The three z-axis readings of 30, 50 and 70 m/s² are each well above gravity of about
        // 9.8; they are sent straight to the registered listeners.
        for (float g : new float[] {30f, 50f, 70f}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0f, 0f, g}).build());
        }
        AppHost.settle(500);

        // The switch shows up both as the static flag and as the saved last-side preference, which
        // defaults to false if absent.
        assertTrue(MainActivity.isLeftHanded);
        assertTrue(app.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(AppConstants.sidebarLastPrefKey, false));
        assertEquals(View.GONE, view("sidebar").getVisibility());
        assertEquals(View.VISIBLE, view("sidebar_left").getVisibility());
    }
}
