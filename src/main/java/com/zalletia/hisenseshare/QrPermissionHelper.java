/*
 * Gates the QR activity's scanner and its network connection behind runtime permissions. Request
 * code 8 covers the scanner and needs location, camera and both storage permissions; code 7 covers
 * connecting to a scanned network name and needs only coarse location. onQrPermissionResult
 * finishes whichever of the two requests the result belongs to.
 */
package com.zalletia.hisenseshare;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permission.runtime.PermissionChecker;
import permission.runtime.PermissionRequestCallback;

final class QrPermissionHelper {
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private static final String[] qrPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Holds at most one pending connect request; a newer request replaces an older one whose
     * result has not arrived yet.
     */
    private static PermissionRequestCallback pendingCallback;

    static void requestCameraThenScan(HisenseQRActivity activity) {
        if (PermissionChecker.hasPermissions(activity, qrPermissions)) {
            activity.openScanner();
        } else {
            ActivityCompat.requestPermissions(activity,
                    qrPermissions,
                    8);
        }
    }

    static void onQrPermissionResult(HisenseQRActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 7:
                if (PermissionChecker.verifyGrants(grantResults) && pendingCallback != null) {
                    pendingCallback.onGranted();
                }
                // Cleared even on denial, so a stale callback never fires for a later grant.
                pendingCallback = null;
                break;
            case 8:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.openScanner();
                }
                break;
        }
    }

    static void requestLocationThenShow(HisenseQRActivity activity, String ssid) {
        if (PermissionChecker.hasPermissions(activity, locationPermissions)) {
            activity.connectFromQr(ssid);
        } else {
            pendingCallback = new WeakActivityCallback(activity, ssid);
            ActivityCompat.requestPermissions(activity,
                    locationPermissions,
                    7);
        }
    }

    /**
     * Holds the activity weakly so that a pending permission request does not keep a destroyed
     * activity in memory; once it has been collected, a grant does nothing.
     */
    private static final class WeakActivityCallback implements PermissionRequestCallback {
        private final WeakReference<HisenseQRActivity> activityRef;
        private final String data;

        private WeakActivityCallback(HisenseQRActivity activity, String data) {
            this.activityRef = new WeakReference<>(activity);
            this.data = data;
        }

        @Override
        public void onGranted() {
            HisenseQRActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.connectFromQr(data);
        }
    }
}
