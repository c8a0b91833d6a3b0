/*
 * Receives download progress, a failure or the finished APK file on the main thread.
 */
package com.belnenex.update;

import java.io.File;

public interface DownloadListener {
    void onProgress(int received, int total);
    void onError(UpdateException e);
    void onSuccess(File apkFile);
}
