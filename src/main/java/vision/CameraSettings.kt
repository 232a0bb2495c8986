package vision

import android.content.Context
import android.util.Size
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * The camera's face detection settings.
 */
object CameraSettings {

    fun faceDetectorOptions(context: Context, mode: Int): FaceDetectorOptions =
        FaceDetectorOptions.Builder().setPerformanceMode(mode).build()

    /** No analysis size is set here, so CameraX picks its default. */
    fun targetAnalysisSize(context: Context): Size? = null
}
