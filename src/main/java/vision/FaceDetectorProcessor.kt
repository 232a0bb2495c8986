/*
 * Feeds each analysis frame to an ML Kit face detector built from the given options, and posts the
 * faces found to the shared FaceDetectionEvents instance; stop closes the detector.
 */
package vision

import android.content.Context
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import detection.FaceDetectionEvents
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/**
 * Runs ML Kit face detection on each frame and reports the faces to [FaceDetectionEvents].
 */
class FaceDetectorProcessor(context: Context, options: FaceDetectorOptions) : ImageProcessor {

    private val detector = FaceDetection.getClient(options)

    @OptIn(ExperimentalGetImage::class)
    override fun process(imageProxy: ImageProxy, graphicOverlay: GraphicOverlay) {
        // A frame without a media image is closed at once so CameraX can deliver the next; the
        // value returned is close's Unit.
        val mediaImage = imageProxy.image ?: return imageProxy.close()
        // Detection runs asynchronously. The frame is closed in the completion listener after
        // success or failure alike, and a failed frame reports nothing.
        detector.process(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { faces -> FaceDetectionEvents.getInstance().facesDetected(faces) }
            .addOnCompleteListener { imageProxy.close() }
    }

    override fun stop() {
        detector.close()
    }
}
