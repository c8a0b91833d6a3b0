/*
 * Gates actions of the client activity behind Android runtime permissions. Each request method
 * runs its action at once when PermissionChecker reports all its permissions held, and otherwise
 * asks the system with its own request code. onRequestPermissionsResult, which the activity is
 * expected to forward, maps that code back to the same action and runs it only when verifyGrants
 * accepts the results. Codes 0, 1, 2 and 4 need storage, 5 needs camera plus storage, and 6 needs
 * audio recording.
 */
package com.zalletia.hisenseshare;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permission.runtime.PermissionChecker;
import permission.runtime.PermissionRequestCallback;

final class PermissionHelper {
    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private static final String[] cameraStoragePermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private static final String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Read only by request code 3, which runs it once on a grant and then clears it whatever the
     * outcome.
     */
    private static PermissionRequestCallback pendingCallback;

    static void requestStorageThenShowAudio(HisenseClientActivity activity) {
        if (PermissionChecker.hasPermissions(activity, storagePermissions)) {
            activity.showAudioList();
        } else {
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    0);
        }
    }

    /**
     * A denial or an unlisted request code runs nothing, so the action is dropped rather than
     * retried.
     */
    static void onRequestPermissionsResult(
            HisenseClientActivity activity,
            int requestCode,
            int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.showAudioList();
                }
                break;
            case 1:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.showDocuments();
                }
                break;
            case 2:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.showPhotos();
                }
                break;
            case 3:
                // Clearing after the check means a later result for code 3 cannot run a callback
                // from an earlier request again.
                if (PermissionChecker.verifyGrants(grantResults) && pendingCallback != null) {
                    pendingCallback.onGranted();
                }
                pendingCallback = null;
                break;
            case 4:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.showVideos();
                }
                break;
            case 5:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.openEMyLive();
                }
                break;
            case 6:
                if (PermissionChecker.verifyGrants(grantResults)) {
                    activity.startMirror();
                }
                break;
        }
    }

    static void requestStorageThenShowDocuments(HisenseClientActivity activity) {
        if (PermissionChecker.hasPermissions(activity, storagePermissions)) {
            activity.showDocuments();
        } else {
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    1);
        }
    }

    static void requestStorageThenShowPhotos(HisenseClientActivity activity) {
        if (PermissionChecker.hasPermissions(activity, storagePermissions)) {
            activity.showPhotos();
        } else {
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    2);
        }
    }

    static void requestStorageThenShowVideos(HisenseClientActivity activity) {
        if (PermissionChecker.hasPermissions(activity, storagePermissions)) {
            activity.showVideos();
        } else {
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    4);
        }
    }

    /**
     * Camera is requested together with both storage permissions, so all three must be granted
     * before the action runs.
     */
    static void requestCameraThenOpenLive(HisenseClientActivity activity) {
        if (PermissionChecker.hasPermissions(activity, cameraStoragePermissions)) {
            activity.openEMyLive();
        } else {
            ActivityCompat.requestPermissions(activity,
                    cameraStoragePermissions,
                    5);
        }
    }

    /**
     * Mirroring asks only for audio recording, not for storage.
     */
    static void requestAudioThenMirror(HisenseClientActivity activity) {
        if (PermissionChecker.hasPermissions(activity, audioPermissions)) {
            activity.startMirror();
        } else {
            ActivityCompat.requestPermissions(activity,
                    audioPermissions,
                    6);
        }
    }
}
