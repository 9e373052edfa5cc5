/*
 * Tests MediaButtonReceiver by building ACTION_MEDIA_BUTTON intents that carry KeyEvents and
 * calling onReceive directly. MusicPlayerService.messageCallback records the first element of each
 * message's Integer array as a command code. setUp resets the static progressActive flag and
 * clickCount, so scans and click counting start fresh. waitForClickWindow idles the main looper
 * for 600 ms, longer than the half second in which headset clicks are gathered.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.belnevo.musix.player.MusicPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media keys reach the player service as {code, 0} messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaButtonReceiverTest {

    private Context context;
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ResourceHelper.init(context);
        MusicPlayerService.progressActive = false;
        MusicPlayerService.clickCount = 0;
        // The callback is static and lives across tests, so tearDown sets it back to null.
        MusicPlayerService.messageCallback = msg -> codes.add(((Integer[]) msg.obj)[0]);
    }

    @After
    public void tearDown() {
        MusicPlayerService.messageCallback = null;
    }

    private void key(int action, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        // Each key gets a new receiver, so anything one press leaves for the next has to live in
        // static fields such as clickCount.
        new MediaButtonReceiver().onReceive(context, intent);
    }

    private void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        // Down then up: a scan key sends its code on down and 9 on up, while other keys send one
        // code.
        key(KeyEvent.ACTION_UP, keyCode);
    }

    private void waitForClickWindow() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void mediaKeysBecomePlayerCommands() {
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // next 7, previous 6, scan forward 5 and back 4, each scan ended by 9 on release; play 1, pause 2
        assertEquals(Arrays.asList(7, 6, 5, 9, 4, 9, 1, 2), codes);
    }

    @Test
    public void headsetClicksWithinHalfASecondChooseTheCommand() {
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        // A single click followed by the closed window gives 8.
        waitForClickWindow();
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        // Two clicks inside one window give 7.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        waitForClickWindow();
        // PLAY_PAUSE is counted like the headset hook: three presses give 6.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForClickWindow();
        for (int i = 0; i < 4; i++) {
            // Four clicks send nothing, so codes ends at 6.
            press(KeyEvent.KEYCODE_HEADSETHOOK);
        }
        waitForClickWindow();
        // one click toggles (8), two skip on (7), three go back (6), four do nothing
        assertEquals(Arrays.asList(8, 7, 6), codes);
        // The count is back to 0 once the window closes, whatever command it chose.
        assertEquals(0, MusicPlayerService.clickCount);
    }

    @Test
    public void keysAreDroppedDuringAScanOrWithHeadsetControlOff() {
        // While a scan runs, the next key down is dropped.
        MusicPlayerService.progressActive = true;
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        // a media button broadcast with no key event is left to other receivers
        new MediaButtonReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON));
        // the release still ends the scan
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        MusicPlayerService.progressActive = false;

        // With the headset buttons preference off, the next press is dropped too.
        context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putBoolean(context.getString(ResourceHelper.getStringId("preference_key_headset_buttons")), false)
                .commit();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);

        // Only the release that ended the scan got through.
        assertEquals(Arrays.asList(9), codes);
    }
}
