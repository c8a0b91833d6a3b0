/*
 * Blurs bitmaps with a stack blur. scaleAndBlur shrinks a bitmap by an integer factor, blurs the
 * small copy and recycles it. blur first runs a horizontal pass over every row into separate
 * channel arrays, then a vertical pass over every column that writes back into the pixel array.
 * Both passes keep running sums, so each pixel costs the same work whatever the radius.
 */
package com.zalletia.escreen.util;

import android.graphics.Bitmap;

public class BitmapBlur
{
  public static Bitmap scaleAndBlur(Bitmap bitmap, int scale, int radius)
  {
    // Integer division with unfiltered sampling: a 100x60 bitmap with scale 4 becomes 25x15.
    Bitmap sourceBm = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap
      .getHeight() / scale, false);
    Bitmap blurBitmap = blur(sourceBm, radius, false);
    // Only the scaled intermediate is recycled; the caller's bitmap and the returned result are
    // left alone.
    sourceBm.recycle();
    return blurBitmap;
  }

  public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap)
  {
    Bitmap bitmapResult;
    if (canReuseInBitmap)
      bitmapResult = bitmap;
    else {
      bitmapResult = bitmap.copy(bitmap.getConfig(), true);
    }
    // A radius below 1 yields null, after any copy has already been made.
    if (radius < 1) return null;

    int w = bitmapResult.getWidth();
    int h = bitmapResult.getHeight();

    int[] pix = new int[w * h];
    bitmapResult.getPixels(pix, 0, w, 0, 0, w, h);

    int wm = w - 1;
    int hm = h - 1;
    int wh = w * h;
    int div = radius + radius + 1;

    int[] r = new int[wh];
    int[] g = new int[wh];
    int[] b = new int[wh];

    int[] vmin = new int[Math.max(w, h)];

    // The weights in a window add up to ((div+1)/2)^2, which is 9 for radius 2, so dv[i] = i / 9
    // turns any weighted sum up to 255 times that straight into an average.
    int divsum = div + 1 >> 1;
    divsum *= divsum;
    int[] dv = new int[divsum * 256];
    for (int i = 0; i < dv.length; i++) {
      dv[i] = (i / divsum);
    }
    // Circular buffer of the RGB values currently in the window; stackpointer marks the centre.
    int[][] stack = new int[div][3];
    int rinsum = 0;
    int ginsum = 0;
    int binsum = 0;
    int routsum = 0;
    int goutsum = 0;
    int boutsum = 0;
    int rsum = 0;
    int gsum = 0;
    int bsum = 0;
    int yw = 0;
    int yi = 0;
    int r1 = radius + 1;
    for (int y = 0; y < h; y++) {
      rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
      for (int i = -radius; i <= radius; i++) {
        // Edges are clamped, so positions left of 0 reuse the row's first pixel and positions past
        // wm reuse its last.
        int p = pix[(yi + Math.min(wm, Math.max(i, 0)))];
        int[] sir = stack[(i + radius)];
        sir[0] = ((p & 0xFF0000) >> 16);
        sir[1] = ((p & 0xFF00) >> 8);
        sir[2] = (p & 0xFF);
        // Triangular weights: the centre gets radius+1, and each step outward gets one less, so
        // radius 2 weights five pixels 1,2,3,2,1.
        int rbs = r1 - Math.abs(i);
        rsum += sir[0] * rbs;
        gsum += sir[1] * rbs;
        bsum += sir[2] * rbs;
        // insum holds the pixels right of centre and outsum the centre and left; each slide moves
        // one value across and swaps the outer ones.
        if (i > 0) {
          rinsum += sir[0];
          ginsum += sir[1];
          binsum += sir[2];
        } else {
          routsum += sir[0];
          goutsum += sir[1];
          boutsum += sir[2];
        }
      }
      int stackpointer = radius;
      for (int x = 0; x < w; x++) {
        r[yi] = dv[rsum];
        g[yi] = dv[gsum];
        b[yi] = dv[bsum];

        rsum -= routsum;
        gsum -= goutsum;
        bsum -= boutsum;

        int[] sir = stack[(stackpointer - radius + div) % div];

        routsum -= sir[0];
        goutsum -= sir[1];
        boutsum -= sir[2];

        if (y == 0) {
          // Clamped index of the pixel entering on the right, computed on the first row and reused
          // for every later row.
          vmin[x] = Math.min(x + radius + 1, wm);
        }
        int p = pix[(yw + vmin[x])];

        sir[0] = ((p & 0xFF0000) >> 16);
        sir[1] = ((p & 0xFF00) >> 8);
        sir[2] = (p & 0xFF);

        rinsum += sir[0];
        ginsum += sir[1];
        binsum += sir[2];

        rsum += rinsum;
        gsum += ginsum;
        bsum += binsum;

        stackpointer = (stackpointer + 1) % div;
          sir = stack[(stackpointer % div)];

        routsum += sir[0];
        goutsum += sir[1];
        boutsum += sir[2];

        rinsum -= sir[0];
        ginsum -= sir[1];
        binsum -= sir[2];

        yi++;
      }
      yw += w;
    }

    for (int x = 0; x < w; x++) {
      rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
      // The vertical window starts radius rows above the top, and Math.max clamps those rows to
      // row 0.
      int yp = -radius * w;
      for (int i = -radius; i <= radius; i++) {
        yi = Math.max(0, yp) + x;
        int[] sir = stack[(i + radius)];
        sir[0] = r[yi];
        sir[1] = g[yi];
        sir[2] = b[yi];

        int rbs = r1 - Math.abs(i);

        rsum += r[yi] * rbs;
        gsum += g[yi] * rbs;
        bsum += b[yi] * rbs;

        if (i > 0) {
          rinsum += sir[0];
          ginsum += sir[1];
          binsum += sir[2];
        }
        else {
          routsum += sir[0];
          goutsum += sir[1];
          boutsum += sir[2];
        }

        if (i < hm) {
          yp += w;
        }
      }
      yi = x;
      int stackpointer = radius;
      for (int y = 0; y < h; y++)
      {
        // The original alpha is kept; only the colour channels are replaced.
        pix[yi] = ((0xFF000000 & pix[yi]) | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum]);

        rsum -= routsum;
        gsum -= goutsum;
        bsum -= boutsum;

        int[] sir = stack[((stackpointer - radius + div) % div)];

        routsum -= sir[0];
        goutsum -= sir[1];
        boutsum -= sir[2];

        if (x == 0) {
          // Here vmin holds the offset (row times w) of the pixel entering below, clamped to the
          // last row.
          vmin[y] = (Math.min(y + r1, hm) * w);
        }
        int p = x + vmin[y];

        sir[0] = r[p];
        sir[1] = g[p];
        sir[2] = b[p];

        rinsum += sir[0];
        ginsum += sir[1];
        binsum += sir[2];

        rsum += rinsum;
        gsum += ginsum;
        bsum += binsum;

        stackpointer = (stackpointer + 1) % div;
          sir = stack[(stackpointer)];

        routsum += sir[0];
        goutsum += sir[1];
        boutsum += sir[2];

        rinsum -= sir[0];
        ginsum -= sir[1];
        binsum -= sir[2];

        yi += w;
      }
    }

    bitmapResult.setPixels(pix, 0, w, 0, 0, w, h);
    return bitmapResult;
  }
}
