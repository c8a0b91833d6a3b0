/*
 * Checks that ThumbnailLoader answers a second request for the same VideoItem from memory. The
 * first load reads a 160x90 bitmap saved at the item's cache path and reaches the callback
 * asynchronously, so the test polls for it. The second request comes after that file is deleted
 * and must return the identical Bitmap, with no looper idling in between.
 */
package app.storage.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.storage.model.VideoItem;
import app.storage.util.FileUtils;

/**
 * The native graphics mode set below gives real bitmap encoding and decoding, so the width read
 * back is meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoaderTest {

    @Test
    public void aLoadedThumbnailIsServedFromMemoryTheNextTime() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/a.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        VideoItem item = new VideoItem(video);
        FileUtils.saveBitmap(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888), new File(item.getCachePath()));
        final List<Bitmap> loaded = new ArrayList<Bitmap>();
        ThumbnailLoader.ThumbnailCallback callback = new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(Bitmap bitmap, String path) {
                loaded.add(bitmap);
            }

            @Override
            public void onThumbnailFailed(String path) {
            }
        };
        ThumbnailLoader loader = new ThumbnailLoader();
        loader.loadThumbnail(item, callback);
        // Up to 100 rounds of 20 ms, idling the main looper so the posted callback runs.
        for (int i = 0; i < 100 && loaded.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(160, loaded.get(0).getWidth());
        // The cached file is gone: only the memory cache can answer, and it does so at once.
        new File(item.getCachePath()).delete();
        loader.loadThumbnail(item, callback);
        // assertSame checks identity, so a newly decoded copy of the same image would fail.
        assertSame(loaded.get(0), loaded.get(1));
    }
}
