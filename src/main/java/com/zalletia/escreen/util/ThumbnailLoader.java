package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import app.storage.util.FileUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows image thumbnails in file rows: decodes a scaled-down copy off the main thread, keeps it in a
 * small memory cache, and sets it on the view unless the view was given another image meanwhile.
 */
public class ThumbnailLoader {
	private static ThumbnailLoader instance;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(60);
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ThumbnailLoader getInstance() {
		if (instance == null) {
			instance = new ThumbnailLoader();
		}
		return instance;
	}

	public void displayImage(final ImageView view, Uri uri) {
		final String path = uri.getPath();
		view.setTag(path);
		Bitmap cached = cache.get(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Power-of-two scale that keeps both sides at 160 pixels or more.
				final Bitmap bitmap = FileUtils.decodeBitmap(path, 160, 160);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						cache.put(path, bitmap);
						if (path.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
