/*
 * Deletes a directory tree depth-first: deleteRecursively empties each subdirectory by calling
 * itself and removes each file through deleteFile, then deletes the emptied folder.
 */
package com.zalletia.hisenseshare.http;

import java.io.File;

public class FileDeleter {
	// 删除文件夹

		public static boolean deleteRecursively(File folder) {
			// A missing path or a plain file returns false, so this never deletes a single file.
			if (!folder.exists()) {
				return false;
			}

			if (!folder.isDirectory()) {
				return false;
			}
			boolean result = true;
			File[] files = folder.listFiles();
			// The loop stops at the first failure, and the folder is then kept, but anything
			// already removed stays gone.
			for (int k = 0; k < files.length; k++) {
				if (files[k].isFile()) {
					result = deleteFile(files[k].getAbsolutePath());
					if (result == false) {
						break;
					}
				}else{
					result = deleteRecursively(files[k]);
					if (result == false) {
						break;
					}
				}
			}

			if (result == false) {
				return false;
			}

			if (folder.delete()) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Returns false for directories and missing paths.
		 */
		public static boolean deleteFile(String filePath) {
			File file = new File(filePath);
			if ((file.isFile() == true) && (file.exists() == true)) {
				file.delete();
				return true;
			}

			return false;
		}
}
