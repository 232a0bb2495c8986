package `in`.torvenor.sdk.kyc.workflow

import android.os.Bundle
import org.json.JSONObject

/**
 * The camera request of the workflow page, as the JSON text the page sent. Its fields carry the
 * camera screen's arguments under the same names.
 */
class TorvenorCameraStateObject(val data: String) {

    val arguments: Bundle
        get() {
            val json = JSONObject(data)
            fun text(name: String) = if (json.isNull(name)) null else json.getString(name)
            return Bundle().apply {
                // Only the fields the page sent, so the camera screen's defaults apply to the rest.
                for (name in json.keys()) when (name) {
                    "lensFacing", "maxRetries" -> putInt(name, json.getInt(name))
                    "descriptionMessage", "errorMessage1", "errorMessage2" -> putString(name, text(name))
                    "selfieMode", "faceRequired", "isBackSide", "isBackSideFlag", "hasFaceCapture" ->
                        putBoolean(name, json.getBoolean(name))
                }
            }
        }
}
