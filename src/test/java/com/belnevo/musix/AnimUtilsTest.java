/*
 * Tests AnimUtils under Robolectric, using an ImageView as the cover and a plain View as the
 * button. One test checks that the cover slides out and a new bitmap slides in, another that null
 * art gives a non-null drawable that is not the old bitmap, and the last that the pulse repeats
 * until it is stopped. Between calls, settle runs the paused main looper forward, so animations
 * finish and their end work runs before the assertions.
 */
package com.belnevo.musix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimUtilsTest {

    private Context context;
    private ImageView cover;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ResourceHelper.init(context);
        cover = new ImageView(context);
    }

    private static void settle() {
        // Advances the main looper by five seconds of simulated time, so any pending animation and
        // its end callback complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void coverSlidesOutOfSightThenANewOneSlidesIn() {
        // A one-element array, because the anonymous Runnable can only capture effectively final
        // locals.
        final boolean[] done = {false};
        AnimUtils.animateOut(context, cover, new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        });
        settle();
        // out of sight, as the player screen expects before it slides the next cover in
        assertEquals(View.INVISIBLE, cover.getVisibility());
        // The end callback passed to animateOut has run.
        assertTrue(done[0]);

        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        AnimUtils.setImageAnimated(context, cover, art);
        settle();
        assertEquals(View.VISIBLE, cover.getVisibility());
        // assertSame checks that the exact bitmap passed in is the one now shown.
        assertSame(art, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void missingArtShowsTheDefaultCover() {
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cover.setImageBitmap(art);
        AnimUtils.setImageAnimated(context, cover, null);
        settle();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(cover.getDrawable());
        // Compares against the shown drawable's bitmap, or null when the drawable is not a
        // BitmapDrawable, so only still showing the old art fails.
        assertNotSame(art, cover.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) cover.getDrawable()).getBitmap() : null);
    }

    @Test
    public void pulseRepeatsUntilStopped() {
        View button = new View(context);
        AnimUtils.startPulse(context, button);
        Animation pulse = button.getAnimation();
        // INFINITE means the animation repeats until it is cleared.
        assertEquals(Animation.INFINITE, pulse.getRepeatCount());
        AnimUtils.stopPulse(button);
        assertNull(button.getAnimation());
    }
}
