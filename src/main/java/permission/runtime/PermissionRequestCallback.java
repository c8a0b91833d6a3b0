/*
 * Single-method callback interface; implementers decide what onGranted does.
 */
package permission.runtime;

public interface PermissionRequestCallback {
    void onGranted();
}
