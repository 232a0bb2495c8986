/*
 * Each start unbinds what the last start left, then builds a preview on the given PreviewView, a
 * low-latency capture and a keep-only-latest analysis, stores them and asks the callback to bind
 * them. With face detection as the liveness check, frames are analysed on a thread of their own,
 * the overlay learns the frame size from the first frame, and every frame goes to the shared
 * FaceAnalyzer. capture saves a JPEG under the app's files and reports through the same callback;
 * stop undoes start.
 */
package camera

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import analyzer.FaceAnalyzer
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Builds the CameraX use cases of the camera screen and hands them to its callback to bind: the
 * preview, an image capture, and an image analysis that feeds FaceAnalyzer when the liveness check
 * is "Face_Detection".
 */
class CameraSource private constructor(private val builder: Builder) {

    /**
     * Implemented by the screen: the two bind methods receive the provider, selector and use cases
     * and do the binding themselves, while captured files and failures come back through
     * onImageCaptured and onError.
     */
    interface ImageCaptureCallback {
        fun bindPreviewUseCase(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, preview: Preview)
        fun bindAnalysisUseCases(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, imageCapture: ImageCapture, analysis: ImageAnalysis)
        fun onImageCaptured(uri: Uri)
        fun onError(msg: String?)
    }

    /**
     * The use cases and executor of the current start; all null before the first start and after
     * stop, which capture relies on.
     */
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var analysisExecutor: ExecutorService? = null

    /**
     * Camera selector 2 is the front camera; any other value uses the lens facing given.
     */
    private val isFront: Boolean
        get() = builder.cameraSelector == 2 || builder.lensFacing == CameraSelector.LENS_FACING_FRONT

    fun start() {
        // Stopping first means a repeated start never leaves the previous use cases bound or its
        // analysis thread running.
        stop()
        // callback, cameraProvider and previewView must be set on the Builder before start, or
        // these non-null assertions throw.
        val callback = builder.callback!!
        val provider = builder.cameraProvider!!
        val selector = if (isFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(builder.previewView!!.surfaceProvider)
        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // The analysis use case is built and bound even when no analyzer is set on it.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Only the exact string "Face_Detection" attaches an analyzer; null or any other value
        // leaves the analysis without one.
        if (builder.livenessCheck == "Face_Detection") {
            val executor = Executors.newSingleThreadExecutor()
            analysisExecutor = executor
            // Local to this start, so each new start sends the overlay fresh source info; it is
            // read and written only on the analysis thread.
            var sourceInfoPending = true
            analysis.setAnalyzer(executor) { imageProxy ->
                if (sourceInfoPending) {
                    // Sideways frames are given to the overlay with width and height swapped.
                    val rotation = imageProxy.imageInfo.rotationDegrees
                    // E.g. a 640x480 frame with rotation 90 reaches the overlay as 480 wide and
                    // 640 high; at rotation 0 or 180 it stays 640x480.
                    if (rotation == 0 || rotation == 180) {
                        builder.graphicOverlay?.setImageSourceInfo(imageProxy.width, imageProxy.height, isFront)
                    } else {
                        builder.graphicOverlay?.setImageSourceInfo(imageProxy.height, imageProxy.width, isFront)
                    }
                    sourceInfoPending = false
                }
                // FaceAnalyzer closes the frame when detection ends, so the frame is not closed
                // here.
                FaceAnalyzer.getInstance().analyze(imageProxy)
            }
        }
        // Stored before binding so that a later stop can unbind them even if a bind call below
        // throws.
        this.preview = preview
        this.imageCapture = imageCapture
        this.imageAnalysis = analysis
        try {
            callback.bindPreviewUseCase(provider, selector, preview)
            callback.bindAnalysisUseCases(provider, selector, imageCapture, analysis)
        } catch (e: Exception) {
            // A failure in either bind call reaches onError with the exception's message; if the
            // preview bind throws, the analysis bind is not attempted.
            callback.onError(e.message)
        }
    }

    fun stop() {
        // The analyzer is cleared before the executor shuts down, so no new frame is handed to a
        // shut executor; shutdown lets an analysis already running finish.
        imageAnalysis?.clearAnalyzer()
        analysisExecutor?.shutdown()
        analysisExecutor = null
        val bound = listOfNotNull(preview, imageCapture, imageAnalysis)
        if (bound.isNotEmpty()) {
            // Only this source's use cases are unbound, so others bound to the same provider stay;
            // nothing is unbound when the provider was never set.
            builder.cameraProvider?.unbind(*bound.toTypedArray())
        }
        preview = null
        imageCapture = null
        imageAnalysis = null
    }

    /**
     * Takes a picture into a new file in the app's files and reports its Uri.
     */
    fun capture() {
        val callback = builder.callback!!
        val imageCapture = this.imageCapture ?: return callback.onError("Camera not started")
        // activity must be set on the Builder; its filesDir holds the capture folder.
        val activity = builder.activity!!
        val dir = File(activity.filesDir, "torvenor_capture").apply { mkdirs() }
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        // The saved image is mirrored only for the front camera in selfie mode; a back camera
        // ignores selfieMode.
        val metadata = ImageCapture.Metadata().apply { isReversedHorizontal = isFront && builder.selfieMode }
        val options = ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build()
        // Both results are delivered on the main thread, so the callback can touch views.
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(activity),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // Falls back to the file's own Uri when CameraX reports no saved Uri.
                    callback.onImageCaptured(outputFileResults.savedUri ?: Uri.fromFile(file))
                }

                override fun onError(exception: ImageCaptureException) {
                    callback.onError(exception.message)
                }
            })
    }

    /**
     * Collects the settings for build; every setter returns the builder so calls chain.
     */
    class Builder {
        internal var activity: AppCompatActivity? = null
        internal var lensFacing: Int = CameraSelector.LENS_FACING_BACK
        internal var graphicOverlay: GraphicOverlay? = null
        internal var previewView: PreviewView? = null
        internal var livenessCheck: String? = null
        internal var cameraProvider: ProcessCameraProvider? = null
        internal var callback: ImageCaptureCallback? = null
        internal var selfieMode: Boolean = false
        /**
         * Defaults to 1, which together with the back lens default selects the back camera.
         */
        internal var cameraSelector: Int = 1

        fun setActivity(activity: AppCompatActivity) = apply { this.activity = activity }
        fun setLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun setGraphicOverlay(graphicOverlay: GraphicOverlay) = apply { this.graphicOverlay = graphicOverlay }
        fun setPreviewView(previewView: PreviewView) = apply { this.previewView = previewView }
        fun setLivenessCheck(livenessCheck: String) = apply { this.livenessCheck = livenessCheck }
        fun setCameraProvider(cameraProvider: ProcessCameraProvider) = apply { this.cameraProvider = cameraProvider }
        fun setCallback(callback: ImageCaptureCallback) = apply { this.callback = callback }
        fun setSelfieMode(selfieMode: Boolean) = apply { this.selfieMode = selfieMode }
        fun setCameraSelector(cameraSelector: Int) = apply { this.cameraSelector = cameraSelector }
        fun build(): CameraSource = CameraSource(this)
    }
}
