/*
 * Runs ImageControl against three solid-colour JPEGs written by MediaRig, with a as the current
 * file and all three as the selection. Each test waits on what the rig's TV reports (image,
 * neighbours, rotation, scale) or on counts in its log, while touches, clicks and a long press are
 * fed into MyGallery. swipeLeft() sends a one-finger drag across the gallery, and touch() builds
 * one- or two-finger events for pinch zoom. tearDown destroys the activity before closing the rig.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.h3c.android.MagicShare.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageControlTest {
    private MediaRig rig;
    /**
     * Red, green and blue photos, in that order in selectedFiles.
     */
    private File a, b, c;
    private ActivityController<ImageControl> controller;
    private ImageControl screen;
    private MyGallery gallery;

    @Before
    public void setUp() throws Exception {
        rig = new MediaRig();
        a = rig.file("DCIM", "a.jpg", jpeg(Color.RED));
        b = rig.file("DCIM", "b.jpg", jpeg(Color.GREEN));
        c = rig.file("DCIM", "c.jpg", jpeg(Color.BLUE));
        // As the main screen's photo list does on a tap.
        rig.app.setFile(a);
        // selectedFiles is static, so it is cleared of anything an earlier test left.
        HisenseClientActivity.selectedFiles.clear();
        HisenseClientActivity.selectedFiles.addAll(Arrays.asList(a, b, c));
        // The hasmedia extra is set as it is when the screen opens from a tap in the photo list.
        controller = Robolectric.buildActivity(ImageControl.class,
                new Intent(rig.app, ImageControl.class).putExtra("hasmedia", true)).setup();
        screen = controller.get();
        gallery = screen.findViewById(R.id.gallery);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void opensThePhotoOnTheTvAndSwipesToTheNextWithItsNeighbours() {
        assertTrue(rig.until(() -> a.getAbsolutePath().equals(rig.tv.image()), 5000));
        // a comes first, so the previous neighbour is empty and the next is b.
        assertEquals(Arrays.asList("", b.getAbsolutePath()), Arrays.asList(rig.tv.neighbours()));
        // The TV answers imagecurrentpos with "@" once it shows the photo: play appears.
        assertTrue(rig.until(() -> screen.findViewById(R.id.l_play).getVisibility() == View.VISIBLE, 3000));

        swipeLeft();
        assertTrue(rig.until(() -> b.getAbsolutePath().equals(rig.tv.image()), 5000));
        // From the middle photo, both neighbours are filled.
        assertEquals(Arrays.asList(a.getAbsolutePath(), c.getAbsolutePath()), Arrays.asList(rig.tv.neighbours()));

        swipeLeft();
        assertTrue(rig.until(() -> c.getAbsolutePath().equals(rig.tv.image()), 5000));
        assertEquals(b.getAbsolutePath(), rig.tv.neighbours()[0]);
        // On the last photo, the next neighbour is reported as null or empty.
        assertTrue(rig.tv.neighbours()[1] == null || rig.tv.neighbours()[1].isEmpty());
    }

    @Test
    public void rotateZoomSlideshowAndWallpaperReachTheTv() {
        assertTrue(rig.until(() -> rig.tv.image() != null, 5000));

        screen.findViewById(R.id.l_left).performClick();
        // One left turn reads as 270 degrees on the TV.
        assertTrue(rig.until(() -> rig.tv.rotation() == 270, 2000));
        screen.findViewById(R.id.l_right).performClick();
        // Right undoes the left turn, back to 0, and upturn then gives 180.
        screen.findViewById(R.id.l_upturn).performClick();
        assertTrue(rig.until(() -> rig.tv.rotation() == 180, 2000));

        // Pinch: the fingers move from 100 px to 300 px apart, the photo zooms by 3.
        ZoomImageView photo = (ZoomImageView) gallery.getSelectedView();
        float fit = photo.getScale();
        // The first MOVE at 100 px sets the starting finger distance; the second, at 300 px, gives
        // the ratio 300 / 100 = 3.
        gallery.onTouch(gallery, touch(MotionEvent.ACTION_DOWN, 100));
        gallery.onTouch(gallery, touch(MotionEvent.ACTION_MOVE, 100));
        gallery.onTouch(gallery, touch(MotionEvent.ACTION_MOVE, 300));
        assertEquals(fit * 3, photo.getScale(), 0.01f);
        // The TV's scale is the zoom clamped to between 0.8 and 8; a fit of 1 gives 3, and a fit
        // of 4 gives 12, clamped to 8.
        float expected = Math.max(0.8f, Math.min(8f, fit * 3));
        assertTrue(rig.until(() -> Math.abs(rig.tv.scale() - expected) < 0.01f, 2000));

        // Slideshow: "play" and the next photo go to the TV until stop.
        rig.until(() -> screen.findViewById(R.id.l_play).getVisibility() == View.VISIBLE, 3000);
        screen.findViewById(R.id.l_play).performClick();
        assertTrue(rig.until(() -> rig.count("ImageControl play") > 0 && rig.count("open " + b.getAbsolutePath()) > 0, 3000));
        screen.findViewById(R.id.l_stop).performClick();
        // 300 ms lets the stop take effect before the buttons are read.
        rig.run(300);
        assertEquals(View.GONE, screen.findViewById(R.id.l_stop).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.l_play).getVisibility());
        // Stopped, the screen stops asking the TV for its image.
        rig.run(2000);
        long polls = rig.count("imagecurrentpos");
        rig.run(2500);
        assertEquals(polls, rig.count("imagecurrentpos"));

        // Long press, confirm: the photo becomes the TV's wallpaper.
        long t = SystemClock.uptimeMillis();
        // Only a DOWN is sent, never an UP, so the press stays held.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, gallery.getHeight() / 2f, 0));
        // Held for 800 ms, the press becomes a long press and brings up the dialog.
        rig.run(800);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(rig.until(() -> rig.count("wallpaper") > 0, 2000));

        screen.findViewById(R.id.ll_close).performClick();
        // The close button finishes the screen.
        assertTrue(screen.isFinishing());
    }

    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        float y = gallery.getHeight() / 2f;
        // x falls from 250 to 60 px in steps 10 ms apart, a quick drag to the left.
        float[] xs = {250, 220, 170, 110, 60};
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == xs.length - 1
                    ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
    }

    /** One finger, or for MOVE two fingers the given distance apart. */
    private static MotionEvent touch(int action, float distance) {
        // DOWN carries one pointer and MOVE carries two.
        int n = action == MotionEvent.ACTION_MOVE ? 2 : 1;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 is at x = 100 and finger 1 at 100 + distance, so with a distance of 300
            // they are 300 px apart.
            coords[i].x = 100 + i * distance;
            coords[i].y = 150;
        }
        long t = SystemClock.uptimeMillis();
        // Both precisions are 1 and the remaining fields are 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static byte[] jpeg(int color) {
        // 640x480, filled with one colour, so each file has its own distinct colour.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
