/*
 * with and permission configure a helper for one activity. request asks for all the permissions at
 * once, splits the answer into granted and denied lists and reports through PermissionListener.
 * requestAgain reports through PermissionRetryListener after the settings page closes. Both go
 * through launch, which registers on the activity's result registry without a lifecycle owner and
 * so unregisters by hand once the answer arrives.
 */
package permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks runtime permissions through the activity's result registry and reports which were granted
 * and which denied. requestAgain sends the user to the app's settings page and checks again on return.
 */
public class PermissionHelper {

    private final ComponentActivity activity;
    private List<String> permissions = new ArrayList<>();

    private PermissionHelper(ComponentActivity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(ComponentActivity activity) {
        return new PermissionHelper(activity);
    }

    /**
     * The helper keeps this very list and walks it again when the answer arrives.
     */
    public PermissionHelper permission(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    // The system prompt does not come again for a denied permission it shows no rationale for.
    public void request(PermissionListener listener) {
        launch(activity, new ActivityResultContracts.RequestMultiplePermissions(),
                permissions.toArray(new String[0]), (Map<String, Boolean> result) -> {
                    List<String> granted = new ArrayList<>();
                    List<String> denied = new ArrayList<>();
                    // Becomes true if any denied permission has no rationale to show. For example,
                    // CAMERA denied with a rationale and RECORD_AUDIO denied without one give
                    // true.
                    boolean doNotAskAgain = false;
                    for (String permission : permissions) {
                        // A permission absent from the result map counts as denied.
                        if (Boolean.TRUE.equals(result.get(permission))) {
                            granted.add(permission);
                        } else {
                            denied.add(permission);
                            doNotAskAgain |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                        }
                    }
                    // A mixed answer calls both: CAMERA granted and RECORD_AUDIO denied give
                    // onGranted([CAMERA], false), then onDenied([RECORD_AUDIO], …). All granted
                    // calls only onGranted with true, and an empty list calls neither.
                    if (!granted.isEmpty()) {
                        listener.onGranted(granted, denied.isEmpty());
                    }
                    if (!denied.isEmpty()) {
                        listener.onDenied(denied, doNotAskAgain);
                    }
                });
    }

    /**
     * The settings screen's result code is ignored. On return each permission is checked again,
     * and the first one not granted ends the check with onDenied. onGranted comes only when all
     * are granted, which an empty list also counts as.
     */
    public static void requestAgain(ComponentActivity activity, List<String> permissions, PermissionRetryListener listener) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        launch(activity, new ActivityResultContracts.StartActivityForResult(), intent, result -> {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    listener.onDenied();
                    return;
                }
            }
            listener.onGranted();
        });
    }

    // Registers a one-shot launcher that unregisters itself when its answer arrives.
    private static <I, O> void launch(ComponentActivity activity, ActivityResultContract<I, O> contract, I input, ActivityResultCallback<O> callback) {
        // The callback must unregister its own launcher, which exists only after register returns,
        // so a one-slot array carries it. The slot is filled before launch, so it is set by the
        // time the answer comes.
        ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<I> launcher = activity.getActivityResultRegistry().register(
                "permission#" + System.nanoTime(), contract, output -> {
                    holder[0].unregister();
                    callback.onActivityResult(output);
                });
        holder[0] = launcher;
        launcher.launch(input);
    }
}
