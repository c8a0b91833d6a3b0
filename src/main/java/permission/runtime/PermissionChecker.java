/*
 * Answers whether runtime permissions are held now, or were just granted in a request's results.
 */
package permission.runtime;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionChecker {

    /**
     * Stops at the first permission not granted; an empty list of names gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when a result came back and every permission in it was granted. */
    public static boolean verifyGrants(int... grantResults) {
        // An empty result counts as refused, unlike an empty name list above.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
