/*
 * Runs after device boot and retries each pending silent install stored by UpdateUtils. Apps that
 * are currently running are skipped, and the rest go to UpdateManager's background installer.
 */
package com.belnenex.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Set;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }

        Set<String> silentInstallPaths = UpdateUtils.getSilentInstallPaths(context);
        if (silentInstallPaths == null) {
            return;
        }

        UpdateManager updateManager = UpdateManager.getInstance();
        for (String item : silentInstallPaths) {
            // Entries have the form package:apkPath. Any entry that does not split into exactly
            // two parts is deleted from the stored set, including one whose path holds a colon.
            String[] info = item.split(":");
            if (info.length != 2) {
                UpdateUtils.removeSilentInstallPath(context, item);
                continue;
            }

            if (UpdateUtils.isAppRunning(context, info[0])) {
                continue;
            }

            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setPackageName(info[0]);
            // The callback is null, so the outcome is only written to UpdateManager's log.
            updateManager.installInBackground(context, new File(info[1]), serverInfo, null);
        }
    }

}
