/*
 * Measures and clears the app's internal and external cache folders. getCacheSize sums file
 * lengths through getDirSize and renders the byte total with formatSize, while clearCache removes
 * both folder trees through deleteDir. The external cache is touched only when external storage
 * reports as mounted.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {

	/**
	 * Picks the largest unit in which the value is still at least 1 and rounds half up to two
	 * places; for example 1536 bytes gives 1.5 KB, printed as 1.50K.
	 */
	public static String formatSize(double size) {
		double kiloByte = size / 1024;
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			BigDecimal result = new BigDecimal(Double.toString(kiloByte));
			return result.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
					+ "K";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			BigDecimal result = new BigDecimal(Double.toString(megaByte));
			return result.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
					+ "M";
		}
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			BigDecimal result = new BigDecimal(Double.toString(gigaByte));
			return result.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
					+ "G";
		}
		BigDecimal result = new BigDecimal(teraBytes);
		return result.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "T";
	}

	public static void clearCache(Context context) {   
		deleteDir(context.getCacheDir());   
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {    
			deleteDir(context.getExternalCacheDir());    
		}   
	}
	 
	/**
	 * Deletes children depth-first and returns false at the first child that cannot be removed, so
	 * a directory is only deleted once it is empty.
	 */
	private static boolean deleteDir(File dir) {    
		if (dir != null && dir.isDirectory()) {     
			String[] children = dir.list();     
			for (int i = 0; i < children.length; i++) {       
				boolean success = deleteDir(new File(dir, children[i]));       
				if (!success) {         
					return false;       
				}      
			}    
		}    
		// A null dir has nothing to delete.
		return dir != null && dir.delete();  
	} 

	/**
	 * Adds file lengths recursively; any exception, such as listFiles returning null, is printed
	 * and the total reached so far is returned.
	 */
	public static long getDirSize(File dir) {
		long dirSize = 0;
		try {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i ++) {
				if (files[i].isDirectory()) {
					dirSize += getDirSize(files[i]);
				} else {
					dirSize += files[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dirSize;
	}

	public static String getCacheSize(Context context) {
		long cacheSize = getDirSize(context.getCacheDir());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
			cacheSize += getDirSize(context.getExternalCacheDir());  
		}   

		return formatSize(cacheSize);
	}
}
