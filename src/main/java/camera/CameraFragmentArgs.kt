/*
 * Holds the camera screen's arguments, read from the navigation bundle by fromBundle. The messages
 * default to null and the flags to false, lensFacing defaults to 1 and maxRetries to 2.
 */
package camera

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The camera screen's nav args. NavArgsLazy finds fromBundle by reflection, so it is static.
 */
data class CameraFragmentArgs(
    val lensFacing: Int = 1,
    val selfieMode: Boolean = false,
    val maxRetries: Int = 2,
    val descriptionMessage: String? = null,
    val errorMessage1: String? = null,
    val errorMessage2: String? = null,
    val faceRequired: Boolean = false,
    val isBackSide: Boolean = false,
    val isBackSideFlag: Boolean = false,
    val hasFaceCapture: Boolean = false
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CameraFragmentArgs {
            bundle.classLoader = CameraFragmentArgs::class.java.classLoader
            // Each missing key falls back to the constructor's default, so an empty bundle gives
            // the same value as CameraFragmentArgs(); a missing message key gives null.
            return CameraFragmentArgs(
                bundle.getInt("lensFacing", 1),
                bundle.getBoolean("selfieMode", false),
                bundle.getInt("maxRetries", 2),
                bundle.getString("descriptionMessage"),
                bundle.getString("errorMessage1"),
                bundle.getString("errorMessage2"),
                bundle.getBoolean("faceRequired", false),
                bundle.getBoolean("isBackSide", false),
                bundle.getBoolean("isBackSideFlag", false),
                bundle.getBoolean("hasFaceCapture", false)
            )
        }
    }
}
