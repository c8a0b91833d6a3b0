/*
 * Checks two blur helpers under Robolectric's native graphics mode, so pixel reads return real
 * rendered values: blur must spread one white pixel into its neighbours without changing the
 * source bitmap, and scaleAndBlur must shrink by its factor while a uniform colour survives.
 */
package com.zalletia.escreen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapBlurTest {

    @Test
    public void blurSpreadsABrightPixelAndLeavesTheInputAlone() {
        Bitmap source = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        source.setPixel(4, 4, Color.WHITE);

        // The checks below expect a radius-2 blur to lift (5,4) above black, while the corner
        // (0,0), four pixels off on both axes, stays at zero.
        Bitmap blurred = BitmapBlur.blur(source, 2, false);

        assertEquals(Color.WHITE, source.getPixel(4, 4));
        int centre = Color.red(blurred.getPixel(4, 4));
        assertTrue(centre > 0 && centre < 255);
        assertTrue(Color.red(blurred.getPixel(5, 4)) > 0);
        assertEquals(0, Color.red(blurred.getPixel(0, 0)));
        // A radius of 0 is expected to give null rather than a copy.
        assertNull(BitmapBlur.blur(source, 0, false));
    }

    @Test
    public void scaleAndBlurShrinksByTheFactorAndKeepsAFlatColour() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(200, 100, 50));

        // A factor of 4 should take the 40 by 20 source down to 10 by 5.
        Bitmap blurred = BitmapBlur.scaleAndBlur(source, 4, 3);

        assertEquals(10, blurred.getWidth());
        assertEquals(5, blurred.getHeight());
        // The OR forces alpha to full, so only the red, green and blue channels are compared.
        assertEquals(Color.rgb(200, 100, 50), blurred.getPixel(2, 2) | 0xff000000);
    }
}
