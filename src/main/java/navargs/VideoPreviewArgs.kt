package navargs

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The preview screen's arguments, as declared for @id/videoPreviewFragment in the SDK's nav graph.
 */
data class VideoPreviewArgs(
    val filePath: Uri,
    val otp: String? = null,
    val otpType: String? = null,
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VideoPreviewArgs = VideoPreviewArgs(
            @Suppress("DEPRECATION") bundle.getParcelable<Uri>("filePath")
                ?: throw IllegalArgumentException("Argument \"filePath\" is missing."),
            bundle.getString("otp"),
            bundle.getString("otpType"),
        )
    }
}
