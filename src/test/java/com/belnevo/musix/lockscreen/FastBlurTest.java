/*
 * Checks FastBlur.doBlur on tiny bitmaps: one white pixel on black spreads over a radius-2
 * neighbourhood into a new bitmap while the source is left unchanged, a uniform colour survives an
 * in-place blur, and a radius below one returns null.
 */
package com.belnevo.musix.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FastBlurTest {

    @Test
    public void blurSpreadsAPointAndKeepsTheSource() {
        Bitmap source = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        source.setPixel(4, 4, Color.WHITE);

        Bitmap blurred = FastBlur.doBlur(source, 2, false);

        assertNotSame(source, blurred);
        assertEquals(Color.WHITE, source.getPixel(4, 4));
        int centre = Color.red(blurred.getPixel(4, 4));
        int near = Color.red(blurred.getPixel(5, 4));
        int edge = Color.red(blurred.getPixel(6, 4));
        // weights 3,2,1 per axis out of 9: the centre keeps 255*9/81, falling off with distance
        assertEquals(255 * 3 / 9 * 3 / 9, centre, 1);
        assertTrue(centre > near && near > edge && edge > 0);
        // Three pixels from the point lies outside radius 2, so that pixel stays black; the corner
        // pixel keeps full alpha.
        assertEquals(0, Color.red(blurred.getPixel(7, 4)));
        assertEquals(255, Color.alpha(blurred.getPixel(0, 0)));
    }

    @Test
    public void uniformImageStaysUniformAndReuseBlursInPlace() {
        Bitmap source = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(10, 200, 30));
        Bitmap blurred = FastBlur.doBlur(source, 10, true);
        // With the reuse flag set, the bitmap returned is the source object itself, not a copy.
        assertTrue(source == blurred);
        assertEquals(Color.rgb(10, 200, 30), blurred.getPixel(0, 0));
        assertEquals(Color.rgb(10, 200, 30), blurred.getPixel(4, 3));
    }

    @Test
    public void radiusBelowOneGivesNull() {
        Bitmap source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertNull(FastBlur.doBlur(source, 0, false));
    }
}
