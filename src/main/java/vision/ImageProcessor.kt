package vision

import androidx.camera.core.ImageProxy
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/**
 * Processes the camera's analysis frames.
 */
interface ImageProcessor {
    fun process(imageProxy: ImageProxy, graphicOverlay: GraphicOverlay)

    fun stop()
}
