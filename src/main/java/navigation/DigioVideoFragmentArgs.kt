/*
 * Holds the video screen's navigation arguments and reads them from a Bundle. Each field has a
 * default, so a missing key yields 0 for lensFacing, 10 for maxRecordSeconds and null for the
 * others.
 */
package navigation

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The video screen's arguments, as declared for @id/videoFragment in the SDK's nav graph.
 */
data class DigioVideoFragmentArgs(
    val lensFacing: Int = 0,
    val modelName: String? = null,
    val instruction: String? = null,
    val headerText: String? = null,
    val otpMode: String? = null,
    val fileName: String? = null,
    val userInstruction: String? = null,
    val otpText: String? = null,
    val otpAudio: String? = null,
    val buttonMessage: String? = null,
    val poweredText: String? = null,
    val maxRecordSeconds: Int = 10,
    val instructionLines: Array<String>? = null,
) : NavArgs {

    /**
     * fromBundle passes values by position, so their order must match the constructor's. Swapping
     * two of the String arguments would still compile and show the wrong texts.
     */
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DigioVideoFragmentArgs = DigioVideoFragmentArgs(
            bundle.getInt("lensFacing", 0),
            bundle.getString("modelName"),
            bundle.getString("instruction"),
            bundle.getString("headerText"),
            bundle.getString("otpMode"),
            bundle.getString("fileName"),
            bundle.getString("userInstruction"),
            bundle.getString("otpText"),
            bundle.getString("otpAudio"),
            bundle.getString("buttonMessage"),
            bundle.getString("poweredText"),
            bundle.getInt("maxRecordSeconds", 10),
            bundle.getStringArray("instructionLines"),
        )
    }
}
