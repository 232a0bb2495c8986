/*
 * Wraps one ML Kit face detector as a CameraX analyzer shared through a lazily created singleton.
 * Each frame becomes an InputImage carrying its rotation and goes to the detector. On success the
 * face list goes to whichever callback was set last, and on failure no callback runs. The frame is
 * closed once detection completes either way.
 */
package analyzer

import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Runs ML Kit face detection on each camera frame and reports the faces found to its callback.
 */
class FaceAnalyzer private constructor() : ImageAnalysis.Analyzer {

    interface AnalyzerCallBack {
        fun onFacesDetected(allFaces: List<Face>)
    }

    private var callback: AnalyzerCallBack? = null

    /**
     * Fast mode with all classifications, so each Face carries smile and eye-open probabilities;
     * faces smaller than 0.15 of the image width are not reported.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.15f)
            .build()
    )

    fun setCallback(callback: AnalyzerCallBack) {
        this.callback = callback
    }

    @OptIn(markerClass = [ExperimentalGetImage::class])
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // A proxy without a media image is closed at once, otherwise CameraX would hold back
        // further frames.
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // The frame is closed only once detection is done, so CameraX holds back the next one.
        detector.process(image)
            .addOnSuccessListener { faces -> callback?.onFacesDetected(faces) }
            .addOnCompleteListener { imageProxy.close() }
    }

    companion object {
        @Volatile
        private var instance: FaceAnalyzer? = null

        @JvmStatic
        fun getInstance(): FaceAnalyzer =
            instance ?: synchronized(this) {
                // Second check inside the lock, so two threads that both pass the first check
                // still create only one instance and one detector.
                instance ?: FaceAnalyzer().also { instance = it }
            }
    }
}
