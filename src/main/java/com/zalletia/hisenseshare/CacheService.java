package com.zalletia.hisenseshare;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Fills the image caches for the folder in the "dir" extra, one request at a time on a worker
 * thread: CACHE_1920X1080 the .esharecache/1080p copies, CACHE_480X320 the smaller
 * .esharecache/720p copies the photo screen sends when it finds them.
 */
public class CacheService extends IntentService {

	public static final String ACTION_1080P = "com.zalletia.belnenex.intent.CACHE_1920X1080";

	public CacheService() {
		super("CacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File[] files = intent == null || intent.getStringExtra("dir") == null ? null
				: new File(intent.getStringExtra("dir")).listFiles();
		if (files == null) {
			return;
		}
		ImageCompressor compressor = ImageCompressor.getInstance();
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			if (ACTION_1080P.equals(intent.getAction())) {
				compressor.compressTo1080p(file);
			} else {
				compressor.compressTo720p(file);
			}
		}
	}
}
