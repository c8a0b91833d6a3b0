/*
 * Lists storage roots, starting with primary external storage. Other volumes are found by cutting
 * each app files folder at "/Android/data/", so "/storage/sdcard1/Android/data/pkg/files" gives
 * "/storage/sdcard1".
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * 存储根目录：内部存储在前，其后是可移除的外部存储卡。
 */
public class FileInfoUtil
{
  public static ArrayList<File> getStorageRoots(Context context)
  {
    ArrayList<File> roots = new ArrayList<File>();
    roots.add(Environment.getExternalStorageDirectory());
    // Each app files folder lies at <root>/Android/data/<package>/files on its own volume.
    for (File dir : context.getExternalFilesDirs(null)) {
      // Unavailable volumes give null entries, which map to -1 and are skipped.
      int index = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/data/");
      if (index > 0) {
        File root = new File(dir.getAbsolutePath().substring(0, index));
        if (!isInternalStorage(root) && !roots.contains(root)) {
          roots.add(root);
        }
      }
    }
    return roots;
  }

  public static boolean isInternalStorage(File file)
  {
    // Compares exact absolute path strings.
    return Environment.getExternalStorageDirectory().getAbsolutePath().equals(file.getAbsolutePath());
  }
}
