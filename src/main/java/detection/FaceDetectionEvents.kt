package detection

import com.google.mlkit.vision.face.Face

/**
 * Hands the faces found in each analysed frame to the screen that listens.
 */
class FaceDetectionEvents private constructor() {

    interface Listener {
        fun onFacesDetected(landmarks: List<Face>?)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun facesDetected(faces: List<Face>?) {
        listener?.onFacesDetected(faces)
    }

    companion object {
        private val instance = FaceDetectionEvents()

        @JvmStatic
        fun getInstance(): FaceDetectionEvents = instance
    }
}
