/*
 * Builds the NavDirections from the video screen to the preview: the action_to_video_preview id
 * plus a bundle under the keys that VideoPreviewArgs.fromBundle reads. Only the companion's
 * factory creates them.
 */
package navigation

import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.camera.`in`.mycamera.R

/**
 * The video screen's way to the preview screen, with the preview's arguments.
 */
class DigioVideoFragmentDirections private constructor() {

    private data class ActionToVideoPreview(
        val filePath: Uri,
        val otp: String?,
        val otpType: String?,
    ) : NavDirections {
        override val actionId: Int = R.id.action_to_video_preview

        /**
         * A null otp or otpType is still put under its key and read back as null.
         */
        override val arguments: Bundle
            get() = bundleOf("filePath" to filePath, "otp" to otp, "otpType" to otpType)
    }

    companion object {
        fun actionToVideoPreview(filePath: Uri, otp: String?, otpType: String?): NavDirections =
            ActionToVideoPreview(filePath, otp, otpType)
    }
}
