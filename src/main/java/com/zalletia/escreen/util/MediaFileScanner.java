/*
 * Walks the storage roots on a background thread, sorting files into images grouped by folder,
 * audio, video, documents and APK files, and also lists single folders for browsing. startScan
 * stops and joins any earlier scan, clears the results and starts a ScanThread. scanFolder
 * recurses depth-first and posts throttled progress through a Handler. When the walk ends, the
 * thread sorts the lists and sends a final update. The result lists are plain collections shared
 * between the scan thread and callers.
 */
package com.zalletia.escreen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalletia.hisenseshare.MimeUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MediaFileScanner
{
  /**
   * Checked for every entry in scanFolder; clearing it makes the recursion unwind early.
   */
  private volatile boolean scanning = false;
  /**
   * Double-checked lazy singleton; volatile makes the finished instance visible to other threads.
   */
  private static volatile MediaFileScanner instance;
  private ScanThread scanThread = null;
  private ArrayList<File> roots;
  private ArrayList<File> imageFolders = new ArrayList<File>();
  /**
   * Keyed by the folder's path string and holding that folder's images, newest first.
   */
  private HashMap<String, ArrayList<File>> folderImages = new HashMap<String, ArrayList<File>>();
  private List<File> audioFiles = new ArrayList<File>();
  private List<File> videoFiles = new ArrayList<File>();
  private List<File> documentFiles = new ArrayList<File>();
  private List<File> apkFiles = new ArrayList<File>();

  private ScanListener listener = null;
  private long lastNotifyTime = 0L;

  /**
   * Bound to the looper of the thread that builds the scanner, so onUpdate runs there and not on
   * the scan thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if ((MediaFileScanner.this.listener != null) && (msg.what == 1))
        MediaFileScanner.this.listener.onUpdate();
    }
  };

  public MediaFileScanner(Context context)
  {
    this.roots = FileInfoUtil.getStorageRoots(context);
  }

  public static MediaFileScanner getInstance(Context context) {
    if (instance == null) {
      synchronized (MediaFileScanner.class) {
        if (instance == null){
          // Only the first caller's context is used; every later call returns the same scanner.
          instance = new MediaFileScanner(context);
          }
      }
    }
    return instance;
  }

  private void notifyProgress(boolean immediate)
  {
    // At most one message per second: if the last one went at 10,000 ms, a file at 10,400 ms sends
    // nothing and one at 11,100 ms sends an update; immediate skips the wait.
    if ((System.currentTimeMillis() - this.lastNotifyTime > 1000L) || (immediate)) {
      this.handler.sendEmptyMessage(1);
      this.lastNotifyTime = System.currentTimeMillis();
    }
  }

  private boolean isIgnoredFolder(String name) {
    // Skips dot entries, every name starting with '.', and a fixed list of names compared
    // case-insensitively.
    if ((name.equals(".")) || (name.equals("..")) ||
      (name.equalsIgnoreCase("Android")) ||
      (name.equalsIgnoreCase("LOST.DIR")) ||
      (name.equalsIgnoreCase("tencentmapsdk")) ||
      (name.equalsIgnoreCase("taobao")) ||
      (name.equalsIgnoreCase("alipay")) ||
      (name.equalsIgnoreCase("navione")) ||
      (name.equalsIgnoreCase("picstore")) ||
      (name.equalsIgnoreCase("qzone")) ||
      (name.equalsIgnoreCase("tencent")) ||
      (name.equalsIgnoreCase("brut.googlemaps"))) {
      return true;
    }
    return name.startsWith(".");
  }

  private boolean isApk(File file)
  {
    return file.getAbsolutePath().toLowerCase().endsWith(".apk");
  }

  private boolean isAudio(File file)
  {
    String mime = MimeUtil.getMimeType(file.getAbsolutePath());
    return mime.startsWith("audio/");
  }

  private boolean isDocument(File file)
  {
    String name = file.getName().toLowerCase();
    return (name.endsWith(".pdf")) || (name.endsWith(".doc")) || (name.endsWith(".docx")) || (name.endsWith(".xls")) || (name.endsWith(".xlsx")) || (name.endsWith(".ppt")) || (name.endsWith(".pptx"));
  }

  private boolean isVideo(File file)
  {
    String mime = MimeUtil.getMimeType(file.getAbsolutePath());
    return mime.startsWith("video/");
  }

  private void scanFolder(File root)
  {
    File[] files = root.listFiles();
    File lastImage = null;
    ArrayList<File> images = new ArrayList<File>();
    if (files == null) return;
    for (File file : files) {
      // A stopped scan leaves this loop, and each enclosing level sees the same flag and leaves
      // too.
      if (!this.scanning) {
        break;
      }
      // Directories recurse unless ignored; a file is tested as image, audio, video, document,
      // then APK, and goes into the first list that matches.
      if (file.isDirectory()) {
        if (isIgnoredFolder(file.getName())) {
          continue;
        }
        scanFolder(file);
      }
      else if (isImage(file)) {
        lastImage = file;
        images.add(file);
      } else if (isAudio(file)) {
        this.audioFiles.add(file);
      } else if (isVideo(file)) {
        this.videoFiles.add(file);
      } else if (isDocument(file)) {
        this.documentFiles.add(file);
      } else if (isApk(file)) {
        this.apkFiles.add(file);
      }

      notifyProgress(false);
    }

    // A folder is recorded only if it directly holds images; lastImage's parent is that folder.
    if (lastImage != null) {
      this.imageFolders.add(lastImage.getParentFile());
      sortFiles(images,2);
      this.folderImages.put(lastImage.getParent(), images);
    }
  }

  public ArrayList<File> listFolder(File path) {
    ArrayList<File> files = new ArrayList<File>();
    if (!isRoot(path)) {
      // For any folder that is not a root, an entry named .# under the parent's path is added to
      // the listing.
      files.add(new File(path.getParent() + "/.#"));
    }
    File[] fileArray = path.listFiles();
    if (fileArray != null) {
      for (File file : fileArray) {
        // Hidden entries and APK files are left out of the listing.
        if ((!file.getName().startsWith(".")) && (!isApk(file))) {
          files.add(file);
        }
      }
    }
    sortFiles(files, 1);
    return files;
  }

  public void clearResults() {
    this.imageFolders.clear();
    this.folderImages.clear();
    this.documentFiles.clear();
    this.videoFiles.clear();
    this.audioFiles.clear();
  }

  /**
   * An earlier scan is stopped and waited for before the results are cleared.
   */
  public void startScan(ScanListener listener) {
    stopScan();
    clearResults();
    this.listener = listener;
    // The flag is set before the thread starts, because scanFolder checks it for every entry.
    this.scanning = true;
    this.scanThread = new ScanThread();
    this.scanThread.start();
  }

  public void sortFiles(List<File> filelist, final int sortType) {
    try {
      Collections.sort(filelist, new Comparator<File>() {
        @Override
        @SuppressLint("NewApi")
        public int compare(File file1, File file2) {
          // Folders come before files for every sort type; type 1 orders names with a
          // Chinese-locale Collator, and type 2 puts the newest modification time first.
          if ((file1.isDirectory()) && (file2.isFile()))
            return -1;
          if ((file1.isFile()) && (file2.isDirectory()))
            return 1;
          switch (sortType) {
          case 1:
            return Collator.getInstance(Locale.CHINA).compare(file1.getName(), file2.getName());
          case 2:
            return Long.compare(file2.lastModified(), file1.lastModified());
          case 3:
            return file1.getTotalSpace() > file2.getTotalSpace() ? 1 : 0;
          }
          return 0;
        }
      });
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public ArrayList<File> getFolderImages(File folder) {
    return this.folderImages.get(folder.getPath());
  }

  public List<File> getAudioFiles() {
    return this.audioFiles;
  }

  public List<File> getDocumentFiles() {
    return this.documentFiles;
  }

  public boolean isImage(File file) {
    String mime = MimeUtil.getMimeType(file.getAbsolutePath());
    return mime.startsWith("image/");
  }

  public ArrayList<File> getImageFolders() {
    return this.imageFolders;
  }

  public boolean isRoot(File file) {
    if (this.roots.size() > 1) {
      for (File root : this.roots) {
        // With several roots, the parent directory of any root counts as a root; with one root,
        // only that root itself matches.
        if (root.getParentFile().getAbsolutePath().equals(file.getAbsolutePath())) {
          return true;
        }
      }
    }
    else {
      for (File root : this.roots) {
        if (root.getAbsolutePath().equals(file.getAbsolutePath())) {
          return true;
        }
      }
    }
    return false;
  }

  public ArrayList<File> getRoots() {
    return this.roots;
  }

  public List<File> getVideoFiles() {
    return this.videoFiles;
  }

  public boolean isScanning() {
    // Reports a running scan until the thread drops its own reference at the end, or until
    // stopScan clears it.
    return this.scanThread != null;
  }

  public void stopScan() {
    // The thread is joined, so once this returns it no longer adds to the lists.
    if (this.scanThread != null) {
      // Clearing the flag before join lets scanFolder stop at its next entry, so the join returns
      // soon.
      this.scanning = false;
      try {
        this.scanThread.join();
      } catch (InterruptedException e) {
      }
      this.scanThread = null;
    }
  }

  class ScanThread extends Thread
  {
    ScanThread()
    {
    }

    @Override
    public void run() {
      for (File file : MediaFileScanner.this.roots) {
        MediaFileScanner.this.scanFolder(file);
      }

      // Image folders are ordered newest first, and the other lists by name.
      MediaFileScanner.this.sortFiles(MediaFileScanner.this.imageFolders, 2);

      MediaFileScanner.this.sortFiles(MediaFileScanner.this.audioFiles, 1);

      MediaFileScanner.this.sortFiles(MediaFileScanner.this.videoFiles, 1);

      MediaFileScanner.this.sortFiles(MediaFileScanner.this.documentFiles, 1);
      MediaFileScanner.this.sortFiles(apkFiles, 1);
      // The last update comes with the thread let go, so isScanning() then reports the end.
      if (MediaFileScanner.this.scanThread == this) MediaFileScanner.this.scanThread = null;
      MediaFileScanner.this.notifyProgress(true);
      LogUtil.log("search over");
    }
  }

  public static interface ScanListener
  {
    public void onUpdate();
  }
}
