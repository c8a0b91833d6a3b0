/*
 * Holds fixed storage locations as interface constants, which are resolved once when the interface
 * is initialised from the external storage root.
 */
package app.storage;

import android.os.Environment;

public interface StoragePaths {
	
	final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	final String rootDir = computeRootDir();
	final String cacheDir = externalStorageDir + "/.esharecache/video";
	/**
	 * Takes one %s, the file name stem: "a" gives <cacheDir>/a.png.
	 */
	final String cachePicPattern = cacheDir + "/%s.png";

	private static String computeRootDir() {
		return externalStorageDir + "/MagicShare";
	}
}
