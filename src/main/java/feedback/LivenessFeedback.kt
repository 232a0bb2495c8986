/*
 * Picks the vibration call the device's API level supports and vibrates for 80 ms.
 */
package feedback

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Tells the user a liveness step has passed with a short vibration.
 */
object LivenessFeedback {

    fun onStepPassed(activity: Activity) {
        // Returns without vibrating when the activity has no vibrator service.
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // API 26 and up take a one-shot VibrationEffect; older levels take the duration alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(80L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(80L)
        }
    }
}
