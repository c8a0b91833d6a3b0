/*
 * Decodes images at a reduced sample size and writes downscaled JPEG copies into 1080p and 720p
 * folders under a hidden cache folder in the external storage root. Both compress methods name the
 * copy after the source path relative to that root, with slashes replaced by dollar signs, and do
 * nothing when that copy already exists. A single lazily created instance is shared.
 */
package com.zalletia.hisenseshare;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.escreen.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ImageCompressor {
	private static ImageCompressor instance;
	private static String cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * 按1080x1920的上限计算采样率后解码。
	 */
	public Bitmap decodeScaled(String imgPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
		int maxWidth = 1080, maxHeight = 1920;
		// The division is done in double before ceil, so the result is rounded up: for example, a
		// height of 3000 / 1920 gives 2.
		int heightScale = (int) Math.ceil(options.outHeight / (double) maxHeight);
		int widthScale = (int) Math.ceil(options.outWidth / (double) maxWidth);
		if (heightScale > 1 || widthScale > 1) {
			// The larger ratio wins so that both sides fit; for a 4000x3000 image the width scale
			// is 4 and the height scale 2, giving 4.
			options.inSampleSize = heightScale > widthScale ? heightScale : widthScale;
		} else {
			options.inSampleSize = 1;
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(imgPath, options);

		return bitmap;
	}

	/**
	 * 文件大于640KB时按采样率解码，否则返回null。
	 */
	public Bitmap decodeSampled(String imgPath, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
		// null.
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
		int heightScale = (int) Math.ceil(options.outHeight / (double) maxHeight);
		int widthScale = (int) Math.ceil(options.outWidth / (double) maxWidth);
		if (heightScale > 1 || widthScale > 1) {
			options.inSampleSize = heightScale > widthScale ? heightScale : widthScale;
		} else {
			options.inSampleSize = 1;
		}
		long fileLength = new File(imgPath).length();
		// Files of 640 KB or less are not decoded, so the method returns the null from the bounds
		// pass and the compress methods write no copy.
		if (fileLength > 640 * 1024) {
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(imgPath, options);
		} 
		return bitmap;
	}

	public static ImageCompressor getInstance() {
		if (instance == null) {
			instance = new ImageCompressor();
		}

		return instance;
	}

	private ImageCompressor() {

	}

	public void compressTo1080p(File file) {
		File destFolder = new File(cacheRoot + "/.esharecache/1080p/");
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		}
		// For example, with root /sdcard the source /sdcard/DCIM/a.jpg becomes $DCIM$a.jpg in the
		// 1080p folder.
		File destFile = new File(cacheRoot + "/.esharecache/1080p/" + file.getAbsolutePath().replace(cacheRoot, "").replace("/", "$"));
		if (destFile.exists()) {
			return;
		}
		
		// The width limit 1920 and height limit 1080 are passed in that order.
		Bitmap bitmap = decodeSampled(file.getAbsolutePath(), 1920, 1080);
		String name = file.getName().toLowerCase();
		CompressFormat format = null;
		try {
			
			// PNG sources are also written as JPEG; any other extension leaves format null, so
			// nothing is written, though the bitmap is still recycled.
			if (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png")) {
				format = CompressFormat.JPEG;
			}
			if (bitmap != null && format != null) {
				FileOutputStream fos = new FileOutputStream(destFile);
				bitmap.compress(format, 85, fos);
				fos.flush();
				fos.close();
			}
			
			// Recycling frees the pixel memory right away instead of waiting for garbage
			// collection.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void compressTo720p(File file) {
		File destFolder = new File(cacheRoot + "/.esharecache/720p/");
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		}
		File destFile = new File(cacheRoot + "/.esharecache/720p/" + file.getAbsolutePath().replace(cacheRoot, "").replace("/", "$"));
		if (destFile.exists()) {
			return;
		}
		// Unlike the 1080p path, every decoded source is written as JPEG whatever its extension.
		Bitmap bitmap = decodeSampled(file.getAbsolutePath(), 1280, 720);
		file.getName().toLowerCase(Locale.ENGLISH);
		try {
			CompressFormat format = CompressFormat.JPEG;
			if (bitmap != null && format != null) {
				FileOutputStream fos = new FileOutputStream(destFile);
				bitmap.compress(format, 85, fos);
				fos.flush();
				fos.close();
			}
			
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			LogUtil.log("compress finish--------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
