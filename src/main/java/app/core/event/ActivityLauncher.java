package app.core.event;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Permission steps the screens go through before they open what needs them.
 */
public class ActivityLauncher {

    /** True when the app may draw over other apps. */
    public static boolean canDrawOverlays(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /** Opens the system page that grants drawing over other apps; the result comes back with requestCode. */
    public static void requestOverlayPermission(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
    }

    /** Asks for the location permission that Wi-Fi scanning and joining need, when it is missing. */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        ensure(activity, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode);
    }

    /** True when the app may write to storage; otherwise asks for it with requestCode. */
    public static boolean ensureStoragePermission(Activity activity, int requestCode) {
        return ensure(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    private static boolean ensure(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
