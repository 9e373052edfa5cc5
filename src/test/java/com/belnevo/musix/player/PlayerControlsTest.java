/*
 * Extends PlayerServiceHarness, whose controller, service, queue, play, settle and idleFor helpers
 * and PATHS and DURATION values these tests use, to drive the music player service through its
 * interface, media-button broadcasts, telephony call states and audio-focus callbacks. Results are
 * read back from the service, from its static primary player and, for the private equalizer and
 * bass objects, by reflection on the running instance. Several tests let a real second pass
 * between consecutive skips before the next call.
 */
package com.belnevo.musix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.belnevo.musix.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Scan, shuffle, crossfade and fade, sound settings, calls and audio focus, as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends PlayerServiceHarness {

    /**
     * The key event travels as an ACTION_MEDIA_BUTTON broadcast; idleFor(0) runs the receiver
     * before returning.
     */
    private static void mediaKey(int action, int code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        idleFor(0);
    }

    /**
     * Reads a private field of the service instance the harness controller created; throws
     * NoSuchFieldException if no field has that name.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = MusicPlayerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller.get());
    }

    @Test
    public void fastForwardAndRewindKeysScanUntilReleased() throws Exception {
        giveQueue();
        play(0);
        service.pause();
        settle();
        // Paused first, so the position moves only by scanning.
        int start = service.getPosition();

        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idleFor(1000);
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        int forward = service.getPosition();
        // One second held must move at least 10 s, and once the key is released the position stays
        // put, since playback is paused.
        assertTrue("scanned to " + forward, forward >= start + 10000);
        idleFor(1000);
        assertEquals(forward, service.getPosition());

        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND);
        idleFor(1000);
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(service.getPosition() <= forward - 10000);
    }

    @Test
    public void fastForwardPastTheEndGoesOnToTheNextTrack() throws Exception {
        giveQueue();
        play(0);
        // 3 s before the end, so a second of fast-forward runs past it.
        service.scrollToPosition(DURATION - 3000);
        settle();
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idleFor(1000);
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        settle();
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() throws Exception {
        giveQueue();
        service.setShuffle(true);
        assertTrue(service.isShuffle());
        play(0);
        Set<Integer> seen = new HashSet<>();
        seen.add(service.getCurrentIndex());
        // Two skips with three distinct indices means every track played once; the fourth play
        // wraps back to index 0, where play(0) began.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            service.playNext();
            settle();
            seen.add(service.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        Thread.sleep(1000);
        service.playNext();
        settle();
        assertEquals(0, service.getCurrentIndex());

        // Shuffle off goes back to the queue's own order.
        service.setShuffle(false);
        Thread.sleep(1000);
        service.playNext();
        settle();
        // After the wrap the current index is 0, so in queue order the next track is 1.
        assertEquals(1, service.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousSkipATrackWithoutAFile() throws Exception {
        service.addPlaylistChunk(-1, null, null, null, null, null, null, null);
        // The empty path at index 1 is the track without a file.
        service.playList(new String[]{PATHS[0], "", PATHS[2]},
                new String[]{"Album", "Album", "Album"},
                new String[]{"One", "Gone", "Three"},
                new String[]{"Artist", "Artist", "Artist"},
                new String[]{"", "", ""},
                new long[]{1, 2, 3},
                new int[]{DURATION, DURATION, DURATION});
        settle();
        play(0);
        service.playNext();
        settle();
        // Next from 0 skips the fileless track to 2; previous from 2 skips it again back to 0.
        assertEquals(2, service.getCurrentIndex());
        Thread.sleep(1000);
        service.playPrevious();
        settle();
        assertEquals(0, service.getCurrentIndex());
        assertEquals("One", service.getTrackName());
    }

    /** Plays the first track with a 5 s crossfade on, from 20 s before its end. */
    private void playToCrossfade() throws Exception {
        giveQueue();
        service.setRepeatMode(0);
        service.setCrossfade(true, 5000);
        play(0);
        service.scrollToPosition(DURATION - 20000);
        settle();
    }

    @Test
    public void crossfadeStartsTheNextTrackBeforeTheEnd() throws Exception {
        playToCrossfade();
        // Worked numbers: from 20 s before the end, 16 s leaves 4 s, inside the 5 s crossfade, so
        // the next track has already started.
        idleFor(16000);
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void crossfadeTurnedOffLetsTheTrackPlayToItsEnd() throws Exception {
        playToCrossfade();
        service.setCrossfade(false, 5000);
        // At 16 s the first track is still current; 5 s more passes its end at 20 s, and then it
        // moves on.
        idleFor(16000);
        assertEquals(0, service.getCurrentIndex());
        idleFor(5000);
        settle();
        assertEquals(1, service.getCurrentIndex());
    }

    @Test
    public void fadeOnPlayRaisesTheVolumeFromSilence() throws Exception {
        giveQueue();
        service.setBalance(5, true);
        service.setFadePlay(true);
        service.playFrom(0, 0);
        // 21 steps of 25 ms, rising with the square of the step
        idleFor(200);
        // By the existing step rule, 200 ms is about 8 of 20 steps, and (8/20)^2 = 0.16, well
        // under 0.5.
        assertTrue(MusicPlayerService.primaryPlayer.getVolumeLeft() < 0.5F);
        settle();
        assertEquals(1.0F, MusicPlayerService.primaryPlayer.getVolumeLeft(), 0.01F);
    }

    @Test
    public void equalizerBassBalanceAndVolumeReachThePlayer() throws Exception {
        giveQueue();
        play(0);
        // The eight 300s and the 700 show up below as band 0's level and the bass strength; the
        // last argument turns the effects on, and with it false they drop back to 0.
        service.setEqualizer(300, 300, 300, 300, 300, 300, 300, 300, 8, 700, 0, true);
        settle();
        int session = MusicPlayerService.primaryPlayer.getAudioSessionId();
        Equalizer equalizer = (Equalizer) field("eqPrimary");
        BassBoost bass = (BassBoost) field("bassPrimary");
        assertEquals(300, equalizer.getBandLevel((short) 0));
        assertEquals(700, bass.getRoundedStrength());
        // Left at 0.2 and right at 0.8 is the balance value 8 in the call.
        assertEquals(0.2F, MusicPlayerService.primaryPlayer.getVolumeLeft(), 0.01F);
        assertEquals(0.8F, MusicPlayerService.primaryPlayer.getVolumeRight(), 0.01F);

        service.setEqualizer(300, 300, 300, 300, 300, 300, 300, 300, 8, 700, 0, false);
        settle();
        assertEquals(0, equalizer.getBandLevel((short) 0));
        assertEquals(0, bass.getRoundedStrength());
        assertEquals(1.0F, MusicPlayerService.primaryPlayer.getVolumeLeft(), 0.01F);

        service.setBalance(5, true);
        service.setVolume(5);
        // Volume 5 with balance 5 gives 0.5 on both sides.
        assertEquals(0.5F, MusicPlayerService.primaryPlayer.getVolumeLeft(), 0.01F);
        assertEquals(0.5F, MusicPlayerService.primaryPlayer.getVolumeRight(), 0.01F);
    }

    @Test
    public void aCallPausesAndPlayResumesAfterIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        giveQueue();
        play(1);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow passes the new call state to the service's registered listener.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        assertFalse(service.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // the player waits two seconds after the call, on the main looper
        idleFor(2000);
        settle();
        assertTrue(service.isPlaying());
        // Resumes the same track that was playing before the call, index 1.
        assertEquals(1, service.getCurrentIndex());

        // What was paused before the call stays paused after it.
        service.pause();
        settle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        settle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(2000);
        settle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void audioFocusLossPausesAndATransientLossResumesOnGain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        giveQueue();
        play(0);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A short interruption pauses but keeps the focus, so its return resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        assertFalse(service.isPlaying());
        // A transient loss does not give the focus back: no listener has been abandoned yet.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertTrue(service.isPlaying());

        // The user pauses: the focus asked for is given back.
        service.pause();
        settle();
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        play(0);

        // A lasting loss pauses, and the gain after it does not resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        settle();
        assertFalse(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void theAudioFocusSettingDecidesWhatALossDoes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume 10 makes the duck visible as a whole number: a fifth is 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        giveQueue();
        play(0);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        // 3 (unset): another app's short sound lowers the volume to a fifth until focus returns.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 2: only a lasting loss pauses.
        context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putInt(AppConstants.audiofocusNumPrefKey, 2).commit();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        settle();
        assertTrue(service.isPlaying());
        // With setting 2 neither a transient loss nor a duck request changes anything: still
        // playing, volume still 10.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        settle();
        assertFalse(service.isPlaying());
    }
}
