/*
 * Writes noise JPEGs into folders on Robolectric's external storage, starts CacheService with each
 * cache action, and checks the scaled copies left under .esharecache. A copy's name is the file's
 * path with the cache root removed and each slash turned into $. The root is read from the static
 * field cacheRoot of ImageCompressor. start() first resolves the intent through the package
 * manager, which also checks that the manifest routes the action to CacheService, then polls until
 * the service stops itself.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheServiceTest {

    @Test
    public void eachActionFillsItsCacheForTheFolderItIsGiven() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        // Random colours at quality 100 keep the JPEG large, while the 100 by 100 file is meant to
        // stay under the size limit.
        File big = noiseJpeg(new File(dir, "big.jpg"), 1000, 800);
        noiseJpeg(new File(dir, "small.jpg"), 100, 100);
        // ImageCompressor reads its root once, when the first test loads it.
        Field field = ImageCompressor.class.getDeclaredField("cacheRoot");
        field.setAccessible(true);
        String root = (String) field.get(null);
        // For example, a root /sdcard and the file /sdcard/DCIM/Camera/big.jpg give
        // $DCIM$Camera$big.jpg.
        String name = big.getAbsolutePath().replace(root, "").replace("/", "$");

        File copy = new File(root + "/.esharecache/1080p/" + name);
        start("com.zalletia.belnenex.intent.CACHE_1920X1080", dir, copy);
        // A width of 1000 lies within the 1920 bound, so the copy keeps the source width.
        assertEquals(1000, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        // Files of 640 KB or less are left to be sent as they are.
        assertFalse(new File(root + "/.esharecache/1080p/" + name.replace("big", "small")).exists());

        // The 480X320 action writes into the 720p folder, and only the copy's existence is
        // checked.
        start("com.zalletia.belnenex.intent.CACHE_480X320", dir, new File(root + "/.esharecache/720p/" + name));

        // A side under twice its bound is halved too: in the copy and in the photo screen's decode.
        File wideDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Wide");
        wideDir.mkdirs();
        // A width of 2000 is over 1920 but under 3840, so it is expected to halve to 1000.
        File wide = noiseJpeg(new File(wideDir, "wide.jpg"), 2000, 400);
        File wideCopy = new File(root + "/.esharecache/1080p/" + wide.getAbsolutePath().replace(root, "").replace("/", "$"));
        start("com.zalletia.belnenex.intent.CACHE_1920X1080", wideDir, wideCopy);
        assertEquals(1000, BitmapFactory.decodeFile(wideCopy.getPath()).getWidth());
        // decodeScaled on the ImageCompressor singleton is expected to apply the same halving to
        // the original file.
        assertEquals(1000, ImageCompressor.getInstance().decodeScaled(wide.getPath()).getWidth());
    }

    /** Starts the service as its callers do, with the action and the package, and waits for the copy. */
    private static void start(String action, File dir, File copy) throws Exception {
        // setPackage limits resolution to this app, and the dir extra names the folder to cache.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("dir", dir.getAbsolutePath());
        assertEquals(CacheService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0).serviceInfo.name);
        // startCommand(0, 1) passes no flags and start id 1.
        CacheService service = Robolectric.buildService(CacheService.class, intent).create().startCommand(0, 1).get();
        // The service stops itself once its worker thread has handled the request.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(copy.exists());
    }

    private static File noiseJpeg(File file, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // Seed 1 gives the same noise, and so the same file sizes, on every run.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel gets full alpha and 24 random colour bits.
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
