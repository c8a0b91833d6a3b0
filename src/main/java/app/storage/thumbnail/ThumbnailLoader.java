/*
 * Loads video thumbnails in the background. loadThumbnail answers at once from a soft-reference
 * memory cache when it can. Otherwise it queues a task on a five-thread pool that either reads the
 * cached PNG or extracts a frame and writes it to disk. The task then posts the result to the main
 * looper, which updates the memory cache and calls back. A cache hit calls back on the caller's
 * thread.
 */
package app.storage.thumbnail;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import app.storage.util.FileUtils;
import app.storage.model.VideoItem;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
	
	public interface ThumbnailCallback {
		public void onThumbnailLoaded(Bitmap bitmap, String path);
		public void onThumbnailFailed(String path);
	}
	
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
	
	private ExecutorService executor = Executors.newFixedThreadPool(5);

	public void loadThumbnail(VideoItem videoItem, ThumbnailCallback callback) {
		final String path = videoItem.getPath();
		
		// An entry whose bitmap has been reclaimed by the garbage collector or recycled falls
		// through and is loaded again.
		if (bitmapCache.containsKey(path)) {
			Bitmap bitmap = bitmapCache.get(path).get();
			
			if ((bitmap != null) && !bitmap.isRecycled()) {
				callback.onThumbnailLoaded(bitmap, path);
				return;
			}
		}
		
		executor.execute(new LoadTask(this, videoItem, callback, path));
	}
	
	final Bitmap createThumbnail(VideoItem videoItem) {
		if (videoItem.isCached()) {
			// Reuses the PNG saved by an earlier extraction instead of reading the video again.
			return FileUtils.decodeBitmap(videoItem.getCachePath(), 150, 150);
		} else {
			// A MINI_KIND frame is taken from the video and saved to the cache path before
			// returning, so the next load finds the disk copy. The frame may be null.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoItem.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
			FileUtils.saveBitmap(bitmap, new File(videoItem.getCachePath()));
			return bitmap;
		} 
	}
	
	private class LoadTask implements Runnable {
		private final ThumbnailLoader loader;
		private final VideoItem videoItem;
		private final ThumbnailCallback callback;
		private final String path;
		
		LoadTask(ThumbnailLoader loader, VideoItem videoItem, ThumbnailCallback callback, String path) {
			this.loader = loader;
			this.videoItem = videoItem;
			this.callback = callback;
			this.path = path;
		}

		@Override
		public void run() {
			final Bitmap bitmap = loader.createThumbnail(videoItem);
			// The result goes through mainHandler, so the cache update and the callbacks run on
			// the main thread.
			loader.mainHandler.post(new DeliverBitmapTask(this, bitmap));
		}
		
		private class DeliverBitmapTask implements Runnable {
			private final LoadTask loadTask;
			private final Bitmap bitmap;
			
			DeliverBitmapTask(LoadTask loadTask, Bitmap bitmap) {
				this.loadTask = loadTask;
				this.bitmap = bitmap;
			}

			@Override
			public void run() {
				// A null bitmap is reported as a failure and is not cached, so a later request
				// tries again.
				if (bitmap == null) {
					loadTask.callback.onThumbnailFailed(loadTask.path);
				} else {
					bitmapCache.put(loadTask.path, new SoftReference<Bitmap>(bitmap));
					loadTask.callback.onThumbnailLoaded(bitmap, loadTask.path);
				}
			}
		}
	}
}
