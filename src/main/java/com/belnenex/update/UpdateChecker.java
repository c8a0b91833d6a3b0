/*
 * Chains a check and a download on the UpdateManager singleton. The check result reaches
 * CheckHandler, which starts a download only when the server reports that an update is needed.
 * DownloadCallback then passes the finished file to UpdateUtils.openFile with the same Activity.
 * The error and progress callbacks have empty bodies.
 */
package com.belnenex.update;

import android.app.Activity;

import java.io.File;

public class UpdateChecker {

    public void checkUpdate(final Activity activity) {
        final UpdateManager manager = UpdateManager.getInstance();
        manager.checkUpdate(activity, new CheckHandler(this, activity));
    }


    /**
     * Static nested class, so it holds no hidden reference to an UpdateChecker. The Activity it
     * stores is what DownloadCallback later reads through outer.
     */
    static class CheckHandler implements com.belnenex.update.CheckCallback {
        private final Activity activity;

        CheckHandler(final UpdateChecker outer,
                     final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(ServerInfo info) {
            // Returns early when isNeedUpdate is false, so no download starts.
            if (!info.isNeedUpdate()) {
                return;
            }
            info.getAppKey();
            final UpdateManager manager = UpdateManager.getInstance();
            manager.download(activity, info, new DownloadCallback(this));
        }

        @Override
        public void onError(UpdateException e) {

        }


        static class DownloadCallback implements com.belnenex.update.DownloadListener {
            final CheckHandler outer;


            DownloadCallback(final CheckHandler outer) {
                this.outer = outer;
            }

            @Override
            public void onProgress(int received, int total) {

            }

            @Override
            public void onError(UpdateException e) {

            }

            @Override
            public void onSuccess(File file) {
                UpdateUtils.openFile(outer.activity, file);
            }
        }
    }
}
