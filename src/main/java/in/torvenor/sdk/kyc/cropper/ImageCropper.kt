/*
 * from starts a builder on an image Uri; start packs the settings into extras under the keys below
 * and launches CropImageActivity through the caller's launcher; getActivityResult turns the
 * returned intent into an ActivityResult.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment

/**
 * The SDK's cropper: opens CropImageActivity on an image and reads back the cropped file.
 */
object ImageCropper {

    /**
     * CropImageActivity reads these same keys, so a renamed key must change on both sides.
     */
    const val EXTRA_SOURCE = "cropper_source"
    const val EXTRA_ASPECT_X = "cropper_aspect_x"
    const val EXTRA_ASPECT_Y = "cropper_aspect_y"
    const val EXTRA_FIX_ASPECT = "cropper_fix_aspect"
    const val EXTRA_GUIDELINES = "cropper_guidelines"
    const val EXTRA_RESULT = "cropper_result"

    @JvmStatic
    fun from(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult =
        ActivityResult(data?.getParcelableExtra(EXTRA_RESULT))

    class ActivityBuilder(private val uri: Uri) {
        // Defaults equal CropImageActivity's fallbacks: 1 by 1, not fixed, guidelines ON_TOUCH.
        private var aspectX = 1f
        private var aspectY = 1f
        private var fixAspectRatio = false
        private var guidelines = CropImageView.Guidelines.ON_TOUCH

        fun setAspectRatio(x: Float, y: Float) = apply {
            aspectX = x
            aspectY = y
        }

        fun setFixAspectRatio(fix: Boolean) = apply { fixAspectRatio = fix }

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { this.guidelines = guidelines }

        fun start(launcher: ActivityResultLauncher<Intent>, activity: Activity, fragment: Fragment) {
            // Guidelines travel by enum name, which the activity turns back into a constant with
            // valueOf.
            launcher.launch(
                Intent(activity, CropImageActivity::class.java)
                    .putExtra(EXTRA_SOURCE, uri)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FIX_ASPECT, fixAspectRatio)
                    .putExtra(EXTRA_GUIDELINES, guidelines.name)
            )
        }
    }

    /**
     * The crop screen's answer; uri is the cropped file's Uri (empty when there is none).
     */
    class ActivityResult(uri: Uri?) {
        val uri: Uri = uri ?: Uri.EMPTY
    }
}
