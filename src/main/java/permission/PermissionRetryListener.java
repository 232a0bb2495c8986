/*
 * Receives requestAgain's verdict once the user returns from the settings page.
 */
package permission;

public interface PermissionRetryListener {
    void onGranted();

    void onDenied();
}
