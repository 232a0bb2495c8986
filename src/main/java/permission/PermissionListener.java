/*
 * Receives request's outcome: onGranted when any permission was granted, onDenied when any was
 * denied, both on a mixed answer.
 */
package permission;

import androidx.annotation.NonNull;

import java.util.List;

public interface PermissionListener {
    void onGranted(@NonNull List<String> grantedPermissions, boolean allGranted);

    void onDenied(@NonNull List<String> deniedPermissions, boolean doNotAskAgain);
}
